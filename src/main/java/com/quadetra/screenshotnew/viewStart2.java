/*
 * Shows the screenshot list on a screen of its own, the one the capture service opens after a
 * capture, with theme and language applied before super.onCreate.
 */
package com.quadetra.screenshotnew;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Hosts the screenshot list.
 */
public final class viewStart2 extends ActionBarActivity {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyThemeAndLanguage(this);
        super.onCreate(savedInstanceState);
        // Skipped on recreation, where the fragment manager restores the list itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, ScreenshotListFragment.newInstance()).commit();
        }
    }
}
