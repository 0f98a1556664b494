package com.calneno.android.util;

import android.content.Context;
import android.text.TextUtils;

import com.calneno.android.impl.PackageUtils;

/**
 * Checks if an APK was installed from Amazon's AppStore.
 */
public class AmazonInstallChecker {

    /**
     * Checks if an APK was installed from Amazon's AppStore.
     *
     * @param context     context
     * @param packageName package name of the APK to check
     * @return <code>true</code> if the APK was installed from Amazon's AppStore
     */
    public static boolean isInstalledFromAmazon(Context context, String packageName) {

        // Returns false unless package info is found for this name.
        if (PackageUtils.getPackageInfoOrNull(context.getPackageManager(), packageName) != null) {
            String installer = context.getPackageManager().getInstallerPackageName(packageName);
            // A package with no recorded installer, such as one installed by adb, counts as not
            // from Amazon.
            if (TextUtils.isEmpty(installer)) return false;

            // Case-sensitive substring match: any installer name containing "amazon" counts.
            return installer.contains("amazon");
        }

        return false;
    }

}
