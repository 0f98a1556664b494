package com.calneno.android.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;

import com.calneno.android.model.LabelIcon;
import com.calneno.android.model.ParsedApkInfo;
import com.calneno.android.util.FileUtils;

import java.util.Arrays;
import java.util.Map;

public class AppInfoLoader {

    private static final String MANIFEST = "AndroidManifest.xml";
    private static final String RES_TABLE = "resources.arsc";

    private final Context context;

    public AppInfoLoader(Context context) {
        this.context = context;
    }

    /**
     * Fills label, icon, package name and versions of the APK file at path. Package and versions
     * come from the package manager; label and icon from the APK's resources, and where that
     * route gives no label or icon, from the file's own manifest and resources.arsc. Returns false
     * when the file cannot be read as an APK.
     */
    public boolean load(String path, ParsedApkInfo out) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(path, 0);
            if (packageInfo == null || packageInfo.applicationInfo == null) return false;

            ApplicationInfo appInfo = packageInfo.applicationInfo;
            Resources res = context.getResources();
            LabelIcon labelIcon = ApkInfoLoader.loadApkInfo(path, res, appInfo);
            if (labelIcon == null || labelIcon.label == null || labelIcon.icon == null) {
                Map<String, byte[]> entries = FileUtils.readZipEntries(path, Arrays.asList(MANIFEST, RES_TABLE));
                labelIcon = ApkInfoLoader.loadLocalizedInfo(path, res, entries.get(MANIFEST),
                        entries.get(RES_TABLE), res.getDisplayMetrics().densityDpi, appInfo);
            }

            out.label = labelIcon.label == null ? null : labelIcon.label.toString();
            out.icon = labelIcon.icon;
            out.packageName = packageInfo.packageName;
            out.versionCode = packageInfo.versionCode;
            out.versionName = packageInfo.versionName;
            return true;

        } catch (Exception e) {
            return false;
        }
    }
}
