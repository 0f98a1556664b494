package com.calneno.android.impl.xml.chunk;

import java.nio.ByteBuffer;

/**
 * Type spec chunk (0x0202): type id (u8), three reserved bytes, entry count and the entries' flags.
 */
public class ResourceEntry extends ResourceChunk {

    private final int id;
    private final String key;

    ResourceEntry(ByteBuffer buffer, int offset, StringPool typeStrings) {
        id = ArscParser.u8(buffer, offset + 8);
        key = typeStrings.getString(id - 1);
    }

    /**
     * The type id, bits 16–23 of a resource id.
     */
    public int getId() {
        return id;
    }

    /**
     * The type name, such as "string" or "mipmap".
     */
    public String getKey() {
        return key;
    }
}
