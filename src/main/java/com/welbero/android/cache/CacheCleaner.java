/*
 * clear lists the cache directory's top entries and hands each one to delete, which removes
 * children before their parent.
 */
package com.welbero.android.cache;

import com.welbero.android.base.App;

import java.io.File;

/**
 * Empties the app's cache directory (downloaded and cropped pictures), keeping the directory.
 */
public final class CacheCleaner {

    private CacheCleaner() {
    }

    public static void clear() {
        File[] files = App.getInstance().getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file or on an I/O error, so only readable directories
        // recurse.
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children go first because File.delete fails on a non-empty directory; a false result is
        // ignored.
        file.delete();
    }
}
