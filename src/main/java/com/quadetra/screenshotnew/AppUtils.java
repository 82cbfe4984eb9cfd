/*
 * Static helpers with no state of their own: unit conversion, token substitution in texts and
 * filename templates, checks for a camera key and an accelerometer, parsing capture-method names,
 * random strings and a one-button dialog. isServiceRunning reads a flag kept by serviceAll,
 * formatText asks LicenseUtils for the name, and fillFileName relies on padLeft for its
 * fixed-width fields.
 */
package com.quadetra.screenshotnew;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.quadetra.screenshotnew.util.LicenseUtils;

import java.security.SecureRandom;
import java.util.Calendar;

/**
 * Small helpers shared by the screens and the capture service.
 */
public final class AppUtils {

    public static int dpToPx(Context context, int dp) {
        // Multiplies by the display density and rounds to the nearest pixel, so 3 dp at density
        // 1.5 gives 4.5, which rounds to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Puts the current edition's app name where a text says %appname%.
     */
    public static String formatText(Context context, String text) {
        return text.replace("%appname%", LicenseUtils.getAppNameForEdition(context, "current"));
    }

    public static boolean hasCameraButton(Context context) {
        // Reports a camera key only from API level 11 up; older devices always get false.
        return Build.VERSION.SDK_INT >= 11 && KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA);
    }

    public static boolean hasShakeSensor(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A missing sensor service counts the same as a device without an accelerometer.
        return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    public static boolean isRootMethod(String method) {
        // A name starting with noroot does not start with root, so it gives false.
        return method.startsWith("root");
    }

    /**
     * True while serviceAll runs: it sets the mark in onCreate and clears it in onDestroy.
     */
    public static boolean isServiceRunning(Context context) {
        return serviceAll.running;
    }

    /**
     * The method's number: its name less the noroot or root prefix, so noroot17 gives 17.
     */
    public static String methodLabel(String method) {
        // noroot is tested first, so a name such as root5 falls through to the second check and
        // gives 5.
        if (method.startsWith("noroot")) {
            return method.substring(6);
        }
        if (method.startsWith("root")) {
            return method.substring(4);
        }
        return method;
    }

    /**
     * Fills the filename template's tokens from the time and the counter.
     */
    public static String fillFileName(String filename, Calendar cdt, int counter) {
        filename = filename.replace("%year%", padLeft(cdt.get(Calendar.YEAR) + "", "0", 4));
        // Calendar months count from zero, so March is 2 and becomes "03".
        filename = filename.replace("%month%", padLeft((cdt.get(Calendar.MONTH) + 1) + "", "0", 2));
        filename = filename.replace("%day%", padLeft(cdt.get(Calendar.DAY_OF_MONTH) + "", "0", 2));
        filename = filename.replace("%hour%", padLeft(cdt.get(Calendar.HOUR_OF_DAY) + "", "0", 2));
        filename = filename.replace("%minute%", padLeft(cdt.get(Calendar.MINUTE) + "", "0", 2));
        filename = filename.replace("%second%", padLeft(cdt.get(Calendar.SECOND) + "", "0", 2));
        filename = filename.replace("%dayofyear%", padLeft(cdt.get(Calendar.DAY_OF_YEAR) + "", "0", 3));
        filename = filename.replace("%millisecond%", padLeft(cdt.get(Calendar.MILLISECOND) + "", "0", 3));
        filename = filename.replace("%weekofyear%", padLeft(cdt.get(Calendar.WEEK_OF_YEAR) + "", "0", 2));
        // The counter is written without padding, so 7 stays "7".
        return filename.replace("%incrementalcounter%", counter + "");
    }

    public static String padLeft(String text, String pad, int length) {
        // Only adds to the front and never shortens, so padLeft("7", "0", 2) gives "07" while
        // "2024" with length 2 stays unchanged.
        while (text.length() < length) {
            text = pad + text;
        }
        return text;
    }

    public static String randomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn from the 62 letters and digits above; a length of 0 gives an
            // empty string.
            builder.append(chars.charAt(random.nextInt(chars.length())));
        }
        return builder.toString();
    }

    public static void showInfoDialog(Context context, String title, String message) {
        // The close button has no listener, so a tap on it just dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.close, null)
                .show();
    }
}
