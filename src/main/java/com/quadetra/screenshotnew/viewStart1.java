/*
 * Launches the app: it applies the stored theme and language before super.onCreate so the layout
 * inflates with them, then asks for storage access when it is missing. On first creation it adds
 * the start fragment to the left pane. Its two package methods let the fragments refresh the
 * options menu and show an interstitial when the capture service is toggled.
 */
package com.quadetra.screenshotnew;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBarActivity;

import com.quadetra.screenshotnew.util.AdHelper;

/**
 * The launcher: the start screen, with the screenshot list beside it in landscape. It asks for
 * the storage that the screenshots are saved to and listed from.
 */
public final class viewStart1 extends ActionBarActivity {

    AdHelper adHelper;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyThemeAndLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        this.adHelper = new AdHelper(this);
        // This is asked on every create while write access is not granted; the answer comes back
        // with request code 1.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
        // On recreation the fragment manager restores the start fragment itself, so adding it
        // again would stack a second copy; the tag start lets it be found later.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_left, StartFragment.newInstance(), "start").commit();
        }
    }

    final void onCaptureMethodChecked() {
        // Rebuilds the options menu so its items match the newly checked capture method.
        supportInvalidateOptionsMenu();
    }

    final void onCaptureServiceToggled() {
        this.adHelper.showInterstitial(this, "interstitial_stopcapture", false, false, false);
    }
}
