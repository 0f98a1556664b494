/*
 * Static helpers over the app's default SharedPreferences, with one getter and one setter each for
 * int, long, String and boolean values. Every call looks up the default preferences for the given
 * context, so the class itself holds no state. Getters return the given default when the key is
 * absent.
 */
package com.calneno.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefs
{
    public static int getInt(Context context, String name, int defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // rather than returning the default.
        return prefs.getInt(name, defaultValue);
    }

    public static long getLong(Context context, String name, long defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(name, defaultValue);
    }

    public static String getString(Context context, String name, String defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(name, defaultValue);
    }

    public static boolean getBoolean(Context context, String name, boolean defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(name, defaultValue);
    }

    public static void putInt(Context context, String name, int value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(name, value);
        // apply returns before the disk write finishes and reports no failure, but a later get in
        // the same process already sees the new value.
        editor.apply();
    }

    public static void putLong(Context context, String name, long value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(name, value);
        editor.apply();
    }

    public static void putString(Context context, String name, String value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, value);
        editor.apply();
    }

    public static void putBoolean(Context context, String name, boolean value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, value);
        editor.apply();
    }
}
