package com.calneno.android.impl.xml.chunk;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

/**
 * Binary XML chunk (0x0003): a string pool followed by the XML node chunks, each with line number
 * and comment after the chunk header.
 */
public class XmlDocument extends ResourceChunk {

    private final Map<Integer, ResourceChunk> childChunks = new TreeMap<>();

    XmlDocument(ByteBuffer buffer, int offset) {
        StringPool pool = null;
        for (int child : ArscParser.childOffsets(buffer, offset)) {
            int ext = child + ArscParser.u16(buffer, child + 2);
            switch (buffer.getShort(child)) {
                case 0x0001:
                    pool = new StringPool(buffer, child);
                    childChunks.put(child, pool);
                    break;
                case 0x0100:
                    childChunks.put(child, new XmlNamespace(buffer, ext, pool));
                    break;
                case 0x0102:
                    childChunks.put(child, new XmlStartElement(buffer, ext, pool));
                    break;
                case 0x0104:
                    childChunks.put(child, new XmlText(buffer, ext, pool));
                    break;
                case 0x0180:
                    childChunks.put(child, new XmlReference());
                    break;
                default:
                    // End namespace (0x0101) and end element (0x0103) carry nothing the decoder uses.
                    break;
            }
        }
    }

    /**
     * The child chunks keyed by their offset, so in document order.
     */
    public Map<Integer, ResourceChunk> getChildChunks() {
        return childChunks;
    }
}
