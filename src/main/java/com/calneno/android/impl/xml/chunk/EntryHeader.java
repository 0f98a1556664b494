package com.calneno.android.impl.xml.chunk;

import java.nio.ByteBuffer;

/**
 * A ResTable_config: size (u32), mcc (u16), mnc (u16), language (2 bytes), region (2 bytes),
 * orientation (u8), touchscreen (u8), density (u16) and further fields up to its size.
 */
public class EntryHeader {

    private final boolean isDefault;
    private final byte[] language;
    private final byte[] region;
    private final int density;

    EntryHeader(ByteBuffer buffer, int offset) {
        int size = buffer.getInt(offset);
        boolean allZero = true;
        for (int i = 4; i < size; i++) {
            if (buffer.get(offset + i) != 0) allZero = false;
        }
        isDefault = allZero;
        language = new byte[]{buffer.get(offset + 8), buffer.get(offset + 9)};
        region = new byte[]{buffer.get(offset + 10), buffer.get(offset + 11)};
        density = ArscParser.u16(buffer, offset + 14);
    }

    /**
     * True when no qualifier is set.
     */
    public boolean isDefault() {
        return isDefault;
    }

    /**
     * The density in dpi, 0 when unset, 0xfffe for anydpi.
     */
    public int getDensity() {
        return density;
    }

    /**
     * The language bytes.
     */
    public byte[] getLanguage() {
        return language;
    }

    /**
     * The region bytes.
     */
    public byte[] getRegion() {
        return region;
    }
}
