/*
 * Fills a RecyclerView with task rows, each showing an icon, a label and a status icon taken from
 * a TaskItem. The adapter keeps the caller's list and reads it on every bind, so changes to that
 * list appear once the adapter is notified. Each row holder gets the OnItemClickListener when it
 * is created and passes clicks to it with the row's adapter position.
 */
package com.calneno.android.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calneno.android.R;
import com.calneno.android.model.TaskItem;

import java.util.List;

public class AppTaskAdapter extends RecyclerView.Adapter<AppTaskAdapter.ViewHolder> {
    /**
     * Read only in onCreateViewHolder, so it must be set before the list creates its rows; rows
     * created earlier keep the listener they were given.
     */
    public OnItemClickListener itemClickListener = null;
    LayoutInflater inflater;
    List<TaskItem> apps;
    Drawable defaultIcon;

    public AppTaskAdapter(Context context, List<TaskItem> items) {
        inflater = LayoutInflater.from(context);
        apps = items;
        // Shown for any item whose own icon is null.
        defaultIcon = ContextCompat.getDrawable(context, R.drawable.ic_app);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.common_item, parent, false), itemClickListener);
    }

    @Override
    public void onBindViewHolder(AppTaskAdapter.ViewHolder holder, int position) {
        TaskItem item = apps.get(position);
        holder.icon.setImageDrawable(item.icon != null ? item.icon : defaultIcon);
        holder.title.setText(item.label);
        // Each of the four handled statuses makes the status view visible and picks its icon; a
        // status not listed here leaves the status view as the reused row last had it.
        switch (item.status) {
            case PENDING:
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setImageResource(R.drawable.ic_action_pending);
                break;
            case IN_PROGRESS:
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setImageResource(R.drawable.ic_action_in_progress);
                break;
            case SUCCESS:
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setImageResource(R.drawable.ic_action_success);
                break;
            case FAILED:
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setImageResource(R.drawable.ic_action_error);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return apps != null ? apps.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        OnItemClickListener listener;

        TextView title;
        ImageView icon, status;

        public ViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(this);
            icon = (ImageView) itemView.findViewById(android.R.id.icon);
            title = (TextView) itemView.findViewById(android.R.id.title);
            status = (ImageView) itemView.findViewById(android.R.id.custom);
        }

        @Override
        public void onClick(View view) {
            // The position is NO_POSITION while the row is being removed or after a data change
            // before the next layout; the click is then dropped.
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
