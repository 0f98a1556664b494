package com.calneno.android.impl.xml.chunk;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * String pool chunk (0x0001). Header after the chunk header: string count, style count, flags
 * (0x100 = UTF-8), strings start and styles start, followed by one u32 offset per string.
 */
public class StringPool extends ResourceChunk {

    private final String[] strings;

    StringPool(ByteBuffer buffer, int offset) {
        int count = buffer.getInt(offset + 8);
        boolean utf8 = (buffer.getInt(offset + 16) & 0x100) != 0;
        int stringsStart = offset + buffer.getInt(offset + 20);
        int offsetsStart = offset + ArscParser.u16(buffer, offset + 2);

        strings = new String[count];
        for (int i = 0; i < count; i++) {
            int position = stringsStart + buffer.getInt(offsetsStart + i * 4);
            strings[i] = utf8 ? readUtf8(buffer, position) : readUtf16(buffer, position);
        }
    }

    /**
     * A negative index (0xffffffff, no string) gives null.
     */
    public String getString(int index) {
        return index < 0 ? null : strings[index];
    }

    /**
     * UTF-8 strings start with their length in UTF-16 units and then in bytes, each one byte, or
     * two when the high bit of the first is set.
     */
    private static String readUtf8(ByteBuffer buffer, int position) {
        position += (ArscParser.u8(buffer, position) & 0x80) != 0 ? 2 : 1;
        int length = ArscParser.u8(buffer, position);
        if ((length & 0x80) != 0) {
            length = ((length & 0x7f) << 8) | ArscParser.u8(buffer, position + 1);
            position++;
        }
        return new String(buffer.array(), position + 1, length, StandardCharsets.UTF_8);
    }

    /**
     * UTF-16 strings start with their length in units, one u16, or two when the high bit of the
     * first is set.
     */
    private static String readUtf16(ByteBuffer buffer, int position) {
        int length = ArscParser.u16(buffer, position);
        if ((length & 0x8000) != 0) {
            length = ((length & 0x7fff) << 16) | ArscParser.u16(buffer, position + 2);
            position += 2;
        }
        return new String(buffer.array(), position + 2, length * 2, StandardCharsets.UTF_16LE);
    }
}
