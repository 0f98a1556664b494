package com.calneno.android.testing;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStorageStatsManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The device's storage service, which also answers queryStatsForUid (AppStorageReader asks per
 * uid) from the sizes registered with setUidSizes. An unregistered uid reads as all zero.
 * Registered in robolectric.properties for every test and the start.
 */
@Implements(StorageStatsManager.class)
public class ShadowDeviceStorageStats extends ShadowStorageStatsManager {

    private final Map<Integer, StorageStats> statsForUid = new HashMap<>();

    /**
     * The shadow of the application's storage service, the one the app reads.
     */
    public static ShadowDeviceStorageStats of(Context context) {
        return Shadow.extract(context.getApplicationContext().getSystemService(StorageStatsManager.class));
    }

    public void setUidSizes(int uid, long appBytes, long dataBytes, long cacheBytes) {
        StorageStats stats = new StorageStats();
        stats.codeBytes = appBytes;
        stats.dataBytes = dataBytes;
        stats.cacheBytes = cacheBytes;
        statsForUid.put(uid, stats);
    }

    @Implementation
    protected StorageStats queryStatsForUid(UUID storageUuid, int uid) {
        StorageStats stats = statsForUid.get(uid);
        return stats != null ? stats : new StorageStats();
    }
}
