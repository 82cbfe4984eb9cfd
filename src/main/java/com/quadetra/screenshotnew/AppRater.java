package com.quadetra.screenshotnew;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.quadetra.screenshotnew.util.LicenseUtils;

/**
 * Asks for a rating and opens the app's store page.
 */
public final class AppRater extends StartPrompt {

    public AppRater() {
        super("apprater1", "didclickrate", 5, 3, R.string.rate_five_stars, R.string.rate_message, R.string.rate_five_stars);
    }

    /**
     * Opens the store page; a device without a store app leaves it unopened.
     */
    @Override
    final void act() {
        try {
            this.activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + LicenseUtils.getPackageNameForEdition(this.activity, "current"))));
        } catch (ActivityNotFoundException er) {
        }
    }
}
