package com.calneno.android.model;

/**
 * The two-argument constructor sets only code and name, so label, packageName and path stay null.
 */
public class PackageRecord
{
    public int code;
    public String label;
    public String name;
    public String packageName;
    public String path;
    
    public PackageRecord(int code, String name )
    {
        this.code = code;
        this.name = name;
    }

    public PackageRecord(int code, String label, String name, String packageName, String path, String version, long size)
    {
        this.code = code;
        this.name = label;
        this.label = name;
        this.packageName = packageName;
        this.path = path;
    }
}
