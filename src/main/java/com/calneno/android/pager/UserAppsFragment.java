/*
 * Lists user apps through UserAppAdapter and keeps the adapter's check state, two popup menus and
 * a bottom footer in step. In SINGLE mode a tap opens an app dialog; a long press, or any tap in
 * MULTIPLE mode, toggles a check, and the first check switches to MULTIPLE and slides in a footer
 * with uninstall, backup and cancel. The more menu toggles two display options read from and
 * written to preferences, while the sort menu's initial check comes from a stored order. The
 * installed count and used size labels read the cache manager and are refreshed by adapter
 * callbacks and by refreshCounts.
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
import com.calneno.android.adapter.UserAppAdapter;
import com.calneno.android.adapter.UserAppAdapter.UserAppClickListener;
import com.calneno.android.adapter.UserAppAdapter.UserAppDataListener;
import com.calneno.android.ui.dialog.UsageAccessDialog;
import com.calneno.android.ui.dialog.app.ActionDialog;
import com.calneno.android.ui.dialog.app.AppContextDialog;
import com.calneno.android.ui.view.ViewUtils;
import com.calneno.android.impl.CacheManager;
import com.calneno.android.impl.PackageUtils;
import com.calneno.android.impl.UsageStatsChecker;
import com.calneno.android.model.MenuItem;
import com.calneno.android.model.TaskConstants.SelectionMode;
import com.calneno.android.settings.SharedPrefs;
import com.calneno.android.ui.widget.ListPopupMenu;
import com.calneno.android.ui.widget.ListPopupMenu.MenuItemClickListener;
import com.calneno.android.util.AndroidVersions;
import com.calneno.android.util.SizeFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the adapter's item and data listener, the footer buttons' listener, both popup menus'
 * listener and the usage access dialog's listener, so all callbacks arrive here.
 */
