package com.calneno.android.impl.xml.chunk;

/**
 * The data of a Res_value. For a string value it is the index in the table's string pool.
 */
public class ResourceData {

    private final int data;

    ResourceData(int data) {
        this.data = data;
    }

    public int getStringIndex() {
        return data;
    }
}
