package com.quadetra.screenshotnew;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.quadetra.screenshotnew.util.AdHelper;

/**
 * The launcher: the start screen, with the screenshot list beside it in landscape.
 */
public final class viewStart1 extends ActionBarActivity {

    AdHelper adHelper;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyThemeAndLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        this.adHelper = new AdHelper(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_left, StartFragment.newInstance(), "start").commit();
        }
    }

    final void onCaptureMethodChecked() {
        supportInvalidateOptionsMenu();
    }

    final void onCaptureServiceToggled() {
        this.adHelper.showInterstitial(this, "interstitial_stopcapture", false, false, false);
    }
}
