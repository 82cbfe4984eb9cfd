/*
 * Creates code-built views with fixed styling for the app's screens. Each builder returns a fresh
 * view, and those given layout params get LinearLayout.LayoutParams, so they suit a LinearLayout
 * parent. The text builders start from createTextView and then adjust size and padding, with dp
 * values converted to pixels for the current density.
 */
package com.quadetra.screenshotnew;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Builds the plain views that the start and settings screens are made of in code.
 */
public final class SettingsViews {

    public static LinearLayout createLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return layout;
    }

    public static LinearLayout createSection(Context context) {
        LinearLayout layout = createLayout(context);
        // A section reuses createLayout's vertical orientation and only swaps the height to
        // WRAP_CONTENT so it stacks inside a parent.
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    public static ScrollView createScrollView(Context context) {
        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return scrollView;
    }

    public static TextView createHeader(Context context, String text) {
        TextView header = createTextView(context, text);
        // Text size is in sp by default; 20 here and 18 for messages stand above the plain size of
        // createTextView.
        header.setTextSize(20);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        // Padding goes above and below only: 10 dp over the header and 5 dp under it.
        header.setPadding(0, AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 5));
        return header;
    }

    public static TextView createLabel(Context context, String text) {
        TextView label = createTextView(context, text);
        label.setPadding(0, AppUtils.dpToPx(context, 5), 0, 0);
        return label;
    }

    public static TextView createMessageView(Context context, String text) {
        TextView message = createTextView(context, text);
        message.setTextSize(18);
        message.setPadding(0, AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10));
        return message;
    }

    public static TextView createTextView(Context context, String text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        return textView;
    }

    public static View createDivider(Context context) {
        View divider = new View(context);
        // The colour follows the theme, dark grey on a dark theme and light grey otherwise, and
        // the divider is 1 dp tall.
        divider.setBackgroundColor(ThemeUtils.isDarkTheme(context) ? Color.DKGRAY : Color.LTGRAY);
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(context, 1)));
        return divider;
    }

    public static Spinner createSpinner(Context context, String[] items) {
        Spinner spinner = new Spinner(context);
        // The closed spinner uses simple_spinner_item and its open list the dropdown layout set
        // next.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }
}
