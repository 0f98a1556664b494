/*
 * NFD splits accented letters into a base letter plus combining marks. The pattern deletes the
 * marks, and the result is lowercased in the default locale, so "Éclair" becomes "eclair".
 */
package com.calneno.android.util;

import java.text.Normalizer;
import java.util.regex.Pattern;

/**
 * Accent stripping helper.
 */
public class AccentStripper {
    static final Pattern ACCENT_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    public static String stripAccents(String str) {
        str = Normalizer.normalize(str, Normalizer.Form.NFD);
        str = ACCENT_PATTERN.matcher(str).replaceAll("");

        return str.toLowerCase();
    }
}
