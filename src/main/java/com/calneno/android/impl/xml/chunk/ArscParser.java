package com.calneno.android.impl.xml.chunk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses resources.arsc and binary XML data into chunks.
 */
public class ArscParser {

    private final ByteBuffer buffer;

    public ArscParser(byte[] data) {
        buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Returns the top-level chunks: a resource table (PackageChunk) for resources.arsc, an
     * XmlDocument for binary XML. Chunks of other types are left out.
     */
    public List<ResourceChunk> parse() {
        List<ResourceChunk> chunks = new ArrayList<>();
        for (int offset : chunkOffsets(buffer, 0, buffer.limit())) {
            int type = buffer.getShort(offset);
            if (type == 0x0002) {
                chunks.add(new PackageChunk(buffer, offset));
            } else if (type == 0x0003) {
                chunks.add(new XmlDocument(buffer, offset));
            }
        }
        return chunks;
    }

    /**
     * Offsets of the chunks inside the chunk at offset, which follow its header.
     */
    static List<Integer> childOffsets(ByteBuffer buffer, int offset) {
        return chunkOffsets(buffer, offset + u16(buffer, offset + 2), offset + buffer.getInt(offset + 4));
    }

    /**
     * Offsets of the chunks laid one after another from start to end. A size below the 8-byte
     * header ends the walk, as the next chunk cannot be found.
     */
    private static List<Integer> chunkOffsets(ByteBuffer buffer, int start, int end) {
        List<Integer> offsets = new ArrayList<>();
        int offset = start;
        while (offset + 8 <= end) {
            int size = buffer.getInt(offset + 4);
            if (size < 8) break;
            offsets.add(offset);
            offset += size;
        }
        return offsets;
    }

    static int u16(ByteBuffer buffer, int offset) {
        return buffer.getShort(offset) & 0xffff;
    }

    static int u8(ByteBuffer buffer, int offset) {
        return buffer.get(offset) & 0xff;
    }
}
