/*
 * Shows a list of recommended apps fetched through AppListRequester, with a popup menu whose rate
 * entry opens RateDialog. onCreate builds the menu, the adapter over the shared items list and the
 * requester, in that order, with this fragment as the requester's callback. requestRecommendations
 * starts the fetch unless AmazonInstallChecker reports this package. onSuccess rebuilds the list
 * as a header row (code 1) followed by rows (code 2) for apps not installed on the device. Tapping
 * a code 2 row opens that app's store page. The requester is cancelled in onDestroy.
 */
package com.calneno.android.pager;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;

import com.calneno.android.R;
import com.calneno.android.api.AppInfo;
import com.calneno.android.impl.PackageUtils;
import com.calneno.android.model.MenuItem;
import com.calneno.android.model.PackageRecord;
import com.calneno.android.network.AppListRequester;
import com.calneno.android.adapter.RecommendAdapter;
import com.calneno.android.dialog.RateDialog;
import com.calneno.android.ui.widget.ListPopupMenu;
import com.calneno.android.util.AmazonInstallChecker;

import java.util.ArrayList;
import java.util.List;

public class MoreAppsFragment extends Fragment implements RecommendAdapter.OnItemClickListener, AppListRequester.AppListCallback, ListPopupMenu.MenuItemClickListener {

    Context context;
    /**
     * Passed to AppListRequester when it is created in initLoader.
     */
    public static final String TAG = MoreAppsFragment.class.getName();
    RecommendAdapter adapter;
    /**
     * The same list instance the adapter shows; onSuccess refills it in place, and onItemClick
     * indexes it by adapter position.
     */
    List<PackageRecord> items;
    RecyclerView recyclerView;
    AppListRequester requester;
    PackageManager packageManager;
    List<MenuItem> menuItems;
    ListPopupMenu menu;

    private void initAdapter() {
        items = new ArrayList<>();
        adapter = new RecommendAdapter(context, items);
        adapter.setOnItemClickListener(this);
    }

    private void handleMenuItem(int id) {
        // Only id 1000, the rate entry, does anything; other ids, such as the about row's, are
        // ignored.
        if (id == 1000) {
            new RateDialog().show(getFragmentManager(), MoreAppsFragment.class.getName());
        }
    }

    private void initLoader() {
        requester = new AppListRequester(TAG);
        requester.setListener(this);
    }

    private void initMenu() {
        menuItems = new ArrayList<>();
        menuItems.add(new MenuItem(20, R.string.about));
        // The id 1000 here is the one that handleMenuItem matches to open RateDialog.
        menuItems.add(new MenuItem(21, 1000, R.string.rate_this_app));
        menu = new ListPopupMenu(context, Gravity.RIGHT | Gravity.TOP, menuItems, R.id.recommended_more);
        menu.setOnMenuItemClickListener(this);
    }

    public static MoreAppsFragment newInstance() {
        return new MoreAppsFragment();
    }

    public void requestRecommendations() {
        // When the check matches, no request is sent and the list stays empty.
        if (AmazonInstallChecker.isInstalledFromAmazon(context, context.getPackageName()))
            return;
        requester.fetchApps(0);
    }

    public void onMenuClick(int buttonId) {

        // Only button1 opens the popup menu; other button ids are ignored.
        if (buttonId == android.R.id.button1)
            menu.show();
    }

    @Override
    public void onMenuItemClick(int groupId, View v, int position) {
        if (groupId == R.id.recommended_more) {
            // The position indexes menuItems, including row 0, and handleMenuItem decides whether
            // that row's id does anything.
            handleMenuItem(menuItems.get(position).id);
        }
    }

    @Override
    public void onError(VolleyError error) {
        // The error is only logged; the current list is left as it is.
        Log.e("err=", error.toString());
    }

    @Override
    public void onItemClick(View v, int position) {
        PackageRecord item = items.get(position);

        // A missing row at that position ends the tap without doing anything.
        if (item == null)
            return;

        // only app rows (type 2) open the store page
        if (item.code == 2) {
            PackageUtils.openInMarket(context, item.packageName);
        }
    }

    /**
     * Status messages from the requester are ignored.
     */
    public void onStatus(String message) {
    }

    @Override
    public void onSuccess(List<AppInfo> remoteApps) {
        // Replaces the whole list on each success. For example, 3 fetched apps with 1 already
        // installed give 3 rows: the header and 2 apps.
        items.clear();
        items.add(new PackageRecord(1, getString(R.string.header_recommended)));

        for (AppInfo item : remoteApps) {
            // Uses the packageManager stored in onCreate to skip apps the user already has.
            if (!PackageUtils.isPackageInstalled(packageManager, item.package_name)) {
                items.add(new PackageRecord(2, item.title, item.package_name, item.icon_url, item.description, item.version, item.length));
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = getActivity();
        // context and packageManager must be set before the init calls, since the menu and adapter
        // need the context and onSuccess needs the package manager.
        packageManager = context.getPackageManager();
        initMenu();
        initAdapter();
        initLoader();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pager_more_apps, container, false);

        // A vertical divider drawn from list_divider separates the rows of the linear list.
        DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(context, R.drawable.list_divider));
        recyclerView = (RecyclerView) v.findViewById(android.R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the requester's pending fetch so that no callback arrives after the fragment is
        // gone.
        if (requester != null)
            requester.cancel();
    }
}
