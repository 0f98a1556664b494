/*
 * Shows local files and folders in a RecyclerView, with a text search, sorting and a single or
 * multiple selection mode. Two lists are kept: allFiles is the full set and files is what is
 * shown, either that same list object or a new list of matches built by the filter. Selection
 * lives in each FileEntry's selected flag, so both lists share the same state, while positions
 * from the listener, setChecked, isChecked and getItem index the shown list. The sort comparators
 * come from LocalFilesFragment.
 */
package com.calneno.android.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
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
import com.calneno.android.model.FileEntry;
import com.calneno.android.model.TaskConstants;
import com.calneno.android.pager.LocalFilesFragment;
import com.calneno.android.util.AccentStripper;
import com.calneno.android.util.FileUtils;

import java.util.ArrayList;
import java.util.Collections;

public class LocalFileAdapter extends RecyclerView.Adapter<LocalFileAdapter.LocalViewHolder> implements Filterable {
    /**
     * Read in onCreateViewHolder, so setItemListener must be called before rows are created to
     * reach every row.
     */
    public LocalItemListener listener = null;

    /**
     * files == allFiles by reference means no search is active; addFile and the filter rely on
     * that identity.
     */
    ArrayList<FileEntry> files, allFiles;
    LayoutInflater inflater;
    Drawable defaultIcon;
    /**
     * Full paths compared with each folder entry's path to pick a special icon: the public
     * Downloads directory and two named children of external storage.
     */
    String downloadsPath, appPath, downloaderPath;
    TaskConstants.SelectionMode selectionMode;
    int sortOrder;

    public LocalFileAdapter(Context context, ArrayList<FileEntry> items) {
        inflater = LayoutInflater.from(context);
        files = items;
        // The full list is the caller's list too, so an empty query or clearAll shows that list
        // again and LocalFilesFragment keeps sorting what is shown.
        allFiles = items;

        defaultIcon = ContextCompat.getDrawable(context, R.drawable.ic_app);
        downloadsPath = FileUtils.getPublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        appPath = FileUtils.childPath(FileUtils.getExternalStorageDir(), "APKManager");
        downloaderPath = FileUtils.childPath(FileUtils.getExternalStorageDir(), "APKDownloader");
        selectionMode = TaskConstants.SelectionMode.SINGLE;
    }

    public void setChecked(int position, boolean check) {
        if (position > files.size()) return;
        // The flag is set on the shared FileEntry, so it survives a change of filter;
        // notifyDataSetChanged rebinds every row to show it.
        files.get(position).selected = check;
        notifyDataSetChanged();
    }

    public void setSelectionMode(TaskConstants.SelectionMode mode) {
        // Only stores the mode; checkboxes change when rows are next bound, such as after
        // setChecked or another call that notifies.
        selectionMode = mode;
    }

