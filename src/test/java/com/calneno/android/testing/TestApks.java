/*
 * Builds installable APK files by writing a small project into a temporary folder and packaging it
 * with aapt. The project holds a manifest carrying the package, version and label, a strings.xml
 * defining app_name, and two solid-colour launcher icons. aapt must be on the PATH, and the
 * framework resources must be at FRAMEWORK. The APK goes to dir as packageName.apk; a nonzero aapt
 * exit becomes an IOException carrying aapt's output.
 */
package com.calneno.android.testing;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Makes real APK files with aapt for tests.
 */
public final class TestApks {

    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    private TestApks() {
    }

    /**
     * Builds an APK whose label is the string resource app_name.
     */
    public static File build(File dir, String packageName, String label, int versionCode, String versionName)
            throws IOException, InterruptedException {
        // The label is a reference, so the installed label is resolved from the app_name string
        // written below.
        return build(dir, packageName, "@string/app_name", label, versionCode, versionName);
    }

    /**
     * Builds an APK whose android:label attribute is appLabel (a literal or a reference),
     * with app_name set to label.
     */
    public static File build(File dir, String packageName, String appLabel, String label, int versionCode,
                             String versionName) throws IOException, InterruptedException {
        File project = Files.createTempDirectory("apk").toFile();
        // Values go into the XML as given, so versionCode must be an integer and versionName a
        // plain string.
        write(new File(project, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\""
                + " android:versionName=\"" + versionName + "\">\n"
                + "    <application android:label=\"" + appLabel + "\" android:icon=\"@mipmap/ic_launcher\"/>\n"
                + "</manifest>\n");
        write(new File(project, "res/values/strings.xml"),
                "<resources><string name=\"app_name\">" + label + "</string></resources>\n");
        // Two densities with different sizes and colours: red 48 px at mdpi and blue 96 px at
        // xhdpi.
        icon(new File(project, "res/mipmap-mdpi/ic_launcher.png"), 48, Color.RED);
        icon(new File(project, "res/mipmap-xhdpi/ic_launcher.png"), 96, Color.BLUE);
        dir.mkdirs();
        File apk = new File(dir, packageName + ".apk");
        // -f lets aapt overwrite an existing APK, so building the same package into the same dir
        // again replaces it.
        Process process = new ProcessBuilder("aapt", "package", "-f",
                "-M", new File(project, "AndroidManifest.xml").getPath(),
                "-S", new File(project, "res").getPath(),
                "-I", FRAMEWORK, "-F", apk.getPath())
                .redirectErrorStream(true).start();
        // The output (stderr merged in) is read fully before waitFor, so aapt cannot stall on a
        // full pipe; the text then goes into the failure message.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("aapt failed: " + output);
        }
        return apk;
    }

    private static void write(File file, String text) throws IOException {
        // Creates res/values and other subfolders on demand, since the temporary project starts
        // empty.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void icon(File file, int size, Color color) throws IOException {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ImageIO.write(image, "png", file);
    }
}
