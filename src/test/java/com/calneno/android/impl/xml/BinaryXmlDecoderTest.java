/*
 * Decodes the binary AndroidManifest.xml of a built APK to XML text, then checks both that text
 * and the label parsed from it.
 */
package com.calneno.android.impl.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calneno.android.testing.TestApks;
import com.calneno.android.util.FileUtils;
import com.calneno.android.util.ManifestParser;
import com.calneno.android.util.ManifestXmlDecoder;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinaryXmlDecoderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void decodesManifestAndParsesLiteralLabel() throws Exception {
        File apk = TestApks.build(folder.getRoot(), "com.example.two", "Literal &lt;&amp;&gt; Label", "x", 3, "0.3");
        byte[] manifest = FileUtils.readZipEntry(apk.getPath(), "AndroidManifest.xml");

        assertTrue(BinaryXmlDecoder.isXmlFormat(manifest));
        String xml = BinaryXmlDecoder.decodeToString(manifest);
        // The decoded text is passed as the failure message, so a failing check prints the whole
        // document.
        assertTrue(xml, xml.startsWith("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""));
        assertTrue(xml, xml.contains(" package=\"com.example.two\""));
        assertTrue(xml, xml.contains(" android:versionName=\"0.3\""));
        assertTrue(xml, xml.contains("<application android:label=\"Literal &lt;&amp;&gt; Label\""));

        // The label appears entity-escaped in the decoded attribute, while parsing the decoded
        // manifest yields the plain characters <, & and >.
        assertEquals("Literal <&> Label", ManifestParser.parseLabel(ManifestXmlDecoder.decodeManifest(manifest)));
    }
}
