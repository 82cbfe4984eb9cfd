/*
 * Builds a scrollable settings screen, shown either as a dialog or embedded in an activity. Each
 * row reads its starting state from Preferences and writes every change back at once. The only
 * exceptions are the save folder and filename text fields, which are stored in onDestroy just
 * before the shared fields are set to null. Each spinner pairs a label array with a value array at
 * the same index: its listener maps the chosen label to a value, and a loop run at build time maps
 * the stored value to a spinner position. detectCaptureMethod tries each capture method on a
 * worker thread, posts progress to the UI thread and lets the user choose among the methods that
 * produced a non-blank image. inDialog decides whether the ad banner is loaded and driven by the
 * lifecycle callbacks.
 */
package com.quadetra.screenshotnew;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quadetra.screenshotnew.util.AdHelper;
import com.quadetra.screenshotnew.util.LicenseUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Its fields are shared by onCreateView, the listeners it installs, onDestroy and the detection
 * thread, so a field nulled in onDestroy must not be used by a listener that can still fire.
 */
public final class SettingsFragment extends android.support.v4.app.DialogFragment {
    AdHelper adManager;
    LinearLayout customLayout;
    /**
     * Holds the browse dialog so its Cancel button can dismiss it; stays null until Browse is
     * first pressed and is reset to null in onDestroy.
     */
    AlertDialog folderDialog = null;
    /**
     * One browser object is reused for every Browse press: SaveLocationListener overwrites its
     * context, result, start path and views each time, and onDestroy clears it and drops the
     * reference.
     */
    DialogFactory folderBrowser = new DialogFactory();
    EditText filenameEdit;
    EditText folderEdit;
    TextView methodText;
    /**
     * Created only when the timeout section is built (methodFound == 1), so the timeout listener
     * checks it for null before changing its visibility.
     */
    View countdownView;
    Thread captureThread;
    CaptureProgress progress;
    Preferences prefs;
    int matchParent = ViewGroup.LayoutParams.MATCH_PARENT;
    /**
     * Starts at -1 until onCreateView reads "screenshotmethodfound"; the value 1 adds the timeout
     * and countdown rows, and detection stores 1 after a pick or 0 when nothing works.
     */
    int methodFound = -1;
    String[] themeNames = null;
    String[] themeValues = null;
    /**
     * Single-entry placeholders; onCreateView replaces both arrays with the full language list
     * before any spinner uses them.
     */
    String[] languageNames = {"Auto"};
    String[] languageValues = {"auto"};
    /**
     * Each names array runs in step with its values array, index for index, and onCreateView swaps
     * in translated labels in the same order, so an entry added to one array needs a matching
     * entry in the other.
     */
    String[] imageFormatNames = {"Auto", "PNG", "JPG"};
    String[] imageFormatValues = {"auto", "png", "jpg"};
    String[] rotateNames = {"Nothing", "-90 degrees", "90 degrees", "180 degrees"};
    /**
     * Rotation in degrees, stored as an int under "sett_screenshot_rotate"; "90 degrees" at index
     * 2 maps to 90.
     */
    int[] rotateValues = {0, -90, 90, 180};
    String[] switchColorsNames = {"Nothing", "Switch red and green", "Switch green and blue", "Switch blue and red"};
    /**
     * The empty string means no channel swap and is also the default read back from prefs, so a
     * fresh install shows "Nothing" at position 0.
     */
    String[] switchColorsValues = {"", "r-g", "g-b", "b-r"};
    /**
     * 18 labels matching the 18 second values below; the localized array built in onCreateView
     * keeps the same count and order.
     */
    String[] timeoutNames = {"0 seconds", "1 second", "2 seconds", "3 seconds", "4 seconds", "5 seconds", "10 seconds", "15 seconds", "20 seconds", "25 seconds", "30 seconds", "45 seconds", "60 seconds", "90 seconds", "120 seconds", "180 seconds", "240 seconds", "300 seconds"};
    int[] timeoutValues = {0, 1, 2, 3, 4, 5, 10, 15, 20, 25, 30, 45, 60, 90, 120, 180, 240, 300};
    /**
     * Set only in onCreateDialog, which runs before onCreateView when the fragment is shown as a
     * dialog, so the banner code and the ad lifecycle calls see the right value.
     */
    boolean inDialog = false;
    /**
     * These lists are filled on the detection thread and read by runnables posted to the UI
     * thread; foundMethods is replaced outright by the result of CaptureMethods.getAll.
     */
    ArrayList<String> foundMethods = new ArrayList<>();
    ArrayList<String> testedMethods = new ArrayList<>();
    ArrayList<MethodResult> methodResults = new ArrayList<>();

    /**
     * Empty arguments Bundle; the fragment takes its state from Preferences, not from arguments.
     */
    static SettingsFragment newInstance() {
        SettingsFragment frag = new SettingsFragment();
        frag.setArguments(new Bundle());
        return frag;
    }

