package com.calneno.android.impl.xml.chunk;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

/**
 * Type chunk (0x0201): the entries of one type for one configuration. After the chunk header come
 * type id (u8), flags (u8, 0x01 sparse, 0x02 16-bit offsets), reserved (u16), entry count, entries
 * start and the configuration, then the entry offsets.
 */
public class ResourceValue extends ResourceChunk {

    private final EntryHeader header;
    private final Map<Integer, ConfigValue> configValues = new TreeMap<>();

    ResourceValue(ByteBuffer buffer, int offset) {
        int flags = ArscParser.u8(buffer, offset + 9);
        int entryCount = buffer.getInt(offset + 12);
        int entriesStart = offset + buffer.getInt(offset + 16);
        header = new EntryHeader(buffer, offset + 20);
        int offsetsStart = offset + ArscParser.u16(buffer, offset + 2);

        for (int i = 0; i < entryCount; i++) {
            int index = i;
            int entryOffset;
            if ((flags & 0x01) != 0) {
                // Sparse: pairs of entry index and offset / 4.
                index = ArscParser.u16(buffer, offsetsStart + i * 4);
                entryOffset = ArscParser.u16(buffer, offsetsStart + i * 4 + 2) * 4;
            } else if ((flags & 0x02) != 0) {
                // Offset / 4 in 16 bits, 0xffff for no entry.
                entryOffset = ArscParser.u16(buffer, offsetsStart + i * 2);
                if (entryOffset == 0xffff) continue;
                entryOffset *= 4;
            } else {
                entryOffset = buffer.getInt(offsetsStart + i * 4);
                if (entryOffset == -1) continue;
            }

            int entry = entriesStart + entryOffset;
            int entryFlags = ArscParser.u16(buffer, entry + 2);
            if ((entryFlags & 0x0008) != 0) {
                // Compact entry: the value type in the flags' high byte, the data after the key.
                configValues.put(index, new ConfigValue(new ResourceData(buffer.getInt(entry + 4))));
            } else if ((entryFlags & 0x0001) == 0) {
                // Simple entry: size, flags, key, then a Res_value (size, reserved, type, data).
                int value = entry + ArscParser.u16(buffer, entry);
                configValues.put(index, new ConfigValue(new ResourceData(buffer.getInt(value + 4))));
            }
            // Complex entries (styles, arrays and other bags) hold no single value and are left out.
        }
    }

    /**
     * The configuration of this chunk.
     */
    public EntryHeader getHeader() {
        return header;
    }

    /**
     * The simple entries, by entry index.
     */
    public Map<Integer, ConfigValue> getConfigValues() {
        return configValues;
    }

    public static class ConfigValue {

        private final ResourceData data;

        ConfigValue(ResourceData data) {
            this.data = data;
        }

        public ResourceData getData() {
            return data;
        }
    }
}
