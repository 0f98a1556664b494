/*
 * Holds a name string and a value string passed to the constructor.
 */
package com.calneno.android.model;

public class NameValuePair
{
    public String name;
    public String value;

    public NameValuePair(String name, String value)
    {
        this.name = name;
        this.value = value;
    }
}
