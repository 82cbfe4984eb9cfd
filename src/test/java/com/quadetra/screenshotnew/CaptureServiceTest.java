/*
 * Drives serviceAll under Robolectric from trigger to saved file. Each test writes settings first,
 * starts the service through a ServiceController, fires a trigger and waits for the capture
 * thread. It then checks the saved image, the counter, the toasts and the started activities.
 * setUp picks the root1 capture method and marks a method as found; stopService destroys the
 * service only if it still runs. awaitCapture bridges the two threads: it runs the main-looper
 * work, joins the capture thread, then runs the toasts that thread posted.
 */
package com.quadetra.screenshotnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CaptureServiceTest {

    Application app;
    Preferences settings;
    ServiceController<serviceAll> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = new Preferences(app);
        settings.putInt("screenshotmethodfound", 1);
        settings.putString("sett_capturemethod_type", "root1");
    }

    serviceAll startService() {
        // create runs onCreate, which starts the triggers from the settings written before;
        // startCommand then passes an intent without data, so projectionData stays null.
        controller = Robolectric.buildService(serviceAll.class, new Intent(app, serviceAll.class)).create().startCommand(0, 1);
        return controller.get();
    }

    @After
    public void stopService() {
        // One test destroys the service itself, so only a service that is still running is
        // destroyed here.
        if (AppUtils.isServiceRunning(app)) {
            controller.destroy();
        }
    }

    static void awaitCapture(serviceAll service) throws Exception {
        // Runs pending main-looper work first, such as broadcasts delivered to the service, which
        // may start the capture thread.
        shadowOf(Looper.getMainLooper()).idle();
        if (service.captureThread != null) {
            // The join is bounded at 20 s so a stuck capture fails the test instead of hanging it;
            // the idle after it runs the toasts and cancels the thread posted.
            service.captureThread.join(20000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    File saved(String name) {
        // Builds the expected file path from the same settings the service reads, so a test that
        // changes the save folder is checked in that folder.
        return new File(ImageFiles.getScreenshotFolder(app, settings), name);
    }

    @Test
    public void powerTriggerSavesNamedAdjustedScreenshot() throws Exception {
        settings.putBoolean("sett_power_enable", true);
        settings.putInt("sett_screenshot_rotate", 90);
        settings.putString("sett_screenshot_switchcolors", "r-g");
        settings.putString("sett_ssfilename", "Ann's shot_%incrementalcounter%");
        // The counter starts at 4, so the saved name ends in 5 and 5 is stored.
        settings.putInt("sett_incrementalcounter", 4);
        settings.putBoolean("sett_notification_toast", true);
        serviceAll service = startService();

        // This broadcast reaches the receiver that the enabled power trigger registered in
        // onCreate.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        awaitCapture(service);

        Bitmap image = BitmapFactory.decodeFile(saved("Ann's shot_5.png").getPath());
        // screencap's picture is 360x640, blue above white; turned 90 degrees the blue is right
        assertEquals(640, image.getWidth());
        assertEquals(360, image.getHeight());
        // The right edge holds the former top colour with red and green swapped. White at the left
        // edge stays white under any channel swap.
        assertEquals(Color.rgb(0x65, 0x15, 0xc0), image.getPixel(630, 180));
        assertEquals(Color.WHITE, image.getPixel(10, 180));
        assertEquals(5, settings.getInt("sett_incrementalcounter", 0));
        assertEquals("Ann's shot_5.png", ShadowToast.getTextOfLatestToast());
        // sett_savesilently is off, so finishing the capture opens the list screen.
        assertEquals(viewStart2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buttonComboTakesNewSystemScreenshotIntoSaveFolder() throws Exception {
        settings.putString("sett_ssfilename", "combo");
        settings.putBoolean("sett_savesilently", true);
        serviceAll service = startService();

        File systemFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        Bitmap shot = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        // Writing into the watched folder fires the observer's CREATE event on the observer's own
        // thread.
        try (FileOutputStream out = new FileOutputStream(new File(systemFolder, "Screenshot_1.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The copy waits for the size to settle in half-second steps, so the test polls for up to
        // 10 s before joining the thread.
        for (int i = 0; i < 100 && !saved("combo.png").exists(); i++) {
            Thread.sleep(100);
        }
        awaitCapture(service);

        Bitmap image = BitmapFactory.decodeFile(saved("combo.png").getPath());
        assertEquals(20, image.getWidth());
        assertEquals(Color.RED, image.getPixel(5, 5));
        // Saving silently means no screen is started after the copy.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void buttonComboCopiesNothingWhenSavingIntoTheSystemFolder() throws Exception {
        File systemFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        // Points the save folder at the watched folder with a trailing separator, which matches
        // how the service joins the folder and the name.
        settings.putString("sett_ssdir", systemFolder.getPath() + "/");
        settings.putString("sett_ssfilename", "copy_%incrementalcounter%");
        settings.putBoolean("sett_savesilently", true);
        serviceAll service = startService();

        Bitmap shot = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(systemFolder, "Screenshot_1.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Gives the observer time to fire; with the two folders equal, the copy returns at once.
        Thread.sleep(3000);
        awaitCapture(service);
        // the listener's own copies would be new system screenshots in turn, without end
        assertEquals(1, systemFolder.list().length);
    }

    @Test
    public void bootStartsServiceOnlyWhenStartOnBootIsOn() {
        // While sett_startonboot is unset, the boot broadcast starts no service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // Once it is switched on, the same broadcast queues a start of serviceAll.
        settings.putBoolean("sett_startonboot", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(serviceAll.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void switchedOffTriggerTakesNothingUntilUpdateSettingsTurnsItOn() throws Exception {
        settings.putString("sett_ssfilename", "power");
        settings.putInt("sett_timeout", 2);
        serviceAll service = startService();
        // The power trigger is off by default, so no receiver exists and captureThread stays null.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        awaitCapture(service);
        assertNull(service.captureThread);

        settings.putBoolean("sett_power_enable", true);
        // updatesettings with what set to power makes the service stop and restart only that
        // trigger, which now registers its receiver.
        app.sendBroadcast(new Intent(app.getPackageName() + ".action").putExtra("type", "updatesettings").putExtra("what", "power"));
        // The broadcast is delivered on the main looper, so the looper is idled before the next
        // power event.
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        awaitCapture(service);
        assertTrue(saved("power.png").exists());
        // each countdown toast gives way to the next, and the last is taken down before the capture
        assertEquals(2, shadowOf(app).getShownToasts().size());
        for (Toast toast : shadowOf(app).getShownToasts()) {
            assertTrue(shadowOf(toast).isCancelled());
        }

        // Destroying stops every trigger and clears running, so the service no longer counts as
        // running.
        controller.destroy();
        assertFalse(AppUtils.isServiceRunning(app));
    }

    @Test
    public void fileNameTokensArePaddedAndCounterIsStored() {
        settings.putString("sett_ssfilename", "%year%-%month%-%day%_%dayofyear%_%millisecond%_%incrementalcounter%");
        settings.putString("sett_imageformat", "jpg");
        serviceAll service = startService();
        // On the first call the counter goes from 0 to 1 and the jpg setting gives .jpg. The
        // pattern expects a four-digit year, two-digit month and day, and three digits each for
        // the day of year and the millisecond.
        assertTrue(service.nextFileName().matches("\\d{4}-\\d{2}-\\d{2}_\\d{3}_\\d{3}_1\\.jpg"));
        // The counter stored by the first call makes the second name end in 2.
        assertTrue(service.nextFileName().endsWith("_2.jpg"));
    }

    @Test
    public void adjustmentsSwitchEachChannelPairAndRotate() {
        Bitmap pixel = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        pixel.eraseColor(Color.rgb(1, 2, 3));
        // A 2x1 bitmap of (1, 2, 3) checks each swap in turn; adjust works on a copy, so pixel is
        // unchanged between the calls.
        assertEquals(Color.rgb(2, 1, 3), serviceAll.adjust(pixel, "r-g", 0, false).getPixel(0, 0));
        assertEquals(Color.rgb(1, 3, 2), serviceAll.adjust(pixel, "g-b", 0, false).getPixel(0, 0));
        assertEquals(Color.rgb(3, 2, 1), serviceAll.adjust(pixel, "b-r", 0, false).getPixel(0, 0));
        // A turn of -90 degrees makes the 2x1 bitmap 1 wide and 2 high.
        Bitmap turned = serviceAll.adjust(pixel, "", -90, false);
        assertEquals(1, turned.getWidth());
        assertEquals(2, turned.getHeight());
    }
}
