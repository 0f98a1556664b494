package com.calneno.android.impl.xml.chunk;

import java.nio.ByteBuffer;

/**
 * Text chunk (0x0104, CDATA in the format's terms): the text's string reference and its typed
 * value.
 */
public class XmlText extends ResourceChunk {

    private final String text;

    XmlText(ByteBuffer buffer, int ext, StringPool pool) {
        text = pool.getString(buffer.getInt(ext));
    }

    public String getText() {
        return text;
    }
}
