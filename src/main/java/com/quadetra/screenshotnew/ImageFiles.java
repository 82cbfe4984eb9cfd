package com.quadetra.screenshotnew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.quadetra.screenshotnew.util.LicenseUtils;

/**
 * Where screenshots and test captures go, and the decoding and blank check of a captured image.
 */
public final class ImageFiles {

    /**
     * The custom folder (sett_ssdir) while sett_save_custom is on and one is set, else the app's
     * folder under the device's Pictures. Always ends with "/".
     */
    public static String getScreenshotFolder(Context context, Preferences settings) {
        String folder = settings.getString("sett_ssdir", "");
        if (!settings.getBoolean("sett_save_custom", true) || folder.equals("")) {
            folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/"
                    + LicenseUtils.getAppNameForEdition(context, "current");
        }
        return folder.endsWith("/") ? folder : folder + "/";
    }

    /**
     * The folder for detection's test captures, in the app's own storage.
     */
    public static String getCaptureFolder(Context context, Preferences settings) {
        return context.getFilesDir() + "/capturetest/";
    }

    /**
     * Decodes the image at about the given size, or gives null when it can't be read.
     */
    public static Bitmap loadBitmap(String path, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int sample = 1;
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception | OutOfMemoryError er) {
            return null;
        }
    }

    /**
     * True when every pixel has the same colour, as a failed capture gives.
     */
    public static boolean isBlank(Bitmap bitmap) {
        int first = bitmap.getPixel(0, 0);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) != first) {
                    return false;
                }
            }
        }
        return true;
    }
}
