/*
 * Holds one entry of the app list that AppListRequester parses from JSON.
 */
package com.calneno.android.api;

public class AppInfo
{
    public String title;
    public String description;
    public String icon_url;
    public String package_name;
    public String version;
    public long length;
}
