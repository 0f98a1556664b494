package com.calneno.android.impl.xml.chunk;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Package chunk (0x0200): id (u32), name (128 UTF-16 units), offsets of the type and key string
 * pools, then the type spec and type chunks.
 */
public class ResourceType extends ResourceChunk {

    private final String name;
    private final List<ResourceEntry> entries = new ArrayList<>();
    private final Map<String, List<ResourceValue>> values = new HashMap<>();

    ResourceType(ByteBuffer buffer, int offset) {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < 128 && buffer.getChar(offset + 12 + i * 2) != 0; i++) {
            name.append(buffer.getChar(offset + 12 + i * 2));
        }
        this.name = name.toString();
        StringPool typeStrings = new StringPool(buffer, offset + buffer.getInt(offset + 268));

        for (int child : ArscParser.childOffsets(buffer, offset)) {
            int type = buffer.getShort(child);
            if (type == 0x0202) {
                entries.add(new ResourceEntry(buffer, child, typeStrings));
            } else if (type == 0x0201) {
                // Type names are in the pool at type id - 1.
                String key = typeStrings.getString(ArscParser.u8(buffer, child + 8) - 1);
                if (!values.containsKey(key)) {
                    values.put(key, new ArrayList<ResourceValue>());
                }
                values.get(key).add(new ResourceValue(buffer, child));
            }
        }
    }

    /**
     * The package name.
     */
    public String getName() {
        return name;
    }

    /**
     * The type specs of the package.
     */
    public List<ResourceEntry> getEntries() {
        return entries;
    }

    /**
     * The type chunks, one per configuration, of the type spec with this key.
     */
    public List<ResourceValue> getValues(String key) {
        List<ResourceValue> list = values.get(key);
        return list != null ? list : new ArrayList<ResourceValue>();
    }
}
