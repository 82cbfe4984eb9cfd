package com.quadetra.screenshotnew;

import android.content.Context;

import java.io.File;

/**
 * Tells whether the device is rooted: an su binary in a PATH folder or a system bin folder.
 */
public final class RootChecker {

    public static boolean isRooted(Context context) {
        String path = System.getenv("PATH");
        String folders = (path == null ? "" : path) + ":/system/bin:/system/xbin:/sbin:/su/bin";
        for (String folder : folders.split(":")) {
            if (!folder.equals("") && new File(folder, "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
