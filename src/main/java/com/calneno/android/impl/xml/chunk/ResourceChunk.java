package com.calneno.android.impl.xml.chunk;

/**
 * A chunk of Android's binary resource format (resources.arsc or binary XML). Every chunk starts
 * with a header of type (u16), header size (u16) and total size (u32), little endian.
 */
public abstract class ResourceChunk {
}
