/*
 * Holds APK details that PackageUtils.fillAppInfo fills and LoadPackagesTask copies into task
 * items.
 */
package com.calneno.android.model;

import android.graphics.drawable.Drawable;

public class ApkFileInfo
{
    public Drawable	icon;
    public String	label;
    public String	packageName;
    public String	path;
    public int 	    versionCode;
    public String 	version;
}
