package com.calneno.android.impl.xml.chunk;

/**
 * Resource map chunk (0x0180): the attribute resource ids of the first strings in the pool.
 */
public class XmlReference extends ResourceChunk {
}
