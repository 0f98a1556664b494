package com.calneno.android.impl.xml.writer;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds XML text from start elements, attributes and text. There are no end element calls, so
 * each element stays open and holds everything that follows it; toString closes the open
 * elements in reverse order.
 */
public class XmlTextBuilder {

    private final StringBuilder xml = new StringBuilder();
    private final Deque<String> openElements = new ArrayDeque<>();
    private boolean tagOpen;

    public void startElement(String name) {
        closeTag();
        xml.append('<').append(name);
        openElements.push(name);
        tagOpen = true;
    }

    /**
     * Adds an attribute to the last started element. An empty prefix writes the name alone.
     */
    public void addAttribute(String prefix, String name, String value) {
        xml.append(' ');
        if (!prefix.isEmpty()) {
            xml.append(prefix).append(':');
        }
        xml.append(name).append("=\"").append(escape(value).replace("\"", "&quot;")).append('"');
    }

    public void appendText(String text) {
        closeTag();
        xml.append(escape(text));
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(xml);
        if (tagOpen) {
            result.append('>');
        }
        for (String name : openElements) {
            result.append("</").append(name).append('>');
        }
        return result.toString();
    }

    private void closeTag() {
        if (tagOpen) {
            xml.append('>');
            tagOpen = false;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
