/*
 * Unpacks each main AAR from aars-main.txt and each test-only AAR from aars-test.txt, then runs
 * aapt once and writes the Robolectric config only after aapt succeeds. Each main AAR passes
 * through unpack and unzip, which extract its jars' classes; its res folder is added to the aapt
 * command, and its manifest package may be added to --extra-packages. Test-only AARs contribute
 * classes alone.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build helper, run by Maven before compiling: unpacks the AAR dependencies (classes into
 * target/classes, or target/test-classes for test-only ones), runs aapt over the app's and the
 * libraries' resources to make R and target/resources.ap_, and writes Robolectric's config.
 * Arguments: project dir, build dir, framework-res.apk.
 */
public class PrepareAndroid {
    /**
     * Matches the first package="..." attribute in a text manifest; only the first find() result
     * is used.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath();
        Path target = Path.of(args[1]).toAbsolutePath();
        List<String> main = read(target.resolve("aars-main.txt"));
        // An AAR on both lists is dropped from the test list, so it is unpacked only once, into
        // classes.
        List<String> test = new ArrayList<>(read(target.resolve("aars-test.txt")));
        test.removeAll(main);

        // -m writes R.java under -J. --auto-add-overlay lets the library -S folders added later
        // bring resources the app's res lacks. aapt gives earlier -S folders precedence, so the
        // app's own res wins on clashes.
        List<String> command = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m",
                "--auto-add-overlay", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", args[2], "-J", target.resolve("generated-sources/r").toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            command.addAll(Arrays.asList("-A", base.resolve("src/main/assets").toString()));
        }
        // Keeps first-seen order and drops repeated package names.
        Set<String> packages = new LinkedHashSet<>();
        for (String aar : main) {
            // The AAR is unpacked into a folder under target/aars, and its jars go into
            // target/classes.
            Path dir = unpack(Path.of(aar), target.resolve("aars"), target.resolve("classes"));
            if (Files.isDirectory(dir.resolve("res"))) {
                command.addAll(Arrays.asList("-S", dir.resolve("res").toString()));
            }
            Path rTxt = dir.resolve("R.txt");
            // A library package is named only when the AAR has a non-empty R.txt. For example,
            // packages a.b and c.d give "--extra-packages a.b:c.d".
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) {
                    packages.add(m.group(1));
                }
            }
        }
        for (String aar : test) {
            unpack(Path.of(aar), target.resolve("aars"), target.resolve("test-classes"));
        }
        if (!packages.isEmpty()) {
            command.addAll(Arrays.asList("--extra-packages", String.join(":", packages)));
        }
        Files.createDirectories(target.resolve("generated-sources/r"));
        // With inheritIO, aapt's output shows in the build output; a non-zero exit throws before
        // the config is written.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + command);
        }

        // Robolectric finds this file on the test classpath.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_custom_package=com.calneno.android\n");
    }

    static List<String> read(Path file) throws IOException {
        // A missing file yields "", whose single empty split part is filtered out, giving an empty
        // list; trim drops a trailing newline.
        String text = Files.exists(file) ? Files.readString(file).trim() : "";
        List<String> list = new ArrayList<>();
        // Entries are joined with the platform path separator, ':' or ';'.
        for (String s : text.split(java.io.File.pathSeparator)) {
            if (!s.isEmpty()) {
                list.add(s);
            }
        }
        return list;
    }

    /** Unzips one AAR into its own folder and its jars into classes; returns the folder. */
    static Path unpack(Path aar, Path aars, Path classes) throws IOException {
        // Artifacts of different groups can share a file name, so the folder keeps the group path.
        Path dir = aars.resolve(aar.getParent().getParent().getParent().getFileName() + "-"
                + aar.getFileName().toString().replace(".aar", ""));
        // The stream is closed by the ZipInputStream's try-with-resources in unzip.
        unzip(Files.newInputStream(aar), dir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) {
            jars.add(dir.resolve("classes.jar"));
        }
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (var libs = Files.list(dir.resolve("libs"))) {
                libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            unzip(Files.newInputStream(jar), classes);
        }
        return dir;
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // Entries that normalize outside dir, such as "../x", are skipped, as are META-INF
                // files and folder entries; parent folders come from createDirectories.
                if (e.isDirectory() || !out.startsWith(dir) || e.getName().startsWith("META-INF/")) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                // Copies only the bytes of the current entry, stopping at its end.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
