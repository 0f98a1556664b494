package com.calneno.android.impl.xml.chunk;

import java.nio.ByteBuffer;

/**
 * An attribute of a start element: namespace, name and raw value string references, then the
 * typed value.
 */
public class XmlAttribute {

    private final String namespace;
    private final String name;
    private final String rawValue;

    XmlAttribute(ByteBuffer buffer, int offset, StringPool pool) {
        namespace = pool.getString(buffer.getInt(offset));
        name = pool.getString(buffer.getInt(offset + 4));
        rawValue = pool.getString(buffer.getInt(offset + 8));
    }

    /**
     * The namespace URI, or null.
     */
    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    /**
     * The value as written in the source, or null for values stored only typed.
     */
    public String getRawValue() {
        return rawValue;
    }
}
