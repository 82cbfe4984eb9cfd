/*
 * Drives the start screen, viewStart1 with StartFragment, under Robolectric: first start and
 * permissions, capture-method detection, the capture button and service, trigger switches and
 * their dialogs, the options menu and the rate and social prompts. startAndDetect builds a new
 * activity, waits for detection if it started, and runs queued main-thread work before returning.
 * idle and latestDialog are static so the other screen tests reuse them. Asserts read Preferences
 * keys, view visibility, and the activities, services and broadcasts that Robolectric records.
 */
package com.quadetra.screenshotnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same store the fragments read, so values put here before a start shape that start.
     */
    final Preferences settings = new Preferences(app);
    /**
     * Set only by runService(); stopService() destroys it after each test.
     */
    ServiceController<serviceAll> service;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Runs every task queued on the main looper; results of clicks, dialog buttons and finished
     * threads are applied only after this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds and resumes a new viewStart1 and takes the fragment tagged start. It waits up to 20
     * seconds on detectionThread when one exists, then idles so detection's results are applied.
     * Each call is another app start, which the started_app counter shows.
     */
    static StartFragment startAndDetect() throws Exception {
        viewStart1 activity = Robolectric.buildActivity(viewStart1.class).setup().get();
        StartFragment start = (StartFragment) activity.getSupportFragmentManager().findFragmentByTag("start");
        if (start.detectionThread != null) {
            start.detectionThread.join(20000);
        }
        idle();
        return start;
    }

    /** Starts with a method state already stored for this device, so no detection runs. */
    StartFragment startWithState(int found) throws Exception {
        // The SDK level and root flag stored beside the state match this run; changing either
        // makes a later start detect again.
        settings.putInt("screenshotmethodfound", found);
        settings.putInt("getlastsdk", Build.VERSION.SDK_INT);
        settings.putInt("getlastroot", 1);
        return startAndDetect();
    }

    void runService() {
        // Creates serviceAll with an explicit intent so tests can check what the running service
        // is sent or stopped.
        service = Robolectric.buildService(serviceAll.class, new Intent(app, serviceAll.class)).create();
    }

    static AlertDialog latestDialog() {
        // Robolectric keeps the most recently shown dialog; tests cast it to reach its buttons,
        // title and list.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void startCountsStartsAndMakesTheIdOnce() throws Exception {
        Activity first = startAndDetect().getActivity();
        String id = settings.getString("unique_id_gen", "");
        // The id made on the first start is 22 characters; the second start must reuse it rather
        // than make another.
        assertEquals(22, id.length());
        // the storage that screenshots go to is asked for until it is granted
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        // Once storage is granted, the second start makes no permission request at all.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(shadowOf(startAndDetect().getActivity()).getLastRequestedPermission());
        // Two startAndDetect calls leave started_app at 2.
        assertEquals(2, settings.getInt("started_app", 0));
        assertEquals(id, settings.getString("unique_id_gen", ""));
    }

    @Test
    public void detectionFindsRootMethodAndShowsTriggers() throws Exception {
        StartFragment start = startAndDetect();
        // Detection here picks root1 and stores 1 as found, the progress bar ends at 2, and the
        // trigger and capture sections show.
        assertEquals(1, settings.getInt("screenshotmethodfound", -1));
        assertEquals("root1", settings.getString("sett_capturemethod_type", ""));
        assertEquals(2, start.progressBar.getProgress());
        assertEquals(View.VISIBLE, start.triggersLayout.getVisibility());
        assertEquals(View.VISIBLE, start.captureLayout.getVisibility());
    }

    @Test
    public void detectionWithNoUsableMethodShowsButtonComboInstructions() throws Exception {
        // a file where the test folder should be: no method can write its image
        new File(ImageFiles.getCaptureFolder(app, settings)).getParentFile().mkdirs();
        new File(ImageFiles.getCaptureFolder(app, settings)).createNewFile();
        StartFragment start = startAndDetect();
        // With no method, the button-combo instructions show, the triggers hide, and the power
        // trigger is stored off.
        assertEquals(0, settings.getInt("screenshotmethodfound", -1));
        assertEquals(View.VISIBLE, start.icsLayout.getVisibility());
        assertEquals(View.GONE, start.triggersLayout.getVisibility());
        assertFalse(settings.getBoolean("sett_power_enable", true));
    }

    @Test
    public void changedSdkLevelOrRootStateRunsDetectionAgain() throws Exception {
        // A stored state of 0 with matching SDK and root is kept as it is.
        startWithState(0);
        assertEquals(0, settings.getInt("screenshotmethodfound", -1));

        // A stored SDK level of 20 differs from this run's, so the next start detects again and
        // finds method 1.
        settings.putInt("getlastsdk", 20);
        startAndDetect();
        assertEquals(1, settings.getInt("screenshotmethodfound", -1));

        settings.putInt("screenshotmethodfound", 0);
        // A stored root flag of 0 also reruns detection, which then writes the current flag, 1,
        // back.
        settings.putInt("getlastroot", 0);
        startAndDetect();
        assertEquals(1, settings.getInt("screenshotmethodfound", -1));
        assertEquals(1, settings.getInt("getlastroot", -1));
    }

    @Test
    public void captureButtonStartsAndStopsTheService() throws Exception {
        StartFragment start = startAndDetect();
        // Starting capture starts serviceAll, relabels the button to stop and hides the hint text.
        start.captureButton.performClick();
        assertEquals(serviceAll.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.stop_capture), start.captureButton.getText().toString());
        assertEquals(View.GONE, start.icsHintText.getVisibility());

        // With the service running, the next click stops it and restores the start label.
        runService();
        start.captureButton.performClick();
        assertEquals(serviceAll.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.start_capture), start.captureButton.getText().toString());
    }

    @Test
    public void captureButtonAsksFirstWithNoMethodOrForConsentWithProjection() throws Exception {
        // With no method found, the first click shows an information dialog and starts nothing;
        // confirming with the box ticked stores mssg_icssdahu3 and only then starts the service.
        StartFragment start = startWithState(0);
        start.captureButton.performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.information), shadowOf(latestDialog()).getTitle());
        start.dialogs.dontShowAgainBox.setChecked(true);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.getBoolean("mssg_icssdahu3", false));
        assertEquals(serviceAll.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The noroot17 type asks for screen-capture consent first; the returned result code and
        // data intent are passed to the service as result-code and data.
        settings.putString("sett_capturemethod_type", "noroot17");
        start.captureButton.performClick();
        Intent asked = shadowOf(start.getActivity()).getNextStartedActivityForResult().intent;
        MediaProjectionManager projection = (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        assertEquals(projection.createScreenCaptureIntent().getComponent(), asked.getComponent());
        shadowOf(start.getActivity()).receiveResult(asked, Activity.RESULT_OK, new Intent("consent"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Activity.RESULT_OK, started.getIntExtra("result-code", 0));
        assertEquals("consent", ((Intent) started.getParcelableExtra("data")).getAction());
    }

    @Test
    public void triggerRowFlipsStoresAndTellsTheRunningService() throws Exception {
        StartFragment start = startAndDetect();
        runService();
        ((View) start.powerSwitch.getParent()).performClick();
        assertTrue(settings.getBoolean("sett_power_enable", false));
        // The last broadcast is read, since earlier ones may precede it in the list.
        Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(app.getPackageName() + ".action", update.getAction());
        assertEquals("updatesettings", update.getStringExtra("type"));
        assertEquals("power", update.getStringExtra("what"));

        // the overlay icon needs the user's leave to draw over other apps
        ShadowSettings.setCanDrawOverlays(false);
        ((View) start.overlayIconSwitch.getParent()).performClick();
        // Without overlay permission, the click opens the system overlay-permission screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(start.getActivity()).getNextStartedActivity().getAction());
    }

    @Test
    public void triggerDialogsStoreThresholdAndDontShowAgain() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is registered before the start, so the shake switch has a sensor to
        // work with.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        StartFragment start = startAndDetect();
        ((View) start.shakeSwitch.getParent()).performClick();
        // The dialog's content view holds the threshold SeekBar as its first child.
        SeekBar bar = (SeekBar) ((ViewGroup) shadowOf(latestDialog()).getView()).getChildAt(0);
        // the bar runs from 0 to MAX - MIN and starts at the stored threshold less MIN
        assertEquals(ShakeThresholds.DEFAULT - ShakeThresholds.MIN, bar.getProgress());
        // Progress 9 is stored as MIN + 9; the value is saved when touch tracking stops, so the
        // listener is called directly.
        bar.setProgress(9);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(ShakeThresholds.MIN + 9, settings.getInt("sett_shake_threshold1", 0));

        ((View) start.buttonComboSwitch.getParent()).performClick();
        ((View) start.buttonComboSwitch.getParent()).performClick();
        assertEquals(app.getString(R.string.button_combo), shadowOf(latestDialog()).getTitle());
        start.dialogs.dontShowAgainBox.setChecked(true);
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(settings.getBoolean("set_folderlistener_w4tr3", false));
    }

    @Test
    public void menuOpensEachScreen() throws Exception {
        StartFragment start = startAndDetect();
        Activity activity = start.getActivity();
        // Items 1 to 6 open settings, the screenshot list, the rate dialog, the social media
        // dialog, the purchase message and an email chooser.
        shadowOf(activity).clickMenuItem(1);
        assertEquals(viewSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(2);
        assertEquals(viewStart2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(3);
        assertEquals(app.getString(R.string.rate_five_stars), shadowOf(latestDialog()).getTitle());
        // no store app here: rating leaves the page unopened and the screen up
        shadowOf(app).checkActivities(true);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Activity checking is turned off again so later menu items can start activities freely.
        shadowOf(app).checkActivities(false);
        // The rate click is recorded under didclickrate in the apprater1_temp store.
        assertTrue(new Preferences(app, "apprater1_temp").getBoolean("didclickrate", false));
        shadowOf(activity).clickMenuItem(4);
        assertEquals(app.getString(R.string.social_media), shadowOf(latestDialog()).getTitle());
        shadowOf(activity).clickMenuItem(5);
        assertEquals(app.getString(R.string.purchase_not_completed), shadowOf(latestDialog()).getMessage());
        // The buy click is recorded in the appbuy1_temp store.
        assertTrue(new Preferences(app, "appbuy1_temp").getBoolean("didclickbuy", false));
        shadowOf(activity).clickMenuItem(6);
        // The chooser carries the email intent under EXTRA_INTENT.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /**
     * Rebuilds the options menu from current preferences, then reports whether item id asks to
     * show as an action button.
     */
    static boolean promoted(Activity activity, int id) {
        activity.invalidateOptionsMenu();
        idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        return ((MenuItemImpl) menu.findItem(id)).requestsActionButton();
    }

    @Test
    public void menuPromotesRateAfterFiveStartsThenRemoveAdsAfterEight() throws Exception {
        Activity activity = startAndDetect().getActivity();
        assertFalse(promoted(activity, 3));
        assertFalse(promoted(activity, 5));
        // At 6 starts the rate item, id 3, is promoted; after a rate click the remove-ads item, id
        // 5, is still not promoted at that count.
        settings.putInt("started_app", 6);
        assertTrue(promoted(activity, 3));
        assertFalse(promoted(activity, 5));
        new Preferences(app, "apprater1_temp").putBoolean("didclickrate", true);
        assertFalse(promoted(activity, 5));
        // At 9 starts remove ads is promoted and rate is not; a buy click stored in appbuy1
        // demotes it again.
        settings.putInt("started_app", 9);
        assertTrue(promoted(activity, 5));
        assertFalse(promoted(activity, 3));
        new Preferences(app, "appbuy1").putBoolean("didclickbuy", true);
        assertFalse(promoted(activity, 5));
    }

    @Test
    public void ratePromptShowsAtStartWhenDue() throws Exception {
        // startedinbetween at 4 makes this start the fifth, so the prompt shows and the counter
        // goes back to 0.
        new Preferences(app, "apprater1").putInt("startedinbetween", 4);
        startWithState(1);
        assertEquals(app.getString(R.string.rate_five_stars), shadowOf(latestDialog()).getTitle());
        assertEquals(0, new Preferences(app, "apprater1").getInt("startedinbetween", -1));
        // Declining stores showagain as false.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(new Preferences(app, "apprater1").getBoolean("showagain", true));
    }

    @Test
    public void promptsAreDueAfterEnoughStartsAndDaysUnlessClickedOrRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AppRater rater = new AppRater();
        Preferences store = new Preferences(app, "apprater1");
        // Each shouldShow call counts one start: calls 1 to 4 return false and the fifth returns
        // true.
        for (int i = 1; i < 5; i++) {
            assertFalse(rater.shouldShow(activity));
        }
        assertTrue(rater.shouldShow(activity));
        // The next three calls run with lastshown set to now, then with rating clicked, then with
        // showagain false, and each returns false.
        store.putLong("lastshown", System.currentTimeMillis());
        assertFalse(rater.shouldShow(activity));
        store.putLong("lastshown", 0L);
        store.putBoolean("didclickrate", true);
        assertFalse(rater.shouldShow(activity));
        store.putBoolean("didclickrate", false);
        store.putBoolean("showagain", false);
        assertFalse(rater.shouldShow(activity));

        SocialMediaPrompt social = new SocialMediaPrompt();
        // SocialMediaPrompt needs ten calls: nine return false, the tenth true.
        for (int i = 1; i < 10; i++) {
            assertFalse(social.shouldShow(activity));
        }
        assertTrue(social.shouldShow(activity));
    }

    @Test
    public void noMethodButtonsUninstallAndContact() throws Exception {
        StartFragment start = startAndDetect();
        // The no-method panel's first button asks to uninstall this package; the second opens a
        // chooser.
        start.noMethodLayout.findViewById(R.id.Button01).performClick();
        Intent uninstall = shadowOf(start.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.quadetra.screenshotnew", uninstall.getDataString());
        start.noMethodLayout.findViewById(R.id.Button02).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(start.getActivity()).getNextStartedActivity().getAction());
    }

    @Test
    public void backFromSettingsRestartsOnThemeChange() throws Exception {
        StartFragment start = startAndDetect();
        settings.putString("settings_themetype", "dark_grey_1");
        // A changed theme makes the return from settings finish this activity and start viewStart1
        // again, so the new theme is applied.
        start.onActivityResult(start.settingsRequestCode, Activity.RESULT_OK, null);
        assertTrue(start.getActivity().isFinishing());
        assertEquals(viewStart1.class.getName(), shadowOf(start.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "land")
    public void backFromSettingsRechecksMethodStateAndRefreshesChangedFolder() throws Exception {
        StartFragment start = startAndDetect();
        // Back from settings with the stored state now 0, the instructions panel shows.
        settings.putInt("screenshotmethodfound", 0);
        File folder = new File(app.getFilesDir(), "shots");
        folder.mkdirs();
        new File(folder, "a.png").createNewFile();
        settings.putString("sett_ssdir", folder.getPath() + "/");
        start.onActivityResult(start.settingsRequestCode, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, start.icsLayout.getVisibility());
        ScreenshotListFragment list = (ScreenshotListFragment) start.getFragmentManager().findFragmentByTag("screenshots");
        // The folder changed in settings holds one image, and the landscape list is reloaded from
        // it.
        assertEquals(1, ((ListView) list.getView()).getAdapter().getCount());
    }
}
