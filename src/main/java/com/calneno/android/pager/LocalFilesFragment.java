/*
 * Browses device storage in a grid, starting at the external storage root and going down into
 * folders and back up. loadDirectory drives everything: it cancels any earlier scan, clears the
 * selection, records currentDir, shows a loading state and starts a ScanFilesTask given this
 * fragment. onCreate must run before anything else, since it creates the adapter over the shared
 * files list; onCreateView must run before any load, since loading writes to pathView and the
 * empty-state views. The host calls refresh, onBackPressed, onDialogButton and filterFiles. Delete
 * and context dialogs report back through onActivityResult, using request codes 100 and 200. The
 * sort order is saved under "local_sort".
 */
package com.calneno.android.pager;

import android.Manifest;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.calneno.android.R;
import com.calneno.android.impl.PackageUtils;
import com.calneno.android.model.FileEntry;
import com.calneno.android.model.MenuItem;
import com.calneno.android.model.TaskConstants;
import com.calneno.android.model.TaskConstants.SelectionMode;
import com.calneno.android.settings.SharedPrefs;
import com.calneno.android.task.ScanFilesTask;
import com.calneno.android.adapter.LocalFileAdapter;
import com.calneno.android.ui.dialog.app.ActionDialog;
import com.calneno.android.ui.dialog.app.AppContextDialog;
import com.calneno.android.ui.dialog.app.LocalContextDialog;
import com.calneno.android.ui.view.GridSpacingDecoration;
import com.calneno.android.ui.view.ViewUtils;
import com.calneno.android.ui.widget.ListPopupMenu;
import com.calneno.android.ui.widget.MyGridRecyclerView;
import com.calneno.android.util.AndroidVersions;
import com.calneno.android.util.FileUtils;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LocalFilesFragment extends Fragment implements LocalFileAdapter.LocalItemListener, View.OnClickListener, ListPopupMenu.MenuItemClickListener {

    /**
     * Puts directories before files whatever their names; otherwise orders by label using the
     * default-locale Collator. For example, folder "zeta" against file "alpha" returns -1, so the
     * folder comes first.
     */
    public static final Comparator<FileEntry> FOLDERS_FIRST_COMPARATOR = new Comparator<FileEntry>() {

        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(FileEntry h1, FileEntry h2) {

            if (h1.directory != h2.directory) {
                return h1.directory ? -1 : 1;
            }
            return collator.compare(h1.label, h2.label);
        }
    };

    /**
     * Sorts by descending size: sizes 10 and 5 give -1, so the larger entry comes first. Equal
     * sizes fall back to the collated label.
     */
    public static final Comparator<FileEntry> SIZE_ORDER_COMPARATOR = new Comparator<FileEntry>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(FileEntry h1, FileEntry h2) {
            if (h1.size < h2.size)
                return 1;
            if (h1.size > h2.size)
                return -1;
            return collator.compare(h1.label, h2.label);
        }
    };

    /**
     * Sorts newest first by lastModified, with the same tie-break by label as the size comparator.
     */
    public static final Comparator<FileEntry> DATE_ORDER_COMPARATOR = new Comparator<FileEntry>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(FileEntry h1, FileEntry h2) {
            if (h1.lastModified< h2.lastModified)
                return 1;
            if (h1.lastModified > h2.lastModified)
                return -1;
            return collator.compare(h1.label, h2.label);
        }
    };

    /**
     * Puts selected entries ahead of unselected ones; within each group, entries are sorted by
     * collated label.
     */
    public static final Comparator<FileEntry> SELECTED_FIRST_COMPARATOR = new Comparator<FileEntry>() {

        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(FileEntry h1, FileEntry h2) {

            if (h1.selected != h2.selected) {
                return h1.selected ? -1 : 1;
            }
            return collator.compare(h1.label, h2.label);
        }
    };

    Context context;
    ListPopupMenu sortMenu;
    /**
     * The single list created in onCreate and handed to the adapter; setSortOrder re-sorts this
     * same instance in place.
     */
    ArrayList<FileEntry> files;
    LocalFileAdapter adapter;
    /**
     * The most recently started scan. It is replaced on every load and cancelled when a newer load
     * begins or the fragment is destroyed.
     */
    ScanFilesTask loadTask;

    View footer, emptyView;
    TextView pathView, emptyInfoView, emptyButton;
    MyGridRecyclerView recyclerView;

    /**
     * storageRoot is set only when refresh loads the root and is otherwise null; onBackPressed
     * treats it as the lowest level of navigation. currentDir is the directory last requested, set
     * before its scan finishes.
     */
    File storageRoot, currentDir;

    /**
     * Holds one of 100, 101, 104 or 105, the same ids used by the sort menu items.
     */
    int sortOrder;
    /**
     * Set true when a scan starts; loadDirectory checks it before cancelling the previous task.
     */
    public boolean loading;

    List<MenuItem> sortItems;
    /**
     * A scan still running is cancelled so it cannot deliver an older directory's listing. The
     * selection is cleared with the old list.
     */
    private void loadDirectory(File dir) {
        if (loading && loadTask != null) {
            loadTask.cancel(true);
        }
        adapter.clearSelection();
        loading = true;
        // currentDir is updated before the scan runs, so reload and goToParent act on the
        // requested directory even while it is still loading.
        currentDir = dir;
        // -1 hides the empty-state button, so only the loading text shows while the list is empty.
        setEmptyState(-1, R.string.loading);
        pathView.setText(dir.getAbsolutePath());
        // A new task is created for every load, because an AsyncTask instance can execute only
        // once.
        loadTask = new ScanFilesTask(this, context);
        loadTask.execute(dir);
    }

    private void confirmDelete(String path) {

        // TextUtils.isEmpty also covers null, so a result without a path does nothing.
        if (TextUtils.isEmpty(path))
            return;

        ArrayList<String> paths = new ArrayList<>();

        paths.add(path);
        DialogFragment dialog = ActionDialog.newInstance(ActionDialog.BackupMode.MODE_DELETE, paths);
        // Request code 100 routes the dialog's result to onActivityResult, which rescans the
        // folder when the result is 1.
        dialog.setTargetFragment(this, 100);
        dialog.show(getFragmentManager(), ActionDialog.class.getName());
    }

    /**
     * Picks the selection mode from the state before the tap, then flips the tapped item. If item
     * 3 is the only one checked and item 3 is tapped, the mode becomes SINGLE, the footer hides
     * and 3 is unchecked. Tapping 5 while 3 is checked gives MULTIPLE, shows the footer and checks
     * 5. A first long-press with nothing checked counts 0, so it also enters MULTIPLE.
     */
    private void toggleSelection(int tappedItem) {

        int checkedItems = adapter.countChecked();
        boolean wasChecked = adapter.isChecked(tappedItem);

        if (checkedItems == 1 && adapter.firstCheckedIndex() == tappedItem) {
            adapter.setSelectionMode(SelectionMode.SINGLE);
            hideFooter();
        } else {
            adapter.setSelectionMode(SelectionMode.MULTIPLE);
            if (!ViewUtils.isVisible(footer))
                showFooter();
        }

        adapter.setChecked(tappedItem, !wasChecked);
    }

    @Override
    public void onItemLongClick(int position) {

        // The position is in the adapter's shown list, which a search filter replaces.
        FileEntry selectedItem = adapter.getItem(position);

        // Folders cannot be selected, so a long-press on one is ignored.
        if (selectedItem.directory)
            return;

        toggleSelection(position);
    }

    @Override
    public void onItemClick(View v, int position) {

        // The position is in the adapter's shown list, as in onItemLongClick.
        FileEntry selectedItem = adapter.getItem(position);

        // A folder tap always navigates, even during multi-select; loadDirectory clears the
        // selection.
        if (selectedItem.directory) {
            loadDirectory(new File(selectedItem.path));
            return;
        }

        // In SINGLE mode a file tap opens its context dialog under code 200, and a returned "path"
        // extra leads to confirmDelete. In MULTIPLE mode the tap toggles the file's selection
        // instead.
        switch (adapter.getSelectionMode()) {

            case SINGLE:
                DialogFragment dialog = LocalContextDialog.newInstance(selectedItem.path);
                dialog.setTargetFragment(this, 200);
                dialog.show(getFragmentManager(), AppContextDialog.class.getName());
                break;
            case MULTIPLE:
                toggleSelection(position);
                break;
        }
    }

    private void confirmDeleteSelection() {
        // Sends every checked path to a single delete confirmation, under the same request code
        // 100 as a single delete.
        DialogFragment dialog = ActionDialog.newInstance(ActionDialog.BackupMode.MODE_DELETE, adapter.getCheckedPaths());
        dialog.setTargetFragment(this, 100);
        dialog.show(getFragmentManager(), ActionDialog.class.getName());
    }

    private void goToParent() {
        // Stays put at the top of the filesystem (a null parent) or when the parent cannot be
        // read.
        File parent = currentDir.getParentFile();
        if (parent == null || !parent.canRead())
            return;
        loadDirectory(parent);
    }

    private void hideFooter() {
        // Hides the footer only if it is visible, so repeated calls do nothing.
        if (ViewUtils.isVisible(footer)) {
            ViewUtils.setVisibility(footer, View.GONE);
        }
    }

    private void initSortMenu() {

        // Restores the saved order, defaulting to 100, and passes it to the adapter before any
        // listing is loaded.
        sortOrder = SharedPrefs.getInt(context, "local_sort", 100);
        adapter.setSortOrder(sortOrder);

        // Item ids are the sort orders stored under "local_sort"
        sortItems = new ArrayList<>();
        sortItems.add(new MenuItem(20, R.string.menu_sort));
        sortItems.add(new MenuItem(22, 100, sortOrder == 100, R.string.sort_name));
        sortItems.add(new MenuItem(22, 101, sortOrder == 101, R.string.sort_size));
        sortItems.add(new MenuItem(22, 104, sortOrder == 104, R.string.sort_date_modified));
        sortItems.add(new MenuItem(22, 105, sortOrder == 105, R.string.sort_selection));

        // R.id.user_sort is the group id that onMenuItemClick checks for.
        sortMenu = new ListPopupMenu(context, Gravity.RIGHT | Gravity.TOP, sortItems, R.id.user_sort);
        sortMenu.setOnMenuItemClickListener(this);
    }

    public static LocalFilesFragment newInstance() {
        return new LocalFilesFragment();
    }

    private void reload() {
        // Does nothing before any folder has loaded, or when the current folder can no longer be
        // read.
        if (currentDir == null || !currentDir.canRead())
            return;
        loadDirectory(currentDir);
    }

    private void showFooter() {
        // The slide-in animation plays only when the footer goes from hidden to shown.
        if (!ViewUtils.isVisible(footer)) {
            ViewUtils.setVisibility(footer, View.VISIBLE);
            footer.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in));
        }
    }

    public LocalFileAdapter getAdapter() {
        return adapter;
    }

    public void filterFiles(String query) {
        adapter.getFilter().filter(query);
    }

    /**
     * Saves the order, then re-sorts the backing list in place and redraws the whole grid without
     * rescanning the folder.
     */
    public void setSortOrder(int order) {

        sortOrder = order;
        SharedPrefs.putInt(context, "local_sort", order);
        adapter.setSortOrder(sortOrder);
        adapter.sortFiles(files);
        adapter.notifyDataSetChanged();
    }

    public boolean checkStoragePermission() {

        // Only on Android versions with runtime permissions; on older ones this always returns
        // true.
        if (AndroidVersions.supportsRuntimePermissions() && (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) == false) {

            setEmptyState(R.string.allow_files_access, R.string.access_to_your_storage_is_needed);
            // Asks through the activity, so the result for request 400 reaches the activity rather
            // than this fragment. Returning false tells refresh to stop.
            getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 400);
            return false;

        }

        return true;
    }

    public void refresh() {

        if (!checkStoragePermission()) {
            return;
        }

        // Until a folder has loaded, this builds the sort menu and loads the storage root. The root
        // loads only when storage is emulated and mounted; otherwise nothing loads and storageRoot
        // stays null.
        if (adapter == null || currentDir == null) {

            // Because currentDir stays null whenever the root is not loaded, each later refresh
            // builds the sort menu again.
            initSortMenu();

            File root = FileUtils.getExternalStorageDir();

            if (FileUtils.isEmulatedStorage() && FileUtils.isMounted(root)) {
                storageRoot = root;
                loadDirectory(root);
            }

        } else {
            // Once a folder has loaded, refresh only shows its path again and redraws, without
            // rescanning.
            pathView.setText(currentDir.getAbsolutePath());
            adapter.notifyDataSetChanged();
        }

    }

    public void onDialogButton(int which) {
        // button2 opens the sort menu and button1 goes to the parent folder; any other id is
        // ignored.
        switch (which) {
            case android.R.id.button2:
                sortMenu.show();
                break;
            case android.R.id.button1:
                goToParent();
                break;
        }
    }

    /**
     * Returns true when Back was consumed. Leaving multi-select takes priority over navigation.
     * Returns false at the storage root, or when no root has loaded, so the host handles Back.
     */
    public boolean onBackPressed() {

        if (adapter.getSelectionMode() == SelectionMode.MULTIPLE) {
            adapter.clearSelection();
            hideFooter();
            return true;
        }

        if (storageRoot == null || currentDir.getPath().equals(storageRoot.getPath()))
            return false;

        goToParent();

        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1 from the delete confirmation rescans the folder so that removed files
        // disappear.
        if (requestCode == 100 && resultCode == 1)
            reload();
        if (requestCode == 200 && resultCode == TaskConstants.resultCode) {
            // The context dialog returns the file's path in the "path" extra, and that path goes
            // to the single-file delete confirmation.
            String path = data.getStringExtra("path");
            confirmDelete(path);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.install:

                List<String> paths = adapter.getCheckedPaths();

                // Starts one install per checked path, one after another.
                for (String path : paths) {
                    PackageUtils.installApk(context, path);
                }

                break;
            case R.id.delete:
                confirmDeleteSelection();
                break;
            case R.id.empty_button:
                checkStoragePermission();
                break;
        }
        // Runs for every click, including cancel, which has no case of its own, and the
        // empty-state button, so every footer action ends the selection.
        adapter.clearSelection();
        hideFooter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the context, list and adapter before any view exists, so refresh and
        // setSortOrder find the adapter in place.
        context = getActivity();
        files = new ArrayList<>();
        adapter = new LocalFileAdapter(context, files);
        adapter.setItemListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pager_local, container, false);

        footer = v.findViewById(R.id.footer);

        footer.findViewById(R.id.install).setOnClickListener(this);
        footer.findViewById(R.id.delete).setOnClickListener(this);
        footer.findViewById(R.id.cancel).setOnClickListener(this);

        pathView = (TextView) v.findViewById(R.id.path);

        emptyView = v.findViewById(R.id.empty_root);
        emptyInfoView = (TextView) emptyView.findViewById(R.id.empty_info);
        emptyButton = (TextView) emptyView.findViewById(R.id.empty_button);
        emptyButton.setOnClickListener(this);

        recyclerView = (MyGridRecyclerView) v.findViewById(android.R.id.list);
        recyclerView.addItemDecoration(new GridSpacingDecoration(context));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // The empty-state panel also shows the loading text and the permission prompt set by
        // setEmptyState.
        recyclerView.setEmptyView(emptyView);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a task whose status is RUNNING is cancelled here.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
    }

    public void setEmptyState(int buttonTextId, int infoTextId) {
        // -1 hides the action button
        if (buttonTextId == -1)
            emptyButton.setVisibility(View.GONE);
        else {
            emptyButton.setVisibility(View.VISIBLE);
            emptyButton.setText(buttonTextId);
        }

        // infoTextId is the explanatory text above the button.
        emptyInfoView.setText(infoTextId);
    }

    @Override
    public void onMenuItemClick(int groupId, View v, int position) {

        // Checks only the tapped row and unchecks all the others, then applies that row's id. For
        // example, position 2 gives id 101, which sorts by size.
        if (groupId == R.id.user_sort) {

            for (int i = 0; i < sortItems.size(); i++) {
                MenuItem item = sortItems.get(i);
                if (i == position)
                    item.checked = true;
                else
                    item.checked = false;
            }
            sortMenu.refresh();
            setSortOrder(sortItems.get(position).id);
        }

    }
}
