package com.quadetra.screenshotnew;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Hosts the settings screen. Its result is OK, so the start screen re-checks its settings.
 */
public final class viewSettings extends ActionBarActivity {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyThemeAndLanguage(this);
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, SettingsFragment.newInstance()).commit();
        }
    }
}
