/*
 * Pairs a label with an icon drawable; both fields start null.
 */
package com.calneno.android.model;

import android.graphics.drawable.Drawable;

public class LabelIcon
{
    public CharSequence label;
    public Drawable     icon;
}
