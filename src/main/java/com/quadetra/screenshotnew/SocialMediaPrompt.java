/*
 * Shares the app's name and store link through the system chooser when the user accepts this
 * prompt.
 */
package com.quadetra.screenshotnew;

import android.content.Intent;

import com.quadetra.screenshotnew.util.LicenseUtils;

/**
 * Asks the user to share the app, with its name and store link.
 */
public final class SocialMediaPrompt extends StartPrompt {

    public SocialMediaPrompt() {
        // Counts starts in the socialmedia1 store and marks didclickshare on click; due after 10
        // starts and 7 days since last shown.
        super("socialmedia1", "didclickshare", 10, 7, R.string.social_media, R.string.social_message, R.string.share);
    }

    @Override
    final void act() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, LicenseUtils.getAppNameForEdition(this.activity, "current")
                + " https://play.google.com/store/apps/details?id=" + LicenseUtils.getPackageNameForEdition(this.activity, "current"));
        this.activity.startActivity(Intent.createChooser(share, this.activity.getString(R.string.share)));
    }
}
