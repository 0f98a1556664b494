/*
 * Batch task row that LoadPackagesTask builds and the delete and extract tasks update.
 */
package com.calneno.android.model;

import android.graphics.drawable.Drawable;

public class TaskItem
{
    public Drawable			icon;
    public String			label;
    public String			packageName;
    public String			version;
    public String			path;
    public TaskConstants.TaskStatus		status;
    public long				size;
}
