/*
 * Drives CacheManager against Robolectric's package manager and a storage-stats shadow, checking
 * how installed apps are split into user and system lists, counted, sized, sorted and kept current
 * from package broadcasts. setUp installs five packages, registers a listener that records only
 * callback names, opens the cache and settles. Loading runs on a paused executor, so settle must
 * follow every step that starts work before any list, count or call is read.
 */
package com.calneno.android.impl;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.calneno.android.model.InstalledApp;
import com.calneno.android.settings.SharedPrefs;
import com.calneno.android.testing.ShadowDeviceStorageStats;
import com.calneno.android.util.SizeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    Context context = RuntimeEnvironment.getApplication();
    ShadowPackageManager packages = shadowOf(context.getPackageManager());
    /**
     * AsyncTasks queue on this executor until runAll, so the tests choose when background loading
     * happens.
     */
    PausedExecutorService background = new PausedExecutorService();
    List<String> calls = new ArrayList<>();
    CacheManager cache;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The last argument is the total bytes for the uid, so the three user apps add up to 100 +
        // 300 + 200 = 600.
        install("org.user.b", "Beta", false, 10010, 3000, 100);
        install("org.user.a", "alpha", false, 10011, 1000, 300);
        install("org.user.c", "Gamma", false, 10012, 2000, 200);
        install("org.sys.m", "Maps", true, 1020, 500, 50);
        install("org.sys.c", "Clock", true, 1021, 500, 70);
        // Disabling one of the two system apps gives a disabled count of 1, while the preinstalled
        // count stays 2.
        context.getPackageManager().setApplicationEnabledSetting("org.sys.m", COMPONENT_ENABLED_STATE_DISABLED, 0);

        cache = CacheManager.getInstance(context);
        // The dynamic proxy answers every CacheListener method with one handler, so each callback
        // lands in calls by name.
        cache.registerListener((CacheManager.CacheListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CacheManager.CacheListener.class}, (proxy, method, args) -> calls.add(method.getName())));
        cache.open();
        settle();
    }

    @Test
    public void splitsAndCounts() {
        assertEquals(Arrays.asList("onLoadStart", "onListLoaded", "onCacheAdded", "onCacheRefreshed"), calls);
        assertEquals(Arrays.asList("org.user.a", "org.user.b", "org.user.c"), names(cache.getUserApps()));
        assertEquals(Arrays.asList("org.sys.c", "org.sys.m"), names(cache.getSystemApps()));
        assertEquals(cache.getUserApps().size(), cache.getUserInstalledCount());
        assertEquals(2, cache.getPreInstalledCount());
        assertEquals(1, cache.getDisabledCount());
        // Each size is app, data and cache bytes together.
        assertEquals(600, cache.getUserUsedSize());
        InstalledApp alpha = cache.getUserApps().get(indexOf(cache.getUserApps(), "org.user.a"));
        assertEquals(SizeFormatter.format(context, 300), alpha.sizeText);
        assertEquals(SizeFormatter.formatDate(1000), alpha.lastUpdatedText);
    }

    @Test
    public void sortsByEachOrderAndKeepsIt() {
        // Each sort call changes the order that getUserApps returns next, and the code for the
        // user list is also saved under user_sort.
        cache.sortUserApps(101);
        assertEquals(Arrays.asList("org.user.a", "org.user.c", "org.user.b"), names(cache.getUserApps()));
        // Marking b selected before sorting with 105 moves it from last to first, so that order
        // depends on the selection flag.
        cache.getUserApps().get(indexOf(cache.getUserApps(), "org.user.b")).selected = true;
        cache.sortUserApps(105);
        assertEquals("org.user.b", cache.getUserApps().get(0).packageName);
        cache.sortUserApps(102);
        assertEquals(Arrays.asList("org.user.b", "org.user.c", "org.user.a"), names(cache.getUserApps()));
        cache.sortSystemApps(103);
        assertEquals(Arrays.asList("org.sys.m", "org.sys.c"), names(cache.getSystemApps()));

        // The choices are kept and apply again when the lists load.
        assertEquals(102, SharedPrefs.getInt(context, "user_sort", 100));
        // Reloading rebuilds both lists, and they come back in the last chosen orders, so the
        // stored codes are applied again.
        cache.loadApps();
        settle();
        assertEquals(Arrays.asList("org.user.b", "org.user.c", "org.user.a"), names(cache.getUserApps()));
        assertEquals(Arrays.asList("org.sys.m", "org.sys.c"), names(cache.getSystemApps()));
    }

    @Test
    public void followsPackageBroadcastsWhileOpen() {
        int users = cache.getUserInstalledCount();
        calls.clear();
        packages.deletePackage("org.user.b");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "org.user.b", false);
        assertEquals(Arrays.asList("org.user.a", "org.user.c"), names(cache.getUserApps()));
        assertEquals(users - 1, cache.getUserInstalledCount());
        assertEquals(500, cache.getUserUsedSize());

        install("org.user.d", "Delta", false, 10013, 4000, 400);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "org.user.d", false);
        // The expected a, d, c follows the labels alpha, Delta, Gamma compared without case; d's
        // 400 bytes take the total from 500 to 900.
        assertEquals(Arrays.asList("org.user.a", "org.user.d", "org.user.c"), names(cache.getUserApps()));
        assertEquals(900, cache.getUserUsedSize());

        context.getPackageManager().setApplicationEnabledSetting("org.sys.c", COMPONENT_ENABLED_STATE_DISABLED, 0);
        broadcast(Intent.ACTION_PACKAGE_CHANGED, "org.sys.c", false);
        assertEquals(2, cache.getDisabledCount());

        // An update: removed and added while replacing, then replaced.
        install("org.user.a", "alpha", false, 10011, 5000, 350);
        // With EXTRA_REPLACING set, the removal and addition fire no removed or added callbacks.
        // The update is reported once as onAppUpdated and the count is unchanged. Because a's size
        // goes from 300 to 350, the total becomes 900 + 50 = 950.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "org.user.a", true);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "org.user.a", true);
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "org.user.a", true);
        assertEquals(users, cache.getUserInstalledCount());
        assertEquals(950, cache.getUserUsedSize());
        assertEquals(5000, cache.getUserApps().get(indexOf(cache.getUserApps(), "org.user.a")).lastUpdateTime);
        // After each change the counts (onLoadStart) and the sizes (onCacheRefreshed) are told too.
        assertEquals(Arrays.asList("onPackageRemoved", "onLoadStart", "onCacheRefreshed", "onCacheAdded", "onLoadStart",
                "onCacheRefreshed", "onPackageChanged", "onLoadStart", "onCacheRefreshed", "onAppUpdated", "onLoadStart",
                "onCacheRefreshed"), calls);

        // Closing empties the cache and reports onCacheCleared last, and a later install and
        // broadcast do not refill it.
        cache.close();
        install("org.user.e", "Epsilon", false, 10014, 6000, 10);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "org.user.e", false);
        assertEquals(0, cache.getUserInstalledCount());
        assertEquals("onCacheCleared", calls.get(calls.size() - 1));
    }

    /**
     * Installs a package in the shadow package manager and gives its uid storage parts of size −
     * 30, 20 and 10, which sum to size; the system flag decides which list the app joins.
     */
    void install(String packageName, String label, boolean system, int uid, long updated, long size) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.lastUpdateTime = updated;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.uid = uid;
        packages.installPackage(info);
        ShadowDeviceStorageStats.of(context).setUidSizes(uid, size - 30, 20, 10);
    }

    /**
     * Sends the broadcast as the system would, then lets the cache finish its work.
     */
    void broadcast(String action, String packageName, boolean replacing) {
        context.sendBroadcast(new Intent(action, Uri.fromParts("package", packageName, null))
                .putExtra(Intent.EXTRA_REPLACING, replacing));
        settle();
    }

    /**
     * Idles the main looper so broadcasts and task starts run, runs every queued background task,
     * then idles again so results posted back to the main thread reach the cache and listener.
     */
    void settle() {
        shadowOf(getMainLooper()).idle();
        background.runAll();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Package names in list order, leaving out the app under test, which Robolectric installs.
     */
    List<String> names(List<InstalledApp> apps) {
        List<String> names = new ArrayList<>();
        for (InstalledApp app : apps) {
            if (!app.packageName.equals(context.getPackageName()))
                names.add(app.packageName);
        }
        return names;
    }

    /**
     * Returns -1 when the package is absent; callers pass the result straight to get, so a missing
     * package fails the test with an index error.
     */
    static int indexOf(List<InstalledApp> apps, String packageName) {
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).packageName.equals(packageName))
                return i;
        }
        return -1;
    }
}
