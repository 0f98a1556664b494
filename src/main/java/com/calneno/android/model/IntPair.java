/*
 * Holds two ints as min and max, with no check of their order.
 */
package com.calneno.android.model;

public class IntPair
{
    public int min;
    public int max;

    public IntPair(int min, int max)
    {
        this.min = min;
        this.max = max;
    }
}
