package com.calneno.android.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * File extension filter.
 * <p>
 * Shows only directories and APK files.
 */
public class ApkFileFilter implements FilenameFilter {
    public boolean accept(File dir, String filename) {
        File sel = new File(dir + File.separator + filename);
        if (sel.isDirectory()) return true;
        // Matching ignores case, so "App.APK" passes. Directories are accepted so they can be
        // browsed.
        if (filename.toLowerCase(Locale.getDefault()).endsWith(".apk")) return true;
        return false;
    }
}
