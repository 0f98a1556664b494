/*
 * One folder-listing row, directory or file, that ScanFilesTask builds and adds to the adapter.
 */
package com.calneno.android.model;

import android.graphics.drawable.Drawable;

public class FileEntry
{
    public String path;
    public String label;
    public Drawable icon;
    public boolean directory;
    public boolean selected;
    public long size;
    public long lastModified;
}
