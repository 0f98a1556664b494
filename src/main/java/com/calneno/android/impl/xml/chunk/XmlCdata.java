package com.calneno.android.impl.xml.chunk;

/**
 * A CDATA section. aapt stores CDATA content as ordinary text chunks (XmlText), so the parser
 * makes none of these.
 */
public class XmlCdata extends ResourceChunk {
}
