/*
 * Builds a menu list from MenuItem entries whose type field picks one of three row layouts: a
 * header, a plain item and an item with a checkbox. getItemViewType passes that type to
 * onCreateViewHolder, which makes the matching holder, and onBindViewHolder fills it by checking
 * the holder's class. Clicks on plain and checkbox rows go to one OnItemClickListener with the
 * row's position; header rows take no clicks.
 */
package com.calneno.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calneno.android.R;
import com.calneno.android.model.MenuItem;

import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Given to holders as they are created, so setOnItemClickListener must come before the rows
     * are built to reach all of them.
     */
    public OnItemClickListener listener = null;

    List<MenuItem> items;
    LayoutInflater inflater;
    public MenuAdapter(Context context, List<MenuItem> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type doubles as the view type, so RecyclerView only reuses a row for an item
        // of the same type.
        return items.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 20: header, 21: normal item, 22: item with a checkbox
        switch (viewType) {
            case 20:
                return new HeaderViewHolder(inflater.inflate(R.layout.menu_header_item, parent, false));
            case 21:
                return new NormalItemViewHolder(inflater.inflate(R.layout.menu_normal_item, parent, false), listener);
            case 22:
                return new CheckItemViewHolder(inflater.inflate(R.layout.menu_check_item, parent, false), listener);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's class stands in for the item's type here, since each type has its own
        // holder class.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).title.setText(items.get(position).title);
        } else if (holder instanceof NormalItemViewHolder) {
            ((NormalItemViewHolder) holder).title.setText(items.get(position).title);
        } else if (holder instanceof CheckItemViewHolder) {
            CheckItemViewHolder vh = (CheckItemViewHolder) holder;
            vh.title.setText(items.get(position).title);
            // The box is set from the item on each bind because rows are reused; a click only
            // reports the position, so the box shows a new state once the item's checked flag
            // changes and the row is bound again.
            vh.checkbox.setChecked(items.get(position).checked);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.title);
        }
    }

    public static class NormalItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        OnItemClickListener listener;

        TextView title;

        public NormalItemViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.listener = listener;
            title = (TextView) itemView.findViewById(android.R.id.title);
        }

        @Override
        public void onClick(View view) {
            final int position = getAdapterPosition();
            // Positions count header rows too, since they index the same items list; a row with no
            // position drops the click.
            if (position == RecyclerView.NO_POSITION) return;
            if (listener != null) {
                listener.onItemClick(view, position);
            }
        }
    }

    public static class CheckItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        OnItemClickListener listener;

        CheckBox checkbox;
        TextView title;

        public CheckItemViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.listener = listener;
            checkbox = (CheckBox) itemView.findViewById(android.R.id.checkbox);
            title = (TextView) itemView.findViewById(android.R.id.title);
        }

        @Override
        public void onClick(View view) {
            final int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            if (listener != null) {
                listener.onItemClick(view, position);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int pos);
    }
}
