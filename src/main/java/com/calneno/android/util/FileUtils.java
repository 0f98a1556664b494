/*
 * Static helpers for files, external storage and zip archives. The zip readers use SneakyThrows,
 * so an IOException reaches callers unchecked even though no throws clause says so; this includes
 * the one raised for a missing entry. Most other methods wrap a single File or Environment call.
 */
package com.calneno.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

/**
 * Filesystem helper.
 */
public class FileUtils {

    /**
     * Copies with one transferTo call over the source's whole length and returns the count it
     * reports. dst is created or truncated, and both streams close even when the copy fails.
     */
    public static long copyFile(File src, File dst) throws IOException {
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            return inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    public static File getExternalStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    public static String childPath(File parent, String child) {
        return new File(parent, child).getPath();
    }

    /**
     * Removes each character in \ / : * ? " < > |, so "a:b/c?.apk" becomes "abc.apk". When nothing
     * remains, or name is null and the call throws, replacement is returned.
     */
    public static String sanitizeFileName(String name, String replacement) {
        try {
            String sanitizedName = name.replaceAll("[\\\\/:*?\"<>|]", "");
            if (!TextUtils.isEmpty(sanitizedName)) return sanitizedName;
        } catch (Exception ignored) {
        }

        return replacement;
    }

    /**
     * Reads each named entry fully into memory and closes the zip afterwards. A repeated name just
     * overwrites its own bytes, and the first missing name aborts the whole read.
     */
    @SneakyThrows
    public static Map<String, byte[]> readZipEntries(String zipFile, List<String> entries) {
        Map<String, byte[]> result = new HashMap<>();
        try (ZipFile zf = new ZipFile(zipFile)) {
            for (String entry : entries) {
                ZipEntry ze = zf.getEntry(entry);
                if (ze == null) throw new IOException("not found: " + entry);
                result.put(entry, util.io.Streams.toByteArray(zf.getInputStream(ze)));
            }
        }

        return result;
    }

    /**
     * Asks the media scanner to scan the given file.
     *
     * @param context  Current context
     * @param filePath path to a file
     */
    public static void scanMediaFile(Context context, String filePath) {
        try {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // On versions needing content URIs, the FileProvider authority is the package name.
            // Any failure, such as a path the provider cannot map, is printed and ignored.
            Uri fUri = AndroidVersions.requiresContentUri() ?
                    FileProvider.getUriForFile(context, context.getPackageName(), new File(filePath)) :
                    Uri.fromFile(new File(filePath));
            intent.setData(fUri);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks if the directory is mounted.
     *
     * @param dir directory to check if is mounted
     * @return <code>true</code> if mounted
     */
    public static boolean isMounted(File dir) {
        String state = android.support.v4.os.EnvironmentCompat.getStorageState(dir);
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Deletes the file.
     *
     * @param filePath file to delete
     * @return <code>true</code> if successfully deleted
     */
    public static boolean deleteFile(String filePath) {
        return new File(filePath).delete();
    }

    public static String getFileName(String filePath) {

        if (TextUtils.isEmpty(filePath)) return "";

        // Takes the text after the last separator, so "/sdcard/a.apk" gives "a.apk". A name with
        // no separator, like "a.apk", gives "", as does a path ending in a slash.
        int slashCharPosition = filePath.lastIndexOf(File.separator);
        if (slashCharPosition != -1) return filePath.substring(slashCharPosition + 1);

        return "";
    }

    public static boolean isEmulatedStorage() {
        return Environment.isExternalStorageEmulated();
    }

    @SneakyThrows
    public static byte[] readZipEntry(String zipFile, String entry) {

        try (ZipFile zf = new ZipFile(zipFile)) {
            ZipEntry ze = zf.getEntry(entry);
            if (ze == null) throw new IOException("not found: " + entry);
            return util.io.Streams.toByteArray(zf.getInputStream(ze));
        }
    }

    public static File getPublicDirectory(String type) {
        return Environment.getExternalStoragePublicDirectory(type);
    }
}