public class UserAppsFragment extends Fragment implements UserAppClickListener, View.OnClickListener, MenuItemClickListener,
        UserAppDataListener, UsageAccessDialog.OnUsageAccessListener {

    /**
     * Created in onCreate and unregistered in onDestroy; it holds the rows, check states and
     * selection mode read by every handler.
     */
    UserAppAdapter adapter;
    CacheManager cacheManager;

    RecyclerView recyclerView;
    View footer;
    /**
     * Shows the installed count normally, but the selected count while the footer is visible.
     */
    TextView installedView;
    /**
     * Shows the used storage size, or loading or calculating text while the size is not yet known.
     */
    TextView usedView;

    ListPopupMenu moreMenu;
    ListPopupMenu sortMenu;
    List<MenuItem> sortItems;
    List<MenuItem> moreItems;
    /**
     * The hosting activity, captured in onCreate; it stays null before that.
     */
    Context context;

    public static UserAppsFragment newInstance() {
        return new UserAppsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: createAdapter needs context and cacheManager, and initMenus configures
        // the adapter, so each step relies on the one before it.
        initContext();
        createAdapter();
        initMenus();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.pager_user_apps, container, false);
        footer = view.findViewById(R.id.footer);
        // All three footer buttons are wired here, including uninstall, and each routes to
        // onClick.
        footer.findViewById(R.id.uninstall).setOnClickListener(this);
        footer.findViewById(R.id.backup).setOnClickListener(this);
        footer.findViewById(R.id.cancel).setOnClickListener(this);
        installedView = (TextView) view.findViewById(R.id.user_installed);
        usedView = (TextView) view.findViewById(R.id.user_used);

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
                // startBackup returns false when it has only requested the permission; the return
                // then keeps the selection and footer unchanged.
                if (!startBackup())
                    return;
                // fall-through to clear views
            case R.id.cancel:
            default:
                // clear state & hide view
                adapter.clearSelection();
                hideFooter();
                break;

            // Reached directly by id even though it follows default, since case order does not
            // affect matching; being last, it cannot fall into another case. Each checked package
            // gets its own uninstall call, and the selection is cleared right away without waiting
            // for any outcome.
            case R.id.uninstall:
                List<String> packages = adapter.getSelectedNames();
                for (String pkg : packages) {
                    PackageUtils.uninstallApp(context, pkg);
                }
                // hide footer | reset state
                adapter.clearSelection();
                hideFooter();
        }
    }

    private void initMenus() {
        // Both options default to true when nothing is stored; each value seeds its menu check
        // mark and the matching adapter setting so they start in agreement.
        boolean showLastUpdated = SharedPrefs.getBoolean(context, "show_last_updated", true);
        boolean showNewVersion = SharedPrefs.getBoolean(context, "show_new_version", true);

        moreItems = new ArrayList<>();
        moreItems.add(new MenuItem(20, R.string.show_columns));
        // Ids 200 and 201 are the values applyOption matches.
        moreItems.add(new MenuItem(22, 200, showLastUpdated, R.string
                .date_last_updated));
        moreItems.add(new MenuItem(22, 201, showNewVersion, R.string.new_version_available));

        moreMenu = new ListPopupMenu(context, Gravity.RIGHT | Gravity.TOP, moreItems, R.id.user_more);
        moreMenu.setOnMenuItemClickListener(this);

        adapter.setShowLastUpdated(showLastUpdated);
        adapter.refreshView(showNewVersion);

        // With nothing stored the order is 100, so sort_name starts checked; a stored 102 checks
        // sort_last_updated. A value other than 100, 101, 102 or 105 leaves all four unchecked.
        int sortOrder = SharedPrefs.getInt(context, "user_sort", 100);
        sortItems = new ArrayList<>();
        sortItems.add(new MenuItem(20, R.string.menu_sort));
        sortItems.add(new MenuItem(22,
                100, sortOrder == 100, R.string.sort_name));
        sortItems.add(new MenuItem(22,
                101, sortOrder == 101, R.string.sort_size));
        sortItems.add(new MenuItem(22,
                102, sortOrder == 102,
                R.string.sort_last_updated));
        sortItems.add(new MenuItem(22, 105, sortOrder ==
                105, R.string.sort_selection));
        sortMenu = new ListPopupMenu(context, Gravity.RIGHT | Gravity.TOP, sortItems, R.id.user_sort);
        sortMenu.setOnMenuItemClickListener(this);
    }

    @Override
    public void onMenuItemClick(int menuId, View anchor, int position) {
        switch (menuId) {
            case R.id.user_more:
                // position is an index into moreItems, so it follows the order the items were
                // added above.
                boolean newChecked = !moreItems.get(position).checked;
                moreItems.get(position).checked = newChecked;
                // Example: tapping position 2 (id 201) while it is checked stores false under
                // show_new_version and calls adapter.refreshView(false).
                applyOption(moreItems.get(position).id, newChecked);
                moreMenu.refresh();
                break;

            case R.id.user_sort:
                // Only the item at position stays checked. It indexes sortItems, so index 0 is the
                // menu_sort entry and 1 to 4 are the sort choices.
                for (int i = 0; i < sortItems.size(); i++) {
                    sortItems.get(i).checked = i == position;
                }
                sortMenu.refresh();
                // The adapter receives the item id, such as 102 for last updated, not the menu
                // position.
                adapter.sortApps(sortItems.get(position).id);
                return;
        }
    }

    /**
     * Ids 200 and 201 each store their preference and update the adapter; the break keeps 200 from
     * running 201's branch, and any other id does nothing.
     */
    private void applyOption(int pref, boolean newChecked) {
        switch (pref) {
            case 200:
                SharedPrefs.putBoolean(context, "show_last_updated", newChecked);
                adapter.setShowLastUpdated(newChecked);
                break;
            case 201:
                SharedPrefs.putBoolean(context, "show_new_version", newChecked);
                adapter.refreshView(newChecked);
        }
    }

    @Override
    public void onItemClick(View view, int pos) {
        // A null or empty package name at pos stops the click before any selection change or
        // dialog.
        String packageName = adapter.getPackageName(pos);
        if (TextUtils.isEmpty(packageName))
            return;

        // In MULTIPLE mode a tap toggles like a long press; in SINGLE mode it opens the app dialog
        // targeted at this fragment with code 600, which onActivityResult uses to clear the
        // selection.
        switch (adapter.getSelectionMode()) {
            case MULTIPLE:
                toggleSelection(pos);
                break;
            case SINGLE:
                DialogFragment contextDialog = AppContextDialog.newInstance(200, packageName);
                contextDialog.setTargetFragment(this, 600);
                contextDialog.show(getFragmentManager(), AppContextDialog.class.getName());
        }
    }

    @Override
    public void onItemLongClick(int pos) {
        String packageName = adapter.getPackageName(pos);
        if (TextUtils.isEmpty(packageName))
            return;
        // Toggles regardless of mode, so a long press is how MULTIPLE mode is entered from SINGLE.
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

    /**
     * Returns false after requesting WRITE_EXTERNAL_STORAGE when runtime permissions apply and it
     * is not granted; the request goes through the activity, so its answer reaches the activity's
     * permission callback, not this fragment. Otherwise it opens the extract-mode backup dialog
     * for the checked package names, targeted here with code 500, and returns true.
     */
    public boolean startBackup() {
        // check for permission
        if (AndroidVersions.supportsRuntimePermissions() && getActivity().checkSelfPermission(Manifest
                .permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            getActivity().requestPermissions(new String[]{ Manifest
                    .permission.WRITE_EXTERNAL_STORAGE},
                    200);
            return false;
        }
        DialogFragment actionDialog = ActionDialog.newInstance(ActionDialog.BackupMode
                .MODE_EXTRACT, adapter.getSelectedNames());
        actionDialog.setTargetFragment(this, 500);
        actionDialog.show(getFragmentManager(), ActionDialog.class.getName());
        return true;
    }

    private void createAdapter() {
        adapter = new UserAppAdapter(context, cacheManager);
        adapter.setItemListener(this);
        adapter.setDataListener(this);
    }

    public void setFilter(String nameFilter) {
        adapter.getFilter().filter(nameFilter);
    }

    /**
     * The usage access dialog is shown when access is supported but not granted, and the labels
     * are still updated. usedView first reads loading; a non-empty adapter then refreshes both
     * labels and returns. Otherwise a cached size above zero is shown or the label reads
     * calculating, the adapter reloads if it has no rows, and the installed label changes only for
     * a positive cached count, so a zero count keeps its earlier text. In MULTIPLE mode both paths
     * end in showFooter.
     */
    public void refreshCounts() {
        if (AndroidVersions.supportsUsageAccess()) {
            if (!UsageStatsChecker.hasUsageStatsPermission(context)) {
                UsageAccessDialog usageAccessDialog = UsageAccessDialog.newInstance
                        (50);
                usageAccessDialog.setListener(this);
                usageAccessDialog.show(getFragmentManager(), UsageAccessDialog.class.getName());
            }
        }
        usedView.setText(R.string.loading);

        if (!adapter.isEmpty()) {
            updateInstalledCount();
            updateUsedSize();
            if (adapter.getSelectionMode() == SelectionMode.MULTIPLE)
                showFooter();
            return;
        }
        if (cacheManager.getUserUsedSize() > 0)
            updateUsedSize();
        else usedView.setText(getString(R.string.calculating));

        if (adapter.getItemCount() == 0) {
            adapter.reload();
        }
        if (cacheManager.getUserInstalledCount() > 0)
            updateInstalledCount();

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

    private void updateInstalledCount() {
        if (installedView != null) {
            installedView.setText(getString(R.string.user_installed, cacheManager.getUserInstalledCount()));
        }
    }

    private void updateUsedSize() {
        if (usedView != null) {
            long size = cacheManager.getUserUsedSize();
            // A size of 0 is treated as not yet known and shows loading; any positive size is
            // formatted by SizeFormatter into the user_used text.
            usedView.setText(size == 0 ? getString(R.string.loading) :
                    getString(R.string.user_used, SizeFormatter.format(context, size)));
        }
    }

    /**
     * Example: in SINGLE mode a long press on an unchecked row gives countSelected 1, so the mode
     * becomes MULTIPLE and showFooter shows the footer with a selected count of 1. Unchecking that
     * row gives 0, so the mode returns to SINGLE and hideFooter restores the installed count.
     * notifyDataSetChanged then redraws every row for the new state.
     */
    private void toggleSelection(int pos) {
        boolean checked = adapter.isChecked(pos);
        adapter.setChecked(pos, !checked);

        if (adapter.countSelected() > 0) {
            if (adapter.getSelectionMode() != SelectionMode.MULTIPLE) {
                adapter.setSelectionMode(SelectionMode.MULTIPLE);
            }
            showFooter();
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
        // The footer is hidden only if visible, but the installed count is restored on the shared
        // label either way.
        if (ViewUtils.isVisible(footer)) {
            ViewUtils.setVisibility(footer, View.GONE);
        }
        updateInstalledCount();
    }

    private void showFooter() {
        // The slide-in animation runs only when the footer was hidden, so repeated calls just
        // update the selected count.
        if (!ViewUtils.isVisible(footer)) {
            ViewUtils.setVisibility(footer, View.VISIBLE);
            footer.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in));
        }
        installedView.setText(getString(R.string.selected, adapter.countSelected()));
    }

    @Override
    public void onSelectionChanged() {
        // Adapter selection callback; it puts the installed count back on the shared label.
        updateInstalledCount();
    }

    @Override
    public void onRefresh() {
        // Adapter data callback; it refreshes only the used size.
        updateUsedSize();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 500 and 600 are the ones startBackup and onItemClick set on their dialogs; the
        // result code is not checked, so any return from them clears the selection.
        if (requestCode == 500 || requestCode == 600) {
            // clear selected apps
            adapter.clearSelection();
            // hide footers
            hideFooter();
        }
    }
}
