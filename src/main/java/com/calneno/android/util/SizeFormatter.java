package com.calneno.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.format.Formatter;

import com.calneno.android.impl.PackageUtils;
import com.calneno.android.settings.SharedPrefs;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats sizes and dates for display, and reads the stored update state.
 */
public class SizeFormatter {

    /**
     * Formats a time in milliseconds as a date in the default locale.
     *
     * @param time milliseconds since the epoch
     * @return the formatted date
     */
    public static String formatDate(long time) {
        return DateFormat.getDateInstance().format(new Date(time));
    }

    /**
     * Formats a byte count, such as "1.23 MB".
     *
     * @param context context
     * @param size    size in bytes
     * @return the formatted size
     */
    public static String format(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    /**
     * Checks if the version code stored by VersionChecker is newer than this app's own.
     *
     * @param context context
     * @return <code>true</code> if a newer version is available
     */
    public static boolean isUpdateAvailable(Context context) {
        // Nothing stored reads as 0, which is never newer.
        int newVersionCode = SharedPrefs.getInt(context, "new_version_code", 0);
        PackageInfo pi = PackageUtils.getPackageInfoOrNull(context.getPackageManager(), context.getPackageName());
        return pi != null && newVersionCode > pi.versionCode;
    }

    /**
     * Stores the last recorded file size.
     *
     * @param context context
     * @param size    size in bytes
     */
    public static void recordSize(Context context, long size) {
        SharedPrefs.putLong(context, "recorded_size", size);
    }

}
