/*
 * Lists name-value pairs as rows with a title and a summary line, and reports row clicks by
 * position to an OnItemClickListener.
 */
package com.calneno.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calneno.android.R;
import com.calneno.android.model.NameValuePair;

import java.util.List;

public class ContextMenuAdapter extends RecyclerView.Adapter<ContextMenuAdapter.ContextViewHolder> {
    /**
     * Handed to each row holder in onCreateViewHolder, so setOnItemClickListener only reaches rows
     * created after the call.
     */
    public OnItemClickListener listener = null;
    LayoutInflater inflater;
    List<NameValuePair> items;
    public ContextMenuAdapter(Context context, List<NameValuePair> nvPairs) {
        inflater = LayoutInflater.from(context);
        items = nvPairs;
    }

    @Override
    public ContextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContextViewHolder(inflater.inflate(R.layout.context_item, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(ContextViewHolder holder, int position) {
        NameValuePair p = items.get(position);
        holder.title.setText(p.name);
        holder.summary.setText(p.value);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return items != null ? items.size() : 0;
    }

    public static class ContextViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        OnItemClickListener listener;
        TextView title, summary;

        public ContextViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(this);
            // Both views are found by the platform ids android.R.id.title and
            // android.R.id.summary, which R.layout.context_item must use.
            title = (TextView) itemView.findViewById(android.R.id.title);
            summary = (TextView) itemView.findViewById(android.R.id.summary);
        }

        @Override
        public void onClick(View view) {
            // A row already removed, or not yet laid out after a data change, has NO_POSITION, and
            // its click is ignored.
            final int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            if (listener != null) {
                listener.onItemClick(view, position);
            }
        }
    }

    public interface OnItemClickListener {
        /**
         * pos is the index into the list given to the constructor.
         */
        void onItemClick(View v, int pos);
    }
}
