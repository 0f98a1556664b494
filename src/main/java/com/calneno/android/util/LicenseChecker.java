package com.calneno.android.util;

import android.content.Context;

/**
 * Checks if this copy of the app was installed by a store.
 */
public class LicenseChecker {

    /**
     * Checks if this copy was installed by Google Play's installer or by Amazon's AppStore.
     *
     * @param context context
     * @return <code>true</code> if this copy is licensed
     */
    public static boolean isLicensed(Context context) {
        String packageName = context.getPackageName();
        // A copy with no recorded installer, or any other installer, is unlicensed.
        String installer = context.getPackageManager().getInstallerPackageName(packageName);
        return "com.android.vending".equals(installer)
                || AmazonInstallChecker.isInstalledFromAmazon(context, packageName);
    }

}