    /**
     * progress is created fresh each time, while prefs and adManager are built only when absent;
     * onCreateView repeats the same null guards before it uses either one.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progress = new CaptureProgress(getActivity());
        if (prefs == null) {
            prefs = new Preferences(getActivity());
        }
        if (adManager == null) {
            adManager = new AdHelper(getActivity());
        }
        setHasOptionsMenu(true);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Marks dialog mode before the view is built, so onCreateView skips the banner and
        // onStart, onResume and onDestroy leave the ad manager alone.
        inDialog = true;
        // The title must be dropped before the dialog's content is set, which is why this
        // happens right after creation.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Builds the whole screen in code. An outer vertical layout holds a weighted scroll view and
     * the ad container, and every section is appended to the inner layout in the order it appears
     * on screen.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (prefs == null) {
            prefs = new Preferences(getActivity());
        }
        if (adManager == null) {
            adManager = new AdHelper(getActivity());
        }
        matchParent = ViewGroup.LayoutParams.MATCH_PARENT;
        // Read once per view build; detection changing this value later does not add the timeout
        // rows until the view is created again.
        methodFound = prefs.get("screenshotmethodfound", -1);
        // The translated labels replace the English defaults in the same slot order, which keeps
        // the index lookup into switchColorsValues, rotateValues and timeoutValues correct.
        switchColorsNames = new String[]{getString(R.string.nothing), getString(R.string.red) + " - " + getString(R.string.green), getString(R.string.green) + " - " + getString(R.string.blue), getString(R.string.blue) + " - " + getString(R.string.red)};
        rotateNames = new String[]{getString(R.string.nothing), "-90°", "90°", "180°"};
        timeoutNames = new String[]{"0 " + getString(R.string.seconds), getString(R.string.one_second), "2 " + getString(R.string.seconds), "3 " + getString(R.string.seconds), "4 " + getString(R.string.seconds), "5 " + getString(R.string.seconds), "10 " + getString(R.string.seconds), "15 " + getString(R.string.seconds), "20 " + getString(R.string.seconds), "25 " + getString(R.string.seconds), "30 " + getString(R.string.seconds), "45 " + getString(R.string.seconds), "60 " + getString(R.string.seconds), "90 " + getString(R.string.seconds), "120 " + getString(R.string.seconds), "180 " + getString(R.string.seconds), "240 " + getString(R.string.seconds), "300 " + getString(R.string.seconds)};
        imageFormatNames = new String[]{getString(R.string.auto), "PNG", "JPG"};
        // customLayout holds the save-location and filename rows so the Custom storage switch can
        // hide or show them as a group.
        customLayout = SettingsViews.createLayout(getActivity());
        LinearLayout linearLayout = SettingsViews.createLayout(getActivity());
        ScrollView sv = SettingsViews.createScrollView(getActivity());
        // A height of 0 with weight 1 makes the scroll view take all height left over by the ad
        // container, which has weight 0 and wraps its content.
        sv.setLayoutParams(new LinearLayout.LayoutParams(matchParent, 0, 1.0f));
        LinearLayout linearLayout2 = SettingsViews.createLayout(getActivity());
        sv.addView(linearLayout2);
        linearLayout.addView(sv);

        linearLayout2.addView(SettingsViews.createHeader(getActivity(), getActivity().getString(R.string.general)));
        // Switch rows share one pattern: the switch starts from the stored boolean, its change
        // listener writes the new value, and a tap anywhere on the row flips the switch, which
        // runs that same listener, so the preference is written in only one place.
        final View pill = inflater.inflate(R.layout.part_textviewswitch2, container, false);
        ((TextView) pill.findViewById(R.id.Text01)).setText(R.string.notification_icon);
        ((SwitchCompat) pill.findViewById(R.id.Switch01)).setChecked(prefs.get("sett_notificationicon_show", true));
        ((SwitchCompat) pill.findViewById(R.id.Switch01)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                try {
                    prefs.put("sett_notificationicon_show", isChecked);
                    // Of the switches on this screen, only the notification icon switch also
                    // broadcasts the change, so a running capture service can apply it right away.
                    sendSettingUpdate("notificationicon");
                } catch (Exception e) {
                }
            }
        });
        pill.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                try {
                    ((SwitchCompat) pill.findViewById(R.id.Switch01)).setChecked(!((SwitchCompat) pill.findViewById(R.id.Switch01)).isChecked());
                } catch (Exception | Error e2) {
                }
            }
        });
        linearLayout2.addView(pill);
        final View pill2 = inflater.inflate(R.layout.part_textviewswitch2, container, false);
        ((TextView) pill2.findViewById(R.id.Text01)).setText(R.string.save_silently);
        ((SwitchCompat) pill2.findViewById(R.id.Switch01)).setChecked(prefs.get("sett_savesilently", false));
        ((SwitchCompat) pill2.findViewById(R.id.Switch01)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                try {
                    prefs.put("sett_savesilently", isChecked);
                } catch (Exception e) {
                }
            }
        });
        pill2.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                try {
                    ((SwitchCompat) pill2.findViewById(R.id.Switch01)).setChecked(!((SwitchCompat) pill2.findViewById(R.id.Switch01)).isChecked());
                } catch (Exception | Error e2) {
                }
            }
        });
        linearLayout2.addView(pill2);
        final View pill3 = inflater.inflate(R.layout.part_textviewswitch2, container, false);
        ((TextView) pill3.findViewById(R.id.Text01)).setText(R.string.start_on_boot);
        ((SwitchCompat) pill3.findViewById(R.id.Switch01)).setChecked(prefs.get("sett_startonboot", false));
        ((SwitchCompat) pill3.findViewById(R.id.Switch01)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                try {
                    prefs.put("sett_startonboot", isChecked);
                } catch (Exception e) {
                }
            }
        });
        pill3.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                try {
                    ((SwitchCompat) pill3.findViewById(R.id.Switch01)).setChecked(!((SwitchCompat) pill3.findViewById(R.id.Switch01)).isChecked());
                } catch (Exception | Error e2) {
                }
            }
        });
        linearLayout2.addView(pill3);

        linearLayout2.addView(SettingsViews.createDivider(getActivity()));
        // Layout Theme //
        final TextView layoutHeader = SettingsViews.createHeader(getActivity(),
                getActivity().getString(R.string.layout));
        layoutHeader.setFocusable(true);
        layoutHeader.setFocusableInTouchMode(true);
        linearLayout2.addView(layoutHeader);
        // ##--* Theme Type Spinner *--## //
        linearLayout2.addView(SettingsViews.createLabel(getActivity(),
                getActivity().getString(R.string.theme)));
        // The theme labels and values are added in pairs, label first. A getString failure throws
        // before that pair's label is added, so the catch leaves both lists the same length with
        // only the entries added so far.
        ArrayList<String> tmpL = new ArrayList<>();
        ArrayList<String> tmpLV = new ArrayList<>();
        try {
            tmpL.add(getActivity().getString(R.string._default));
            tmpLV.add("default");
            tmpL.add(getActivity().getString(R.string.color_grey));
            tmpLV.add("dark_grey_1");
            tmpL.add(getActivity().getString(R.string.color_red));
            tmpLV.add("light_red_1");
            tmpL.add(getActivity().getString(R.string.color_green));
            tmpLV.add("light_green_1");
            tmpL.add(getActivity().getString(R.string.color_orange));
            tmpLV.add("light_orange_1");
            tmpL.add(getActivity().getString(R.string.color_blackandwhite));
            tmpLV.add("light_bw_1");
            tmpL.add(getActivity().getString(R.string.color_pink));
            tmpLV.add("light_pink_1");
            tmpL.add(getActivity().getString(R.string.color_yellow));
            tmpLV.add("light_yellow_1");
            tmpL.add(getActivity().getString(R.string.color_purple));
            tmpLV.add("light_purple_1");
            tmpL.add(getActivity().getString(R.string.color_brown));
            tmpLV.add("light_brown_1");
        } catch (Exception | Error e2) {
        }
        themeNames = tmpL.toArray(new String[0]);
        themeValues = tmpLV.toArray(new String[0]);
        Spinner themeSpinner = SettingsViews.createSpinner(getActivity(), themeNames);
        linearLayout2.addView(themeSpinner);
        themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                try {
                    // Maps the selected label, not the position, back to its value by scanning for
                    // the first equal name; choosing the third label stores "light_red_1". A
                    // Spinner also reports its first selection after layout, so the value of the
                    // item on show at that moment gets stored.
                    TextView ve = (TextView) v;
                    int a = 0;
                    while (a < themeNames.length) {
                        if (themeNames[a].equals(ve.getText())) {
                            String svalue = themeValues[a];
                            prefs.put("settings_themetype", svalue);
                            break;
                        }
                        a++;
                    }
                } catch (Exception e2) {
                }
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Maps the stored value to a spinner position: "light_green_1" matches index 3 and is
        // selected. The default "" matches no entry, so the spinner stays at position 0.
        int a2 = 0;
        try {
            while (true) {
                if (a2 >= themeValues.length) {
                    break;
                } else if (themeValues[a2].equals(prefs.get("settings_themetype", ""))) {
                    themeSpinner.setSelection(a2);
                    break;
                } else {
                    a2++;
                }
            }
        } catch (Exception e) {
        }

        linearLayout2.addView(SettingsViews.createDivider(getActivity()));
        // Layout Theme //
        // Language //
        linearLayout2.addView(SettingsViews.createLabel(getActivity(),
                getActivity().getString(R.string.language)));
        ArrayList<String> tmpL2 = new ArrayList<>();
        ArrayList<String> tmpLV2 = new ArrayList<>();
        // Each label is the locale code plus a translated language name, and each value is the
        // code stored under "sett_language1"; some codes carry a region suffix, such as "pt_PT".
        try {
            tmpL2.add(getString(R.string.auto));
            tmpLV2.add("auto");
            tmpL2.add("AR: " + getString(R.string.lang_ar));
            tmpLV2.add("ar");
            tmpL2.add("CS: " + getString(R.string.lang_cs));
            tmpLV2.add("cs");
            tmpL2.add("DA: " + getString(R.string.lang_da));
            tmpLV2.add("da");
            tmpL2.add("DE: " + getString(R.string.lang_de));
            tmpLV2.add("de");
            tmpL2.add("EN: " + getString(R.string.lang_en));
            tmpLV2.add("en");
            tmpL2.add("EN_GB: " + getString(R.string.lang_en_gb));
            tmpLV2.add("en_GB");
            tmpL2.add("ES: " + getString(R.string.lang_es));
            tmpLV2.add("es");
            tmpL2.add("ES_ES: " + getString(R.string.lang_es_es));
            tmpLV2.add("es_ES");
            tmpL2.add("FI: " + getString(R.string.lang_fi));
            tmpLV2.add("fi");
            tmpL2.add("FR: " + getString(R.string.lang_fr));
            tmpLV2.add("fr");
            tmpL2.add("HI: " + getString(R.string.lang_hi));
            tmpLV2.add("hi");
            tmpL2.add("HU: " + getString(R.string.lang_hu));
            tmpLV2.add("hu");
            tmpL2.add("IN: " + getString(R.string.lang_in));
            tmpLV2.add("in");
            tmpL2.add("IT: " + getString(R.string.lang_it));
            tmpLV2.add("it");
            tmpL2.add("IW: " + getString(R.string.lang_iw));
            tmpLV2.add("iw");
            tmpL2.add("JA: " + getString(R.string.lang_ja));
            tmpLV2.add("ja");
            tmpL2.add("KO: " + getString(R.string.lang_ko));
            tmpLV2.add("ko");
            tmpL2.add("MS: " + getString(R.string.lang_ms));
            tmpLV2.add("ms");
            tmpL2.add("NO: " + getString(R.string.lang_no));
            tmpLV2.add("no");
            tmpL2.add("NL: " + getString(R.string.lang_nl));
            tmpLV2.add("nl");
            tmpL2.add("PL: " + getString(R.string.lang_pl));
            tmpLV2.add("pl");
            tmpL2.add("PT: " + getString(R.string.lang_pt));
            tmpLV2.add("pt");
            tmpL2.add("PT_PT: " + getString(R.string.lang_pt_pt));
            tmpLV2.add("pt_PT");
            tmpL2.add("RO: " + getString(R.string.lang_ro));
            tmpLV2.add("ro");
            tmpL2.add("RU: " + getString(R.string.lang_ru));
            tmpLV2.add("ru");
            tmpL2.add("SK: " + getString(R.string.lang_sk));
            tmpLV2.add("sk");
            tmpL2.add("SV: " + getString(R.string.lang_sv));
            tmpLV2.add("sv");
            tmpL2.add("TH: " + getString(R.string.lang_th));
            tmpLV2.add("th");
            tmpL2.add("TR: " + getString(R.string.lang_tr));
            tmpLV2.add("tr");
            tmpL2.add("VI: " + getString(R.string.lang_vi));
            tmpLV2.add("vi");
            tmpL2.add("ZH_CN: " + getString(R.string.lang_zh_cn));
            tmpLV2.add("zh_CN");
            tmpL2.add("zh_TW: " + getString(R.string.lang_zh_tw));
            tmpLV2.add("zh_TW");
        } catch (Exception e2) {
        }
        try {
            languageNames = tmpL2.toArray(new String[0]);
            languageValues = tmpLV2.toArray(new String[0]);
        } catch (Exception e3) {
        }
        Spinner languageSpinner = SettingsViews.createSpinner(getActivity(), languageNames);
        linearLayout2.addView(languageSpinner);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                try {
                    TextView ve = (TextView) v;
                    int a = 0;
                    while (a < languageNames.length) {
                        if (languageNames[a].equals(ve.getText())) {
                            String svalue = languageValues[a];
                            prefs.put("sett_language1", svalue);
                            break;
                        }
                        a++;
                    }
                } catch (Exception e2) {
                }
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The default "auto" matches index 0, so a fresh install shows the Auto entry.
        int a3 = 0;
        try {
            while (true) {
                if (a3 >= languageValues.length) {
                    break;
                } else if (languageValues[a3].equals(prefs.get("sett_language1", "auto"))) {
                    languageSpinner.setSelection(a3);
                    break;
                } else {
                    a3++;
                }
            }
        } catch (Exception e) {
        }
        // Language //
        // Screenshot adjustments //
        linearLayout2.addView(SettingsViews.createDivider(getActivity()));
        linearLayout2.addView(SettingsViews.createHeader(getActivity(),
                getActivity().getString(R.string.screenshot_adjustments)));
        //-// Switch colors //-//
        linearLayout2.addView(SettingsViews.createLabel(getActivity(),
                getString(R.string.switch_colors)));
        // Unlike the theme and language lists, this spinner uses the field arrays, with labels
        // translated in onCreateView and values fixed by the declaration.
        Spinner switchColorsSpinner = SettingsViews.createSpinner(getActivity(), switchColorsNames);
        linearLayout2.addView(switchColorsSpinner);
        switchColorsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                try {
                    TextView ve = (TextView) v;
                    int a = 0;
                    while (a < switchColorsNames.length) {
                        if (switchColorsNames[a].equals(ve.getText())) {
                            String svalue = switchColorsValues[a];
                            prefs.put("sett_screenshot_switchcolors", svalue);
                            break;
                        }
                        a++;
                    }
                } catch (Exception e2) {
                }
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A stored "r-g" matches index 1; the default "" matches index 0, "Nothing".
        int a4 = 0;
        try {
            while (true) {
                if (a4 >= switchColorsValues.length) {
                    break;
                } else if (switchColorsValues[a4].equals(prefs.get("sett_screenshot_switchcolors", ""))) {
                    switchColorsSpinner.setSelection(a4);
                    break;
                } else {
                    a4++;
                }
            }
        } catch (Exception e) {
        }

        linearLayout2.addView(SettingsViews.createDivider(getActivity()));
        // Rotate //
        linearLayout2.addView(SettingsViews.createLabel(getActivity(),
                getString(R.string.rotate)));
        Spinner rotateSpinner = SettingsViews.createSpinner(getActivity(), rotateNames);
        linearLayout2.addView(rotateSpinner);
        rotateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                try {
                    TextView ve = (TextView) v;
                    int a = 0;
                    while (a < rotateNames.length) {
                        if (rotateNames[a].equals(ve.getText())) {
                            // Stored as an int, so the start-up loop below compares with == rather
                            // than equals; "-90°" at index 1 stores -90.
                            int svalue = rotateValues[a];
                            prefs.put("sett_screenshot_rotate", svalue);
                            break;
                        }
                        a++;
                    }
                } catch (Exception e2) {
                }
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
            }
        });
        int a5 = 0;
        try {
            while (true) {
                if (a5 >= rotateValues.length) {
                    break;
                } else if (rotateValues[a5] == prefs.get("sett_screenshot_rotate", 0)) {
                    rotateSpinner.setSelection(a5);
                    break;
                } else {
                    a5++;
                }
            }
        } catch (Exception e) {
        }
        // Rotate //

        linearLayout2.addView(SettingsViews.createDivider(getActivity()));
        // Another switch row of the same pattern, for the date-and-time setting under screenshot
        // adjustments.
        final View pill4 = inflater.inflate(R.layout.part_textviewswitch2, container, false);
        ((TextView) pill4.findViewById(R.id.Text01)).setText(getString(R.string.date_and_time));
        ((SwitchCompat) pill4.findViewById(R.id.Switch01)).setChecked(prefs.get("sett_screenshot_text_datetime", false));
        ((SwitchCompat) pill4.findViewById(R.id.Switch01)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                try {
                    prefs.put("sett_screenshot_text_datetime", isChecked);
                } catch (Exception e) {
                }
            }
        });
        pill4.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                try {
                    ((SwitchCompat) pill4.findViewById(R.id.Switch01)).setChecked(!((SwitchCompat) pill4.findViewById(R.id.Switch01)).isChecked());
                } catch (Exception | Error e2) {
                }
            }
        });
        linearLayout2.addView(pill4);
        // Screenshot adjustments //
        // Timeout //
        if (methodFound == 1) {
            // The timeout spinner and countdown switch exist only when a capture method has been
            // confirmed (methodFound == 1); otherwise countdownView stays null and the timeout
            // cannot be changed here.
            linearLayout2.addView(SettingsViews.createDivider(getActivity()));
            linearLayout2.addView(SettingsViews.createHeader(getActivity(),
                    getActivity().getString(R.string.timeout)));
            Spinner timeoutSpinner = SettingsViews.createSpinner(getActivity(), timeoutNames);
            linearLayout2.addView(timeoutSpinner);
            timeoutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public final void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                    try {
                        TextView ve = (TextView) v;
                        int a = 0;
                        while (a < timeoutNames.length) {
                            // Label match as in the other spinners. Once a match is found every
                            // path breaks out of the loop, and only a mismatch advances the index.
                            if (timeoutNames[a].equals(ve.getText())) {
                                int svalue = timeoutValues[a];
                                prefs.put("sett_timeout", svalue);
                                try {
                                    if (countdownView != null) {
                                        // A zero timeout hides the countdown row and any other
                                        // timeout shows it; "5 seconds" at index 5 stores 5 and
                                        // makes the row visible. countdownView is assigned further
                                        // down in this method, and the null check covers a
                                        // callback that comes before that.
                                        if (svalue == 0) {
                                            countdownView.setVisibility(View.GONE);
                                        } else {
                                            countdownView.setVisibility(View.VISIBLE);
                                        }
                                        break;
                                    } else {
                                        break;
                                    }
                                } catch (Exception e2) {
                                    break;
                                }
                            } else {
                                a++;
                            }
                        }
                    } catch (Exception e2) {
                    }
                }

                @Override
                public final void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The stored seconds are matched against timeoutValues; a stored 10 selects index 6. A
            // value not in the list leaves position 0, "0 seconds".
            int a6 = 0;
            try {
                while (true) {
                    if (a6 >= timeoutValues.length) {
                        break;
                    } else if (timeoutValues[a6] == prefs.get("sett_timeout", 0)) {
                        timeoutSpinner.setSelection(a6);
                        break;
                    } else {
                        a6++;
                    }
                }
            } catch (Exception e) {
            }
            // Countdown //
            countdownView = inflater.inflate(R.layout.part_textviewswitch2, container, false);
            ((TextView) countdownView.findViewById(R.id.Text01)).setText(R.string.countdown);
            ((SwitchCompat) countdownView.findViewById(R.id.Switch01)).setChecked(prefs.get("sett_countdown", true));
            ((SwitchCompat) countdownView.findViewById(R.id.Switch01)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // Stores the countdown choice; this row's visibility follows the timeout value,
                // both here at build time and in the timeout listener.
                @Override
                public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    try {
                        prefs.put("sett_countdown", isChecked);
                    } catch (Exception e) {
                    }
                }
            });
            linearLayout2.addView(countdownView);
            try {
                // Matches the starting visibility to the stored timeout, so a 0 timeout hides the
                // row even before the spinner reports its first selection.
                if (prefs.get("sett_timeout", 0) == 0) {
                    countdownView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }
        }
        linearLayout2.addView(SettingsViews.createDivider(getActivity()));
        linearLayout2.addView(SettingsViews.createHeader(getActivity(),
                getActivity().getString(R.string.storage)));
        // Besides storing the flag, the Custom storage switch shows or hides customLayout, which
        // holds the save location and filename rows.
        final View pill5 = inflater.inflate(R.layout.part_textviewswitch2, container, false);
        ((TextView) pill5.findViewById(R.id.Text01)).setText(R.string.custom);
        ((SwitchCompat) pill5.findViewById(R.id.Switch01)).setChecked(prefs.get("sett_save_custom", true));
        ((SwitchCompat) pill5.findViewById(R.id.Switch01)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                try {
                    prefs.put("sett_save_custom", isChecked);
                } catch (Exception e) {
                }
                try {
                    if (isChecked) {
                        customLayout.setVisibility(View.VISIBLE);
                    } else {
                        customLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                }
            }
        });
        pill5.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                try {
                    ((SwitchCompat) pill5.findViewById(R.id.Switch01)).setChecked(!((SwitchCompat) pill5.findViewById(R.id.Switch01)).isChecked());
                } catch (Exception | Error e2) {
                }
            }
        });
        linearLayout2.addView(pill5);
        // Applies the stored flag at build time; a missing preference counts as true, so the
        // custom rows start visible.
        try {
            if (!prefs.get("sett_save_custom", true)) {
                customLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        customLayout.addView(SettingsViews.createDivider(getActivity()));
        customLayout.addView(SettingsViews.createLabel(getActivity(),
                getActivity().getString(R.string.save_location)));
        View pill6 = inflater.inflate(R.layout.part_edittextbutton1, container, false);
        folderEdit = (EditText) pill6.findViewById(R.id.EditText01);
        // The field starts from the folder ImageFiles reports for these prefs. What the user types
        // is stored only when the fragment is destroyed, or set here by the browse dialog.
        String foldername = ImageFiles.getScreenshotFolder(getActivity(), prefs);
        folderEdit.setText(foldername);
        ((Button) pill6.findViewById(R.id.Button01)).setText(R.string.browse);
        ((Button) pill6.findViewById(R.id.Button01)).setOnClickListener(new SaveLocationListener());
        customLayout.addView(pill6);
        customLayout.addView(SettingsViews.createDivider(getActivity()));
        customLayout.addView(SettingsViews.createLabel(getActivity(),
                getActivity().getString(R.string.filename)));
        View row = inflater.inflate(R.layout.part_edittextbutton1, container, false);
        filenameEdit = (EditText) row.findViewById(R.id.EditText01);
        // The default name pattern uses %...% placeholders, which AppUtils.fillFileName replaces
        // when a name is built.
        filenameEdit.setText(prefs.get("sett_ssfilename", "%year%_%month%_%day%_%hour%.%minute%.%second%"));
        ((Button) row.findViewById(R.id.Button01)).setText(R.string.help);
        ((Button) row.findViewById(R.id.Button01)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The Help button previews the name the current pattern would produce right now
                // and lists each placeholder with its present value.
                String filename = filenameEdit.getText().toString();
                try {
                    Calendar cdt = Calendar.getInstance();
                    // Previews the counter's next value without storing it: a stored counter of 7
                    // shows as 8.
                    int r = prefs.get("sett_incrementalcounter", 0) + 1;
                    filename = AppUtils.fillFileName(filename, cdt, r);
                    String format = prefs.get("sett_imageformat", "png");
                    String fileformat;
                    // Only "jpg" gives a .jpg extension; "png" and "auto" both preview as .png.
                    if (format.equals("jpg")) {
                        fileformat = ".jpg";
                    } else {
                        fileformat = ".png";
                    }
                    // The placeholder list below reads the same Calendar snapshot used for the
                    // preview; MONTH is zero-based, so one is added, and each part is passed a "0"
                    // fill and a width to padLeft.
                    filename += fileformat;
                    // message
                    AppUtils.showInfoDialog(getActivity(), getString(R.string.information),
                            getString(R.string.filename) + ":\n" + filename + "\n\n" +
                                    "%year% - " + AppUtils.padLeft(cdt.get(Calendar.YEAR) + "", "0", 4) + "\n" +
                                    "%month% - " + AppUtils.padLeft((cdt.get(Calendar.MONTH) + 1) + "", "0", 2) + "\n" +
                                    "%day% - " + AppUtils.padLeft(cdt.get(Calendar.DAY_OF_MONTH) + "", "0", 2) + "\n" +
                                    "%hour% - " + AppUtils.padLeft(cdt.get(Calendar.HOUR_OF_DAY) + "", "0", 2) + "\n" +
                                    "%minute% - " + AppUtils.padLeft(cdt.get(Calendar.MINUTE) + "", "0", 2) + "\n" +
                                    "%second% - " + AppUtils.padLeft(cdt.get(Calendar.SECOND) + "", "0", 2) + "\n" +
                                    "%dayofyear% - " + AppUtils.padLeft(cdt.get(Calendar.DAY_OF_YEAR) + "", "0", 3) + "\n" +
                                    "%millisecond% - " + AppUtils.padLeft(cdt.get(Calendar.MILLISECOND) + "", "0", 3) + "\n" +
                                    "%weekofyear% - " + AppUtils.padLeft(cdt.get(Calendar.WEEK_OF_YEAR) + "", "0", 2) + "\n" +
                                    "%incrementalcounter% - " + r
                    );
                } catch (Exception e2) {
                }
            }
        });
        customLayout.addView(row);
        // customLayout is added to the scrolling content only after all of its rows are in place.
        linearLayout2.addView(customLayout);
        // Storage //
        linearLayout2.addView(SettingsViews.createDivider(getActivity()));
        // Save format //
        linearLayout2.addView(SettingsViews.createHeader(getActivity(),
                getActivity().getString(R.string.image_format)));
        Spinner imageFormatSpinner = SettingsViews.createSpinner(getActivity(), imageFormatNames);
        linearLayout2.addView(imageFormatSpinner);
        imageFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                try {
                    TextView ve = (TextView) v;
                    int a = 0;
                    while (a < imageFormatNames.length) {
                        if (imageFormatNames[a].equals(ve.getText())) {
                            String svalue = imageFormatValues[a];
                            prefs.put("sett_imageformat", svalue);
                            break;
                        }
                        a++;
                    }
                } catch (Exception e2) {
                }
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The stored format defaults to "png", which matches index 1, so a fresh install shows PNG
        // instead of Auto.
        int a7 = 0;
        try {
            while (true) {
                if (a7 >= imageFormatValues.length) {
                    break;
                } else if (imageFormatValues[a7].equals(prefs.get("sett_imageformat", "png"))) {
                    imageFormatSpinner.setSelection(a7);
                    break;
                } else {
                    a7++;
                }
            }
        } catch (Exception e) {
        }

        linearLayout2.addView(SettingsViews.createDivider(getActivity()));
        linearLayout2.addView(SettingsViews.createHeader(getActivity(), getActivity().getString(R.string.notification)));
        // Toast //
        final View pill7 = inflater.inflate(R.layout.part_textviewswitch2, container, false);
        ((TextView) pill7.findViewById(R.id.Text01)).setText(R.string.toast);
        ((SwitchCompat) pill7.findViewById(R.id.Switch01)).setChecked(prefs.get("sett_notification_toast", false));
        ((SwitchCompat) pill7.findViewById(R.id.Switch01)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                try {
                    prefs.put("sett_notification_toast", isChecked);
                } catch (Exception e) {
                }
            }
        });
        pill7.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                try {
                    ((SwitchCompat) pill7.findViewById(R.id.Switch01)).setChecked(!((SwitchCompat) pill7.findViewById(R.id.Switch01)).isChecked());
                } catch (Exception | Error e2) {
                }
            }
        });
        linearLayout2.addView(pill7);
        try {
            // The vibrate row is added only when a method has been confirmed and the stored method
            // type is not "noroot5"; if no type is stored, "noroot16" is used in the check.
            if (prefs.get("screenshotmethodfound", -1) == 1 && !prefs.get("sett_capturemethod_type", "noroot16").equals("noroot5")) {
                final View pill8 = inflater.inflate(R.layout.part_textviewswitch2, container, false);
                ((TextView) pill8.findViewById(R.id.Text01)).setText(R.string.vibrate);
                ((SwitchCompat) pill8.findViewById(R.id.Switch01)).setChecked(prefs.get("sett_notification_vibrate", true));
                ((SwitchCompat) pill8.findViewById(R.id.Switch01)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        try {
                            prefs.put("sett_notification_vibrate", isChecked);
                        } catch (Exception e) {
                        }
                    }
                });
                pill8.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        try {
                            ((SwitchCompat) pill8.findViewById(R.id.Switch01)).setChecked(!((SwitchCompat) pill8.findViewById(R.id.Switch01)).isChecked());
                        } catch (Exception | Error e2) {
                        }
                    }
                });
                linearLayout2.addView(pill8);
            }
        } catch (Exception e) {
        }
        // Toast //
        linearLayout2.addView(SettingsViews.createDivider(getActivity()));
        // Other //
        linearLayout2.addView(SettingsViews.createHeader(getActivity(), getActivity().getString(R.string.other)));
        // Reset messages //
        View pill9 = inflater.inflate(R.layout.part_textviewbutton1, container, false);
        ((TextView) pill9.findViewById(R.id.TextView01)).setText(getString(R.string.don_t_show_again));
        ((Button) pill9.findViewById(R.id.Button01)).setText(R.string.reset);
        ((Button) pill9.findViewById(R.id.Button01)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Clears a fixed set of flags, each in its own try so one failed write does not
                // stop the rest, and then confirms with a toast.
                try {
                    prefs.put("mssg_dodel3fe", false);
                } catch (Exception e) {
                }
                try {
                    prefs.put("mssg_sendeertre", false);
                } catch (Exception e) {
                }
                try {
                    prefs.put("mssg_zipnamesdfo4t4", false);
                } catch (Exception e) {
                }
                try {
                    prefs.put("mssg_icssdahu3", false);
                } catch (Exception e) {
                }
                try {
                    prefs.put("set_shake_ewhjifu4", false);
                } catch (Exception e) {
                }
                try {
                    prefs.put("set_folderlistener_w4tr3", false);
                } catch (Exception e) {
                }
                try {
                    Toast.makeText(getActivity(), getString(R.string.done) + "!", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            }
        });
        linearLayout2.addView(pill9);
        // Reset messages //
        linearLayout2.addView(SettingsViews.createDivider(getActivity()));
        linearLayout2.addView(SettingsViews.createHeader(getActivity(), getActivity().getString(R.string.screenshot_method)));
        View pill10 = inflater.inflate(R.layout.part_textviewbutton1, container, false);
        // methodText is kept in a field so the detection dialog can refresh it after the user
        // picks a method.
        methodText = (TextView) pill10.findViewById(R.id.TextView01);
        String root = "";
        // AppUtils.isRootMethod decides whether " (root)" is added after the method label.
        if (AppUtils.isRootMethod(prefs.get("sett_capturemethod_type", "noroot16"))) {
            root = " (root)";
        }
        methodText.setText(getString(R.string.method) + " " + AppUtils.methodLabel(prefs.get("sett_capturemethod_type", "noroot16")) + root);
        ((Button) pill10.findViewById(R.id.Button01)).setText(R.string.detect);
        ((Button) pill10.findViewById(R.id.Button01)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                try {
                    detectCaptureMethod();
                } catch (Exception e) {
                }
            }
        });
        linearLayout2.addView(pill10);
        // A 5 dp padding on all four sides, converted to pixels for this device.
        linearLayout2.setPadding(AppUtils.dpToPx(getActivity(), 5), AppUtils.dpToPx(getActivity(), 5), AppUtils.dpToPx(getActivity(), 5), AppUtils.dpToPx(getActivity(), 5));
        // Weight 0 with wrap-content height lets the banner keep its own height below the scroll
        // view, which takes the rest.
        LinearLayout bot_adContainer = SettingsViews.createLayout(getActivity());
        bot_adContainer.setLayoutParams(new LinearLayout.LayoutParams(matchParent, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
        try {
            // The banner is loaded only outside dialog mode and paused at once; onResume resumes
            // it and onDestroy destroys it, under the same inDialog check.
            if (!inDialog) {
                adManager.loadBanner(getActivity(), bot_adContainer, "banner_bottom_settingspage");
                adManager.pause();
            }
        } catch (Exception e2) {
        }
        linearLayout.addView(bot_adContainer);
        return linearLayout;
    }

    /**
     * Tells a running capture service that one setting changed. If the service is not running, or
     * anything throws, no broadcast is sent.
     */
    public final void sendSettingUpdate(String which) {
        try {
            if (AppUtils.isServiceRunning(getActivity())) {
                // The action is the package name for the "current" edition plus ".action"; the
                // extras give the kind of request, the setting's name and "settings" as the
                // sender.
                final Intent intent = new Intent(LicenseUtils.getPackageNameForEdition(getActivity(), "current") + ".action");
                intent.putExtra("type", "updatesettings");
                intent.putExtra("what", which);
                intent.putExtra("req_from", "settings");
                getActivity().sendBroadcast(intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Saves the typed folder and filename, tells the start fragment to reapply settings, and then
     * releases the shared objects. The saves come first because the later steps set prefs to null.
     */
    @Override
    public final void onDestroy() {
        try {
            if (adManager != null) {
                if (!inDialog) {
                    adManager.destroy();
                }
            }
        } catch (Exception e) {
        }
        // store the typed save folder only if it exists (or can be created) and is writable
        try {
            String folder = folderEdit.getText().toString();
            // A trailing slash is added so the stored value always ends in "/": "Pictures/Shots"
            // is stored as "Pictures/Shots/".
            if (!folder.endsWith("/")) {
                folder = folder + "/";
            }
            File file = new File(folder);
            if (!file.exists()) {
                file.mkdirs();
            }
            // If the folder still does not exist or cannot be written, the earlier "sett_ssdir"
            // value stays in place.
            if (file.exists() && file.canWrite()) {
                prefs.put("sett_ssdir", folder);
            }
        } catch (Exception | Error e) {
        }
        try {
            // The filename pattern is stored as typed, with no check of its placeholders.
            prefs.put("sett_ssfilename", filenameEdit.getText().toString());
        } catch (Exception | Error e) {
        }
        try {
            // Only when hosted by viewStart1 does it look up the fragment tagged "start" and call
            // applySettingsChanges; a missing fragment or a failed cast is caught.
            if (getActivity() instanceof viewStart1) {
                ((StartFragment) ((viewStart1) getActivity()).getSupportFragmentManager().findFragmentByTag("start")).applySettingsChanges();
            }
        } catch (Exception | Error e) {
        }
        // an Error stops the remaining cleanup
        try {
            try {
                // Each step sits in its own try so one failure does not skip the later ones; the
                // folder browser is cleared before it is set to null.
                folderBrowser.clear();
            } catch (Exception e) {
            }
            try {
                folderBrowser = null;
            } catch (Exception e) {
            }
            try {
                prefs = null;
            } catch (Exception e) {
            }
            try {
                // release runs before the field is set to null, and the ad manager gets the same
                // treatment just below.
                progress.release();
            } catch (Exception e) {
            }
            try {
                progress = null;
            } catch (Exception e) {
            }
            try {
                adManager.release();
            } catch (Exception e) {
            }
            try {
                adManager = null;
            } catch (Exception e) {
            }
            try {
                folderDialog = null;
            } catch (Exception e) {
            }
        } catch (Error e) {
        }
        // super.onDestroy runs last, after all of this fragment's own cleanup.
        super.onDestroy();
    }

    /**
     * Resumes the ad banner paused in onCreateView, before super.onResume, but only when not shown
     * as a dialog.
     */
    @Override
    public final void onResume() {
        try {
            if (adManager != null) {
                if (!inDialog) {
                    adManager.resume();
                }
            }
        } catch (Exception e) {
        }
        super.onResume();
    }

    /**
     * The ad manager starts after super.onStart, again only outside dialog mode.
     */
    @Override
    public final void onStart() {
        super.onStart();
        try {
            if (adManager != null) {
                if (!inDialog) {
                    adManager.start();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    // Tries every capture method in the background and lets the user pick one that produced a usable image
    public final void detectCaptureMethod() {
        // The progress display is reset to 0 of 0 and shown on the calling thread before the
        // worker starts; the worker touches views only through runOnUiThread.
        progress.setProgress(0, 0);
        progress.show();
        captureThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // The test folder is prepared before any capture, and every test image is
                    // written into it.
                    final String testFolder = ImageFiles.getCaptureFolder(getActivity(), prefs);
                    FileHelper.prepareFolder(new File(testFolder));
                    // All three lists are cleared before a new run, so results from an earlier run
                    // never mix with this one.
                    testedMethods.clear();
                    foundMethods.clear();
                    methodResults.clear();
                    foundMethods = CaptureMethods.getAll();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                progress.setProgress(testedMethods.size(), foundMethods.size());
                            } catch (Exception e) {
                            }
                        }
                    });
                    for (String method : foundMethods) {
                        // Each method writes to a file named after itself with ".png", whatever
                        // format is passed; the result list below reloads thumbnails by that same
                        // name.
                        String fileName = method + ".png";
                        // Elapsed milliseconds around the capture call; a run from 1000 to 2250
                        // gives 1250, shown later as 1.25 seconds.
                        long start = new Date().getTime();
                        String[] result = CaptureMethods.capture(getActivity(), method, testFolder, fileName, prefs.get("sett_imageformat", "png"), null);
                        long end = new Date().getTime();
                        // A method counts as having captured only if it returns a non-null array
                        // whose first element is "ok".
                        if (result != null && result[0].equals("ok")) {
                            String path = testFolder + fileName;
                            // The image is decoded at about 100 dp square just to test it; a
                            // method is listed only if the bitmap loads and ImageFiles.isBlank
                            // does not reject it, with the file's byte size recorded.
                            Bitmap bitmap = ImageFiles.loadBitmap(path, AppUtils.dpToPx(getActivity(), 100), AppUtils.dpToPx(getActivity(), 100));
                            if (bitmap != null && !ImageFiles.isBlank(bitmap)) {
                                methodResults.add(new MethodResult(method, new File(path).length(), end - start));
                            }
                            // The test bitmap is recycled at once to free its pixels before the
                            // next method runs.
                            if (bitmap != null) {
                                try {
                                    bitmap.recycle();
                                } catch (Exception e) {
                                }
                            }
                        }
                        // Failed methods are counted as tested too, so progress advances by one
                        // per method, from 0 of N up to N of N.
                        testedMethods.add(method);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                try {
                                    progress.setProgress(testedMethods.size(), foundMethods.size());
                                } catch (Exception e) {
                                }
                            }
                        });
                        // Once the progress display is no longer active, the loop stops after the
                        // method in progress and the result dialog below is skipped.
                        if (!progress.isActive()) {
                            break;
                        }
                    }
                    if (progress.isActive()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                try {
                                    // With at least one working method, each one gets a row with
                                    // its label, root marker, time and file size, plus a 50 dp
                                    // thumbnail reloaded from its test file.
                                    if (methodResults.size() > 0) {
                                        List<Map<String, Object>> list = new ArrayList<>();
                                        for (MethodResult item : methodResults) {
                                            String imagePath = ImageFiles.getCaptureFolder(getActivity(), prefs) + item.method + ".png";
                                            String rootLabel = "";
                                            if (AppUtils.isRootMethod(item.method)) {
                                                rootLabel = " (root)";
                                            }
                                            Map<String, Object> map = new HashMap<>();
                                            map.put("line1", getString(R.string.method) + " " + AppUtils.methodLabel(item.method) + rootLabel);
                                            map.put("line2", (item.duration / 1000.0) + " " + getString(R.string.seconds) + " (" + FileHelper.formatSize(item.fileSize) + ")");
                                            map.put("img", ImageFiles.loadBitmap(imagePath, AppUtils.dpToPx(getActivity(), 50), AppUtils.dpToPx(getActivity(), 50)));
                                            list.add(map);
                                        }
                                        SimpleAdapter adapter = new SimpleAdapter(getActivity(), list, R.layout.list_img_txt2,
                                                new String[]{"line1", "line2", "img"},
                                                new int[]{R.id.text1, R.id.text2, R.id.img});
                                        // SimpleAdapter cannot bind a Bitmap to an ImageView by
                                        // itself, so this binder sets the bitmap and returns true;
                                        // false leaves the text fields to the default binding.
                                        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                                            @Override
                                            public final boolean setViewValue(View view, Object data, String textRepresentation) {
                                                try {
                                                    if (view instanceof ImageView && data instanceof Bitmap) {
                                                        ((ImageView) view).setImageBitmap((Bitmap) data);
                                                        return true;
                                                    }
                                                } catch (Exception e) {
                                                }
                                                return false;
                                            }
                                        });
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle(R.string.select)
                                                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public final void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            // The list rows were built from methodResults in
                                                            // order, so the clicked position indexes the same
                                                            // MethodResult.
                                                            MethodResult chosen = methodResults.get(which);
                                                            prefs.put("sett_capturemethod_type", chosen.method);
                                                            String chosenRoot = AppUtils.isRootMethod(chosen.method) ? " (root)" : "";
                                                            methodText.setText(getString(R.string.method) + " " + AppUtils.methodLabel(chosen.method) + chosenRoot);
                                                            // Marking a method as found affects only later view
                                                            // builds; the timeout and vibrate rows do not appear
                                                            // on the screen already shown.
                                                            prefs.put("screenshotmethodfound", 1);
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                }).show();
                                        return;
                                    }
                                    try {
                                        // With no working method, the found flag becomes 0, and
                                        // the message that follows depends on the platform
                                        // version.
                                        prefs.put("screenshotmethodfound", 0);
                                    } catch (Exception e1) {
                                    }
                                    // On API 14 and up the info dialog explains the alternatives;
                                    // older versions get a dialog offering contact or uninstall.
                                    if (Build.VERSION.SDK_INT >= 14) {
                                        AppUtils.showInfoDialog(getActivity(), getActivity().getString(R.string.information),
                                                AppUtils.formatText(getActivity(), getActivity().getString(R.string.nothing_found)) + "\n\n"
                                                        + AppUtils.formatText(getActivity(), getActivity().getString(R.string.ics_howto_take_screenshot_txt)) + "\n\n"
                                                        + AppUtils.formatText(getActivity(), getActivity().getString(R.string.only_works_if_capture_service_started)));
                                    } else {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle(getActivity().getString(R.string.information))
                                                .setMessage(AppUtils.formatText(getActivity(), getActivity().getString(R.string.no_capture_method_found_txt)))
                                                .setPositiveButton(R.string.contact, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public final void onClick(DialogInterface dialog, int which) {
                                                        StartFragment.sendContactEmail(getActivity());
                                                    }
                                                }).setNegativeButton(R.string.uninstall, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public final void onClick(DialogInterface dialog, int which) {
                                                        StartFragment.uninstallApp(getActivity());
                                                    }
                                                }).setCancelable(true).create().show();
                                    }
                                } catch (Exception e1) {
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }
                try {
                    // Dismissal is posted after the try block, so the progress display also closes
                    // when the run ends in an exception.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                progress.dismiss();
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        });
        // The thread is kept in captureThread and started right away.
        captureThread.start();
    }

    /**
     * Opens a folder picker by filling the shared folderBrowser with a path label, a list view and
     * its click handler, then showing it in an AlertDialog.
     */
    final class SaveLocationListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            try {
                String folder = ImageFiles.getScreenshotFolder(getActivity(), prefs);
                // Browsing starts at "/" when the configured folder is empty or does not exist,
                // and at that folder otherwise.
                String startPath = folder.equals("") || !FileHelper.folderExists(folder) ? "/" : folder;
                DialogFactory browser = folderBrowser;
                FragmentActivity activity = getActivity();
                String title = getString(R.string.select);
                // The browser's fields are reset on each open so nothing from an earlier dialog
                // carries over.
                browser.context = activity;
                browser.result = null;
                browser.startPath = startPath;
                AlertDialog.Builder builder = new AlertDialog.Builder(browser.context);
                builder.setTitle(title);
                browser.layout = new LinearLayout(browser.context);
                browser.layout.setOrientation(LinearLayout.VERTICAL);
                browser.pathText = new TextView(browser.context);
                // A text appearance is applied only when ThemeUtils returns a nonzero style
                // resource.
                if (ThemeUtils.getTextAppearance(browser.context) != 0) {
                    browser.pathText.setTextAppearance(activity, ThemeUtils.getTextAppearance(browser.context));
                }
                browser.pathText.setText(browser.startPath);
                browser.layout.addView(browser.pathText);
                browser.statusText = new TextView(browser.context);
                browser.statusText.setId(1001);
                browser.listView = new ListView(browser.context);
                // A transparent cache color hint keeps the list from drawing a solid
                // background while scrolling over the dialog.
                browser.listView.setCacheColorHint(Color.TRANSPARENT);
                // Clicks on list entries go to DialogFactory.EntryClickListener, which gets this
                // browser object.
                browser.listView.setOnItemClickListener(new DialogFactory.EntryClickListener(browser));
                browser.layout.addView(browser.listView);
                // Fills the list for the start path before the dialog is shown.
                browser.loadFolder(browser.startPath);
                builder.setView(browser.layout);
                builder.setPositiveButton(R.string.select_folder, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        try {
                            // The chosen folder is the browser's currentPath when the button is
                            // pressed, with "/" added.
                            String selected = folderBrowser.currentPath + "/";
                            try {
                                // A folder that cannot be written shows an error and returns
                                // before folderEdit changes; the picker dialog still closes.
                                if (!new File(selected).canWrite()) {
                                    AppUtils.showInfoDialog(getActivity(), getString(R.string.error), getString(R.string.no_write_access));
                                    return;
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // The browse location is recorded here, but "sett_ssdir" itself is
                                // written only from folderEdit in onDestroy.
                                prefs.put("location_browsesavewhere", selected);
                            } catch (Exception e) {
                            }
                            folderEdit.setText(selected);
                        } catch (Exception e) {
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        try {
                            // Cancel also records the current browse path, then dismisses the
                            // dialog kept in folderDialog.
                            String selected = folderBrowser.currentPath + "/";
                            prefs.put("location_browsesavewhere", selected);
                        } catch (Exception e) {
                        }
                        try {
                            if (folderDialog != null) {
                                folderDialog.dismiss();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                // The shown dialog is kept so the Cancel handler can dismiss it.
                folderDialog = builder.show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * One working capture method found by detection: its name, the test file's size from
     * File.length in bytes, and its capture time in milliseconds.
     */
    public final class MethodResult {
        String method = "";
        long fileSize = 0L;
        long duration = 0L;

        public MethodResult(String method, long fileSize, long duration) {
            this.method = method;
            this.fileSize = fileSize;
            this.duration = duration;
        }
    }
}
