package com.calneno.android.model;

import android.graphics.drawable.Drawable;

/**
 * Stores metadata fetched by loading an APK file
 */
public class ParsedApkInfo {
    /**
     * Callers read these only after AppInfoLoader.load returns true.
     */
    public String label;
    public Drawable icon;
    public String packageName;
    public int versionCode;
    public String versionName;
}
