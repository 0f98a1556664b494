package com.calneno.android.util;

import android.os.Build;

/**
 * Platform version checks, each at the API level where its feature arrived.
 */
public class AndroidVersions {

    /**
     * Runtime permissions arrived in Marshmallow (API 23).
     */
    public static boolean supportsRuntimePermissions() {
        return isAtLeastMarshmallow();
    }

    /**
     * UsageStatsManager arrived in Lollipop (API 21).
     */
    public static boolean supportsUsageStats() {
        return isAtLeastLollipop();
    }

    /**
     * Usage access is needed for StorageStatsManager, which arrived in Oreo (API 26).
     */
    public static boolean supportsUsageAccess() {
        return isAtLeastOreo();
    }

    /**
     * Window.setStatusBarColor arrived in Lollipop (API 21).
     */
    public static boolean supportsStatusBarColor() {
        return isAtLeastLollipop();
    }

    /**
     * From Nougat (API 24) a file:// URI passed to another app throws FileUriExposedException.
     */
    public static boolean requiresContentUri() {
        return isAtLeastNougat();
    }

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
