package com.calneno.android.impl.xml.chunk;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Start element chunk (0x0102): namespace and name references, then attribute start, attribute
 * size and attribute count (u16 each) locating the attributes.
 */
public class XmlStartElement extends ResourceChunk {

    private final String name;
    private final List<XmlAttribute> attributes = new ArrayList<>();

    XmlStartElement(ByteBuffer buffer, int ext, StringPool pool) {
        name = pool.getString(buffer.getInt(ext + 4));
        int start = ext + ArscParser.u16(buffer, ext + 8);
        int size = ArscParser.u16(buffer, ext + 10);
        int count = ArscParser.u16(buffer, ext + 12);
        for (int i = 0; i < count; i++) {
            attributes.add(new XmlAttribute(buffer, start + i * size, pool));
        }
    }

    public String getName() {
        return name;
    }

    public List<XmlAttribute> getAttributes() {
        return attributes;
    }
}
