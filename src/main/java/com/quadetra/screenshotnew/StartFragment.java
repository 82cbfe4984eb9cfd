/*
 * Builds the start screen of a screenshot capture app entirely in code and drives it from the
 * capture-method detection stored in preferences under "screenshotmethodfound": -1 means not yet
 * known, 0 means no tested method produced a usable image, and 1 means one did. checkDeviceChanges
 * resets that value whenever the SDK level or the root state changes. It then calls
 * detectCaptureMethod, which either tests every method on a background thread and re-enters itself
 * on the UI thread, or picks one of the views in updateViewState: the trigger switches, the
 * button-combo instructions, or the no-method message. Each switch writes its preference and,
 * while the service runs, broadcasts an "updatesettings" intent through sendSettingUpdate. The
 * capture button starts or stops serviceAll through toggleCaptureService. For the "noroot17"
 * method on API 21+, it first asks for screen capture consent and forwards that result to the
 * service.
 */
package com.quadetra.screenshotnew;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quadetra.screenshotnew.util.LicenseUtils;
import com.quadetra.screenshotnew.util.RemoveAdsHelper;

import java.util.ArrayList;
import java.util.Iterator;

public final class StartFragment extends Fragment {

    /**
     * Preference store shared by every handler in this class. It is created lazily in both
     * onCreate and onCreateView, so each can run first without a null store.
     */
    Preferences settings;

    /**
     * Top-level sections. updateViewState hides them all and then shows one combination.
     * loadingLayout wraps the detecting progress and the no-method message, and captureLayout
     * holds the capture button plus the trigger or ics section.
     */
    LinearLayout loadingLayout;
    LinearLayout detectingLayout;
    LinearLayout noMethodLayout;
    LinearLayout captureLayout;

    /**
     * Its text and background mirror whether serviceAll is running. They are set in onCreateView
     * and changed only in toggleCaptureService.
     */
    Button captureButton;

    /**
     * Gravity is switched by updateViewState: top for the trigger list, centre for the ics text.
     */
    LinearLayout settingsContainer;
    LinearLayout triggersLayout;
    LinearLayout icsLayout;
    /**
     * Bold hint in the ics section. It is hidden while the service runs and shown again after
     * toggleCaptureService stops it.
     */
    TextView icsHintText;
    /**
     * Stays null if the horizontal bar cannot be built, so the detection thread checks it before
     * setting max and progress.
     */
    ProgressBar progressBar;


    /**
     * shakeSwitch and cameraButtonSwitch are assigned only when the device has that hardware, and
     * buttonComboSwitch only on API 14+. Otherwise they remain null and their preferences are
     * forced off instead.
     */
    SwitchCompat overlayIconSwitch;
    SwitchCompat notificationIconSwitch;
    SwitchCompat shakeSwitch;
    SwitchCompat cameraButtonSwitch;
    SwitchCompat buttonComboSwitch;
    SwitchCompat powerSwitch;

    /**
     * Snapshots of theme, language and screenshot folder taken when the view is built.
     * applySettingsChanges compares them with the stored values to see what the settings screen
     * changed.
     */
    String themeType = "";
    String language = "auto";
    String settingsSignature = "";

    /**
     * Request codes that onActivityResult uses to tell the settings screen result (5) from the
     * screen capture consent result (12).
     */
    int settingsRequestCode = 5;
    int projectionRequestCode = 12;

    /**
     * Used as the capture button's layout width together with weight 1 in onCreateView.
     */
    int buttonWidth = LinearLayout.LayoutParams.MATCH_PARENT;

    // Result of the screen capture permission request, handed to the capture service
    int resultCode = -1;
    Intent resultData;


    long lastCheckTime = 0L;
    long lastPromptTime = 0L;
    String pendingTitle = "";
    String pendingMessage = "";
    String pendingSummary = "";

    /**
     * Cached copy of the stored detection result (-1, 0 or 1). applySettingsChanges compares it
     * with the preference to decide whether detection must run again.
     */
    int captureMethodFound = -1;


    serviceAll captureService = null;

    /**
     * The detection thread fills both lists. testedMethods.size() over captureMethods.size()
     * drives the progress bar, and those values are read on the UI thread while the worker thread
     * still writes them.
     */
    ArrayList<String> captureMethods = new ArrayList<String>();
    ArrayList<String> testedMethods = new ArrayList<String>();

    /**
     * Holds the background thread started by detectCaptureMethod for the -1 case.
     */
    Thread detectionThread;

    /**
     * Helper objects reused across calls. The dialog callbacks read dialogs.dontShowAgainBox,
     * which means the checkbox of whichever dialog the factory built most recently.
     */
    DialogFactory dialogs = new DialogFactory();
    AppRater appRater = new AppRater();
    RemoveAdsHelper removeAds = new RemoveAdsHelper();
    SocialMediaPrompt socialMedia = new SocialMediaPrompt();


    /**
     * Always supplies an empty arguments bundle, so the fragment has arguments even though nothing
     * is read from them.
     */
    static StartFragment newInstance() {
        StartFragment f = new StartFragment();
        f.setArguments(new Bundle());
        return f;
    }

