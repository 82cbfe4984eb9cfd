package com.quadetra.screenshotnew;

import java.io.File;
import java.util.Locale;

/**
 * Folder and size helpers for the settings screen and the screenshot list.
 */
public final class FileHelper {

    public static boolean folderExists(String path) {
        return new File(path).isDirectory();
    }

    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Creates the folder and deletes the test images left in it.
     */
    public static void prepareFolder(File folder) {
        folder.mkdirs();
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && (file.getName().endsWith(".png") || file.getName().endsWith(".jpg"))) {
                file.delete();
            }
        }
    }
}
