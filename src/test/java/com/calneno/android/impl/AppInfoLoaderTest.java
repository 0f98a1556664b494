/*
 * Checks that AppInfoLoader fills a ParsedApkInfo from an APK built on the fly in a temporary
 * folder, and that it returns false for a file that is not an archive. It also checks that
 * ApkInfoLoader.loadLocalizedInfo picks an icon density from the raw manifest and resource table.
 * Each test builds its APKs with TestApks and reads them back through the Robolectric application
 * context.
 */
package com.calneno.android.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.BitmapDrawable;

import com.calneno.android.model.LabelIcon;
import com.calneno.android.model.ParsedApkInfo;
import com.calneno.android.testing.TestApks;
import com.calneno.android.util.FileUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInfoLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadReadsLabelIconPackageAndVersions() throws Exception {
        File apk = TestApks.build(folder.getRoot(), "com.example.one", "One App", 7, "1.2");
        // The second load below reuses this info object, so its asserts also show that a later
        // load overwrites the label and package name.
        ParsedApkInfo info = new ParsedApkInfo();

        assertTrue(new AppInfoLoader(context).load(apk.getPath(), info));
        assertEquals("One App", info.label);
        assertNotNull(info.icon);
        assertEquals("com.example.one", info.packageName);
        assertEquals(7, info.versionCode);
        assertEquals("1.2", info.versionName);

        // A literal android:label has no resource; it is read from the file's own manifest.
        File literal = TestApks.build(folder.getRoot(), "com.example.two", "Literal Label", "x", 3, "0.3");
        assertTrue(new AppInfoLoader(context).load(literal.getPath(), info));
        assertEquals("Literal Label", info.label);
        assertEquals("com.example.two", info.packageName);
    }

    @Test
    public void loadRejectsFileThatIsNotAnApk() throws Exception {
        File notApk = folder.newFile("broken.apk");
        // The bytes are plain text, so opening the file as a zip archive fails; the loader has to
        // report that as false, because a thrown exception would fail the test.
        Files.write(notApk.toPath(), "not a zip".getBytes("UTF-8"));

        assertFalse(new AppInfoLoader(context).load(notApk.getPath(), new ParsedApkInfo()));
    }

    @Test
    public void loadLocalizedInfoReadsLabelAndPicksIconBelowDensity() throws Exception {
        // Icons at 160 (48 px) and 320 (96 px): the last density strictly below the screen's is
        // taken, or the first one when none is below.
        File apk = TestApks.build(folder.getRoot(), "com.example.one", "One App", 7, "1.2");
        // At 320 only 160 is strictly below, giving 48 px; at 480 both are below and the last,
        // 320, gives 96 px; at 120 none is below, so the first, 160, gives 48 px.
        assertEquals(48, localizedIconWidth(apk, 320));
        assertEquals(96, localizedIconWidth(apk, 480));
        assertEquals(48, localizedIconWidth(apk, 120));
    }

    private int localizedIconWidth(File apk, int density) {
        String path = apk.getPath();
        // The parsed archive supplies the ApplicationInfo the localized load needs, and both raw
        // entries are read straight from the zip.
        ApplicationInfo appInfo = context.getPackageManager().getPackageArchiveInfo(path, 0).applicationInfo;
        LabelIcon result = ApkInfoLoader.loadLocalizedInfo(path, context.getResources(),
                FileUtils.readZipEntry(path, "AndroidManifest.xml"), FileUtils.readZipEntry(path, "resources.arsc"),
                density, appInfo);
        assertEquals("One App", result.label);
        // The bitmap width shows which density's image was picked.
        return ((BitmapDrawable) result.icon).getBitmap().getWidth();
    }
}
