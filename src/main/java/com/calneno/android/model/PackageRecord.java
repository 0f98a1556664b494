package com.calneno.android.model;

/**
 * The two-argument constructor sets only code and name, so packageName, iconUrl and description
 * stay null.
 */
public class PackageRecord
{
    public int code;
    public String packageName;
    public String name;
    public String iconUrl;
    public String description;
    
    public PackageRecord(int code, String name )
    {
        this.code = code;
        this.name = name;
    }

    public PackageRecord(int code, String title, String packageName, String iconUrl, String description, String version, long size)
    {
        this.code = code;
        this.name = title;
        this.packageName = packageName;
        this.iconUrl = iconUrl;
        this.description = description;
    }
}
