/*
 * Takes a screenshot into a file by one of two named methods and reports the outcome as a two-item
 * string array instead of throwing. capture prepares the folder and path, then either runs
 * screencap through su for root1 or hands off to captureProjection for noroot17. captureProjection
 * mirrors the screen into an ImageReader and writes one frame through saveBitmap, where the JPEG
 * or PNG choice is made.
 */
package com.quadetra.screenshotnew;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The ways of taking a screenshot, in the order detection tries them.
 */
public final class CaptureMethods {

    public static ArrayList<String> getAll() {
        ArrayList<String> methods = new ArrayList<String>();
        // The projection path needs API 21, so older devices get only root1; newer ones get
        // noroot17 then root1.
        if (Build.VERSION.SDK_INT >= 21) {
            methods.add("noroot17");
        }
        methods.add("root1");
        return methods;
    }

    /**
     * Writes folder + fileName with the given method. Gives {"ok", path} or {"error", reason}.
     * A format of "jpg" stores JPEG, anything else PNG. noroot17 needs the screen-capture consent
     * Intent in projection.
     */
    public static String[] capture(Context context, String method, String folder, String fileName, String format, Intent projection) {
        String path = folder + fileName;
        try {
            new File(folder).mkdirs();
            // Removing an old file first keeps a stale image from passing the length check below
            // when screencap writes nothing.
            new File(path).delete();
            if (method.equals("root1")) {
                // The path is wrapped in single quotes for the shell, and each quote inside it
                // becomes '\'' (close, escaped quote, reopen), so a name like it's.png reaches
                // screencap as one argument.
                Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", "screencap -p '" + path.replace("'", "'\\''") + "'"});
                if (process.waitFor() != 0 || new File(path).length() == 0) {
                    return new String[]{"error", "screencap failed"};
                }
                // screencap -p writes PNG, so a jpg request decodes that file and rewrites it in
                // place as JPEG.
                if (format.equals("jpg")) {
                    saveBitmap(BitmapFactory.decodeFile(path), path, format);
                }
            } else if (method.equals("noroot17") && Build.VERSION.SDK_INT >= 21) {
                return captureProjection(context, path, format, projection);
            } else {
                return new String[]{"error", "unknown method " + method};
            }
            return new String[]{"ok", path};
        } catch (Exception er) {
            return new String[]{"error", er.toString()};
        }
    }

    /**
     * Only reached from capture after its API 21 check, which the lint suppression relies on.
     */
    @SuppressLint("NewApi")
    static String[] captureProjection(Context context, String path, String format, Intent projection) throws Exception {
        if (projection == null) {
            return new String[]{"error", "no screen capture consent"};
        }
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MediaProjection mediaProjection = manager.getMediaProjection(Activity.RESULT_OK, projection);
        if (mediaProjection == null) {
            return new String[]{"error", "screen capture not granted"};
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        VirtualDisplay display = mediaProjection.createVirtualDisplay("capture", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
        Image image = null;
        try {
            // Polls up to 50 times at 100 ms, so it waits about five seconds at most for the
            // virtual display to deliver a frame.
            for (int i = 0; i < 50 && image == null; i++) {
                Thread.sleep(100);
                image = reader.acquireLatestImage();
            }
            if (image == null) {
                return new String[]{"error", "no frame"};
            }
            Image.Plane plane = image.getPlanes()[0];
            // Rows can be padded, so the bitmap width comes from the row stride in pixels; a
            // 4352-byte stride with 4-byte pixels gives 1088, and the copy is then cropped to a
            // 1080-wide screen.
            Bitmap bitmap = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(plane.getBuffer());
            saveBitmap(Bitmap.createBitmap(bitmap, 0, 0, width, height), path, format);
            return new String[]{"ok", path};
        } finally {
            if (image != null) {
                image.close();
            }
            display.release();
            reader.close();
            mediaProjection.stop();
        }
    }

    static void saveBitmap(Bitmap bitmap, String path, String format) throws Exception {
        FileOutputStream out = new FileOutputStream(path);
        try {
            // Quality 90 applies to JPEG; PNG is lossless and ignores the quality value.
            if (format.equals("jpg")) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            out.close();
        }
    }
}
