/*
 * Shows the user-installed apps held by a CacheManager in a RecyclerView, with single or multiple
 * selection, an optional last-updated line and a text filter over app labels. The constructor
 * registers the adapter as a cache listener, so cache events lead to reload() or a redraw until
 * unregister() is called. reload() takes the cache's user list into both allItems, the full set,
 * and items, the rows shown; the filter builds items from allItems and publishes it back.
 * Selection is the selected flag on each shared InstalledApp, so filtering changes which rows are
 * shown but not which apps are selected. Row clicks reach the UserAppClickListener through each
 * view holder as adapter positions.
 */
package com.calneno.android.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.calneno.android.R;
import com.calneno.android.impl.CacheManager;
import com.calneno.android.model.InstalledApp;
import com.calneno.android.model.TaskConstants.SelectionMode;
import com.calneno.android.util.AccentStripper;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for user-installed apps
 */
public class UserAppAdapter extends RecyclerView.Adapter<UserAppAdapter.UserAppViewHolder> implements CacheManager.CacheListener, Filterable {
    LayoutInflater inflater;
    CacheManager cacheManager;

    Drawable placeholderIcon;
    /**
     * Full list from the last successful reload(); the filter reads it and clearSelection() resets
     * its flags.
     */
    ArrayList<InstalledApp> allItems;
    /**
     * Rows shown, either allItems itself or a filtered list; null until the first reload(), which
     * getItemCount() and isEmpty() treat as empty.
     */
    ArrayList<InstalledApp> items;
    SelectionMode selectionMode;
    /**
     * Each holder copies this when it is created, so set it before the list creates rows.
     */
    public UserAppClickListener itemListener = null;
    public UserAppDataListener dataListener = null;
    /**
     * When false every row's last-updated text is blanked.
     */
    boolean showLastUpdated;

    public UserAppAdapter(Context context, CacheManager manager) {
        this.inflater = LayoutInflater.from(context);
        this.cacheManager = manager;
        // From here on the cache can call this adapter; unregister() is the matching call.
        cacheManager.registerListener(this);

        this.placeholderIcon = ContextCompat.getDrawable(context, R.drawable.ic_app);
        this.selectionMode = SelectionMode.SINGLE;
    }

    @Override
    public void onCacheCleared() {
        // Redraws the lists already held; they are not replaced.
        notifyDataSetChanged();
    }

    /**
     * Mark an entry as checked
     * 
     * @param position
     *            adapter position
     * @param checked
     *            new status
     */
    public void setChecked(int position, boolean checked) {
        // Positions at or past the end are ignored; the flag lands on the shared InstalledApp, so
        // allItems sees it too.
        if (position >= items.size())
            return;

        items.get(position).selected = checked;
        notifyDataSetChanged();
    }

    public void setSelectionMode(SelectionMode selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setItemListener(UserAppClickListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setDataListener(UserAppDataListener dataListener) {
        this.dataListener = dataListener;
    }

    @Override
    public void onBindViewHolder(UserAppViewHolder holder, int position) {
        final InstalledApp app = items.get(position);

        holder.icon.setImageDrawable(app.icon != null ? app.icon : placeholderIcon);
        holder.title.setText(app.label);
        holder.size.setText(app.sizeText);
        // The text is set on every bind, including empty, so recycled rows do not keep an old
        // date.
        holder.updatedText.setText(showLastUpdated ? app.lastUpdatedText : "");

        // Both modes set both views on every bind because holders are recycled; MULTIPLE also
        // copies the app's selected flag into the checkbox.
        switch (selectionMode) {
        case SINGLE:
            holder.checkBox.setVisibility(View.GONE);
            holder.badge.setVisibility(View.VISIBLE);
            break;

        case MULTIPLE:
            holder.badge.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);

            holder.checkBox.setChecked(app.selected);
            break;
        }
    }

    @Override
    public void onPackageChanged(String packageName) {
        notifyDataSetChanged();
    }

    @Override
    public void onListLoaded(List<InstalledApp> list) {

    }

    /**
     * @param showLastUpdated
     *            whether to show the last update text
     */
    public void setShowLastUpdated(boolean showLastUpdated) {
        this.showLastUpdated = showLastUpdated;
        notifyDataSetChanged();
    }

    /**
     * Check if an item is checked or not
     */
    public boolean isChecked(int position) {
        // Past the end this reports unchecked rather than failing.
        if (position >= items.size())
            return false;

        return items.get(position).selected;
    }

    /**
     * Retrieve application package name
     * 
     * @param position
     *            adapter position
     * @return App package
     */
    public String getPackageName(int position) {
        // Past the end this returns null, so callers must handle null.
        if (position >= items.size())
            return null;

        return items.get(position).packageName;
    }

    @Override
    public void onCacheRefreshed() {
        // The listener is told before the redraw; with no listener only the redraw happens.
        if (dataListener != null)
            dataListener.onRefresh();

        notifyDataSetChanged();
    }

    public void refreshView(boolean force) {
        // The force flag has no effect; every call redraws.
        notifyDataSetChanged();
    }

    @Override
    public void onCacheAdded() {
        reload();
    }

    /**
     * Sort the applications
     * 
     * @param sortId
     *            sort menu id
     */
    public void sortApps(int sortId) {
        // The cache does the sorting; the redraw shows whatever order the held lists now have.
        cacheManager.sortUserApps(sortId);
        notifyDataSetChanged();
    }

    @Override
    public void onLoadStart() {
        // Only the selection callback fires here, unlike onCacheRefreshed, which calls onRefresh.
        if (dataListener != null) {
            dataListener.onSelectionChanged();
        }
    }

    @Override
    public void onPackageRemoved() {
        notifyDataSetChanged();
    }

    @Override
    public void onAppUpdated() {
        reload();
    }

    public void clearSelection() {
        // Walks allItems, not items, so apps hidden by the current filter are cleared as well.
        for (int i = 0; i < allItems.size(); i++) {
            InstalledApp item = allItems.get(i);
            item.selected = false;
        }

        setSelectionMode(SelectionMode.SINGLE);
        notifyDataSetChanged();
    }

    @Override
    public UserAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserAppViewHolder(inflater.inflate(R.layout.user_app_item, parent, false), itemListener);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Stop listening for cache changes
     */
    public void unregister() {
        cacheManager.unregisterListener(this);
    }

    /**
     * App list changed, update our internal list
     */
    public void reload() {
        ArrayList<InstalledApp> apps = cacheManager.getUserApps();
        // A null or empty result leaves the previous lists in place; a non-empty result drops any
        // active filter.
        if (apps != null && apps.size() > 0) {
            this.items = apps;
            this.allItems = apps;
            notifyDataSetChanged();
        }
    }

    /**
     * Request to load application list
     */
    public void loadAll() {
        // Only starts the load; the held lists change later, when a cache callback leads to
        // reload().
        cacheManager.loadApps();
    }

    /**
     * Retrieve number of selected items
     */
    public int countSelected() {
        int count = 0;
        // Counts over items only, so selected apps hidden by the filter are not counted.
        for (int pos = 0; pos < items.size(); pos++) {
            InstalledApp item = items.get(pos);
            if (item.selected)
                count++;
        }

        return count;
    }

    /**
     * retrieve selected app list
     */
    public ArrayList<String> getSelectedNames() {
        ArrayList<String> packageNames = new ArrayList<String>();
        // Package names come in shown order and exclude selected apps the filter hides.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).selected) {
                packageNames.add(items.get(i).packageName);
            }
        }

