/*
 * Measures and empties the app cache directory. Sizes are summed recursively over files, and
 * clearing empties the image loader's caches before deleting every entry under the directory.
 */
package com.gardetor.blackcard.util;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavafen.base.net.BaseNetController;

import java.io.File;

/**
 * The app's cache dir holds the image loader's disk cache and Volley's caches.
 */
public class CacheUtils {

    public static long getCacheSize() {
        return sizeOf(getCacheDir());
    }

    /**
     * Empties the caches and returns the size left.
     */
    public static long clearCache() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Skipped when the loader was never initialised; the directory walk below still deletes
        // whatever lies there.
        if (imageLoader.isInited()) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
        }
        File[] children = getCacheDir().listFiles();
        if (children != null) {
            for (File child : children) {
                // Only the children are deleted; the cache directory itself stays.
                delete(child);
            }
        }
        return getCacheSize();
    }

    private static File getCacheDir() {
        return BaseNetController.getAppContext().getCacheDir();
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            // listFiles returns null for a plain file, which ends the recursion with that file's
            // length.
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children go first because File.delete fails on a non-empty directory; a failed delete is
        // ignored and shows up in the size clearCache returns.
        file.delete();
    }
}
