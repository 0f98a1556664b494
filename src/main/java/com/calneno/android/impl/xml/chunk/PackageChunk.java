package com.calneno.android.impl.xml.chunk;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Resource table chunk (0x0002), the root of resources.arsc: the pool of value strings and one
 * package chunk per package.
 */
public class PackageChunk extends ResourceChunk {

    private StringPool stringPool;
    private final List<ResourceType> types = new ArrayList<>();

    PackageChunk(ByteBuffer buffer, int offset) {
        for (int child : ArscParser.childOffsets(buffer, offset)) {
            int type = buffer.getShort(child);
            if (type == 0x0001) {
                stringPool = new StringPool(buffer, child);
            } else if (type == 0x0200) {
                types.add(new ResourceType(buffer, child));
            }
        }
    }

    public StringPool getStringPool() {
        return stringPool;
    }

    /**
     * The packages of the table.
     */
    public Collection<ResourceType> getTypes() {
        return types;
    }
}
