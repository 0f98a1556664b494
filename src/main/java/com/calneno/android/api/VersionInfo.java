/*
 * Holds the version check reply, which VersionChecker stores in shared preferences.
 */
package com.calneno.android.api;

public class VersionInfo
{
    public int version_code;
    public String content;
}
