/*
 * Runs the capture triggers as a background service and turns each firing into one saved
 * screenshot. onCreate starts every trigger in TRIGGERS according to its stored setting and
 * listens on the app's action broadcast. An updatesettings message there stops and restarts just
 * the named trigger, so a changed setting takes effect without restarting the service. Each
 * trigger ends in takeScreenshot or takeFromFile, which work on a thread kept in captureThread,
 * save into the screenshot folder under nextFileName and hand the path to finishScreenshot. Toasts
 * go through mainHandler because those threads must not touch the UI.
 */
package com.quadetra.screenshotnew;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.quadetra.screenshotnew.util.LicenseUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * The capture service. While it runs, each trigger switched on in the settings takes a
 * screenshot; the screens broadcast "updatesettings" with the trigger's name when its setting
 * changes. Everything is read from the stored sett_* values.
 */
public final class serviceAll extends Service {

    /**
     * Set in onCreate and cleared in onDestroy; volatile so that reads on other threads see the
     * change at once.
     */
    static volatile boolean running = false;

    static final String ACTION_CAPTURE = "capture";
    /**
     * These names serve both as the what extra of updatesettings and as the keys that startTrigger
     * and stopTrigger branch on. Power and camera also key the receivers map.
     */
    static final String[] TRIGGERS = {"notificationicon", "overlayicon", "shake", "power", "camera", "folderlistener"};

    Preferences settings;
    /**
     * The screen-capture consent from onStartCommand. projectionData stays null until a start
     * intent carries data, and it is passed to every capture.
     */
    int resultCode = 0;
    Intent projectionData;
    Handler mainHandler;
    /**
     * The latest thread started by takeScreenshot or takeFromFile; takeScreenshot checks it to
     * drop triggers while a capture is still running.
     */
    Thread captureThread;
    /**
     * Only touched on the main thread through mainHandler, so showToast and cancelToast act in the
     * order they were posted.
     */
    Toast toast;

    /**
     * Broadcast-based triggers keyed by name, so stopTrigger can unregister the right receiver.
     */
    final HashMap<String, BroadcastReceiver> receivers = new HashMap<String, BroadcastReceiver>();
    View overlayIcon;
    SensorEventListener shakeListener;
    FileObserver folderObserver;

