/*
 * Reports whether the app may read usage statistics, treating devices before Lollipop as always
 * allowed.
 */
package com.calneno.android.impl;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.calneno.android.util.AndroidVersions;

public class UsageStatsChecker {

    public static boolean hasUsageStatsPermission(Context context) {
        if (AndroidVersions.isAtLeastLollipop()) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOp(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getPackageName());
            // MODE_DEFAULT means the app op defers to the normal permission, so the granted state
            // of PACKAGE_USAGE_STATS decides.
            if (mode == AppOpsManager.MODE_DEFAULT) {
                return (context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
            } else {
                return (mode == AppOpsManager.MODE_ALLOWED);
            }
        }
        return true;
    }
}
