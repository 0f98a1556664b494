package com.calneno.android.util.apk;

import java.util.Map;
import java.util.TreeMap;

/**
 * Label and icon paths read from an APK file's resources.
 */
public class ApkInfo {
    public String label;
    public String localizedLabel;
    /**
     * Icon file paths in the APK by density, in ascending density order.
     */
    public Map<Integer, String> iconPaths = new TreeMap<>();
}
