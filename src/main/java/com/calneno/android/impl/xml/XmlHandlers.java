/*
 * Static hooks the XML string writer calls for reference and CDATA chunks; both bodies are empty,
 * so those chunks add no output.
 */
package com.calneno.android.impl.xml;

import com.calneno.android.impl.xml.chunk.XmlCdata;
import com.calneno.android.impl.xml.chunk.XmlReference;

public final class XmlHandlers {

    public static void visitReference(BinaryXmlDecoder.XmlNodeVisitor visitor, XmlReference reference) {
    }

    public static void visitCdata(BinaryXmlDecoder.XmlNodeVisitor visitor, XmlCdata cdata) {
    }
}