    /**
     * Loads the preference snapshots and puts the screenshot list in the right pane when the
     * layout has one. It posts the rate or social prompt to the UI thread, then increments the
     * start counter and creates the install id once. Each step swallows its own failures, so one
     * failing step never stops the later ones.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load shared preferences store
        if (this.settings == null) {
            this.settings = new Preferences(getActivity());
        }

        // Without this flag the options menu callbacks below would not be called for this
        // fragment.
        setHasOptionsMenu(true);
        // These snapshots are taken again in onCreateView. applySettingsChanges later compares
        // against whichever copy was taken last.
        this.themeType = this.settings.getString("settings_themetype", "");
        this.language = this.settings.getString("sett_language1", "auto");
        this.settingsSignature = ImageFiles.getScreenshotFolder(getActivity(), this.settings);
        this.captureMethodFound = this.settings.getInt("screenshotmethodfound", -1);

        // In dual-pane layouts, show the screenshot list in the right pane
        if (getActivity().findViewById(R.id.fragment_right) != null) {
            // Any fragment already tagged "screenshots" is removed first. A fresh
            // ScreenshotListFragment then replaces whatever the right pane holds, under the same
            // tag that applySettingsChanges looks up.
            Fragment listFragment = getActivity().getSupportFragmentManager().findFragmentByTag("screenshots");
            if (listFragment != null && listFragment.isAdded()) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.remove(listFragment);
                ft.commit();
            }
            FragmentTransaction ft2 = getActivity().getSupportFragmentManager().beginTransaction();
            ft2.replace(R.id.fragment_right, ScreenshotListFragment.newInstance(), "screenshots");
            ft2.commit();
        }

        // Trigger the appropriate follow-up prompt on the main thread
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    boolean showRater;
                    FragmentActivity activity;
                    try {
                        // Prompts appear only when detection succeeded (1), or found nothing (0)
                        // on API 14+. For example, found = 0 on API 10, or found = -1 on a first
                        // run, returns without showing anything.
                        int found = StartFragment.this.settings.getInt("screenshotmethodfound", -1);
                        if (found != 1 && (found != 0 || Build.VERSION.SDK_INT < 14)) {
                            return;
                        }
                        // Both checks always run, but the rater wins. When both return true, only
                        // the rater is shown this time.
                        boolean showSocial = StartFragment.this.socialMedia.shouldShow(StartFragment.this.getActivity());
                        showRater = StartFragment.this.appRater.shouldShow(StartFragment.this.getActivity());
                        if (!showRater && !showSocial) {
                            return;
                        }
                        activity = StartFragment.this.getActivity();
                    } catch (Exception er) {
                        return;
                    }
                    // Before showing, the automatic rater records lastshown and resets
                    // startedinbetween in the "apprater1" store. It then calls show(true), as
                    // opposed to show(false) used by the menu item.
                    if (showRater) {
                        AppRater rater = StartFragment.this.appRater;
                        try {
                            rater.activity = activity;
                            rater.prefs = new Preferences(activity, "apprater1");
                            rater.prefs.putLong("lastshown", System.currentTimeMillis());
                            rater.prefs.putInt("startedinbetween", 0);
                            rater.show(true);
                        } catch (Exception er) {
                            // Fallback when the first attempt throws: it also stores showagain as
                            // false, then writes the same fields and shows again. If prefs itself
                            // failed to build, this second attempt throws too and is silently
                            // dropped.
                            try {
                                rater.prefs.putBoolean("showagain", false);
                                rater.prefs.putLong("lastshown", System.currentTimeMillis());
                                rater.prefs.putInt("startedinbetween", 0);
                                rater.show(true);
                            } catch (Exception er2) {
                            }
                        }
                    } else {
                        // Same sequence as the rater branch, using the "socialmedia1" store. It is
                        // reached only when the rater is not due and the social prompt is.
                        SocialMediaPrompt social = StartFragment.this.socialMedia;
                        try {
                            social.activity = activity;
                            social.prefs = new Preferences(activity, "socialmedia1");
                            social.prefs.putLong("lastshown", System.currentTimeMillis());
                            social.prefs.putInt("startedinbetween", 0);
                            social.show(true);
                        } catch (Exception er) {
                            try {
                                social.prefs.putBoolean("showagain", false);
                                social.prefs.putLong("lastshown", System.currentTimeMillis());
                                social.prefs.putInt("startedinbetween", 0);
                                social.show(true);
                            } catch (Exception er2) {
                            }
                        }
                    }
                }
            });
        } catch (Exception er) {
            // Keep callback resilient if UI-thread invocation fails
        }

        // Count app starts
        try {
            // Number of times the fragment was created. onCreateOptionsMenu reads it with
            // thresholds of more than 5 for promoting rating and more than 8 for promoting ad
            // removal.
            int starts = this.settings.getInt("started_app", 0);
            starts++;
            this.settings.putInt("started_app", starts);
        } catch (Exception er) {
            // Counter persistence failures are non-critical
        } catch (Error er) {
            // Counter persistence failures are non-critical
        }

        // Generate a per-install unique identifier once
        try {
            // A 22-character random id is generated on the first run when none is stored, then
            // reused on every later start.
            String uniqueId = this.settings.getString("unique_id_gen", "");
            if (uniqueId.equals("")) {
                uniqueId = AppUtils.randomString(22);
                this.settings.putString("unique_id_gen", uniqueId);
            }
        } catch (Exception er) {
            // Identifier generation failures are non-critical
        } catch (Error er) {
            // Identifier generation failures are non-critical
        }
    }

    /**
     * Builds the whole view tree in code, with no layout file for the frame. mainLayout holds
     * loadingLayout, which scrolls the detecting and no-method sections, and captureLayout, which
     * holds the capture button and a scrolling holder for the trigger and ics sections. It ends in
     * the loading state and calls checkDeviceChanges. When detection is already known, that call
     * switches the view before it is returned.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Ensure settings store is available
        if (this.settings == null) {
            this.settings = new Preferences(getActivity());
        }

        // Restore cached preferences used across the layout
        this.themeType = this.settings.getString("settings_themetype", "");
        this.language = this.settings.getString("sett_language1", "auto");
        this.settingsSignature = ImageFiles.getScreenshotFolder(getActivity(), this.settings);
        this.captureMethodFound = this.settings.getInt("screenshotmethodfound", -1);

        // The button fills the width with weight 1.
        this.buttonWidth = LinearLayout.LayoutParams.MATCH_PARENT;

        LinearLayout mainLayout = SettingsViews.createLayout(getActivity());

        ScrollView parentScrollView = SettingsViews.createScrollView(getActivity());

        LinearLayout scrollInnerLayout = SettingsViews.createLayout(getActivity());

        // One container serves both the detecting progress and the no-method message;
        // updateViewState chooses which child is visible.
        this.loadingLayout = SettingsViews.createLayout(getActivity());
        this.loadingLayout.setVisibility(View.GONE);
        this.loadingLayout.setGravity(Gravity.CENTER);

        parentScrollView.addView(scrollInnerLayout);
        this.loadingLayout.addView(parentScrollView);

        this.detectingLayout = SettingsViews.createSection(getActivity());
        this.detectingLayout.setVisibility(View.GONE);

        this.noMethodLayout = SettingsViews.createSection(getActivity());
        this.noMethodLayout.setVisibility(View.GONE);

        scrollInnerLayout.addView(this.detectingLayout);
        scrollInnerLayout.addView(this.noMethodLayout);

        View noMethodText = SettingsViews.createMessageView(getActivity(), AppUtils.formatText(getActivity(), getActivity().getString(R.string.no_capture_method_found_txt)));
        this.noMethodLayout.addView(noMethodText);

        // Two-button row shown with the no-method message. The left button starts uninstalling and
        // the right one opens a contact mail.
        View linearRes = inflater.inflate(R.layout.part_twobuttons1, container, false);
        linearRes.setPadding(0, AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10));

        ((Button) linearRes.findViewById(R.id.Button01)).setText(R.string.uninstall);
        ((Button) linearRes.findViewById(R.id.Button01)).setOnClickListener(new UninstallClickListener());

        ((Button) linearRes.findViewById(R.id.Button02)).setText(R.string.contact);

        ((Button) linearRes.findViewById(R.id.Button02)).setOnClickListener(new ContactClickListener());

        this.noMethodLayout.addView(linearRes);
        this.noMethodLayout.setPadding(AppUtils.dpToPx(getActivity(), 5), AppUtils.dpToPx(getActivity(), 5), AppUtils.dpToPx(getActivity(), 5), AppUtils.dpToPx(getActivity(), 5));

        TextView detectingText = SettingsViews.createTextView(getActivity(), getActivity().getString(R.string.detecting) + "...");
        this.detectingLayout.addView(detectingText);
        try {
            // A determinate horizontal bar rather than a spinner. The detection thread sets its
            // max to the number of methods and its progress to the number already tested.
            this.progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
            this.progressBar.setPadding(AppUtils.dpToPx(getActivity(), 5), AppUtils.dpToPx(getActivity(), 5), AppUtils.dpToPx(getActivity(), 5), AppUtils.dpToPx(getActivity(), 5));
            this.detectingLayout.addView(this.progressBar);
        } catch (Exception er) {
            // Progress indicator is optional, keep flow uninterrupted
        } catch (Error er) {
            // Progress indicator is optional, keep flow uninterrupted
        }

        mainLayout.addView(this.loadingLayout);

        this.captureLayout = SettingsViews.createLayout(getActivity());
        this.captureLayout.setVisibility(View.GONE);

        LinearLayout capView = SettingsViews.createSection(getActivity());

        LinearLayout settingsHolder = SettingsViews.createLayout(getActivity());

        // The capture button fills the row with weight 1 and at least 50dp height. Clicks go to
        // CaptureToggleListener.
        this.captureButton = new Button(getActivity());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.buttonWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        this.captureButton.setMinHeight(AppUtils.dpToPx(getActivity(), 50));

        this.captureButton.setLayoutParams(layoutParams);

        this.captureButton.setText(R.string.start_capture);
        this.captureButton.setTextColor(Color.WHITE);
        this.captureButton.setBackgroundResource(ThemeUtils.getDrawableId(getActivity(), "button_stopped"));
        this.captureButton.setOnClickListener(new CaptureToggleListener());

        // Reflects a service that is already running when the screen is rebuilt, so the button
        // offers Stop instead of Start.
        try {
            if (AppUtils.isServiceRunning(getActivity())) {
                this.captureButton.setBackgroundResource(ThemeUtils.getDrawableId(getActivity(), "button_started"));
                this.captureButton.setText(R.string.stop_capture);
            } else {
                this.captureButton.setBackgroundResource(ThemeUtils.getDrawableId(getActivity(), "button_stopped"));
                this.captureButton.setText(R.string.start_capture);
            }
        } catch (Exception er) {
            // Visual state refresh is best-effort only
        }

        capView.addView(this.captureButton);
        capView.setPadding(AppUtils.dpToPx(getActivity(), 5), AppUtils.dpToPx(getActivity(), 5), AppUtils.dpToPx(getActivity(), 5), AppUtils.dpToPx(getActivity(), 5));

        this.settingsContainer = SettingsViews.createLayout(getActivity());
        this.settingsContainer.setGravity(Gravity.CENTER);

        ScrollView scrollView = SettingsViews.createScrollView(getActivity());

        LinearLayout innerLeft = SettingsViews.createLayout(getActivity());

        scrollView.addView(innerLeft);
        this.settingsContainer.addView(scrollView);

        // Both sections start hidden; only updateViewState makes one of them visible.
        this.triggersLayout = SettingsViews.createSection(getActivity());
        this.triggersLayout.setVisibility(View.GONE);
        this.icsLayout = SettingsViews.createSection(getActivity());
        this.icsLayout.setVisibility(View.GONE);

        TextView textView01 = null;
        // A theme-matching divider goes above the first row and after every row, giving a line
        // between each pair of switches.
        if (ThemeUtils.isDarkTheme(getActivity())) {
            this.triggersLayout.addView(inflater.inflate(R.layout.part_divider_horiz_dark, container, false));
        } else {
            this.triggersLayout.addView(inflater.inflate(R.layout.part_divider_horiz_light, container, false));
        }

        // Every trigger row follows the same pattern: inflate the text-and-switch row, set the
        // label, and seed the switch from its preference default. The change listener persists the
        // value and broadcasts it, and a tap anywhere on the row flips the switch.
        View textViewSwitchLayout = inflater.inflate(R.layout.part_textviewswitch1, container, false);
        textViewSwitchLayout.setPadding(0, AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10));
        textView01 = (TextView) textViewSwitchLayout.findViewById(R.id.Text01);
        textView01.setText(R.string.overlay_icon);
        this.overlayIconSwitch = (SwitchCompat) textViewSwitchLayout.findViewById(R.id.Switch01);
        // The overlay icon defaults to off when the preference was never written.
        this.overlayIconSwitch.setChecked(this.settings.getBoolean("sett_overlayicon_enable", false));
        this.overlayIconSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                try {
                    StartFragment.this.settings.putBoolean("sett_overlayicon_enable", arg1);
                    StartFragment.this.sendSettingUpdate("overlayicon");
                    // From API 23 the icon may only be drawn over other apps once the user allows it
                    if (arg1 && Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(StartFragment.this.getActivity())) {
                        // Opens the system screen for this package to allow drawing over other
                        // apps. The stored preference stays true whatever the user decides there.
                        StartFragment.this.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + StartFragment.this.getActivity().getPackageName())));
                    }
                } catch (Exception er) {
                    // UI persistence is non-critical
                }
            }
        });
        // Flipping the switch here fires onCheckedChanged above, so persisting and broadcasting
        // happen in one place for both the row tap and the switch tap.
        textViewSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View arg0) {
                try {
                    StartFragment.this.overlayIconSwitch.setChecked(!StartFragment.this.overlayIconSwitch.isChecked());
                } catch (Exception er) {
                    // Ignore invalid widget state
                } catch (Error er) {
                    // Ignore invalid widget state
                }
            }
        });
        this.triggersLayout.addView(textViewSwitchLayout);

        if (ThemeUtils.isDarkTheme(getActivity())) {
            this.triggersLayout.addView(inflater.inflate(R.layout.part_divider_horiz_dark, container, false));
        } else {
            this.triggersLayout.addView(inflater.inflate(R.layout.part_divider_horiz_light, container, false));
        }

        View textViewSwitchLayout3 = inflater.inflate(R.layout.part_textviewswitch1, container, false);
        textViewSwitchLayout3.setPadding(0, AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10));
        textView01 = (TextView) textViewSwitchLayout3.findViewById(R.id.Text01);
        textView01.setText(R.string.notification_icon);
        this.notificationIconSwitch = (SwitchCompat) textViewSwitchLayout3.findViewById(R.id.Switch01);
        // Unlike the overlay icon, this preference defaults to on.
        this.notificationIconSwitch.setChecked(this.settings.getBoolean("sett_serviceiconclick_enable", true));
        this.notificationIconSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                try {
                    StartFragment.this.settings.putBoolean("sett_serviceiconclick_enable",
                            arg1);
                    StartFragment.this.sendSettingUpdate("notificationicon");
                } catch (Exception er) {
                    // UI persistence is non-critical
                }
            }
        });
        textViewSwitchLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View arg0) {
                try {
                    StartFragment.this.notificationIconSwitch.setChecked(!StartFragment.this.notificationIconSwitch.isChecked());
                } catch (Exception er) {
                    // Ignore invalid widget state
                } catch (Error er) {
                    // Ignore invalid widget state
                }
            }
        });
        this.triggersLayout.addView(textViewSwitchLayout3);

        if (ThemeUtils.isDarkTheme(getActivity())) {
            this.triggersLayout.addView(inflater.inflate(R.layout.part_divider_horiz_dark, container, false));
        } else {
            this.triggersLayout.addView(inflater.inflate(R.layout.part_divider_horiz_light, container, false));
        }

        // The shake row appears only when the device reports a shake sensor. Otherwise the
        // preference is forced off below and shakeSwitch stays null.
        if (AppUtils.hasShakeSensor(getActivity())) {

            View textViewSwitchLayout4 = inflater.inflate(R.layout.part_textviewswitch1, container, false);
            textViewSwitchLayout4.setPadding(0, AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10));
            textView01 = (TextView) textViewSwitchLayout4.findViewById(R.id.Text01);
            textView01.setText(R.string.shake);
            this.shakeSwitch = (SwitchCompat) textViewSwitchLayout4.findViewById(R.id.Switch01);
            this.shakeSwitch.setChecked(this.settings.getBoolean("sett_shake_enable", false));
            this.shakeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    try {
                        StartFragment.this.settings.putBoolean("sett_shake_enable", arg1);
                        StartFragment.this.sendSettingUpdate("shake");
                    } catch (Exception er) {
                        // UI persistence is non-critical
                    } catch (Error er) {
                        // UI persistence is non-critical
                    }

                    try {
                        if (arg1) {
                            // Turning shake on opens a threshold dialog each time until
                            // "set_shake_ewhjifu4" is true. That flag is written only from the
                            // dialog's Close button.
                            boolean alreadyNotify = StartFragment.this.settings.getBoolean("set_shake_ewhjifu4", false);
                            if (!alreadyNotify) {
                                // The seek bar runs from 0 to MAX - MIN and is offset by MIN. A
                                // stored threshold T opens at progress T - MIN, and a released
                                // progress p is saved as p + MIN, so the saved value always stays
                                // within MIN..MAX.
                                AlertDialog.Builder aDialog = StartFragment.this.dialogs.createSeekBarDialog(StartFragment.this.getActivity(),
                                        StartFragment.this.getString(R.string.threshold), StartFragment.this.settings.getInt("sett_shake_threshold1", ShakeThresholds.DEFAULT) - ShakeThresholds.MIN,
                                        ShakeThresholds.MAX - ShakeThresholds.MIN, new SeekBar.OnSeekBarChangeListener() {
                                            @Override
                                            public final void onStopTrackingTouch(SeekBar arg0) {
                                                // The threshold is saved and broadcast only when the
                                                // thumb is released. The other two callbacks do
                                                // nothing, so dragging alone changes nothing.
                                                try {
                                                    int result = arg0.getProgress() + ShakeThresholds.MIN;
                                                    StartFragment.this.settings.putInt("sett_shake_threshold1", result);
                                                    StartFragment.this.sendSettingUpdate("shake");
                                                } catch (Exception er) {
                                                    // Progress persistence failures are non-fatal
                                                } catch (Error er) {
                                                    // Progress persistence failures are non-fatal
                                                }
                                            }

                                            @Override
                                            public final void onStartTrackingTouch(SeekBar seekBar) {
                                            }

                                            @Override
                                            public final void onProgressChanged(SeekBar seekBar,
                                                                                int progress, boolean fromUser) {
                                            }
                                        });

                                // Only the Close button stores the checkbox state. A dialog
                                // dismissed another way leaves the flag unchanged, so the dialog
                                // appears again the next time shake is enabled.
                                aDialog.setNegativeButton(R.string.close,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    StartFragment.this.settings.putBoolean("set_shake_ewhjifu4", StartFragment.this.dialogs.dontShowAgainBox.isChecked());
                                                } catch (Exception er) {
                                                    // Persisting dialog suppression state is best-effort
                                                } catch (Error er) {
                                                    // Persisting dialog suppression state is best-effort
                                                }
                                            }
                                        }
                                );
                                aDialog.show();

                            }
                        }
                    } catch (Exception er) {
                        // Shake configuration prompt must stay resilient
                    } catch (Error er) {
                        // Shake configuration prompt must stay resilient
                    }
                }
            });
            textViewSwitchLayout4.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View arg0) {
                    try {
                        StartFragment.this.shakeSwitch.setChecked(!StartFragment.this.shakeSwitch.isChecked());
                    } catch (Exception er) {
                        // Ignore invalid widget state
                    } catch (Error er) {
                        // Ignore invalid widget state
                    }
                }
            });
            this.triggersLayout.addView(textViewSwitchLayout4);

            if (ThemeUtils.isDarkTheme(getActivity())) {
                this.triggersLayout.addView(inflater.inflate(R.layout.part_divider_horiz_dark, container, false));
            } else {
                this.triggersLayout.addView(inflater.inflate(R.layout.part_divider_horiz_light, container, false));
            }

        } else {
            // A device without the sensor can never keep shake enabled, even if the preference was
            // stored as true earlier.
            this.settings.putBoolean("sett_shake_enable", false);
        }

        // The camera button row appears only when the device reports such a button. Otherwise its
        // preference is forced off.
        if (AppUtils.hasCameraButton(getActivity())) {

            View textViewSwitchLayout7 = inflater.inflate(R.layout.part_textviewswitch1, container, false);
            textViewSwitchLayout7.setPadding(0, AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10));
            textView01 = (TextView) textViewSwitchLayout7.findViewById(R.id.Text01);
            textView01.setText(R.string.camera_button);
            this.cameraButtonSwitch = (SwitchCompat) textViewSwitchLayout7.findViewById(R.id.Switch01);
            this.cameraButtonSwitch.setChecked(this.settings.getBoolean("sett_buttoncamera_enable", false));
            this.cameraButtonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    try {
                        StartFragment.this.settings.putBoolean("sett_buttoncamera_enable", arg1);
                        StartFragment.this.sendSettingUpdate("camera");
                    } catch (Exception er) {
                        // UI persistence is non-critical
                    }
                }
            });
            textViewSwitchLayout7.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View arg0) {
                    try {
                        StartFragment.this.cameraButtonSwitch.setChecked(!StartFragment.this.cameraButtonSwitch.isChecked());
                    } catch (Exception er) {
                        // Ignore invalid widget state
                    } catch (Error er) {
                        // Ignore invalid widget state
                    }
                }
            });
            this.triggersLayout.addView(textViewSwitchLayout7);

            if (ThemeUtils.isDarkTheme(getActivity())) {
                this.triggersLayout.addView(inflater.inflate(R.layout.part_divider_horiz_dark, container, false));
            } else {
                this.triggersLayout.addView(inflater.inflate(R.layout.part_divider_horiz_light, container, false));
            }
        } else {
            try {
                this.settings.putBoolean("sett_buttoncamera_enable", false);
            } catch (Exception er) {
                // Ignore
            }
        }

        // The button combo row exists only on API 14+. The same API check decides elsewhere
        // whether a result of 0 still shows the ics view.
        if (Build.VERSION.SDK_INT >= 14) {

            View textViewSwitchLayout5 = inflater.inflate(R.layout.part_textviewswitch1, container, false);
            textViewSwitchLayout5.setPadding(0, AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10));
            textView01 = (TextView) textViewSwitchLayout5.findViewById(R.id.Text01);
            textView01.setText(R.string.button_combo);
            this.buttonComboSwitch = (SwitchCompat) textViewSwitchLayout5.findViewById(R.id.Switch01);
            // Defaults to on, like the notification icon.
            this.buttonComboSwitch.setChecked(this.settings.getBoolean("sett_folderlistener_enable", true));
            this.buttonComboSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    try {
                        StartFragment.this.settings.putBoolean("sett_folderlistener_enable", arg1);
                        StartFragment.this.sendSettingUpdate("folderlistener");
                    } catch (Exception er) {
                        // UI persistence is non-critical
                    }

                    try {
                        if (arg1) {
                            // Enabling the combo shows the how-to text once, until
                            // "set_folderlistener_w4tr3" is stored true from the Close button.
                            // This follows the same pattern as the shake dialog.
                            boolean alreadyNotify = StartFragment.this.settings.getBoolean("set_folderlistener_w4tr3", false);
                            if (!alreadyNotify) {
                                AlertDialog.Builder aDialog = StartFragment.this.dialogs.createMessageDialog(StartFragment.this.getActivity(),
                                        StartFragment.this.getActivity().getString(R.string.button_combo),
                                        AppUtils.formatText(StartFragment.this.getActivity(), StartFragment.this.getActivity().getString(R.string.ics_howto_take_screenshot_txt)));

                                aDialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        try {
                                            StartFragment.this.settings.putBoolean("set_folderlistener_w4tr3", StartFragment.this.dialogs.dontShowAgainBox.isChecked());
                                        } catch (Exception er) {
                                            // Persisting dialog suppression state is best-effort
                                        } catch (Error er) {
                                            // Persisting dialog suppression state is best-effort
                                        }
                                    }
                                });
                                aDialog.show();

                            }
                        }
                    } catch (Exception er) {
                        // Combo setup prompt must not interrupt flow
                    } catch (Error er) {
                        // Combo setup prompt must not interrupt flow
                    }
                }
            });

            textViewSwitchLayout5.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View arg0) {
                    try {
                        StartFragment.this.buttonComboSwitch.setChecked(!StartFragment.this.buttonComboSwitch.isChecked());
                    } catch (Exception er) {
                        // Ignore invalid widget state
                    } catch (Error er) {
                        // Ignore invalid widget state
                    }
                }
            });
            this.triggersLayout.addView(textViewSwitchLayout5);

            if (ThemeUtils.isDarkTheme(getActivity())) {
                this.triggersLayout.addView(inflater.inflate(R.layout.part_divider_horiz_dark, container, false));
            } else {
                this.triggersLayout.addView(inflater.inflate(R.layout.part_divider_horiz_light, container, false));
            }

        } else {
            // Below API 14 this trigger is forced off because the row is not offered.
            this.settings.putBoolean("sett_folderlistener_enable", false);
        }

        // The power connect/disconnect row is added on every device, without any hardware or API
        // check.
        View textViewSwitchLayout9 = inflater.inflate(R.layout.part_textviewswitch1, container, false);
        textViewSwitchLayout9.setPadding(0, AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10));
        textView01 = (TextView) textViewSwitchLayout9.findViewById(R.id.Text01);
        textView01.setText(R.string.power_connect_disconnect);
        this.powerSwitch = (SwitchCompat) textViewSwitchLayout9.findViewById(R.id.Switch01);
        this.powerSwitch.setChecked(this.settings.getBoolean("sett_power_enable", false));
        this.powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                try {
                    StartFragment.this.settings.putBoolean("sett_power_enable", arg1);
                    StartFragment.this.sendSettingUpdate("power");
                } catch (Exception er) {
                    // UI persistence is non-critical
                }
            }
        });

        textViewSwitchLayout9.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View arg0) {
                try {
                    StartFragment.this.powerSwitch.setChecked(!StartFragment.this.powerSwitch.isChecked());
                } catch (Exception er) {
                    // Ignore invalid widget state
                } catch (Error er) {
                    // Ignore invalid widget state
                }
            }
        });
        this.triggersLayout.addView(textViewSwitchLayout9);

        if (ThemeUtils.isDarkTheme(getActivity())) {
            this.triggersLayout.addView(inflater.inflate(R.layout.part_divider_horiz_dark, container, false));
        } else {
            this.triggersLayout.addView(inflater.inflate(R.layout.part_divider_horiz_light, container, false));
        }

        // Content of the ics section: the how-to text and a bold hint that it only works while the
        // capture service is started.
        TextView icsTextView01 = SettingsViews.createTextView(getActivity(), AppUtils.formatText(getActivity(), getActivity().getString(R.string.ics_howto_take_screenshot_txt)));
        this.icsLayout.addView(icsTextView01);

        // The leading newline separates the hint from the how-to text above it.
        this.icsHintText = SettingsViews.createTextView(getActivity(), "\n" + AppUtils.formatText(getActivity(), getActivity().getString(R.string.only_works_if_capture_service_started)));
        this.icsLayout.addView(this.icsHintText);
        try {
            this.icsHintText.setTypeface(Typeface.DEFAULT_BOLD);
        } catch (Exception er) {
            // Skip styling when typeface is unavailable
        }
        try {
            // The hint starts hidden when the service already runs. toggleCaptureService hides it
            // on start and shows it again on stop.
            if (AppUtils.isServiceRunning(getActivity())) {
                this.icsHintText.setVisibility(View.GONE);
            }
        } catch (Exception er) {
            // Visibility update is best-effort
        }

        innerLeft.addView(this.triggersLayout);
        innerLeft.addView(this.icsLayout);
        innerLeft.setPadding(AppUtils.dpToPx(getActivity(), 5), AppUtils.dpToPx(getActivity(), 5), AppUtils.dpToPx(getActivity(), 5), AppUtils.dpToPx(getActivity(), 5));

        settingsHolder.addView(this.settingsContainer);

        this.captureLayout.addView(capView);
        this.captureLayout.addView(settingsHolder);

        // Start in the loading state. checkDeviceChanges then runs detectCaptureMethod
        // synchronously, which replaces this state at once when the stored result is 0 or 1.
        updateViewState("loading");

        checkDeviceChanges();


        // captureLayout is added after detection has set its visibility. The views already exist
        // at that point, so the order does not affect what is shown.
        mainLayout.addView(this.captureLayout);

        return mainLayout;
    }

    /**
     * Hides every section first, so exactly one combination is visible. "loading" shows the
     * detecting progress. "triggers" and "ics" show the capture button with their own section.
     * "none" and any unknown type show the no-method message. The settings container is aligned to
     * the top for the trigger list and centred again for the ics text.
     */
    private void updateViewState(String type) {
        try {
            this.loadingLayout.setVisibility(View.GONE);
            this.noMethodLayout.setVisibility(View.GONE);
            this.detectingLayout.setVisibility(View.GONE);
            this.captureLayout.setVisibility(View.GONE);
            this.triggersLayout.setVisibility(View.GONE);
            this.icsLayout.setVisibility(View.GONE);

            if (type.equals("loading")) {
                this.loadingLayout.setVisibility(View.VISIBLE);
                this.detectingLayout.setVisibility(View.VISIBLE);
            } else if (type.equals("triggers")) {
                this.settingsContainer.setGravity(Gravity.TOP);
                this.captureLayout.setVisibility(View.VISIBLE);
                this.triggersLayout.setVisibility(View.VISIBLE);

            } else if (type.equals("ics")) {
                this.settingsContainer.setGravity(Gravity.CENTER);
                this.captureLayout.setVisibility(View.VISIBLE);
                this.icsLayout.setVisibility(View.VISIBLE);

            } else if (type.equals("none")) {
                this.loadingLayout.setVisibility(View.VISIBLE);
                this.noMethodLayout.setVisibility(View.VISIBLE);
            } else {
                this.loadingLayout.setVisibility(View.VISIBLE);
                this.noMethodLayout.setVisibility(View.VISIBLE);
            }
            // The menu is rebuilt after every state change because its rate and remove-ads items
            // depend on the detection result.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        if (Build.VERSION.SDK_INT >= 11) {
                            getActivity().supportInvalidateOptionsMenu();
                        }
                    } catch (Exception er) {
                    }
                }
            });

        } catch (Exception er) {
            // Visibility update is best-effort
        }
    }
    /**
     * Tells the host activity that detection has a final result. The cast throws when the host is
     * not viewStart1, and the catch then skips the call.
     */
    private void notifyActivity() {
        try {
            viewStart1 parentActivity = (viewStart1) getActivity();
            if (parentActivity != null) {
                parentActivity.onCaptureMethodChecked();
            }
        } catch (Exception er) {
            // Activity-level hooks are optional
        }
    }

    /**
     * Each time the menu is prepared, it is rebuilt from scratch through onCreateOptionsMenu, so
     * the items follow the current preferences.
     */
    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        MenuInflater inflater = ((ActionBarActivity) getActivity()).getMenuInflater();

        onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            // Items 1 to 6 are removed before being added again. Without this, the repeated call
            // from onPrepareOptionsMenu would duplicate every item.
            menu.removeItem(1);
            menu.removeItem(2);
            menu.removeItem(3);
            menu.removeItem(4);
            menu.removeItem(5);
            menu.removeItem(6);

            Context context = getActivity();

            MenuItemCompat.setShowAsAction(menu.add(0, 1, 0,
                            R.string.settings)
                            .setIcon(R.drawable.ic_action_settings_dark),
                    MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            // The screenshots item is added only in single-pane layouts. In dual-pane layouts the
            // list is already visible in the right pane.
            if (getActivity().findViewById(R.id.fragment_right) == null) {
                MenuItemCompat.setShowAsAction(menu.add(0, 2, 0,
                                R.string.screenshots)
                                .setIcon(R.drawable.ic_action_picture_dark),
                        MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }

            try {
                // Rate and remove-ads items need the same condition as the automatic prompts in
                // onCreate: detection succeeded, or found nothing on API 14+.
                int captureMethodFound = this.settings.getInt("screenshotmethodfound", -1);
                boolean canContinue = false;
                if (captureMethodFound == 1) {
                    canContinue = true;
                } else if (captureMethodFound == 0 && Build.VERSION.SDK_INT >= 14) {
                    canContinue = true;
                }
                if (canContinue) {
                    // Rating is promoted to the action bar after more than 5 starts if neither
                    // "apprater1" nor "apprater1_temp" records a rate click. Remove ads then goes
                    // to the overflow for the free edition. Example: started_app = 6 and no click
                    // gives rate as IF_ROOM, remove ads as text only.
                    if (this.settings.getInt("started_app", 0) > 5
                            && !new Preferences(context, "apprater1").getBoolean("didclickrate", false)
                            && !new Preferences(context, "apprater1_temp").getBoolean("didclickrate", false)) {
                        MenuItemCompat.setShowAsAction(menu.add(0, 3, 0,
                                        R.string.rate_five_stars)
                                        .setIcon(R.drawable.ic_action_good_dark),
                                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                        if (LicenseUtils.isFreeVersion(context)) {
                            MenuItemCompat.setShowAsAction(menu.add(0, 5, 0,
                                            R.string.remove_ads)
                                            .setIcon(R.drawable.ic_action_cancel_dark),
                                    MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                        }
                    } else {
                        // Otherwise, remove ads is promoted in the free edition after more than 8
                        // starts without a buy click in "appbuy1" or "appbuy1_temp", and rate
                        // drops to the overflow. Example: started_app = 3 promotes neither item,
                        // since 3 is not above 5 or 8.
                        try {
                            if (LicenseUtils.isFreeVersion(context)) {
                                if (this.settings.getInt("started_app", 0) > 8
                                        && !new Preferences(context, "appbuy1").getBoolean("didclickbuy", false)
                                        && !new Preferences(context, "appbuy1_temp").getBoolean("didclickbuy", false)) {
                                    MenuItemCompat.setShowAsAction(menu.add(0, 5, 0,
                                                    R.string.remove_ads)
                                                    .setIcon(R.drawable.ic_action_cancel_dark),
                                            MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                                } else {
                                    MenuItemCompat.setShowAsAction(menu.add(0, 5, 0,
                                                    R.string.remove_ads)
                                                    .setIcon(R.drawable.ic_action_cancel_dark),
                                            MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                                }
                            }
                        } catch (Exception er) {
                        }
                        MenuItemCompat.setShowAsAction(menu.add(0, 3, 0,
                                        R.string.rate_five_stars)
                                        .setIcon(R.drawable.ic_action_good_dark),
                                MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    }
                }
            } catch (Exception er) {
                // Ignore errors when showing extra actions
            }

            // Social media and contact always sit in the overflow, whatever the detection result.
            MenuItemCompat.setShowAsAction(menu.add(0, 4, 0,
                            R.string.social_media)
                            .setIcon(R.drawable.ic_action_favorite_dark),
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            MenuItemCompat.setShowAsAction(menu.add(0, 6, 0,
                            R.string.contact)
                            .setIcon(R.drawable.ic_action_email_dark),
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } catch (Exception er) {
            // Ignore errors when building the menu
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Items 1 to 6 report handled even when their action fails inside its own try block. Only
        // unknown ids, or an exception escaping the switch, fall through to the superclass.
        boolean handled = true;
        try {
            switch (item.getItemId()) {
                case 1:
                    // In dual-pane layouts settings opens as a dialog fragment tagged
                    // "settingsdialog". In single-pane layouts viewSettings opens for a result,
                    // which comes back under settingsRequestCode.
                    try {
                        if (getActivity().findViewById(R.id.fragment_right) != null) {
                            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("settingsdialog");
                            if (prev != null && prev.isAdded()) {
                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                ft.remove(prev);
                                ft.commit();
                            }
                            SettingsFragment newFragment = SettingsFragment.newInstance();
                            newFragment.show(getActivity().getSupportFragmentManager(), "settingsdialog");
                        } else {
                            startActivityForResult(new Intent(getActivity(), viewSettings.class), settingsRequestCode);
                        }
                    } catch (Exception er) {
                    }
                    break;
                // Single-pane only: opens viewStart2, the activity added for the screenshot list
                // when there is no right pane.
                case 2:
                    try {
                        startActivity(new Intent(getActivity(), viewStart2.class));
                    } catch (Exception er) {
                    }
                    break;
                case 3:
                    try {
                        // The manual rater uses the "apprater1_temp" store and show(false). This
                        // keeps it apart from the automatic prompt's "apprater1" store, and the
                        // menu checks "didclickrate" in both stores.
                        AppRater rater = this.appRater;
                        FragmentActivity activity = getActivity();
                        rater.activity = activity;
                        rater.prefs = new Preferences(activity, "apprater1_temp");
                        rater.show(false);
                    } catch (Exception er) {
                    }
                    break;
                case 4:
                    try {
                        // The manual social prompt uses its own "socialmedia_temp" store, separate
                        // from the automatic "socialmedia1".
                        SocialMediaPrompt social = this.socialMedia;
                        FragmentActivity activity = getActivity();
                        social.activity = activity;
                        social.prefs = new Preferences(activity, "socialmedia_temp");
                        social.show(false);
                    } catch (Exception er) {
                    }
                    break;
                case 5:
                    // This call has no inner try. An exception from it reaches the outer catch,
                    // which hands the item to the superclass.
                    this.removeAds.purchase(getActivity());
                    break;
                case 6:
                    try {
                        sendContactEmail(getActivity());
                    } catch (Exception er) {
                    }
                    break;
                default:
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
        } catch (Exception e) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
    /**
     * A cancelled result is ignored for both request codes. The
     * settings result triggers applySettingsChanges. The projection consent is kept in the fields
     * before the toggle so that toggleCaptureService can pass it on. The resultCode parameter
     * shadows the field of the same name.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == this.settingsRequestCode) {
                if (resultCode != Activity.RESULT_CANCELED) {
                    applySettingsChanges();
                }
            } else if (requestCode == this.projectionRequestCode) {
                if (resultCode != Activity.RESULT_CANCELED) {
                    this.resultCode = resultCode;
                    this.resultData = data;
                    // The consent was already stored in the fields above. This call now starts
                    // serviceAll with those extras, because the service is not running when the
                    // consent request was made.
                    toggleCaptureService();
                }
            }
        } catch (Exception er) {
            // Catch all to avoid crashes whenever possible
        } catch (Error er) {
            // Catch all to avoid crashes whenever possible
        }
    }

    /**
     * Called after the settings screen returns. A changed theme or language restarts the host
     * activity by finishing it and relaunching its own intent, and a theme change also sends an
     * "overlayicon" update to a running service. Without a restart, it reruns detection if the
     * stored result differs from the cached one, and refreshes the right-pane list if the
     * screenshot folder changed.
     */
    @SuppressLint("NewApi")
    public final void applySettingsChanges() {
        try {
            boolean restart = false;
            if (!this.themeType.equals(this.settings.getString("settings_themetype", ""))) {
                restart = true;
                try {
                    sendSettingUpdate("overlayicon");
                } catch (Exception er) {
                } catch (Error er) {
                }
            }
            if (!this.language.equals(this.settings.getString("sett_language1", "auto"))) {
                restart = true;
            }

            if (restart) {
                // The intent is read before finish() so that the same launch intent recreates the
                // activity, and this fragment with it, under the new theme or language.
                Intent intent = getActivity().getIntent();
                getActivity().finish();
                getActivity().startActivity(intent);
            } else {
                // Settings may reset the detection value, so checkDeviceChanges runs again and
                // updates the view to match.
                if (this.captureMethodFound != this.settings.getInt("screenshotmethodfound", -1)) {
                    this.captureMethodFound = this.settings.getInt("screenshotmethodfound", -1);
                    checkDeviceChanges();
                }
                // Only dual-pane layouts hosted by viewStart1 refresh the list in place.
                // Single-pane layouts show the list in a separate activity.
                if (!this.settingsSignature.equals(ImageFiles.getScreenshotFolder(getActivity(), this.settings))) {
                    this.settingsSignature = ImageFiles.getScreenshotFolder(getActivity(), this.settings);
                    if (getActivity().findViewById(R.id.fragment_right) != null) {
                        if (getActivity() instanceof viewStart1) {
                            viewStart1 parentActivity = (viewStart1) getActivity();
                            Fragment listFragment = parentActivity.getSupportFragmentManager().findFragmentByTag("screenshots");
                            ((ScreenshotListFragment) listFragment).refresh();
                        }
                    }
                }
            }
        } catch (Exception er) {
        }
    }

    /**
     * Broadcasts only while the service runs. The action is the current edition's package name
     * plus ".action", with extras type "updatesettings", the changed area in "what", and "start"
     * as the sender. When the service is stopped, the preference write alone is kept.
     */
    public final void sendSettingUpdate(String what) {
        try {
            if (AppUtils.isServiceRunning(getActivity())) {
                String current = LicenseUtils.getPackageNameForEdition(getActivity(), "current");
                Intent broadCastIntent = new Intent(current + ".action");
                broadCastIntent.putExtra("type", "updatesettings");
                broadCastIntent.putExtra("what", what);
                broadCastIntent.putExtra("req_from", "start");
                getActivity().sendBroadcast(broadCastIntent);
            }
        } catch (Exception er) {
        }
    }

    /**
     * Despite its name, this method does not request any permission. When the result is 0 on API
     * 14+ and the service is stopped, it shows the how-to dialog before starting, unless
     * "mssg_icssdahu3" is true. Continue stores the checkbox and toggles. Every other case,
     * including a failure while building the dialog, toggles directly, so it also stops a running
     * service.
     */
    public final void requestCapturePermission() {
        try {
            int captureMethodFound = this.settings.getInt("screenshotmethodfound", -1);
            if (captureMethodFound == 0 && Build.VERSION.SDK_INT >= 14 && !AppUtils.isServiceRunning(getActivity())) {
                try {
                    boolean doNotNotify = this.settings.getBoolean("mssg_icssdahu3", false);
                    if (!doNotNotify) {
                        AlertDialog.Builder aDialog = this.dialogs.createMessageDialog(getActivity(), getActivity().getString(R.string.information),
                                AppUtils.formatText(getActivity(), getString(R.string.ics_howto_take_screenshot_txt)));

                        aDialog.setPositiveButton(R.string._continue, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface arg0, int arg1) {
                                try {
                                    boolean doNotNotify = StartFragment.this.dialogs.dontShowAgainBox.isChecked();
                                    StartFragment.this.settings.putBoolean("mssg_icssdahu3", doNotNotify);

                                    StartFragment.this.toggleCaptureService();
                                } catch (Exception er) {
                                }
                            }
                        });

                        try {
                            // A cancelable dialog closed without Continue neither starts the
                            // service nor stores the checkbox.
                            aDialog.setCancelable(true);
                        } catch (Exception er) {
                        }
                        try {
                            aDialog.show();
                        } catch (Exception er) {
                        }
                    } else {
                        toggleCaptureService();
                    }
                } catch (Exception er) {
                    toggleCaptureService();
                }
            } else {
                toggleCaptureService();
            }
        } catch (Exception er) {
        }
    }

    /**
     * Starts serviceAll when it is not running, otherwise stops it, and updates the button and
     * hint to match. The start branch returns early, so the host's onCaptureServiceToggled is only
     * called after a stop. A failed startService is swallowed, and the button still switches to
     * the started look.
     */
    public final void toggleCaptureService() {
        try {
            try {
                if (!AppUtils.isServiceRunning(getActivity())) {
                    Intent startIntent = new Intent(getActivity(), serviceAll.class);
                    try {
                        if (Build.VERSION.SDK_INT >= 21) {
                            // Only the "noroot17" method on API 21+ receives the stored consent as
                            // "result-code" and "data" extras. Other methods start the service
                            // without them.
                            String method = this.settings.getString("sett_capturemethod_type", "noroot16");
                            if (method.equals("noroot17")) {
                                startIntent.putExtra("result-code", this.resultCode);
                                startIntent.putExtra("data", this.resultData);
                            }
                        }
                    } catch (Exception er) {
                    } catch (Error er) {
                    }
                    try {
                        getActivity().startService(startIntent);
                    } catch (Exception er) {
                    }
                    this.captureButton.setBackgroundResource(ThemeUtils.getDrawableId(getActivity(), "button_started"));
                    this.captureButton.setText(R.string.stop_capture);
                    this.icsHintText.setVisibility(View.GONE);
                    return;
                }
                try {
                    getActivity().stopService(new Intent(getActivity(), serviceAll.class));
                } catch (Exception er) {
                }
                this.captureButton.setBackgroundResource(ThemeUtils.getDrawableId(getActivity(), "button_stopped"));
                this.captureButton.setText(R.string.start_capture);
            } catch (Exception er) {
                // If anything fails while stopping, the method returns before showing the hint or
                // calling the host.
                return;
            }
            try {
                this.icsHintText.setVisibility(View.VISIBLE);
            } catch (Exception er) {
            }
        } catch (Error er) {
            return;
        }
        try {
            if (getActivity() instanceof viewStart1) {
                viewStart1 parentActivity = (viewStart1) getActivity();
                parentActivity.onCaptureServiceToggled();
            }
        } catch (Exception er) {
        } catch (Error er) {
        }
    }

    /**
     * The package URI is built from the Java package of viewStart1. API 14+ uses
     * ACTION_UNINSTALL_PACKAGE and older versions ACTION_DELETE, and a failure to start either is
     * ignored.
     */
    @SuppressLint("InlinedApi")
    public static void uninstallApp(Context context) {
        try {
            Uri packageUri = Uri.parse("package:" + viewStart1.class.getPackage().getName());
            Intent uninstallIntent = null;
            if (Build.VERSION.SDK_INT >= 14) {
                uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
            } else {
                uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
            }
            context.startActivity(uninstallIntent);
        } catch (Exception er) {
        }
    }

    /**
     * Opens a chooser for an email addressed to the edition's contact address. The subject is the
     * edition's app name, then " - ", then the contact label, and the body is two blank lines.
     */
    public static void sendContactEmail(Context context) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{LicenseUtils.getContactEmail(context)});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, LicenseUtils.getAppNameForEdition(context, "current") + " - " + context.getString(R.string.contact));
            sendIntent.putExtra(Intent.EXTRA_TEXT, "\n\n");
            sendIntent.setType("message/rfc822");
            // The message/rfc822 type offers only apps that handle that mail type, and the chooser
            // lets the user pick one.
            context.startActivity(Intent.createChooser(sendIntent,
                    context.getString(R.string.contact)));
        } catch (Exception er) {
        }
    }

    /**
     * Resets "screenshotmethodfound" to -1 when the device changed since the last check, so
     * detection runs again, and then always calls detectCaptureMethod. The first run only records
     * the current values. Example: "getlastsdk" holds 19 and the device now reports 21, so 21 is
     * stored and the result becomes -1.
     */
    private void checkDeviceChanges() {
        // A changed SDK level invalidates the detected capture method
        try {
            int oldSdk = this.settings.getInt("getlastsdk", -1);
            if (oldSdk == -1) {
                this.settings.putInt("getlastsdk", Build.VERSION.SDK_INT);
            } else {
                if (oldSdk != Build.VERSION.SDK_INT) {
                    this.settings.putInt("getlastsdk", Build.VERSION.SDK_INT);
                    this.settings.putInt("screenshotmethodfound", -1);
                }
            }
        } catch (Exception er) {
        }

        // So does a changed root state
        try {
            // Root state is stored as 1 or 0 in "getlastroot". Example: stored 0 but now rooted
            // stores 1 and clears the result; unchanged state leaves both keys alone.
            boolean isRooted = RootChecker.isRooted(getActivity());
            int oldRoot = this.settings.getInt("getlastroot", -1);
            if (oldRoot != -1) {
                if (isRooted && oldRoot != 1) {
                    this.settings.putInt("getlastroot", 1);
                    this.settings.putInt("screenshotmethodfound", -1);
                }
                if (!isRooted && oldRoot != 0) {
                    this.settings.putInt("getlastroot", 0);
                    this.settings.putInt("screenshotmethodfound", -1);
                }
            } else {
                if (isRooted) {
                    this.settings.putInt("getlastroot", 1);
                } else {
                    this.settings.putInt("getlastroot", 0);
                }
            }
        } catch (Exception er) {
        }


        try {
            detectCaptureMethod();
        } catch (Exception er) {
        }
    }

    /**
     * Acts on the stored result. For -1 it tests the methods on a background thread, then calls
     * itself again on the UI thread to take the 0 or 1 path. For 0 it turns the triggers off and
     * shows the ics or none view. For 1 it shows the trigger switches. The host is notified only
     * for 0 and 1, once the result is final.
     */
    public final void detectCaptureMethod() {
        try {
            int method = this.settings.getInt("screenshotmethodfound", -1);
            try {
                this.captureMethodFound = method;
            } catch (Exception er) {
            }
            if (method == -1) {
                try {
                    getActivity().setProgressBarIndeterminateVisibility(true);
                } catch (Exception er) {
                } catch (Error er) {
                }
                try {
                    // Try each capture method in the background until one yields a usable image
                    this.detectionThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Short pause before the first test capture; all of the test loop
                                // runs off the UI thread.
                                Thread.sleep(500);

                                final String filePath = ImageFiles.getCaptureFolder(StartFragment.this.getActivity(), StartFragment.this.settings);

                                StartFragment.this.captureMethods.clear();
                                StartFragment.this.testedMethods.clear();

                                // The list is replaced with a fresh one from getAll, after the old
                                // contents were cleared.
                                StartFragment.this.captureMethods = CaptureMethods.getAll();

                                Iterator<String> it = StartFragment.this.captureMethods.iterator();
                                String succMethod = "";
                                while (it.hasNext()) {
                                    String method = it.next();

                                    // Each method writes the test file "tempteststart.png" into
                                    // the capture folder, in the preferred image format. A method
                                    // counts only if it returns "ok" and the loaded image is not
                                    // blank.
                                    String[] res = CaptureMethods.capture(StartFragment.this.getActivity(), method, filePath, "tempteststart.png", StartFragment.this.settings.getString("sett_imageformat", "png"), null);

                                    StartFragment.this.testedMethods.add(method);

                                    if (res != null) {
                                        if (res[0].equals("ok")) {
                                            // The test image is decoded within a 100dp box, enough
                                            // to check for blankness, and recycled right after the
                                            // check.
                                            Bitmap bitmap = ImageFiles.loadBitmap((filePath + "tempteststart.png"), AppUtils.dpToPx(StartFragment.this.getActivity(), 100), AppUtils.dpToPx(StartFragment.this.getActivity(), 100));
                                            boolean valid = false;
                                            if (bitmap != null) {
                                                if (!ImageFiles.isBlank(bitmap)) {
                                                    valid = true;
                                                }
                                            }
                                            if (bitmap != null) {
                                                bitmap.recycle();
                                            }
                                            if (valid) {
                                                succMethod = method;
                                                // The first working method ends the loop. The
                                                // per-method progress update below is skipped for
                                                // it, and the final update sets the bar to full.
                                                break;
                                            }
                                        }
                                    }
                                    // After each failed method the bar shows tested over total.
                                    // Example: 3 of 7 methods tried gives progress 3 with max 7.
                                    StartFragment.this.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public final void run() {
                                            try {
                                                if (StartFragment.this.progressBar != null) {
                                                    StartFragment.this.progressBar.setMax(captureMethods.size());
                                                    StartFragment.this.progressBar.setProgress(StartFragment.this.testedMethods.size());
                                                }
                                            } catch (Exception er) {
                                            }
                                        }
                                    });
                                }

                                StartFragment.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        try {
                                            if (StartFragment.this.progressBar != null) {
                                                StartFragment.this.progressBar.setMax(captureMethods.size());
                                                StartFragment.this.progressBar.setProgress(captureMethods.size());
                                            }
                                        } catch (Exception er) {
                                        }
                                    }
                                });

                                // If no method succeeded the result becomes 0. Otherwise it
                                // becomes 1 and the winning method is stored as
                                // "sett_capturemethod_type", which toggleCaptureService and
                                // CaptureToggleListener read later.
                                if (succMethod.equals("")) {
                                    StartFragment.this.settings.putInt("screenshotmethodfound", 0);
                                } else {
                                    StartFragment.this.settings.putInt("screenshotmethodfound", 1);
                                    StartFragment.this.settings.putString("sett_capturemethod_type", succMethod);

                                }
                                StartFragment.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        try {
                                            // Re-entering on the UI thread now finds 0 or 1
                                            // stored, so the matching view is shown and the host
                                            // notified. If an exception hit earlier, nothing was
                                            // stored, the result stays -1, and the next check
                                            // retries.
                                            detectCaptureMethod();
                                        } catch (Exception er) {
                                        }
                                    }
                                });
                            } catch (Exception er) {
                            }

                            // Runs after the try block, whether detection succeeded or failed, so
                            // the title-bar spinner turned on above is always hidden again.
                            try {
                                StartFragment.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        try {
                                            StartFragment.this.getActivity().setProgressBarIndeterminateVisibility(false);
                                        } catch (Exception er) {
                                        } catch (Error er) {
                                        }
                                    }
                                });
                            } catch (Exception er) {
                            }
                        }
                    });

                    this.detectionThread.start();
                } catch (Exception er) {
                }
            } else if (method == 0) {

                try {
                    // With no working method, overlay, notification icon, shake, power, light and
                    // proximity triggers are all turned off, each in its own try so one failure
                    // does not stop the rest.
                    this.settings.putBoolean("sett_overlayicon_enable", false);
                } catch (Exception er) {
                }
                try {
                    this.settings.putBoolean("sett_serviceiconclick_enable", false);
                } catch (Exception er) {
                }
                try {
                    this.settings.putBoolean("sett_shake_enable", false);
                } catch (Exception er) {
                }
                try {
                    this.settings.putBoolean("sett_power_enable", false);
                } catch (Exception er) {
                }
                try {
                    this.settings.putBoolean("sett_light_enable", false);
                } catch (Exception er) {
                }
                try {
                    this.settings.putBoolean("sett_proximity_enable", false);
                } catch (Exception er) {
                }

                // On API 14+ the ics instructions remain usable. Below that, the combo trigger is
                // also turned off, the no-method view is shown, and a running service is stopped.
                if (Build.VERSION.SDK_INT >= 14) {
                    updateViewState("ics");
                } else {
                    try {
                        this.settings.putBoolean("sett_folderlistener_enable", false);
                    } catch (Exception er) {
                    }
                    updateViewState("none");

                    if (AppUtils.isServiceRunning(getActivity())) {
                        try {
                            getActivity().stopService(new Intent(getActivity(), serviceAll.class));
                        } catch (Exception er) {
                        }
                    }
                }
                notifyActivity();
            } else if (method == 1) {
                // A working method found earlier shows the trigger switches; they are not reset.
                updateViewState("triggers");
                notifyActivity();
            }
        } catch (Exception er) {
        }
    }

    /**
     * Click handler of the Uninstall button in the no-method view.
     */
    final class UninstallClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View arg0) {
            uninstallApp(getActivity());
        }
    }

    /**
     * Click handler of the Contact button in the no-method view.
     */
    final class ContactClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View arg0) {
            sendContactEmail(getActivity());
        }
    }

    /**
     * While the service runs, a click goes through requestCapturePermission, which then stops it.
     * When the service is stopped, the "noroot17" method on API 21+ first asks for screen capture
     * consent, and onActivityResult starts the service once it is granted. Every other method goes
     * to requestCapturePermission. If the running check throws, the click is treated as a start.
     */
    final class CaptureToggleListener implements View.OnClickListener {
        @SuppressLint("NewApi")
        @Override
        public final void onClick(View v) {
            try {
                if (AppUtils.isServiceRunning(StartFragment.this.getActivity())) {
                    StartFragment.this.requestCapturePermission();
                    return;
                }
            } catch (Exception er) {
            } catch (Error er) {
            }
            try {
                if (Build.VERSION.SDK_INT >= 21) {
                    String method = StartFragment.this.settings.getString("sett_capturemethod_type", "noroot16");
                    if (method.equals("noroot17")) {
                        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) StartFragment.this.getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        StartFragment.this.startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), StartFragment.this.projectionRequestCode);
                    } else {
                        StartFragment.this.requestCapturePermission();
                    }
                } else {
                    StartFragment.this.requestCapturePermission();
                }
            } catch (Exception er) {
            } catch (Error er) {
            }
        }

    }
}
