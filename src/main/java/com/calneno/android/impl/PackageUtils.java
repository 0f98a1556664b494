/*
 * Static helpers over PackageManager and Intents for one package or APK file. They read install
 * times, labels, icons and versions, and build intents for the settings, install, launch, share,
 * store and uninstall screens, each sent through ActivityLauncher. Lookups that can fail report it
 * as -1, false or null rather than throwing. The install and share paths switch to a FileProvider
 * content URI from Nougat on.
 */
package com.calneno.android.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import com.calneno.android.R;
import com.calneno.android.model.ApkFileInfo;
import com.calneno.android.util.ActivityLauncher;
import com.calneno.android.util.AndroidVersions;

import java.io.File;

public class PackageUtils {

    public static long getLastUpdateTime(PackageManager pm, String packageName) {
        PackageInfo pi = getPackageInfoOrNull(pm, packageName);
        if (pi != null) {
            long updateTime = pi.lastUpdateTime;
            // A lastUpdateTime of zero is treated as unknown, so the first install time stands in.
            if (updateTime == 0) {
                updateTime = pi.firstInstallTime;
            }
            return updateTime;
        }
        // -1 marks a package that is not installed, distinct from any real timestamp.
        return -1;
    }

    public static long getFileSize(String filePath) {
        // File.length gives 0 for a path that does not exist or cannot be read, so no error is
        // raised.
        return new File(filePath).length();
    }

    public static void openAppSettings(Context context, String packageName) {
        Intent i = new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", packageName, null));
        ActivityLauncher.startActivity(context, i);
    }

    public static boolean isDisabledUntilUsed(int enabledSetting) {
        return enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
    }

    public static boolean isSystemApp(ApplicationInfo appInfo) {
        return ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    public static boolean fillAppInfo(PackageManager pm, String packageName,
            ApkFileInfo out, boolean withVersion) {

        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(packageName, 0);
            if (appInfo == null) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        // On lookup failure the method has already returned, so out is left untouched.
        out.packageName = packageName;
        out.icon = appInfo.loadIcon(pm);

        CharSequence seq = appInfo.loadLabel(pm);
        out.label = (seq != null ? seq.toString() : appInfo.packageName);

        out.path = appInfo.sourceDir;

        // Version fields are filled only when asked for and when a second lookup succeeds;
        // otherwise they keep whatever out already held.
        if (withVersion) {
            PackageInfo pi = getPackageInfoOrNull(pm, packageName);
            if (pi != null) {
                out.version = pi.versionName;
                out.versionCode = pi.versionCode;
            }
        }

        return true;
    }

    public static PackageInfo getPackageInfoOrNull(PackageManager pm, String packageName) {
        try {
            return pm.getPackageInfo(packageName, 0);
        } catch (Exception e) {
            return null; // package not found
        }
    }

    public static void installApk(Context context, String path) {
        Intent i;
        if (AndroidVersions.isAtLeastNougat()) {
            File file = new File(path);
            // The authority is the app's own package name, so FileProvider.getUriForFile throws if
            // no provider is registered under it, and installApk does not catch that.
            Uri apkFileUri = FileProvider.getUriForFile(context, context.getPackageName(), file);
            i = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setData(apkFileUri)
                    .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            i = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
        }
        ActivityLauncher.startActivity(context, i);
    }

    public static void launchApp(Context context, String packageName) {
        // getLaunchIntentForPackage returns null for a package with no launcher activity or one
        // that is not installed, and that null is passed on unchanged.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        ActivityLauncher.startActivity(context, launchIntent);
    }

    public static boolean isPackageInstalled(PackageManager pm, String packageName) {
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            if (pi != null) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static void shareFile(Context context, String path) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("*/*");

            Uri apkFileUri;
            if (AndroidVersions.isAtLeastNougat()) {
                File file = new File(path);
                apkFileUri = FileProvider.getUriForFile(context, context.getPackageName(), file);
            } else {
                apkFileUri = Uri.fromFile(new File(path));
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, apkFileUri);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Failures, including a FileProvider lookup that throws, are swallowed by the catch,
            // so sharing then silently does nothing.
            shareIntent = Intent.createChooser(shareIntent, context.getString(R.string.menu_share));
            ActivityLauncher.startActivity(context, shareIntent);

        } catch (Exception ignored) {
        }
    }

    public static void openInMarket(Context context, String packageName) {
        Intent in = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName));
        ActivityLauncher.startActivity(context, in);
    }

    public static void uninstallApp(Context context, String packageName) {
        // From Oreo on, the uninstall-specific action is used, otherwise ACTION_DELETE; both carry
        // the package URI and ask for removal for all users.
        Intent intent = new Intent(
                AndroidVersions.isAtLeastOreo() ? Intent.ACTION_UNINSTALL_PACKAGE : Intent.ACTION_DELETE,
                Uri.parse("package:" + packageName))
                .putExtra(Intent.EXTRA_UNINSTALL_ALL_USERS, true);
        ActivityLauncher.startActivity(context, intent);
    }
}