    @Override
    public LocalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LocalViewHolder(inflater.inflate(R.layout.lcoal_item, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(LocalFileAdapter.LocalViewHolder holder, int position) {
        FileEntry item = files.get(position);
        if (item.directory) {
            // Exact match on the full path, and TextUtils.equals also accepts a null path.
            // Downloads and the APKDownloader folder share the download icon; any other folder
            // gets the plain one.
            if (TextUtils.equals(item.path, downloadsPath)) {
                holder.icon.setImageResource(R.drawable.ic_dir_download);
            } else if (TextUtils.equals(item.path, appPath)) {
                holder.icon.setImageResource(R.drawable.ic_dir_apk);
            } else if (TextUtils.equals(item.path, downloaderPath)) {
                holder.icon.setImageResource(R.drawable.ic_dir_download);
            } else holder.icon.setImageResource(R.drawable.ic_dir);
        } else {
            holder.icon.setImageDrawable(item.icon != null ? item.icon : defaultIcon);
        }
        holder.title.setText(item.label);
        // Both modes set the checkbox on every bind because rows are reused; in MULTIPLE the box
        // mirrors the entry's selected flag.
        switch (selectionMode) {
            case SINGLE:
                holder.checkbox.setVisibility(View.GONE);
                break;
            case MULTIPLE:
                holder.checkbox.setVisibility(View.VISIBLE);
                holder.checkbox.setChecked(item.selected);
                break;
        }
    }

    /**
     * The list is re-sorted on every add. While a filter shows a subset, the file also goes to
     * allFiles, so the filter searches what was just added.
     */
    public void addFile(FileEntry file) {
        // With no search active files is allFiles, so this check keeps the file from going into
        // the same list twice; with a search showing 3 of 10 entries, allFiles grows to 11 and
        // files to 4.
        if (files != allFiles) allFiles.add(file);
        files.add(file);
        sortFiles(files);
        notifyDataSetChanged();
    }

    /**
     * The entry at a position of the shown list, which is the filtered one while a search is on.
     */
    public FileEntry getItem(int position) {
        return files.get(position);
    }

    @Override
    public int getItemCount() {
        return files != null ? files.size() : 0;
    }

    public void setItemListener(LocalItemListener lsn) {
        listener = lsn;
    }

    public void setSortOrder(int order) {
        // Does not re-sort; the new order applies at the next sortFiles call, including the one in
        // addFile.
        sortOrder = order;
    }

    /**
     * Codes: 100 sorts by name with folders first, 101 by size, 104 by date modified and 105 puts
     * selected entries first. sortOrder starts at 0, so nothing is sorted until setSortOrder is
     * called.
     */
    public void sortFiles(ArrayList<FileEntry> files) {
        // Any other sort order leaves the list as it is
        switch (sortOrder) {
            case 100:
                // Collections.sort reorders the given list in place, so with no search active this
                // also reorders allFiles and the caller's list.
                Collections.sort(files, LocalFilesFragment.FOLDERS_FIRST_COMPARATOR);
                break;
            case 101:
                Collections.sort(files, LocalFilesFragment.SIZE_ORDER_COMPARATOR);
                break;
            case 104:
                Collections.sort(files, LocalFilesFragment.DATE_ORDER_COMPARATOR);
                break;
            case 105:
                Collections.sort(files, LocalFilesFragment.SELECTED_FIRST_COMPARATOR);
                break;
        }
    }

    public TaskConstants.SelectionMode getSelectionMode() {
        return selectionMode;
    }

    public boolean isChecked(int position) {
        if (position > files.size()) return false;
        return files.get(position).selected;
    }

    /**
     * Empties the full list in place and shows it.
     */
    public void clearAll() {
        allFiles.clear();
        // The full list is shown again, so a scan started from a filtered list fills the caller's
        // list.
        files = allFiles;
        notifyDataSetChanged();
    }

    public void clearSelection() {
        if (files == null) return;
        // Walks allFiles, not files, so entries hidden by a search lose their selection too; the
        // mode then falls back to SINGLE, which hides the checkboxes.
        for (int i = 0; i < allFiles.size(); i++) {
            allFiles.get(i).selected = false;
        }
        setSelectionMode(TaskConstants.SelectionMode.SINGLE);
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return files == null ? true : files.isEmpty();
    }

    /**
     * Counts only the shown list, so selected entries hidden by a search are left out;
     * getCheckedPaths and firstCheckedIndex work the same way.
     */
    public int countChecked() {
        int count = 0;
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).selected) count++;
        }
        return count;
    }

    public ArrayList<String> getCheckedPaths() {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).selected) {
                paths.add(files.get(i).path);
            }
        }
        return paths;
    }

    public int firstCheckedIndex() {
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).selected) return i;
        }
        // -1 means nothing shown is selected; a found index is a position in the shown list.
        return -1;
    }

    /**
     * Android runs performFiltering on a worker thread and publishResults on the UI thread, so
     * files is only replaced on the UI thread.
     */
    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<FileEntry> filtered = new ArrayList<>();
            // An empty or null query hands back allFiles itself, not a copy, so after publishing
            // files == allFiles and the adapter is back in its unfiltered state.
            if (TextUtils.isEmpty(constraint)) {
                filtered = allFiles;
            } else {
                // Only the query is trimmed; a query of " Cam " is searched as "cam" anywhere
                // inside each label, after the label goes through AccentStripper.stripAccents and
                // is lowercased.
                String pattern = constraint.toString().trim().toLowerCase();
                for (FileEntry f : allFiles) {
                    if (AccentStripper.stripAccents(f.label).toLowerCase().contains(pattern))
                        filtered.add(f);
                }
            }
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The unchecked cast holds because both branches of performFiltering store an
            // ArrayList<FileEntry>.
            files = (ArrayList<FileEntry>) results.values;
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return filter;
    }

    public static class LocalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        LocalItemListener listener;
        TextView title;
        ImageView icon;
        CheckBox checkbox;

        public LocalViewHolder(View itemView, LocalItemListener listener) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            icon = (ImageView) itemView.findViewById(android.R.id.icon);
            title = (TextView) itemView.findViewById(android.R.id.title);
            checkbox = (CheckBox) itemView.findViewById(android.R.id.checkbox);
        }

        @Override
        public void onClick(View view) {
            final int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            if (listener != null) {
                listener.onItemClick(view, position);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            final int position = getAdapterPosition();
            // False for a row with no position lets the press fall through; otherwise the event is
            // consumed even without a listener, so the click handler does not also fire.
            if (position == RecyclerView.NO_POSITION) return false;
            if (listener != null) {
                listener.onItemLongClick(position);
            }
            return true;
        }
    }

    public interface LocalItemListener {
        void onItemClick(View v, int pos);

        void onItemLongClick(int pos);
    }
}
