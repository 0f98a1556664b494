/*
 * Turns a compiled Android binary XML buffer back into text. decodeToString parses the bytes into
 * chunks with ArscParser and requires exactly one top-level XmlDocument. It then walks that
 * document's child chunks in ascending key order and dispatches each by type to an XmlStringWriter
 * visitor. The writer collects namespace URIs and prefixes as they appear, and feeds elements,
 * attributes and text to an XmlTextBuilder whose string is the result. Chunks whose visitor method
 * does nothing leave no trace in the output.
 */
package com.calneno.android.impl.xml;

import com.google.common.collect.Lists;

import com.calneno.android.impl.xml.chunk.ArscParser;
import com.calneno.android.impl.xml.chunk.ResourceChunk;
import com.calneno.android.impl.xml.chunk.StringPool;
import com.calneno.android.impl.xml.chunk.XmlAttribute;
import com.calneno.android.impl.xml.chunk.XmlCdata;
import com.calneno.android.impl.xml.chunk.XmlDocument;
import com.calneno.android.impl.xml.chunk.XmlNamespace;
import com.calneno.android.impl.xml.chunk.XmlReference;
import com.calneno.android.impl.xml.chunk.XmlStartElement;
import com.calneno.android.impl.xml.chunk.XmlText;
import com.calneno.android.impl.xml.writer.XmlTextBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryXmlDecoder {

    public static String decodeToString(byte[] binaryXml) {

        ArscParser parser = new ArscParser(binaryXml);
        List<ResourceChunk> resourceChunks = parser.parse();

        // Zero or several top-level chunks mean the buffer is not a single XML document, so null
        // is returned instead of partial output.
        if (resourceChunks.size() != 1) {
            return null;
        }

        ResourceChunk rootChunk = resourceChunks.get(0);
        if (!(rootChunk instanceof XmlDocument)) {
            return null;
        }

        XmlDocument doc = (XmlDocument) rootChunk;

        XmlStringWriter nodeWriter = new XmlStringWriter();
        dispatchNodes(doc.getChildChunks(), nodeWriter);

        return nodeWriter.getXml();
    }

    /**
     * Child chunks are emitted in ascending key order, not map iteration order. Collections.sort
     * sorts in place, so the list from Lists.newArrayList must be modifiable.
     */
    private static List<ResourceChunk> sortNodes(Map<Integer, ResourceChunk> nodesMap) {
        List<Integer> list = Lists.newArrayList(nodesMap.keySet());
        // Example: keys 40, 8 and 24 come out as the chunks for 8, 24 and 40.
        Collections.sort(list);
        List<ResourceChunk> result = new ArrayList<>(list.size());
        for (Integer offset : list) {
            result.add(nodesMap.get(offset));
        }
        return result;
    }

    /**
     * Chunk types not listed here are skipped silently. StringPool chunks go to onStringPool.
     */
    private static void dispatchNodes(Map<Integer, ResourceChunk> nodesMap, XmlNodeVisitor visitor) {
        for (ResourceChunk node : sortNodes(nodesMap)) {
            if (node instanceof StringPool) {
                visitor.onStringPool((StringPool) node);
            } else if (node instanceof XmlCdata) {
                visitor.onCdata((XmlCdata) node);
            } else if (node instanceof XmlNamespace) {
                visitor.onNamespace((XmlNamespace) node);
            } else if (node instanceof XmlReference) {
                visitor.onReference((XmlReference) node);
            } else if (node instanceof XmlStartElement) {
                visitor.onStartElement((XmlStartElement) node);
            } else if (node instanceof XmlText) {
                visitor.onText((XmlText) node);
            }
        }
    }

    public static boolean isXmlFormat(byte[] chunk) {
        // first two bytes, little endian: chunk type, 3 = XML
        int chunkType = util.number.ShortMath.fromBytes(chunk[1], chunk[0]);
        return chunkType == 3;
    }

    /**
     * Visitor that builds the XML text. Namespace chunks must reach it before the start element
     * they apply to, because prefixes are looked up as each element is written.
     */
    private static class XmlStringWriter implements XmlNodeVisitor {

        /**
         * Set on the first start element seen while at least one namespace is known, so the xmlns
         * declarations go on that element only.
         */
        private boolean namespacesWritten;
        /**
         * Maps namespace URI to prefix; a second namespace chunk with the same URI replaces the
         * earlier prefix, and HashMap iteration leaves the order of the written xmlns attributes
         * unspecified.
         */
        private Map<String, String> namespaces = new HashMap<>();
        private final XmlTextBuilder builder = new XmlTextBuilder();

        public XmlStringWriter() {
        }

        @Override
        public void onStringPool(StringPool pool) {
        }

        @Override
        public void onText(XmlText text) {
            builder.appendText(text.getText());
        }

        @Override
        public void onReference(XmlReference reference) {
            XmlHandlers.visitReference(this, reference);
        }

        @Override
        public void onNamespace(XmlNamespace namespace) {
            namespaces.put(namespace.getUri(), namespace.getPrefix());
        }

        @Override
        public void onCdata(XmlCdata cdata) {
            XmlHandlers.visitCdata(this, cdata);
        }

        @Override
        public void onStartElement(XmlStartElement element) {
            builder.startElement(element.getName());

            if (!namespacesWritten && !namespaces.isEmpty()) {
                namespacesWritten = true;
                for (Map.Entry<String, String> namespace : namespaces.entrySet()) {
                    builder.addAttribute("xmlns", namespace.getValue(), namespace.getKey());
                }
            }

            for (XmlAttribute attribute : element.getAttributes()) {
                // An attribute whose namespace URI was never declared gets an empty prefix.
                String prefix = nullToEmpty(namespaces.get(attribute.getNamespace()));
                String value = getAttributeValue(attribute);
                builder.addAttribute(prefix, attribute.getName(), value);
            }
        }

        private String getAttributeValue(XmlAttribute attribute) {
            // Only the raw string value is used; null and empty both yield an empty string, so a
            // value held only in typed form is written as empty.
            String value = attribute.getRawValue();
            if (value != null && !value.isEmpty()) {
                return value;
            }
            return "";
        }

        public static String nullToEmpty(String value) {
            return (value == null) ? "" : value;
        }


        /**
         * Get the resulting XML.
         */
        public String getXml() {
            return builder.toString();
        }
    }

    interface XmlNodeVisitor {

        void onStringPool(StringPool pool);

        void onText(XmlText text);

        void onReference(XmlReference reference);

        void onNamespace(XmlNamespace namespace);

        void onCdata(XmlCdata cdata);

        void onStartElement(XmlStartElement element);
    }
}
