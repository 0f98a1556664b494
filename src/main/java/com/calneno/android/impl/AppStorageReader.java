/*
 * Looks up an installed package's UID and storage volume through PackageManager, then asks
 * StorageStatsManager for its app, cache and data byte counts. Each query returns a fresh
 * AppStorageSizes; any failure, such as an unknown package, leaves all three counts at zero.
 */
package com.calneno.android.impl;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppStorageReader {

    PackageManager packageManager;
    StorageStatsManager storageStatsManager;

    public AppStorageReader(Context context) {
        packageManager = context.getPackageManager();
        storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
    }

    public AppStorageSizes queryStorageStats(String packageName) {
        AppStorageSizes sizes = new AppStorageSizes();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (info != null) {
                // The stats are keyed by the volume the app lives on and by its UID, not by
                // package name.
                StorageStats storageStats = storageStatsManager.queryStatsForUid(info.storageUuid, info.uid);
                sizes.appBytes = storageStats.getAppBytes();
                sizes.cacheBytes = storageStats.getCacheBytes();
                sizes.dataBytes = storageStats.getDataBytes();
            }
        } catch (Exception ignored) {
        }
        return sizes;
    }

    public static class AppStorageSizes {

        public long appBytes;
        public long cacheBytes;
        public long dataBytes;
    }
}
