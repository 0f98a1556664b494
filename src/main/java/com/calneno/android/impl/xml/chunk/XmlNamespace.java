/*
 * Holds the prefix and namespace URI of a start-namespace chunk, each looked up in the string pool
 * by the index stored at ext and ext + 4.
 */
package com.calneno.android.impl.xml.chunk;

import java.nio.ByteBuffer;

/**
 * Start namespace chunk (0x0100): prefix and URI string references.
 */
public class XmlNamespace extends ResourceChunk {

    private final String prefix;
    private final String uri;

    XmlNamespace(ByteBuffer buffer, int ext, StringPool pool) {
        prefix = pool.getString(buffer.getInt(ext));
        uri = pool.getString(buffer.getInt(ext + 4));
    }

    public String getPrefix() {
        return prefix;
    }

    public String getUri() {
        return uri;
    }
}
