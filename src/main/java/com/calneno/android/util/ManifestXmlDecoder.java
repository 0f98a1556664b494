package com.calneno.android.util;

import com.calneno.android.impl.xml.BinaryXmlDecoder;

/**
 * Decodes binary XML data such as AndroidManifest.xml
 * into an XML string, or returns null if it cannot be decoded.
 */
public class ManifestXmlDecoder {
    public static String decodeManifest(byte[] data) {
        try {
            if (!BinaryXmlDecoder.isXmlFormat(data)) return null;

            // Prepends an XML declaration to the decoded body. Any failure returns null.
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    BinaryXmlDecoder.decodeToString(data);
        } catch (Exception ignored) {
        }

        return null;
    }
}
