/*
 * Lists apps through SystemAppAdapter and keeps the adapter's check state, two popup menus and a
 * bottom footer in step. In SINGLE mode a tap opens an app dialog. A long press, or any tap in
 * MULTIPLE mode, toggles a check mark; the first check switches the adapter to MULTIPLE and slides
 * in a footer whose backup button opens a backup dialog for the checked packages. The more menu
 * toggles a warning option and the sort menu picks an order, both seeded from stored preferences.
 * Labels for the pre-installed and disabled counts read the cache manager and are refreshed by
 * adapter callbacks and by refreshCounts.
 */
package com.calneno.android.pager;

import android.Manifest;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.calneno.android.R;
import com.calneno.android.adapter.SystemAppAdapter;
import com.calneno.android.adapter.SystemAppAdapter.SystemAppClickListener;
import com.calneno.android.adapter.SystemAppAdapter.SystemAppDataListener;
import com.calneno.android.ui.dialog.UsageAccessDialog;
import com.calneno.android.ui.dialog.app.ActionDialog;
import com.calneno.android.ui.dialog.app.AppContextDialog;
import com.calneno.android.ui.view.ViewUtils;
import com.calneno.android.impl.CacheManager;
import com.calneno.android.impl.UsageStatsChecker;
import com.calneno.android.model.MenuItem;
import com.calneno.android.model.TaskConstants.SelectionMode;
import com.calneno.android.settings.SharedPrefs;
import com.calneno.android.ui.widget.ListPopupMenu;
import com.calneno.android.ui.widget.ListPopupMenu.MenuItemClickListener;
import com.calneno.android.util.AndroidVersions;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the adapter's item and data listener, the footer buttons' listener, both popup menus'
 * listener and the usage access dialog's listener, so every callback lands on this one object.
 */