        return packageNames;
    }

    public SelectionMode getSelectionMode() {
        return selectionMode;
    }

    /**
     * Returns true when nothing is loaded or the shown list is empty.
     */
    public boolean isEmpty() {
        if (items == null)
            return true;

        return items.isEmpty();
    }

    /**
     * Retrieve App Filter
     */
    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Application Filter
     */
    private Filter filter = new Filter() {
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread with the result of performFiltering; for an empty constraint
            // this is allItems itself.
            items = (ArrayList<InstalledApp>) results.values;
            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on a worker thread; an empty constraint keeps every app, otherwise the trimmed
            // lower-case query is searched inside each lower-cased, accent-stripped label, so
            // "Mail" and " mail " give the same rows.
            FilterResults filterResults = new FilterResults();
            List<InstalledApp> tempList = new ArrayList<InstalledApp>();
            // search content in app labels
            if (TextUtils.isEmpty(constraint)) {
                tempList = allItems;
            } else {
                constraint = constraint.toString().trim().toLowerCase();

                for (InstalledApp app : allItems) {
                    String appName = AccentStripper.stripAccents(app.label);
                    if (appName.toLowerCase().contains(constraint)) {
                        tempList.add(app);
                    }
                }
            }

            filterResults.values = tempList;
            filterResults.count = tempList.size();

            return filterResults;
        }
    };

    /**
     * Positions are adapter positions into items, the filtered list.
     */
    public interface UserAppClickListener {
        public void onItemClick(View view, int position);

        public void onItemLongClick(int position);
    }

    public interface UserAppDataListener {
        public void onRefresh();

        public void onSelectionChanged();
    }

    /**
     * Caches the row's views and forwards clicks and long clicks with the row's current adapter
     * position.
     */
    public static class UserAppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView icon;
        TextView title;
        TextView size;
        TextView updatedText;
        CheckBox checkBox;
        ImageView badge;
        UserAppClickListener listener;

        public UserAppViewHolder(View itemView, UserAppClickListener itemListener) {
            super(itemView);
            listener = itemListener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            icon = (ImageView) itemView.findViewById(android.R.id.icon);
            title = (TextView) itemView.findViewById(android.R.id.title);
            size = (TextView) itemView.findViewById(R.id.size);
            updatedText = (TextView) itemView.findViewById(R.id.last_updated);
            checkBox = (CheckBox) itemView.findViewById(android.R.id.checkbox);
            badge = (ImageView) itemView.findViewById(R.id.none);
        }

        @Override
        public void onClick(View v) {
            final int position = getAdapterPosition();
            // NO_POSITION occurs while the row is being removed or rebound; the click is then
            // dropped.
            if (position == RecyclerView.NO_POSITION)
                return;

            if (listener != null)
                listener.onItemClick(v, position);
        }

        @Override
        public boolean onLongClick(View v) {
            final int position = getAdapterPosition();
            // Returning false leaves the long click unconsumed when the row has no position;
            // otherwise it is consumed even without a listener.
            if (position == RecyclerView.NO_POSITION)
                return false;

            if (listener != null)
                listener.onItemLongClick(position);

            return true;
        }
    }
}
