package com.garnoria.android.sdk.positioning.internal.offlineclient.utils;

import java.io.File;

public class FileUtils {
    /**
     * True when path names an existing folder; false for null.
     */
    public static boolean checkFolderExists(String path) {
        return path != null && new File(path).isDirectory();
    }
}
