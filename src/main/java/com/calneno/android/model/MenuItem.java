package com.calneno.android.model;

/**
 * One row of a popup menu. type is 20 (header), 21 (normal) or 22 (check); title is a string
 * resource. The constructors that take no id or checked flag leave them 0 and false.
 */
public class MenuItem
{
    public int type;
    public int id;
    public boolean checked;
    public int title;

    public MenuItem(int type, int title)
    {
        this.type = type;
        this.title = title;
    }

    public MenuItem(int type, int id, int title)
    {
        this.type = type;
        this.id = id;
        this.title = title;
    }

    public MenuItem(int type, int id, boolean checked, int title)
    {
        this.type = type;
        this.id = id;
        this.checked = checked;
        this.title = title;
    }
}
