package com.calneno.android.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Reads values from decoded AndroidManifest.xml text.
 */
public class ManifestParser {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * Returns the android:label of the first application element, or null when there is none or
     * the text cannot be parsed.
     */
    public static String parseLabel(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "application".equals(parser.getName())) {
                    return parser.getAttributeValue(ANDROID_NS, "label");
                }
            }
        } catch (Exception ignored) {
        }

        return null;
    }
}
