/*
 * Applies the stored look and language to the app's screens and offers small resource lookups.
 * applyThemeAndLanguage turns the settings_themetype value into a style name and the
 * sett_language1 value into a locale. It must run before super.onCreate, as the activities here
 * do, so the theme is set before any view is inflated. isDarkTheme, getDrawableId and
 * getTextAppearance read the same settings or the current theme for callers that draw their own
 * views.
 */
package com.quadetra.screenshotnew;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;

import java.util.Locale;

/**
 * Reads the stored theme (settings_themetype) and language (sett_language1) and applies them.
 */
public final class ThemeUtils {

    public static boolean isDarkTheme(Context context) {
        // Only the exact value dark_grey_1 counts as dark; a missing setting falls back to the
        // empty default and gives false.
        return new Preferences(context).getString("settings_themetype", "").equals("dark_grey_1");
    }

    public static int getDrawableId(Context context, String name) {
        // getIdentifier returns 0 when no drawable has that name, so callers must check for 0
        // before using the id.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * The current theme's medium text appearance, or 0 when it has none.
     */
    public static int getTextAppearance(Context context) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed so resourceId is the style itself; a
        // false result means the theme lacks the attribute.
        if (context.getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Sets the stored theme and language on an activity; call before its content is set.
     */
    public static void applyThemeAndLanguage(Activity activity) {
        Preferences settings = new Preferences(activity);
        // The style is found by name, e.g. the value dark_grey_1 looks up theme_dark_grey_1, and a
        // missing setting looks up theme_default.
        int theme = activity.getResources().getIdentifier("theme_" + settings.getString("settings_themetype", "default"), "style", activity.getPackageName());
        // An unknown theme name yields 0, and the activity then keeps the theme it already has
        // instead of failing.
        if (theme != 0) {
            activity.setTheme(theme);
        }
        String language = settings.getString("sett_language1", "auto");
        // Starting from the system locale makes auto follow the device language rather than
        // whatever locale the app set last.
        Locale locale = Resources.getSystem().getConfiguration().locale;
        if (!language.equals("auto")) {
            // A value such as pt_BR splits into language pt and country BR; a value with no
            // underscore becomes a language-only locale.
            String[] parts = language.split("_");
            locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        }
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        // Writing the configuration back makes strings resolved after this call use the chosen
        // locale.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
