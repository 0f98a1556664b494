/*
 * Memory cache for Volley's ImageLoader that keeps bitmaps by URL in an LruCache whose capacity is
 * measured in kilobytes, not entries.
 */
package com.calneno.android.impl;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruCache() {
        this(defaultCacheSize());
    }

    public BitmapLruCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    public static int defaultCacheSize() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024L);
        // Example: a 256 MB heap limit gives 262144 KB, so the cache may hold 32768 KB.
        return maxMemory / 8; // Use 1/8th of the available memory for this memory cache.
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Kilobytes, to match the capacity unit; a 100x100 ARGB_8888 bitmap has 400-byte rows, so
        // 40000/1024 counts as 39.
        return value.getRowBytes() * value.getHeight() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
