/*
 * Resolves the display label and icon of an APK file in one of two ways. loadApkInfo opens the
 * archive through a reflectively created AssetManager and reads the label and icon resource ids
 * taken from the given ApplicationInfo. loadLocalizedInfo instead hands raw manifest and
 * resource-table bytes to ApkInfoReader and decodes the chosen icon image straight out of the zip.
 * The first returns null on any failure; the second returns an empty or partly filled LabelIcon.
 */
package com.calneno.android.impl;

import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.calneno.android.model.LabelIcon;
import com.calneno.android.util.ApkInfoReader;
import com.calneno.android.util.FileUtils;
import com.calneno.android.util.apk.ApkInfo;

import java.util.Map;

public class ApkInfoLoader {

    public static LabelIcon loadApkInfo(String path, Resources res, ApplicationInfo appInfo) {
        AssetManager assetManager = null;

        try {
            assetManager = AssetManager.class.newInstance();
            // addAssetPath is not public API, so it is reached by reflection; if it is absent or
            // throws, the catch below returns null.
            assetManager.getClass().getMethod("addAssetPath", String.class).invoke(assetManager, path);

            Resources apkResources = new Resources(assetManager, res.getDisplayMetrics(), res.getConfiguration());

            LabelIcon result = new LabelIcon();
            result.label = apkResources.getString(appInfo.labelRes);
            result.icon = apkResources.getDrawable(appInfo.icon);

            return result;

        } catch (Exception e) {
            return null;

        } finally {
            if (assetManager != null) {
                // Closing runs after the string and drawable have been loaded, on both the success
                // and the failure path.
                assetManager.close();
            }
        }
    }

    public static LabelIcon loadLocalizedInfo(String path, Resources res, byte[] manifestXmlData,
            byte[] resTableData, int density, ApplicationInfo appInfo) {

        LabelIcon labelIcon = new LabelIcon();

        try {
            ApkInfo apkInfo = ApkInfoReader.parseApkInfo(path, appInfo.packageName, appInfo.labelRes,
                    appInfo.icon, manifestXmlData, resTableData);
            if (apkInfo != null) {
                labelIcon.label = TextUtils.isEmpty(apkInfo.localizedLabel) ? apkInfo.label : apkInfo.localizedLabel;

                String iconPath = "";
                int iconCount = apkInfo.iconPaths.size();
                if (iconCount == 0) {
                    iconPath = null;

                } else if (iconCount == 1) {
                    Map.Entry<Integer, String> entry = apkInfo.iconPaths.entrySet().iterator().next();
                    iconPath = entry.getValue();

                } else {
                    // Example: with keys 160, 240 and 480 met in ascending order and density 320,
                    // the result is 240; the map's iteration order decides which match counts as
                    // last.
                    for (Map.Entry<Integer, String> entry : apkInfo.iconPaths.entrySet()) {
                        // берем последнюю иконку, чей ключ меньше заданной плотности
                        if (density > entry.getKey()) {
                            iconPath = entry.getValue();
                        }
                    }
                    if (TextUtils.isEmpty(iconPath)) { // если не нашли, берем первую попавшуюся
                        Map.Entry<Integer, String> entry = apkInfo.iconPaths.entrySet().iterator().next();
                        iconPath = entry.getValue();
                    }
                }
                // Any throw from reading or decoding is swallowed below, so the label set above is
                // kept while the icon stays unset.
                byte[] iconBytes = FileUtils.readZipEntry(path, iconPath);
                Bitmap iconBmp = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                labelIcon.icon = new BitmapDrawable(res, iconBmp);
            }
        } catch (Exception ignored) {
        }
        return labelIcon;
    }
}
