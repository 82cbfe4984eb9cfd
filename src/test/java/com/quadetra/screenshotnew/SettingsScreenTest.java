/*
 * Exercises the settings screen, viewSettings hosting SettingsFragment, under Robolectric. Tests
 * click rows and pick spinner items by their visible text, then read back the Preferences keys
 * each control writes. open() builds a fresh activity and returns its fragment, and the static
 * helpers find, row and select locate views by label, so tests need no view ids. Some tests also
 * run serviceAll, reach the start screen through StartScreenTest, or wait on the capture-method
 * detection thread. The folder and file-name fields are saved when the activity is destroyed, so
 * those tests end the lifecycle explicitly.
 */
package com.quadetra.screenshotnew;

import static com.quadetra.screenshotnew.StartScreenTest.idle;
import static com.quadetra.screenshotnew.StartScreenTest.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class SettingsScreenTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same store the fragment reads, so values put here before open() are what the new screen
     * starts from.
     */
    final Preferences settings = new Preferences(app);
    /**
     * Kept so tests can drive the lifecycle after open(); pause, stop and destroy is what saves
     * the edit fields.
     */
    ActivityController<viewSettings> screen;
    /**
     * Set only by tests that need the service; stopService() destroys it after each test.
     */
    ServiceController<serviceAll> service;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Builds and resumes a new viewSettings, runs pending main-thread work, then returns the
     * fragment placed in the content frame. Every call makes a new activity, so a second call
     * picks up preferences changed since the first.
     */
    SettingsFragment open() {
        screen = Robolectric.buildActivity(viewSettings.class).setup();
        idle();
        return (SettingsFragment) screen.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Depth-first search that returns the first view, in child order, that is an instance of type
     * and matches text. A null text accepts any instance, a TextView must show exactly that text,
     * and a Spinner matches when its adapter lists the text as an item. Returns null when nothing
     * in the tree matches.
     */
    static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
                || (view instanceof Spinner && ((ArrayAdapter<String>) ((Spinner) view).getAdapter()).getPosition(text) >= 0))) {
            return view;
        }
        // The loop condition also tests for ViewGroup, so leaf views end their branch without a
        // cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Finds the label by its exact text and returns its parent, the row that tests click or search
     * for a button; a missing label throws NullPointerException.
     */
    static View row(SettingsFragment fragment, String label) {
        return (View) find(fragment.getView(), TextView.class, label).getParent();
    }

    /**
     * Finds the first spinner listing item, selects that item's position and idles so the
     * selection listener stores the value. An item that no spinner lists fails with
     * NullPointerException.
     */
    static void select(SettingsFragment fragment, String item) {
        Spinner spinner = (Spinner) find(fragment.getView(), Spinner.class, item);
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(item));
        idle();
    }

    @Test
    public void generalSwitchesStoreAndNotificationIconTellsTheService() {
        SettingsFragment fragment = open();
        // The service is created before the clicks, so the notification-icon change is sent while
        // it exists.
        service = Robolectric.buildService(serviceAll.class).create();
        row(fragment, "Notification icon").performClick();
        row(fragment, "Save silently").performClick();
        row(fragment, "Start on boot").performClick();
        // Each row click flips its stored boolean: the icon goes from shown to hidden, the other
        // two from off to on.
        assertFalse(settings.getBoolean("sett_notificationicon_show", true));
        assertTrue(settings.getBoolean("sett_savesilently", false));
        assertTrue(settings.getBoolean("sett_startonboot", false));
        // The first broadcast is the notification-icon update, naming the setting under what and
        // the sender under req_from.
        Intent update = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("notificationicon", update.getStringExtra("what"));
        assertEquals("settings", update.getStringExtra("req_from"));
    }

    @Test
    public void themeAndLanguageAreStoredAndAppliedByTheActivities() throws Exception {
        SettingsFragment fragment = open();
        // Items are picked by label; the asserts show the different codes stored for them.
        select(fragment, "Grey");
        select(fragment, "DE: German");
        assertEquals("dark_grey_1", settings.getString("settings_themetype", ""));
        assertEquals("de", settings.getString("sett_language1", ""));

        // A new start screen is built after storing, so it applies the saved choices: the grey
        // theme resolves colorPrimary to 0xFF424242 and the locale language is de.
        FragmentActivity start = StartScreenTest.startAndDetect().getActivity();
        TypedValue primary = new TypedValue();
        start.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(0xFF424242, primary.data);
        assertEquals("de", start.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void adjustmentsAreStored() {
        SettingsFragment fragment = open();
        // Labels again map to stored values: Red - Green stores r-g and 90° stores the integer 90.
        select(fragment, "Red - Green");
        select(fragment, "90°");
        row(fragment, "Date and time").performClick();
        assertEquals("r-g", settings.getString("sett_screenshot_switchcolors", ""));
        assertEquals(90, settings.getInt("sett_screenshot_rotate", 0));
        assertTrue(settings.getBoolean("sett_screenshot_text_datetime", false));
    }

    @Test
    public void timeoutOnlyWithFoundMethodAndZeroHidesCountdown() {
        // With no method found, the timeout row is never built and countdownView stays null;
        // storing 1 under screenshotmethodfound and reopening builds it, hidden at first.
        assertNull(open().countdownView);
        settings.putInt("screenshotmethodfound", 1);
        SettingsFragment fragment = open();
        assertEquals(View.GONE, fragment.countdownView.getVisibility());
        // A nonzero timeout stores its seconds and shows the countdown; choosing 0 hides it again.
        select(fragment, "5 seconds");
        assertEquals(5, settings.getInt("sett_timeout", 0));
        assertEquals(View.VISIBLE, fragment.countdownView.getVisibility());
        select(fragment, "0 seconds");
        assertEquals(View.GONE, fragment.countdownView.getVisibility());
    }

    @Test
    public void customStorageSwitchHidesTheLocationRows() {
        SettingsFragment fragment = open();
        // One click stores false under sett_save_custom and hides the location rows in
        // customLayout.
        row(fragment, "Custom").performClick();
        assertFalse(settings.getBoolean("sett_save_custom", true));
        assertEquals(View.GONE, fragment.customLayout.getVisibility());
    }

    @Test
    public void folderBrowserOpensSubfoldersAndRefusesOneWithoutWriteAccess() {
        // Two subfolders under base give the browser three rows: ".." first, then a and b, in that
        // order.
        File base = new File(app.getFilesDir(), "base");
        new File(base, "a").mkdirs();
        new File(base, "b").mkdirs();
        // Stored with a trailing slash, the form folderEdit receives after a folder is chosen.
        settings.putString("sett_ssdir", base.getPath() + "/");
        SettingsFragment fragment = open();
        row(fragment, "Browse").findViewById(R.id.Button01).performClick();
        ListView list = fragment.folderBrowser.listView;
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("..", list.getAdapter().getItem(0));
        // Row 1 enters base/a; the positive button accepts it and folderEdit gets the path with a
        // trailing slash.
        list.performItemClick(null, 1, 0);
        assertEquals(new File(base, "a").getPath(), fragment.folderBrowser.currentPath);
        latestDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(base.getPath() + "/a/", fragment.folderEdit.getText().toString());

        row(fragment, "Browse").findViewById(R.id.Button01).performClick();
        // Row 2 is b; deleting it before confirming leaves nothing to write to, so an error dialog
        // appears and folderEdit keeps base/a/.
        fragment.folderBrowser.listView.performItemClick(null, 2, 0);
        new File(base, "b").delete();
        latestDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.error), shadowOf(latestDialog()).getTitle());
        assertEquals(base.getPath() + "/a/", fragment.folderEdit.getText().toString());
    }

    @Test
    public void filenameHelpPreviewsTheNameWithoutCountingUp() {
        // With the counter at 4 the preview shows 5, the next value, while the stored counter
        // stays 4.
        settings.putInt("sett_incrementalcounter", 4);
        settings.putString("sett_imageformat", "jpg");
        SettingsFragment fragment = open();
        fragment.filenameEdit.setText("x_%incrementalcounter%_%month%");
        row(fragment, "Help").findViewById(R.id.Button01).performClick();
        // Calendar.MONTH counts from 0, so 1 is added and the result padded to two digits; in
        // March, 2 becomes 3 and then 03.
        String month = AppUtils.padLeft((Calendar.getInstance().get(Calendar.MONTH) + 1) + "", "0", 2);
        assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith("Filename:\nx_5_" + month + ".jpg\n"));
        assertEquals(4, settings.getInt("sett_incrementalcounter", 0));
    }

    @Test
    public void imageFormatIsStored() {
        // The JPG label stores the lowercase code jpg.
        select(open(), "JPG");
        assertEquals("jpg", settings.getString("sett_imageformat", ""));
    }

    @Test
    public void toastAndVibrateRowsStoreAndVibrateNeedsAFoundMethodOtherThanNoroot5() {
        // A found method and the root1 type give the screen a Vibrate row; after switching to
        // noroot5 and reopening, find returns null because the row is gone.
        settings.putInt("screenshotmethodfound", 1);
        settings.putString("sett_capturemethod_type", "root1");
        SettingsFragment fragment = open();
        row(fragment, "Toast").performClick();
        row(fragment, "Vibrate").performClick();
        assertTrue(settings.getBoolean("sett_notification_toast", false));
        // Toast goes from off to on and vibrate from on to off, each click flipping its stored
        // boolean.
        assertFalse(settings.getBoolean("sett_notification_vibrate", true));
        settings.putString("sett_capturemethod_type", "noroot5");
        assertNull(find(open().getView(), TextView.class, "Vibrate"));
    }

    @Test
    public void resetShowsTheDontShowAgainMessagesAgain() {
        settings.putBoolean("mssg_icssdahu3", true);
        settings.putBoolean("set_shake_ewhjifu4", true);
        settings.putBoolean("set_folderlistener_w4tr3", true);
        SettingsFragment fragment = open();
        // One button clears all three flags and confirms with a Done! toast.
        row(fragment, "Don't show again").findViewById(R.id.Button01).performClick();
        assertFalse(settings.getBoolean("mssg_icssdahu3", true));
        assertFalse(settings.getBoolean("set_shake_ewhjifu4", true));
        assertFalse(settings.getBoolean("set_folderlistener_w4tr3", true));
        assertEquals("Done!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicks Detect, waits up to 20 seconds for captureThread, then idles so the results the
     * thread hands back reach the dialog and preferences before the test reads them.
     */
    SettingsFragment detect() throws Exception {
        SettingsFragment fragment = open();
        row(fragment, "Detect").findViewById(R.id.Button01).performClick();
        fragment.captureThread.join(20000);
        idle();
        return fragment;
    }

    @Test
    public void detectListsWorkingMethodsAndStoresTheChoice() throws Exception {
        SettingsFragment fragment = detect();
        ListView methods = latestDialog().getListView();
        // Detection finds exactly one working method here; choosing it stores root1, sets
        // screenshotmethodfound to 1 and updates the method label.
        assertEquals(1, methods.getAdapter().getCount());
        methods.performItemClick(null, 0, 0);
        idle();
        assertEquals("root1", settings.getString("sett_capturemethod_type", ""));
        assertEquals(1, settings.getInt("screenshotmethodfound", -1));
        assertEquals("Method 1 (root)", fragment.methodText.getText().toString());
    }

    @Test
    public void detectWithNothingFoundGivesInformation() throws Exception {
        // A plain file where the capture folder should be leaves no method able to write its test
        // image, so detection stores 0 and explains with a Nothing found. message.
        new File(ImageFiles.getCaptureFolder(app, settings)).getParentFile().mkdirs();
        new File(ImageFiles.getCaptureFolder(app, settings)).createNewFile();
        detect();
        assertEquals(0, settings.getInt("screenshotmethodfound", -1));
        assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith("Nothing found."));
    }

    @Test
    public void leavingStoresFolderAndTemplate() {
        SettingsFragment fragment = open();
        String folder = new File(app.getFilesDir(), "new").getPath();
        // Typed without a trailing slash; saving on destroy appends one and stores the template as
        // typed.
        fragment.folderEdit.setText(folder);
        fragment.filenameEdit.setText("shot_%incrementalcounter%");
        screen.pause().stop().destroy();
        assertEquals(folder + "/", settings.getString("sett_ssdir", ""));
        assertEquals("shot_%incrementalcounter%", settings.getString("sett_ssfilename", ""));
    }

    @Test
    public void leavingKeepsTheOldFolderWhenTheTypedOneCantBeMade() throws Exception {
        settings.putString("sett_ssdir", "/old/");
        SettingsFragment fragment = open();
        // With a regular file as parent, file/sub cannot be made as a folder, so sett_ssdir keeps
        // /old/.
        File file = new File(app.getFilesDir(), "file");
        file.getParentFile().mkdirs();
        file.createNewFile();
        fragment.folderEdit.setText(file.getPath() + "/sub");
        screen.pause().stop().destroy();
        assertEquals("/old/", settings.getString("sett_ssdir", ""));
    }

    @Test
    @Config(qualifiers = "land")
    public void leavingTheSettingsDialogRechecksTheStartScreen() throws Exception {
        settings.putString("settings_themetype", "default");
        // In landscape, menu item 1 shows settings as a dialog fragment tagged settingsdialog
        // beside the screenshots list fragment.
        StartFragment start = StartScreenTest.startAndDetect();
        shadowOf(start.getActivity()).clickMenuItem(1);
        idle();
        SettingsFragment dialog = (SettingsFragment) start.getFragmentManager().findFragmentByTag("settingsdialog");
        File folder = new File(app.getFilesDir(), "shots");
        folder.mkdirs();
        new File(folder, "a.png").createNewFile();
        // Dismissing the dialog with a new folder makes the start screen reload its list from that
        // folder, which holds one image.
        dialog.folderEdit.setText(folder.getPath());
        dialog.dismiss();
        idle();
        ScreenshotListFragment list = (ScreenshotListFragment) start.getFragmentManager().findFragmentByTag("screenshots");
        assertEquals(1, ((ListView) list.getView()).getAdapter().getCount());
    }

    @Test
    public void adServiceStandInLoadsNoBannerAndIsReleased() {
        SettingsFragment fragment = open();
        ViewGroup root = (ViewGroup) fragment.getView();
        // The root's last child must have no children, so no banner view was added; destroying the
        // screen then clears adManager.
        assertEquals(0, ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildCount());
        screen.pause().stop().destroy();
        assertNull(fragment.adManager);
    }
}