    final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Other messages on this action are ignored. Stopping first means a restart never
            // leaves two listeners for one trigger, and if the setting is now off, startTrigger
            // adds nothing and the trigger stays stopped.
            if ("updatesettings".equals(intent.getStringExtra("type"))) {
                String what = intent.getStringExtra("what");
                stopTrigger(what);
                startTrigger(what);
            }
        }
    };

    @Override
    public final void onCreate() {
        super.onCreate();
        running = true;
        this.settings = new Preferences(this);
        this.mainHandler = new Handler(Looper.getMainLooper());
        // The filter listens for the edition's package name with .action appended. It is
        // registered before the triggers start, so updates can arrive as soon as they exist.
        registerReceiver(this.updateReceiver, new IntentFilter(LicenseUtils.getPackageNameForEdition(this, "current") + ".action"));
        for (String trigger : TRIGGERS) {
            startTrigger(trigger);
        }
    }

    /**
     * Keeps the screen-capture consent that the start screen hands on for noroot17; an intent
     * asking for a capture (the notification's tap) takes one.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Only an intent that carries data replaces the consent. A plain start, or the null intent
        // of a sticky restart, keeps what was already stored.
        if (intent != null && intent.hasExtra("data")) {
            this.resultCode = intent.getIntExtra("result-code", 0);
            this.projectionData = intent.getParcelableExtra("data");
        }
        // The notification's PendingIntent sends ACTION_CAPTURE, so a tap reaches takeScreenshot
        // through this path.
        if (intent != null && ACTION_CAPTURE.equals(intent.getAction())) {
            takeScreenshot();
        }
        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent.
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        for (String trigger : TRIGGERS) {
            stopTrigger(trigger);
        }
        unregisterReceiver(this.updateReceiver);
        running = false;
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts one trigger when its setting is on. The notification icon and folder listener default
     * to on, the others to off. An unknown name matches no branch and does nothing. The method
     * does not check whether the trigger already runs, so callers stop it first, as updateReceiver
     * does.
     */
    @SuppressLint("NewApi")
    final void startTrigger(String what) {
        try {
            if (what.equals("notificationicon") && this.settings.getBoolean("sett_notificationicon_show", true)) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Notification.Builder builder;
                // From API 26 a notification needs a channel; creating a channel with an existing
                // id again only updates it.
                if (Build.VERSION.SDK_INT >= 26) {
                    manager.createNotificationChannel(new NotificationChannel("capture", getString(R.string.notification_icon), NotificationManager.IMPORTANCE_LOW));
                    builder = new Notification.Builder(this, "capture");
                } else {
                    builder = new Notification.Builder(this);
                }
                builder.setSmallIcon(R.drawable.ic_action_picture_dark)
                        .setContentTitle(LicenseUtils.getAppNameForEdition(this, "current"))
                        .setOngoing(true);
                if (this.settings.getBoolean("sett_serviceiconclick_enable", true)) {
                    Intent capture = new Intent(this, serviceAll.class).setAction(ACTION_CAPTURE);
                    // FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 0, and
                    // FLAG_IMMUTABLE stops whoever fires it from changing the intent.
                    builder.setContentIntent(PendingIntent.getService(this, 0, capture, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
                // Id 1 is the one stopTrigger cancels. build() exists from API 16, and older
                // versions use getNotification.
                manager.notify(1, Build.VERSION.SDK_INT >= 16 ? builder.build() : builder.getNotification());
            } else if (what.equals("overlayicon") && this.settings.getBoolean("sett_overlayicon_enable", false)) {
                ImageView icon = new ImageView(this);
                icon.setImageResource(R.drawable.ic_action_picture_dark);
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        takeScreenshot();
                    }
                });
                // From API 26 only TYPE_APPLICATION_OVERLAY may draw over other apps;
                // FLAG_NOT_FOCUSABLE lets key input pass to the window beneath.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(icon, params);
                // Kept so that stopTrigger removes exactly this view and knows the overlay was
                // added.
                this.overlayIcon = icon;
            } else if (what.equals("shake") && this.settings.getBoolean("sett_shake_enable", false)) {
                final int threshold = this.settings.getInt("sett_shake_threshold1", ShakeThresholds.DEFAULT);
                this.shakeListener = new SensorEventListener() {
                    @Override
                    public final void onSensorChanged(SensorEvent event) {
                        float x = event.values[0], y = event.values[1], z = event.values[2];
                        // The vector length minus standard gravity is the extra acceleration in
                        // m/s². A phone at rest reads about 9.81 and so gives about 0. With
                        // threshold 5, a reading of (0, 0, 15) gives about 5.19 and fires.
                        if (Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH > threshold) {
                            takeScreenshot();
                        }
                    }

                    @Override
                    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
                    }
                };
                SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
                // A single shake sends several events above the threshold, but takeScreenshot
                // ignores them while its capture thread is alive.
                sensors.registerListener(this.shakeListener, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            } else if (what.equals("power") && this.settings.getBoolean("sett_power_enable", false)) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
                // Both plugging in and unplugging the charger fire a capture.
                filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
                registerCaptureReceiver(what, filter);
            } else if (what.equals("camera") && this.settings.getBoolean("sett_buttoncamera_enable", false)) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_CAMERA_BUTTON);
                // One below the system high priority, so this receiver is ordered ahead of
                // receivers with lower priorities for the camera button.
                filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
                registerCaptureReceiver(what, filter);
            } else if (what.equals("folderlistener") && this.settings.getBoolean("sett_folderlistener_enable", true)) {
                // The folder the system writes its own screenshots to; mkdirs makes sure it exists
                // so the observer has a path to watch.
                final File systemFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
                systemFolder.mkdirs();
                // CREATE catches files written in place, and MOVED_TO catches files renamed into
                // the folder.
                this.folderObserver = new FileObserver(systemFolder.getPath(), FileObserver.CREATE | FileObserver.MOVED_TO) {
                    @Override
                    public final void onEvent(int event, String path) {
                        // path is the name relative to the watched folder and can be null; only
                        // png and jpg names are taken.
                        if (path != null && (path.endsWith(".png") || path.endsWith(".jpg"))) {
                            takeFromFile(new File(systemFolder, path));
                        }
                    }
                };
                this.folderObserver.startWatching();
            }
        } catch (Exception | Error er) {
            // A trigger the device can't give stays off, the notification below API 11 among them
        }
    }

    /**
     * Undoes startTrigger for one name. Each branch is guarded by its stored handle, so a trigger
     * that never started is skipped, while the notification is cancelled by id either way.
     * Failures are swallowed so onDestroy can go on stopping the rest.
     */
    final void stopTrigger(String what) {
        try {
            if (what.equals("notificationicon")) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
            } else if (what.equals("overlayicon") && this.overlayIcon != null) {
                ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(this.overlayIcon);
                this.overlayIcon = null;
            } else if (what.equals("shake") && this.shakeListener != null) {
                ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this.shakeListener);
                this.shakeListener = null;
            } else if (what.equals("folderlistener") && this.folderObserver != null) {
                this.folderObserver.stopWatching();
                this.folderObserver = null;
            } else if (this.receivers.containsKey(what)) {
                // remove returns the receiver and drops it from the map in one step, so a second
                // stop finds nothing to unregister.
                unregisterReceiver(this.receivers.remove(what));
            }
        } catch (Exception er) {
        }
    }

    /**
     * Every such receiver only captures, and just the filter differs; storing it under the trigger
     * name lets stopTrigger find it again.
     */
    private void registerCaptureReceiver(String what, IntentFilter filter) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                takeScreenshot();
            }
        };
        registerReceiver(receiver, filter);
        this.receivers.put(what, receiver);
    }

    /**
     * Waits sett_timeout seconds (counting down in a toast with sett_countdown), then takes the
     * last toast down and captures with the chosen method into the screenshot folder. A capture
     * already running takes the trigger.
     */
    final synchronized void takeScreenshot() {
        // Together with synchronized, this check lets only one capture run at a time. A trigger
        // during the countdown or the capture is dropped, not queued.
        if (this.captureThread != null && this.captureThread.isAlive()) {
            return;
        }
        this.captureThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    int timeout = serviceAll.this.settings.getInt("sett_timeout", 0);
                    boolean countdown = serviceAll.this.settings.getBoolean("sett_countdown", true);
                    // With timeout 3 the toasts read 3, 2 and 1 one second apart before the
                    // capture; a timeout of 0 captures at once.
                    for (int i = timeout; i > 0; i--) {
                        if (countdown) {
                            showToast(i + "");
                        }
                        Thread.sleep(1000);
                    }
                    // The last countdown toast is taken down before capturing. The cancel is
                    // posted to the main thread, not done on this one.
                    cancelToast();
                    String format = serviceAll.this.settings.getString("sett_imageformat", "png");
                    // capture returns a status first and the saved path second; any status other
                    // than ok ends without a message.
                    String[] result = CaptureMethods.capture(serviceAll.this, serviceAll.this.settings.getString("sett_capturemethod_type", "noroot16"),
                            ImageFiles.getScreenshotFolder(serviceAll.this, serviceAll.this.settings), nextFileName(), format, serviceAll.this.projectionData);
                    if (result[0].equals("ok")) {
                        finishScreenshot(result[1]);
                    }
                } catch (Exception er) {
                }
            }
        });
        this.captureThread.start();
    }

    /**
     * Takes a new system screenshot into the screenshot folder, named and adjusted as a capture,
     * once the system has finished writing it (its size stays the same for half a second). When
     * the screenshot folder is the system folder itself, the file is already in place.
     */
    final synchronized void takeFromFile(final File source) {
        // Runs on its own thread because it waits in half-second sleeps; the thread is kept in
        // captureThread like any other capture.
        this.captureThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    String folder = ImageFiles.getScreenshotFolder(serviceAll.this, serviceAll.this.settings);
                    // When the save folder is the watched folder, a copy would be a new system
                    // screenshot in turn and fire the observer again, so the file is left as it
                    // is.
                    if (new File(folder).getCanonicalFile().equals(source.getParentFile().getCanonicalFile())) {
                        return;
                    }
                    long length = -1;
                    // Polls every 500 ms until the size is above zero and unchanged since the last
                    // read, giving up after 20 reads (about 10 s). For example, sizes 0, 4096,
                    // 8192 and then 8192 again stop the loop once the size repeats.
                    for (int i = 0; i < 20 && (length <= 0 || source.length() != length); i++) {
                        length = source.length();
                        Thread.sleep(500);
                    }
                    // A file that still can't be decoded as an image after the wait is skipped.
                    Bitmap bitmap = BitmapFactory.decodeFile(source.getPath());
                    if (bitmap == null) {
                        return;
                    }
                    new File(folder).mkdirs();
                    // The folder and name are joined with no separator, so the folder path must
                    // end with one.
                    String path = folder + nextFileName();
                    // The image is re-encoded in the chosen format rather than copied byte for
                    // byte, so a jpg source can be saved as png.
                    CaptureMethods.saveBitmap(bitmap, path, serviceAll.this.settings.getString("sett_imageformat", "png"));
                    finishScreenshot(path);
                } catch (Exception er) {
                }
            }
        });
        this.captureThread.start();
    }

    /**
     * The name from sett_ssfilename, with the tokens filled as the settings screen's help shows,
     * and the extension of the image format. %incrementalcounter% stores the counter it uses.
     */
    final String nextFileName() {
        String filename = this.settings.getString("sett_ssfilename", "%year%_%month%_%day%_%hour%.%minute%.%second%");
        // The counter is always worked out but stored only when the name uses it, so a name
        // without the token never moves it. A stored 4 gives 5 in the name and stores 5, and the
        // next call gives 6.
        int counter = this.settings.getInt("sett_incrementalcounter", 0) + 1;
        if (filename.contains("%incrementalcounter%")) {
            this.settings.putInt("sett_incrementalcounter", counter);
        }
        // Any image format other than jpg gets the .png extension.
        return AppUtils.fillFileName(filename, Calendar.getInstance(), counter) + (this.settings.getString("sett_imageformat", "png").equals("jpg") ? ".jpg" : ".png");
    }

    /**
     * Applies the adjustments to the saved image, then tells the user: toast, vibration and,
     * unless saving silently, the screenshot list.
     */
    final void finishScreenshot(String path) throws Exception {
        String switchColors = this.settings.getString("sett_screenshot_switchcolors", "");
        int rotate = this.settings.getInt("sett_screenshot_rotate", 0);
        boolean dateTime = this.settings.getBoolean("sett_screenshot_text_datetime", false);
        // When no adjustment is set, the decode and rewrite are skipped, so the file is written
        // only once.
        if (!switchColors.equals("") || rotate != 0 || dateTime) {
            Bitmap bitmap = adjust(BitmapFactory.decodeFile(path), switchColors, rotate, dateTime);
            CaptureMethods.saveBitmap(bitmap, path, this.settings.getString("sett_imageformat", "png"));
        }
        if (this.settings.getBoolean("sett_notification_toast", false)) {
            showToast(new File(path).getName());
        }
        if (this.settings.getBoolean("sett_notification_vibrate", true)
                && !this.settings.getString("sett_capturemethod_type", "noroot16").equals("noroot5")) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200);
        }
        if (!this.settings.getBoolean("sett_savesilently", false)) {
            // NEW_TASK is needed to start an activity from a service context.
            startActivity(new Intent(this, viewStart2.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Swaps two colour channels (r-g, g-b, b-r), rotates by the given degrees and writes the date
     * and time at the bottom, in that order.
     */
    static Bitmap adjust(Bitmap bitmap, String switchColors, int rotate, boolean dateTime) {
        // Decoded bitmaps may be immutable, and copying to a mutable ARGB_8888 bitmap allows
        // setPixels and drawing. A null bitmap throws here, which the calling threads' catch
        // absorbs.
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (!switchColors.equals("")) {
            // width times height ints hold the whole picture at once; a 360x640 picture is 230400
            // pixels.
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            for (int i = 0; i < pixels.length; i++) {
                int a = Color.alpha(pixels[i]), r = Color.red(pixels[i]), g = Color.green(pixels[i]), b = Color.blue(pixels[i]);
                // Any other value leaves the pixels as they are. For the pixel (1, 2, 3), r-g
                // gives (2, 1, 3), g-b gives (1, 3, 2) and b-r gives (3, 2, 1); alpha is kept each
                // time.
                if (switchColors.equals("r-g")) {
                    pixels[i] = Color.argb(a, g, r, b);
                } else if (switchColors.equals("g-b")) {
                    pixels[i] = Color.argb(a, r, b, g);
                } else if (switchColors.equals("b-r")) {
                    pixels[i] = Color.argb(a, b, g, r);
                }
            }
            bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        if (rotate != 0) {
            Matrix matrix = new Matrix();
            // A turn of 90 or -90 degrees swaps width and height, so 360x640 becomes 640x360. The
            // copy gives a mutable bitmap for the date text.
            matrix.postRotate(rotate);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true).copy(Bitmap.Config.ARGB_8888, true);
        }
        if (dateTime) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            // The text size is a twentieth of the width but at least 12 px; an image 640 px wide
            // gets 32 px text.
            paint.setTextSize(Math.max(12, bitmap.getWidth() / 20));
            paint.setShadowLayer(3, 1, 1, Color.BLACK);
            // The baseline sits 10 px above the bottom and 10 px from the left, and the black
            // shadow keeps the white text visible on light pictures.
            new Canvas(bitmap).drawText(DateFormat.getDateTimeInstance().format(new Date()), 10, bitmap.getHeight() - 10, paint);
        }
        return bitmap;
    }

    /**
     * Shows the text in place of the toast before it, so a countdown doesn't queue behind itself.
     */
    final void showToast(final String text) {
        // The cancel is posted before the new toast on the same main-thread queue, so the old
        // toast goes first.
        cancelToast();
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                serviceAll.this.toast = Toast.makeText(serviceAll.this, text, Toast.LENGTH_SHORT);
                serviceAll.this.toast.show();
            }
        });
    }

    /**
     * Posted because the toast is only handled on the main thread; when no toast was shown yet,
     * nothing happens.
     */
    final void cancelToast() {
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (serviceAll.this.toast != null) {
                    serviceAll.this.toast.cancel();
                }
            }
        });
    }
}