public class SystemAppsFragment extends Fragment implements SystemAppClickListener, View.OnClickListener,
        MenuItemClickListener, SystemAppDataListener,
        UsageAccessDialog.OnUsageAccessListener {

    /**
     * Created in onCreate and unregistered in onDestroy; it holds the rows, their check states and
     * the selection mode that the handlers below read.
     */
    SystemAppAdapter adapter;
    /**
     * Source of the pre-installed and disabled counts shown in the labels; the same instance is
     * handed to the adapter.
     */
    CacheManager cacheManager;

    RecyclerView recyclerView;
    View footer;
    /**
     * Shows the pre-installed count normally, but the selected count while the footer is visible;
     * showFooter and hideFooter switch between the two.
     */
    TextView preInstalledView;
    TextView disabledView;

    ListPopupMenu moreMenu;
    ListPopupMenu sortMenu;
    /**
     * A list index here equals the position passed to onMenuItemClick.
     */
    List<MenuItem> sortItems;
    List<MenuItem> moreItems;
    /**
     * The hosting activity, captured in onCreate; it stays null before that.
     */
    Context context;

    public static SystemAppsFragment newInstance() {
        return new SystemAppsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: createAdapter needs context and cacheManager, and initMenus calls
        // adapter.setShowWarning, so each step relies on the one before it.
        initContext();
        createAdapter();
        initMenus();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pager_system_apps, container, false);
        footer = view.findViewById(R.id.footer);
        // The uninstall button is hidden, so this footer offers only backup and cancel.
        footer.findViewById(R.id.uninstall).setVisibility(View.GONE);
        footer.findViewById(R.id.backup).setOnClickListener(this);
        footer.findViewById(R.id.cancel).setOnClickListener(this);
        preInstalledView = (TextView) view.findViewById(R.id.pre_installed);
        disabledView = (TextView) view.findViewById(R.id.disabled);

        DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(context,
                R.drawable.list_divider));
        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        adapter.unregister();
        super.onDestroy();
    }

    private void initContext() {
        context = getActivity();
        cacheManager = CacheManager.getInstance(context);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backup:
                // check for permission
                if (!startBackup())
                    return;
                // fall-through to clear views
            case R.id.cancel:
            // When startBackup returns false it has only requested the permission, and the return
            // above leaves the selection and footer as they are; otherwise control falls through
            // here after the backup dialog is shown.
            default:
                // clear state & hide view
                adapter.clearSelection();
                hideFooter();
                break;
        }
    }

    private void initMenus() {
        moreItems = new ArrayList<>();
        // Defaults to true when nothing is stored, and the same value seeds both the menu check
        // mark and the adapter's warning flag so they start in agreement.
        boolean warn = SharedPrefs.getBoolean(context, "show_performance_tips", true);
        moreItems.add(new MenuItem(20, R.string.show_columns));
        // Id 202 is the value applyOption matches to store and apply this option.
        moreItems.add(new MenuItem(22, 202,
                warn, R.string.show_performance_tips));

        moreMenu = new ListPopupMenu(context, Gravity.RIGHT | Gravity.TOP, moreItems, R.id.system_more);
        moreMenu.setOnMenuItemClickListener(this);
        adapter.setShowWarning(warn);

        // The stored order decides which sort item starts checked; with nothing stored it is 100,
        // so sort_name is checked. A stored value other than 100, 101, 103 or 105 leaves all four
        // unchecked.
        int sortOrder = SharedPrefs.getInt(context, "system_sort",
                100);
        sortItems = new ArrayList<>();
        sortItems.add(new MenuItem(20, R.string.menu_sort));
        sortItems.add(new MenuItem(22,
                100, sortOrder == 100, R.string.sort_name));
        sortItems.add(new MenuItem(22,
                101, sortOrder == 101, R.string.sort_size));
        sortItems.add(new MenuItem(22, 103, sortOrder ==
                103, R.string.sort_disabled));
        sortItems.add(new MenuItem(22, 105, sortOrder ==
                105, R.string.sort_selection));
        sortMenu = new ListPopupMenu(context, Gravity.RIGHT | Gravity.TOP, sortItems, R.id.system_sort);
        sortMenu.setOnMenuItemClickListener(this);
    }

    @Override
    public void onMenuItemClick(int menuId, View anchor, int position) {
        switch (menuId) {
            case R.id.system_more:
                // position is an index into moreItems, so it follows the order the items were
                // added in initMenus.
                boolean newChecked = !moreItems.get(position).checked;
                moreItems.get(position).checked = newChecked;
                // Example: if the item at position 1 (id 202) was checked, it becomes unchecked,
                // false is stored under show_performance_tips and the adapter gets
                // setShowWarning(false).
                applyOption(moreItems.get(position).id, newChecked);
                moreMenu.refresh();
                return;
            case R.id.system_sort:
                // Only the item at position stays checked. It indexes sortItems, so index 0 is the
                // menu_sort entry and 1 to 4 are the sort choices.
                for (int i = 0; i < sortItems.size(); i++) {
                    sortItems.get(i).checked = i == position;
                }
                sortMenu.refresh();
                // The adapter receives the item id (100, 101, 103 or 105), not the menu position.
                adapter.sortApps(sortItems.get(position).id);
        }
    }

    /**
     * Only id 202 is handled; any other id leaves the preference and the adapter untouched.
     */
    private void applyOption(int pref, boolean newChecked) {
        switch (pref) {
            case 202:
                SharedPrefs.putBoolean(context, "show_performance_tips", newChecked);
                adapter.setShowWarning(newChecked);
        }
    }

    @Override
    public void onItemClick(View view, int pos) {
        // A null or empty package name at pos stops the click before any selection change or
        // dialog.
        String packageName = adapter.getPackageName(pos);
        if (TextUtils.isEmpty(packageName))
            return;

        // In MULTIPLE mode a tap toggles just like a long press; in SINGLE mode it opens the app
        // dialog targeted at this fragment with request code 600, so onActivityResult clears the
        // selection afterwards.
        switch (adapter.getSelectionMode()) {
            case MULTIPLE:
                toggleSelection(pos);
                break;
            case SINGLE:
                DialogFragment contextDialog = AppContextDialog.newInstance(300, packageName);
                contextDialog.setTargetFragment(this, 600);
                contextDialog.show(getFragmentManager(), AppContextDialog.class.getName());
        }
    }

    @Override
    public void onItemLongClick(int pos) {
        String packageName = adapter.getPackageName(pos);
        if (TextUtils.isEmpty(packageName))
            return;

        // A long press toggles regardless of mode, which is how MULTIPLE mode is entered from
        // SINGLE.
        toggleSelection(pos);
    }

    /**
     * button1 opens the more menu and button2 the sort menu; any other id does nothing.
     */
    public void showMenu(int id) {
        switch (id) {
            case android.R.id.button1:
                moreMenu.show();
                break;
            case android.R.id.button2:
                sortMenu.show();
        }
    }

    private void createAdapter() {
        adapter = new SystemAppAdapter(context, cacheManager);
        adapter.setItemListener(this);
        adapter.setDataListener(this);
    }

    @Override
    public void onCancel() {

    }

    /**
     * Returns false after requesting WRITE_EXTERNAL_STORAGE when runtime permissions apply and it
     * is not granted; the request goes through the activity, so the answer reaches the activity's
     * permission callback, not this fragment. Otherwise it opens the extract-mode backup dialog
     * for the checked package names, targeted here with code 500, and returns true.
     */
    public boolean startBackup() {
        // check for permission
        if (AndroidVersions.supportsRuntimePermissions() && getActivity().checkSelfPermission(Manifest
                .permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            getActivity().requestPermissions(new String[]{Manifest
                    .permission.WRITE_EXTERNAL_STORAGE},
                    300);
            return false;
        }
        DialogFragment actionDialog = ActionDialog.newInstance(ActionDialog.BackupMode
                .MODE_EXTRACT, adapter.getSelectedNames());
        actionDialog.setTargetFragment(this, 500);
        actionDialog.show(getFragmentManager(), ActionDialog.class.getName());
        return true;
    }

    public void setFilter(String query) {
        adapter.getFilter().filter(query);
    }

    /**
     * The usage access dialog is shown when access is supported but not granted, and the labels
     * are still updated below. A non-empty adapter only needs its labels refreshed; otherwise the
     * disabled count appears once a pre-installed count is cached, the adapter reloads if it has
     * no rows, and the pre-installed label is set. In MULTIPLE mode both paths end in showFooter,
     * which replaces that label with the selected count.
     */
    public void refreshCounts() {
        if (AndroidVersions.supportsUsageAccess()) {
            if (!UsageStatsChecker.hasUsageStatsPermission(context)) {
                UsageAccessDialog usageAccessDialog = UsageAccessDialog.newInstance(51);
                usageAccessDialog.setListener(this);
                usageAccessDialog.show(getFragmentManager(), UsageAccessDialog.class.getName());
            }
        }
        if (!adapter.isEmpty()) {
            updatePreInstalledCount();
            updateDisabledCount();
            if (adapter.getSelectionMode() == SelectionMode.MULTIPLE)
                showFooter();
            return;
        }
        if (cacheManager.getPreInstalledCount() > 0)
            updateDisabledCount();

        if (adapter.getItemCount() == 0) {
            adapter.reload();
        }
        updatePreInstalledCount();

        if (adapter.getSelectionMode() == SelectionMode.MULTIPLE) {
            showFooter();
        }
    }

    /**
     * Does nothing while the adapter is empty; otherwise loadAll runs before reload.
     */
    public void reload() {
        if (!adapter.isEmpty()) {
            adapter.loadAll();
            adapter.reload();
        }
    }

    private void updatePreInstalledCount() {
        if (preInstalledView != null) {
            preInstalledView.setText(getString(R.string.pre_installed, cacheManager.getPreInstalledCount()));
        }
    }

    private void updateDisabledCount() {
        if (disabledView != null) {
            disabledView.setText(getString(R.string.disabled, cacheManager.getDisabledCount()));
        }
    }

    /**
     * Example: in SINGLE mode a long press on an unchecked row gives countSelected 1, so the mode
     * becomes MULTIPLE, the footer shows and the label reads the selected count. Unchecking that
     * same row gives 0, so the mode returns to SINGLE and hideFooter restores the pre-installed
     * count. notifyDataSetChanged then redraws every row for the new state.
     */
    private void toggleSelection(int pos) {
        boolean checked = adapter.isChecked(pos);
        adapter.setChecked(pos, !checked);

        if (adapter.countSelected() > 0) {
            if (adapter.getSelectionMode() != SelectionMode.MULTIPLE) {
                adapter.setSelectionMode(SelectionMode.MULTIPLE);
            }
            showFooter();
            preInstalledView.setText(getString(R.string.selected, adapter.countSelected()));
        } else {
            if (adapter.getSelectionMode() != SelectionMode.SINGLE) {
                adapter.setSelectionMode(SelectionMode.SINGLE);
            }
            hideFooter();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Outside MULTIPLE mode this returns false and changes nothing; otherwise it clears the
     * checks, hides the footer and returns true.
     */
    public boolean clearSelection() {
        if (adapter.getSelectionMode() == SelectionMode.MULTIPLE) {
            adapter.clearSelection();
            hideFooter();
            return true;
        }
        return false;
    }

    private void hideFooter() {
        // The footer is hidden only if visible, but the label is reset to the pre-installed count
        // either way.
        if (ViewUtils.isVisible(footer)) {
            ViewUtils.setVisibility(footer, View.GONE);
        }
        updatePreInstalledCount();
    }

    private void showFooter() {
        // The slide-in animation runs only when the footer was hidden, so repeated calls just
        // update the selected count.
        if (!ViewUtils.isVisible(footer)) {
            ViewUtils.setVisibility(footer, View.VISIBLE);
            footer.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in));
        }
        preInstalledView.setText(getString(R.string.selected, adapter.countSelected()));
    }

    @Override
    public void onRefresh() {
        // Adapter data callback; it refreshes only the disabled count.
        updateDisabledCount();
    }

    @Override
    public void onSelectionChanged() {
        // Adapter selection callback; it puts the pre-installed count back on the shared label.
        updatePreInstalledCount();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes 500 and 600 are the ones startBackup and onItemClick set on their dialogs; the
        // result code is not checked, so any return from those dialogs clears the selection.
        if (requestCode == 500 || requestCode == 600) {
            adapter.clearSelection();
            hideFooter();
        }
    }
}
