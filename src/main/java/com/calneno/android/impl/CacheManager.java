package com.calneno.android.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.calneno.android.model.InstalledApp;
import com.calneno.android.settings.SharedPrefs;
import com.calneno.android.util.SizeFormatter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Cache of the installed applications, split into the user and the system list. Loading and
 * measuring run off the main thread; the lists change and the listeners are called on the main
 * thread only. While open, package broadcasts keep the lists in step with the system.
 */
public class CacheManager {

    static CacheManager instance;

    Context context;
    PackageManager packageManager;
    AppStorageReader storageReader;
    /**
     * ApplicationInfo's hidden enabledSetting, or null where reflection cannot reach it.
     */
    Field enabledSetting;

    ArrayList<InstalledApp> userApps = new ArrayList<>();
    ArrayList<InstalledApp> systemApps = new ArrayList<>();
    List<CacheListener> listeners = new ArrayList<>();
    LoadTask loadTask;
    boolean following;

    /**
     * Apps disabled until used are listed too; InstalledApp marks them not enabled.
     */
    static final int FLAGS = PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS;

    /**
     * An update sends removed and added with EXTRA_REPLACING set, then replaced, so only replaced
     * counts for it.
     */
    BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = intent.getData().getSchemeSpecificPart();
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            switch (intent.getAction()) {
                case Intent.ACTION_PACKAGE_REMOVED:
                    if (!replacing) {
                        removeApp(packageName);
                        for (CacheListener listener : listeners)
                            listener.onPackageRemoved();
                        countsChanged();
                    }
                    break;
                case Intent.ACTION_PACKAGE_ADDED:
                    if (!replacing)
                        new PackageTask(packageName, intent.getAction()).execute();
                    break;
                case Intent.ACTION_PACKAGE_CHANGED:
                case Intent.ACTION_PACKAGE_REPLACED:
                    new PackageTask(packageName, intent.getAction()).execute();
                    break;
            }
        }
    };

    CacheManager(Context context) {
        this.context = context;
        packageManager = context.getPackageManager();
        storageReader = new AppStorageReader(context);
        try {
            enabledSetting = ApplicationInfo.class.getDeclaredField("enabledSetting");
            enabledSetting.setAccessible(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * One instance for the application. A new application, as each Robolectric test starts, gets
     * a new one.
     */
    public static CacheManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext)
            instance = new CacheManager(appContext);
        return instance;
    }

    /**
     * Starts following package broadcasts and loads the lists.
     */
    public void open() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        context.registerReceiver(packageReceiver, filter);
        following = true;
        loadApps();
    }

    /**
     * Stops following package broadcasts and clears the lists.
     */
    public void close() {
        context.unregisterReceiver(packageReceiver);
        following = false;
        if (loadTask != null)
            loadTask.cancel(false);
        userApps = new ArrayList<>();
        systemApps = new ArrayList<>();
        for (CacheListener listener : listeners)
            listener.onCacheCleared();
    }

    public void registerListener(CacheListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(CacheListener listener) {
        listeners.remove(listener);
    }

    /**
     * Loads every installed application again. The listeners hear onLoadStart and onCacheAdded
     * once the lists are there and onCacheRefreshed once the sizes are.
     */
    public void loadApps() {
        loadTask = new LoadTask();
        loadTask.execute();
    }

    public ArrayList<InstalledApp> getUserApps() {
        return userApps;
    }

    public ArrayList<InstalledApp> getSystemApps() {
        return systemApps;
    }

    public int getUserInstalledCount() {
        return userApps.size();
    }

    /**
     * Sum of the measured user app sizes; 0 until they are measured.
     */
    public long getUserUsedSize() {
        long size = 0;
        for (InstalledApp app : userApps) {
            if (app.totalSize > 0)
                size += app.totalSize;
        }
        return size;
    }

    public int getPreInstalledCount() {
        return systemApps.size();
    }

    public int getDisabledCount() {
        int count = 0;
        for (InstalledApp app : systemApps) {
            if (!app.enabled)
                count++;
        }
        return count;
    }

    /**
     * Sorts the user apps by a sort menu id and stores it as "user_sort" for later loads.
     */
    public void sortUserApps(int sortId) {
        SharedPrefs.putInt(context, "user_sort", sortId);
        sort(userApps, sortId);
    }

    /**
     * Sorts the system apps by a sort menu id and stores it as "system_sort" for later loads.
     */
    public void sortSystemApps(int sortId) {
        SharedPrefs.putInt(context, "system_sort", sortId);
        sort(systemApps, sortId);
    }

    void sortAll() {
        sort(userApps, SharedPrefs.getInt(context, "user_sort", 100));
        sort(systemApps, SharedPrefs.getInt(context, "system_sort", 100));
    }

    /**
     * Sort ids: 100 name, 101 size largest first, 102 last updated newest first, 103 disabled
     * first, 105 selected first. The sort is stable, so equal keys stay in name order.
     */
    static void sort(List<InstalledApp> apps, int sortId) {
        Collections.sort(apps, (a, b) -> a.label.compareToIgnoreCase(b.label));
        switch (sortId) {
            case 101:
                Collections.sort(apps, (a, b) -> Long.compare(b.totalSize, a.totalSize));
                break;
            case 102:
                Collections.sort(apps, (a, b) -> Long.compare(b.lastUpdateTime, a.lastUpdateTime));
                break;
            case 103:
                Collections.sort(apps, (a, b) -> Boolean.compare(a.enabled, b.enabled));
                break;
            case 105:
                Collections.sort(apps, (a, b) -> Boolean.compare(b.selected, a.selected));
                break;
        }
    }

    /**
     * Builds the entry with its icon and last-updated time. Runs off the main thread.
     */
    InstalledApp createApp(ApplicationInfo info) {
        InstalledApp app = new InstalledApp(packageManager, enabledSetting, info);
        app.loadIcon(context, packageManager);
        app.loadLastUpdateTime(packageManager);
        return app;
    }

    /**
     * App, data and cache bytes together. Runs off the main thread.
     */
    long measure(InstalledApp app) {
        AppStorageReader.AppStorageSizes sizes = storageReader.queryStorageStats(app.packageName);
        return sizes.appBytes + sizes.dataBytes + sizes.cacheBytes;
    }

    /**
     * Sizes are set on the main thread, so a sort never sees them change.
     */
    void setSize(InstalledApp app, long size) {
        app.totalSize = size;
        app.sizeText = SizeFormatter.format(context, size);
    }

    /**
     * Tells the pages to read their counts (on onLoadStart) and the used size (on
     * onCacheRefreshed) again after a package change.
     */
    void countsChanged() {
        for (CacheListener listener : listeners) {
            listener.onLoadStart();
            listener.onCacheRefreshed();
        }
    }

    void removeApp(String packageName) {
        for (List<InstalledApp> apps : Arrays.asList(userApps, systemApps)) {
            for (int i = apps.size() - 1; i >= 0; i--) {
                if (apps.get(i).packageName.equals(packageName))
                    apps.remove(i);
            }
        }
    }

    /**
     * Loads all installed applications, hands the lists over, then measures them.
     */
    class LoadTask extends AsyncTask<Void, ArrayList<InstalledApp>, long[]> {
        ArrayList<InstalledApp> apps = new ArrayList<>();

        @Override
        @SuppressWarnings("unchecked")
        protected long[] doInBackground(Void... params) {
            for (ApplicationInfo info : packageManager.getInstalledApplications(FLAGS))
                apps.add(createApp(info));
            publishProgress(new ArrayList<>(apps));

            long[] sizes = new long[apps.size()];
            for (int i = 0; i < sizes.length; i++)
                sizes[i] = measure(apps.get(i));
            return sizes;
        }

        @Override
        protected void onProgressUpdate(ArrayList<InstalledApp>... values) {
            userApps = new ArrayList<>();
            systemApps = new ArrayList<>();
            for (InstalledApp app : values[0])
                (app.system ? systemApps : userApps).add(app);
            sortAll();
            for (CacheListener listener : listeners) {
                // The pages read their counts on onLoadStart, so it comes with the lists, as the
                // sizes start.
                listener.onLoadStart();
                listener.onListLoaded(values[0]);
                listener.onCacheAdded();
            }
        }

        @Override
        protected void onPostExecute(long[] sizes) {
            for (int i = 0; i < sizes.length; i++)
                setSize(apps.get(i), sizes[i]);
            // Sorted again, as the size order needs the sizes.
            sortAll();
            for (CacheListener listener : listeners)
                listener.onCacheRefreshed();
        }
    }

    /**
     * Builds and measures the entry of one added, changed or replaced package, then puts it in
     * its list in place of the old one.
     */
    class PackageTask extends AsyncTask<Void, Void, InstalledApp> {
        String packageName;
        String action;
        long size;

        PackageTask(String packageName, String action) {
            this.packageName = packageName;
            this.action = action;
        }

        @Override
        protected InstalledApp doInBackground(Void... params) {
            try {
                InstalledApp app = createApp(packageManager.getApplicationInfo(packageName, FLAGS));
                size = measure(app);
                return app;
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(InstalledApp app) {
            // Dropped when the package is gone again or the cache was closed meanwhile.
            if (app == null || !following)
                return;
            setSize(app, size);
            removeApp(packageName);
            (app.system ? systemApps : userApps).add(app);
            sortAll();
            for (CacheListener listener : listeners) {
                switch (action) {
                    case Intent.ACTION_PACKAGE_ADDED:
                        listener.onCacheAdded();
                        break;
                    case Intent.ACTION_PACKAGE_CHANGED:
                        listener.onPackageChanged(packageName);
                        break;
                    case Intent.ACTION_PACKAGE_REPLACED:
                        listener.onAppUpdated();
                        break;
                }
            }
            countsChanged();
        }
    }

    /**
     * Told of cache changes on the main thread.
     */
    public interface CacheListener {
        void onLoadStart();

        void onCacheAdded();

        void onCacheRefreshed();

        void onListLoaded(List<InstalledApp> list);

        void onCacheCleared();

        void onPackageChanged(String packageName);

        void onPackageRemoved();

        void onAppUpdated();
    }
}
