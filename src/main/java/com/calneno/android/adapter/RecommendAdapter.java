/*
 * Lists recommended apps from PackageRecord entries, split by section header rows; each record's
 * code picks whether it shows as a header or an app. App rows load their icon from a URL through
 * the application's shared Volley ImageLoader and report clicks on their button, not the whole
 * row, to an OnItemClickListener.
 */
package com.calneno.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.calneno.android.MyApplication;
import com.calneno.android.R;
import com.calneno.android.model.PackageRecord;

import java.util.List;

public class RecommendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public OnItemClickListener listener = null;
    /**
     * Taken from the application singleton when the adapter is built, so MyApplication must be set
     * up first.
     */
    ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
    List<PackageRecord> items;
    LayoutInflater inflater;

    public RecommendAdapter(Context context, List<PackageRecord> pkgs) {
        items = pkgs;
        inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // items must not be null here.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).code;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 1: section header, 2: recommended app
        switch (viewType) {
            case 1:
                return new SectionViewHolder(inflater.inflate(R.layout.vh_section_item, parent, false));
            case 2:
                // Gets the listener current at creation time; later setOnItemClickListener calls
                // reach only rows created afterwards.
                return new RecommendViewHolder(inflater.inflate(R.layout.vh_recommended_item, parent, false), listener);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A section record's name is its header text; an app row gets the name, description and
        // icon URL.
        if (holder instanceof SectionViewHolder) {
            ((SectionViewHolder) holder).title.setText(items.get(position).name);
        } else if (holder instanceof RecommendViewHolder) {
            ((RecommendViewHolder) holder).icon.setImageUrl(items.get(position).iconUrl, imageLoader);
            ((RecommendViewHolder) holder).title.setText(items.get(position).name);
            ((RecommendViewHolder) holder).summary.setText(items.get(position).description);
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public SectionViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.title);
        }
    }

    public static class RecommendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        OnItemClickListener listener;
        NetworkImageView icon;
        TextView title, summary;
        Button button;

        public RecommendViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            icon = (NetworkImageView) itemView.findViewById(android.R.id.icon);
            title = (TextView) itemView.findViewById(android.R.id.title);
            summary = (TextView) itemView.findViewById(android.R.id.summary);
            button = (Button) itemView.findViewById(android.R.id.button1);
            // Only button1 is clickable; a tap elsewhere on the row does nothing.
            button.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position counts section rows too, so it indexes the items list directly; a row
            // with no position drops the click.
            final int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            if (listener != null) {
                listener.onItemClick(v, position);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int pos);
    }
}
