/*
 * Hosts a tabbed screen whose pages are served by UserAppsFragment, SystemAppsFragment,
 * LocalFilesFragment and MoreAppsFragment, and links them to one shared toolbar and search box.
 * Toolbar clicks, search text, back presses and page changes go to the current page by casting the
 * fragment that ViewUtils.findPageFragment returns for a position, so the page order must stay as
 * buildTabList adds the tabs. Storage and usage-access flows carry an integer action through a
 * dialog, a permission request or a settings screen and back. The result callbacks then map that
 * code to the fragment call that resumes the work. Creation also opens the cache, runs the version
 * check and rate prompt for a licensed copy, and loads a banner ad.
 */
package com.calneno.android;

import android.Manifest;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import com.calneno.android.adapter.TabPagerAdapter;
import com.calneno.android.dialog.AboutDialog;
import com.calneno.android.dialog.RateDialog;
import com.calneno.android.dialog.UpdateDialog;
import com.calneno.android.impl.CacheManager;
import com.calneno.android.impl.UsageStatsChecker;
import com.calneno.android.model.IntPair;
import com.calneno.android.network.VersionChecker;
import com.calneno.android.pager.LocalFilesFragment;
import com.calneno.android.pager.MoreAppsFragment;
import com.calneno.android.pager.SystemAppsFragment;
import com.calneno.android.pager.UserAppsFragment;
import com.calneno.android.settings.SharedPrefs;
import com.calneno.android.ui.dialog.SettingsPromptDialog;
import com.calneno.android.ui.dialog.StoragePermissionDialog;
import com.calneno.android.ui.dialog.UsageAccessDialog;
import com.calneno.android.ui.view.SearchViewStyler;
import com.calneno.android.ui.view.ViewUtils;
import com.calneno.android.util.AndroidVersions;
import com.calneno.android.util.LicenseChecker;
import com.calneno.android.util.SizeFormatter;
import com.calneno.android.util.VisitCounter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, SearchView.OnCloseListener,
        SearchView.OnQueryTextListener, VersionChecker.VersionCallback,
        StoragePermissionDialog.OnFilesAccessListener,
        SettingsPromptDialog.OnSettingsListener,
        UsageAccessDialog.OnUsageAccessListener {

    /**
     * Runtime permission request codes; they also serve as the action passed through
     * StoragePermissionDialog and SettingsPromptDialog, so onRequestPermissionsResult and
     * onSettings can tell which work to resume.
     */
    private static final int PERMISSION_REQUEST_BACKUP = 200;
    private static final int PERMISSION_REQUEST_SYSTEM_BACKUP = 300;
    private static final int PERMISSION_REQUEST_APK_READ = 400;
    /**
     * Request codes for the usage-access flow; handlePermissionOrAction takes them as its action,
     * and onActivityResult feeds them back into it once the user returns.
     */
    private static final int REQUEST_GRANT_USAGE_ACCESS_BACKUP = 50;
    private static final int REQUEST_GRANT_USAGE_ACCESS_RELOAD = 51;

    /**
     * Request codes for coming back from the app details settings screen; onSettings maps each
     * PERMISSION_REQUEST_* action to one of these, and onActivityResult maps it back to a fragment
     * call.
     */
    private static final int REQUEST_SETTINGS_BACKUP = 100;
    private static final int REQUEST_SETTINGS_SYSTEM_BACKUP = 101;

    private static final int REQUEST_SETTINGS_APK_READ = 102;
    public static final String TAG = MainActivity.class.getName();
    TextView titleView;
    ImageView menuButton, toggleButton;

    SearchView searchView;
    ViewPager viewPager;
    TabLayout tabLayout;
    List<IntPair> tabItems;
    TabPagerAdapter pagerAdapter;
    /**
     * Page the toolbar and search were last set up for; it changes only in onPageSelected and
     * initCache.
     */
    int currentPage;
    VersionChecker versionChecker;

    CacheManager cacheManager;

    AdView adView;

    /**
     * Time in milliseconds of the last back press that showed the exit toast; it is zero until
     * then, so the first press can never exit.
     */
    long lastBackPressTime;

    @Override
    public void onCancel() {
        // ignore click
    }

    // Permission dialog callback
    @Override
    public void onSettings(int action) {
        // Opens the system details screen for this package, where the user can grant the storage
        // permission by hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package",
                getApplicationContext().getPackageName(), null);
        intent.setData(uri);

        final int code;
        // A -1 or unknown action gives request code -1, and startActivityForResult with a negative
        // code returns no result, so nothing is resumed afterwards.
        switch (action) {
            case -1:
            default:
                code = -1;
                break;
            case PERMISSION_REQUEST_BACKUP:
                code = REQUEST_SETTINGS_BACKUP;
                break;
            case PERMISSION_REQUEST_SYSTEM_BACKUP:
                code = REQUEST_SETTINGS_SYSTEM_BACKUP;
                break;
            case PERMISSION_REQUEST_APK_READ:
                code = REQUEST_SETTINGS_APK_READ;
                break;
        }

        startActivityForResult(intent, code);
    }

    /**
     * Forwards a toolbar click, with the clicked view id, to the fragment of the given page. Each
     * case casts to the class expected at that position, so the cases must follow the tabItems
     * order; positions outside 0 to 3 are ignored.
     */
    private void sendClickToPage(int currentItem, int viewId) {
        FragmentManager fm = getFragmentManager();

        switch (currentItem) {
            case 0: // UserAppsFragment
                ((UserAppsFragment) ViewUtils.findPageFragment(fm,
                        viewPager, pagerAdapter, currentItem)).showMenu(viewId);
                break;
            case 1: // SystemAppsFragment
                ((SystemAppsFragment) ViewUtils.findPageFragment(fm,
                        viewPager, pagerAdapter, currentItem)).showMenu(viewId);
                break;
            case 2: // LocalFilesFragment
                ((LocalFilesFragment) ViewUtils.findPageFragment(fm,
                        viewPager, pagerAdapter, currentItem))
                        .onDialogButton(viewId);
                break;
            case 3:
                ((MoreAppsFragment) ViewUtils.findPageFragment(fm, viewPager,
                        pagerAdapter, currentItem)).onMenuClick(viewId);
                break;
            default:
                break;
        }
    }

    /**
     * Same dispatch as sendClickToPage but for search text: pages 0 and 1 take it through
     * setFilter, page 2 through filterFiles and page 3 through onStatus. collapseSearch sends the
     * empty string this way, which resets the filter.
     */
    private void sendQueryToPage(int currentItem, String query) {
        FragmentManager fm = getFragmentManager();

        switch (currentItem) {
            case 0: // UserAppsFragment
                ((UserAppsFragment) ViewUtils.findPageFragment(fm,
                        viewPager, pagerAdapter, currentItem)).setFilter(query);
                break;
            case 1: // SystemAppsFragment
                ((SystemAppsFragment) ViewUtils.findPageFragment(fm,
                        viewPager, pagerAdapter, currentItem)).setFilter(query);
                break;
            case 2: // LocalFilesFragment
                ((LocalFilesFragment) ViewUtils.findPageFragment(fm,
                        viewPager, pagerAdapter, currentItem))
                        .filterFiles(query);
                break;
            case 3:
                ((MoreAppsFragment) ViewUtils.findPageFragment(fm, viewPager,
                        pagerAdapter, currentItem))
                        .onStatus(query);
                break;
            default:
                break;
        }
    }

    /**
     * Every case sets the menu icon and the visibility of both the toggle button and the search
     * box, so nothing is left over from the page shown before. Each case also asks the page's
     * fragment to refresh.
     */
    private void updateToolbarForPage(int position) {
        FragmentManager fm = getFragmentManager();
        switch (position) {
            case 0: // UserAppsFragment
                menuButton.setImageResource(R.drawable.ic_menu_more);
                toggleButton.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.VISIBLE);
                ((UserAppsFragment) ViewUtils.findPageFragment(fm,
                        viewPager, pagerAdapter, position)).refreshCounts();
                break;
            case 1: // SystemAppsFragment
                menuButton.setImageResource(R.drawable.ic_menu_more);
                toggleButton.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.VISIBLE);
                ((SystemAppsFragment) ViewUtils.findPageFragment(fm,
                        viewPager, pagerAdapter, position)).refreshCounts();
                break;
            case 2: // LocalFilesFragment
                menuButton.setImageResource(R.drawable.ic_menu_up);
                toggleButton.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.VISIBLE);
                ((LocalFilesFragment) ViewUtils.findPageFragment(fm,
                        viewPager, pagerAdapter, position)).refresh();
                break;
            case 3:
                menuButton.setImageResource(R.drawable.ic_menu_more);
                toggleButton.setVisibility(View.GONE);
                searchView.setVisibility(View.GONE);
                ((MoreAppsFragment) ViewUtils.findPageFragment(fm, viewPager,
                        pagerAdapter, position)).requestRecommendations();
                break;
            default:
                break;
        }

    }

    /**
     * Runs after a storage permission is denied. When Android says a rationale should be shown,
     * StoragePermissionDialog appears and can lead back to onAllow; otherwise SettingsPromptDialog
     * leads to onSettings. The action code travels inside the dialog so the follow-up call knows
     * what to resume.
     */
    private void requestStoragePermission(int action) {
        DialogFragment df;
        String tag;

        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            df = StoragePermissionDialog.newInstance(action);
            ((StoragePermissionDialog) df).setListener(this);
            FragmentManager fm = getFragmentManager();
            tag = StoragePermissionDialog.class.getName();
            df.show(fm, tag);
        } else {
            df = SettingsPromptDialog.newInstance(action);
            ((SettingsPromptDialog) df).setListener(this);

            FragmentManager fm = getFragmentManager();
            tag = SettingsPromptDialog.class.getName();
            df.show(fm, tag);
        }

    }

    private void collapseSearch() {
        // Collapsing empties the query, which reaches onQueryTextChange and clears the current
        // page's filter; the title hidden in onClick is shown again.
        searchView.onActionViewCollapsed();
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * The layout reuses framework ids: android.R.id.home is the title, button1 the menu, button2
     * the toggle and button3 the search view; onClick tells them apart by these ids.
     */
    private void initViews() {
        // actionbar title
        titleView = (TextView) findViewById(android.R.id.home);
        titleView.setOnClickListener(this);

        // toolbar items
        menuButton = (ImageView) findViewById(android.R.id.button1);
        menuButton.setOnClickListener(this);
        toggleButton = (ImageView) findViewById(android.R.id.button2);
        toggleButton.setOnClickListener(this);

        // searchbox
        searchView = (SearchView) findViewById(android.R.id.button3);
        searchView.setOnSearchClickListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.search_hint));
        SearchViewStyler.styleSearchView(searchView);
    }

    /**
     * The two-second wait and SDK initialization run on a background thread so they stay off the
     * UI thread; only loadAd is posted back, because it touches the view. If the thread is
     * interrupted during the wait, no ad is requested.
     */
    private void initAds() {
        adView = (AdView) findViewById(R.id.adView);

        // adListener is a field initializer, so it is already set when onCreate reaches this line.
        adView.setAdListener(adListener);

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    MobileAds.initialize(MainActivity.this, "ca-app-pub-0000000000000000~0000000000");
                    final AdRequest adRequest = new AdRequest.Builder().build();
                    runOnUiThread(() -> adView.loadAd(adRequest));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }

    private void initCache() {
        // Reset before the call posted by setupTabs runs, which then sets the real page through
        // onPageSelected.
        currentPage = 0;

        // The cache stays open for the activity's lifetime; onDestroy closes it.
        cacheManager = CacheManager.getInstance(this);

        cacheManager.open();
    }

    private void updateTitleIcon() {
        // The dot on the right of the title marks an available update; the same check in onClick
        // picks UpdateDialog over AboutDialog.
        titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon,
                0, SizeFormatter.isUpdateAvailable(this) ? R.drawable.dot : 0, 0);
    }

    private void checkLicenseAndSetup() {
        // The version check and the rate prompt run only for a licensed copy, so versionChecker
        // can stay null.
        if (LicenseChecker.isLicensed(this)) {
            initVersionChecker();
            showRateDialogIfNeeded();
        }
    }

    private void showRateDialogIfNeeded() {
        if (!LicenseChecker.isLicensed(this)) {
            return;
        }

        // The counter rises on every call, and the dialog shows whenever the returned count
        // exceeds 1 while the rate_this_app preference is true; true is passed as its default.
        int numVisits = VisitCounter.incrementVisitCount(this);
        boolean shouldShow = SharedPrefs.getBoolean(this,
                "rate_this_app", true);

        if (numVisits > 1 && shouldShow) {
            RateDialog rateDialog = new RateDialog();
            rateDialog.show(getFragmentManager(), MainActivity.class.getName());
        }
    }

    private void configureWindow() {
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        ViewUtils.setStatusBarColor(this, R.color.main_dark);
    }

    /**
     * Must run after setupPager, since the tab layout builds its tabs from the pager's adapter;
     * each tab then gets its custom view from pagerAdapter.createTabView.
     */
    private void setupTabs() {
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(pagerAdapter.createTabView(i));
        }

        // ViewPager does not call onPageSelected for the page it starts on, so the toolbar setup
        // is started by hand; posting runs it after the current pass, once the pager has been
        // attached and laid out.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                onPageSelected(viewPager.getCurrentItem());
            }
        });
    }

    /**
     * List positions fix the page order that every switch on a page index here relies on: 0 is
     * cast to UserAppsFragment, 1 to SystemAppsFragment, 2 to LocalFilesFragment and 3 to
     * MoreAppsFragment.
     */
    private void buildTabList() {
        tabItems = new ArrayList<>();
        tabItems.add(new IntPair(R.drawable.ic_trash, R.string.tab_user_apps));
        tabItems.add(new IntPair(R.drawable.ic_droid, R.string.tab_system_apps));
        tabItems.add(new IntPair(R.drawable.ic_apks, R.string.tab_local_apps));
        tabItems.add(new IntPair(R.drawable.ic_play, R.string.tab_more_apps));
    }

    private void initVersionChecker() {
        // The checker reports back through onSuccess and onError on this activity; a fetch starts
        // only when isCheckNeeded returns true.
        versionChecker = new VersionChecker(this, TAG);
        versionChecker.setListener(this);

        if (versionChecker.isCheckNeeded()) {
            versionChecker.fetchVersion(0);
        }
    }

    private void setupPager() {
        pagerAdapter = new TabPagerAdapter(this, getFragmentManager(), tabItems);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Registering this activity drives onPageSelected, which keeps the toolbar and search in
        // step with the visible page.
        viewPager.addOnPageChangeListener(this);
    }

    // VersionChecker Callback
    @Override
    public void onSuccess() {
        // A finished version check may change the update state, so the title icon is drawn again.
        updateTitleIcon();
    }

    @Override
    public void onError(VolleyError error) {
        // ignore...
    }

    @Override
    public void onAllow(int action) {
        // The action doubles as the request code, so onRequestPermissionsResult resumes the same
        // work; where runtime permissions are not supported nothing is requested.
        if (AndroidVersions.supportsRuntimePermissions()) {
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE

            }, action);
        }
    }

    /**
     * Runs an action that needs usage access once access is granted; otherwise it shows
     * UsageAccessDialog carrying the action. onActivityResult calls this again for both
     * usage-access codes, which repeats the check. Where usage stats are not supported, nothing
     * happens at all.
     */
    public void handlePermissionOrAction(int action) {
        if (AndroidVersions.supportsUsageStats()) {
            if (UsageStatsChecker.hasUsageStatsPermission(this)) {

                FragmentManager fm = getFragmentManager();

                switch (action) {

                    // A backup goes to UserAppsFragment and a reload to SystemAppsFragment, both
                    // looked up at the pager's current item.
                    case REQUEST_GRANT_USAGE_ACCESS_BACKUP:
                        ((UserAppsFragment) ViewUtils.findPageFragment(fm, viewPager, pagerAdapter, viewPager.getCurrentItem())).startBackup();
                        break;
                    case REQUEST_GRANT_USAGE_ACCESS_RELOAD:
                        ((SystemAppsFragment) ViewUtils.findPageFragment(fm, viewPager, pagerAdapter, viewPager.getCurrentItem())).reload();
                        break;
                }
            } else {
                UsageAccessDialog uaDialog = UsageAccessDialog
                        .newInstance(action);
                uaDialog.setListener(this);

                uaDialog.show(getFragmentManager(),
                        UsageAccessDialog.class.getName());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentManager fm;

        // Each settings code resumes the work its permission action stood for on the current page,
        // and the usage-access codes go back through handlePermissionOrAction. resultCode is never
        // read.
        switch (requestCode) {
            case REQUEST_SETTINGS_BACKUP:
                fm = getFragmentManager();
                ((UserAppsFragment) ViewUtils.findPageFragment(fm, viewPager, pagerAdapter, viewPager.getCurrentItem())).startBackup();
                break;
            case REQUEST_SETTINGS_SYSTEM_BACKUP:
                fm = getFragmentManager();
                ((SystemAppsFragment) ViewUtils.findPageFragment(fm, viewPager, pagerAdapter, viewPager.getCurrentItem())).startBackup();
                break;
            case REQUEST_SETTINGS_APK_READ:
                fm = getFragmentManager();
                ((LocalFilesFragment) ViewUtils.findPageFragment(fm, viewPager, pagerAdapter, viewPager.getCurrentItem())).refresh();
                break;
            case REQUEST_GRANT_USAGE_ACCESS_BACKUP:
            case REQUEST_GRANT_USAGE_ACCESS_RELOAD:
                handlePermissionOrAction(requestCode);
                break;
            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // An open search box takes the back press first; otherwise the current page may use it up,
        // by clearing a selection on pages 0 and 1 or through its own back handling on page 2.
        // Page 3 never uses it up.
        if (!searchView.isIconified()) {
            collapseSearch();
        } else {
            boolean result = false;
            FragmentManager fm = getFragmentManager();
            switch (viewPager.getCurrentItem()) {
                case 0: // UserAppsFragment
                    result = ((UserAppsFragment) ViewUtils.findPageFragment(fm, viewPager, pagerAdapter, viewPager.getCurrentItem())).clearSelection();
                    break;
                case 1: // SystemAppsFragment
                    result = ((SystemAppsFragment) ViewUtils.findPageFragment(fm, viewPager, pagerAdapter, viewPager.getCurrentItem())).clearSelection();
                    break;
                case 2: // LocalFilesFragment
                    result = ((LocalFilesFragment) ViewUtils.findPageFragment(fm, viewPager, pagerAdapter, viewPager.getCurrentItem())).onBackPressed();
                    break;
                case 3:
                    break;
                default:
                    break;
            }

            if (result) {
                return;
            }
            // exit only on a second back press within two seconds
            if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                super.onBackPressed();
            } else {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(getBaseContext(),
                        R.string.press_back_again_to_exit, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Button1, button2 and any other id fall to the default branch and reach the current page;
        // tapping the collapsed search view (button3) hides the title until onClose or
        // collapseSearch shows it again.
        switch (v.getId()) {
            case android.R.id.home:
                DialogFragment dialog;
                if (SizeFormatter.isUpdateAvailable(this)) {
                    dialog = new UpdateDialog();
                } else {
                    dialog = new AboutDialog();
                }
                dialog.show(getFragmentManager(),
                        MainActivity.class.getName());
                break;
            case android.R.id.button2:
            case android.R.id.button1:
            default:
                // dispatch menu button clicks to fragments
                sendClickToPage(viewPager.getCurrentItem(), v.getId());
                break;
            case android.R.id.button3:
                titleView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public boolean onClose() {
        titleView.setVisibility(View.VISIBLE);
        // Returning false keeps SearchView's own closing behavior.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Order matters: initViews must come before setupTabs, whose posted onPageSelected uses
        // the toolbar views, and buildTabList must precede setupPager, which must precede
        // setupTabs.
        configureWindow();
        initViews();
        buildTabList();
        setupPager();
        setupTabs();
        initCache();
        updateTitleIcon();

        checkLicenseAndSetup();

        initAds();
    }

    @Override
    protected void onDestroy() {
        if (cacheManager != null)
            cacheManager.close();

        // versionChecker exists only for licensed copies.
        if (versionChecker != null)
            versionChecker.cancel();

        // The ad view is destroyed before super.onDestroy, in step with the pause and resume calls
        // in onPause and onResume.
        if (adView != null)
            adView.destroy();

        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Search collapses only on a real page change, so the initial posted call for page 0 keeps
        // any query. currentPage is updated after the collapse and before the toolbar refresh.
        if (!searchView.isIconified() && currentPage != position) {
            collapseSearch();
        }
        currentPage = position;
        updateToolbarForPage(position);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * The banner becomes visible only after an ad loads, and is hidden whenever a load fails.
     */
    AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            adView.setVisibility(View.GONE);
            super.onAdFailedToLoad(errorCode);
        }

        @Override
        public void onAdLoaded() {
            adView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public boolean onQueryTextChange(String newText) {

        // Every text change filters the current page again. Returning false keeps the default
        // handling. currentPage is the page that was filtered: when a page change closes the
        // search, the pager has already moved on, and the empty query must reach the old page.
        sendQueryToPage(currentPage, newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only drops focus; filtering already happened on each text change.
        searchView.clearFocus();
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_BACKUP:
            case PERMISSION_REQUEST_SYSTEM_BACKUP:
                // Success needs exactly one granted result, since onAllow asks for a single
                // permission. An empty array, which Android delivers when the request is
                // interrupted, counts as denied and prompts again.
                boolean success = (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (!success) {
                    requestStoragePermission(requestCode);
                } else {
                    FragmentManager fm = getFragmentManager();
                    switch (requestCode) {
                        case PERMISSION_REQUEST_BACKUP:
                            ((UserAppsFragment) ViewUtils.findPageFragment(fm, viewPager, pagerAdapter, viewPager.getCurrentItem())).startBackup();
                            break;
                        case PERMISSION_REQUEST_SYSTEM_BACKUP:
                            ((SystemAppsFragment) ViewUtils.findPageFragment(fm, viewPager, pagerAdapter, viewPager.getCurrentItem())).startBackup();
                            break;
                    }
                }

                break;
            case PERMISSION_REQUEST_APK_READ:
                success = (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (!success) {
                    requestStoragePermission(requestCode);
                } else {
                    FragmentManager fm = getFragmentManager();
                    // The page may have changed while the request was pending, so the fragment is
                    // null- and type-checked before refresh.
                    Fragment frag = ViewUtils.findPageFragment(fm, viewPager, pagerAdapter, viewPager.getCurrentItem());
                    if (frag != null) {
                        if (frag instanceof LocalFilesFragment) {
                            ((LocalFilesFragment) frag).refresh();
                        }
                    }

                }
                break;
            default:
                break;

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Reads the page index stored under "instance" by onSaveInstanceState; getInt gives 0 when
        // the key is missing.
        int page = savedInstanceState.getInt("instance");

        viewPager.setCurrentItem(page);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the pager position for onRestoreInstanceState.
        outState.putInt("instance", viewPager.getCurrentItem());
    }

}
