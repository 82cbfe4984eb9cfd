/*
 * Ad service stand-in: no ad network can be had here. It loads and shows nothing.
 */
package com.quadetra.screenshotnew.util;

import android.content.Context;
import android.support.v7.app.ActionBarActivity;
import android.widget.LinearLayout;

public final class AdHelper {



    /**
     * Set by the constructor and set to null by release(); none of the other methods read it.
     */
    public Context context;

    public AdHelper(Context context) {
        this.context = context;

    }

    /**
     * This and the other lifecycle methods have empty bodies, so calling them in any order has no
     * effect.
     */
    public final void initialize() {

    }

    public final void resume() {


    }

    public final void pause() {

    }

    public final void destroy() {

    }

    /**
     * Ignores every argument and shows nothing.
     */
    public final void showInterstitial(ActionBarActivity context, String id, boolean playSound, boolean vibrate, boolean forceShowWhenAvailable) {

    }

    public final void loadBanner(Context context, LinearLayout linearBannerAd, String id) {


    }

    /**
     * Drops the held Context so this object no longer keeps it reachable.
     */
    public final void release() {
        this.context = null;
    }

    public final void start() {

    }

    /**
     * Always false, like isInterstitialReady(), so callers that check readiness first never get a
     * ready ad.
     */
    public final boolean isBannerReady() {
        return false;
    }

    public final boolean isInterstitialReady() {
        return false;
    }


    /**
     * Maps each of six known tags to a fixed unit string and returns null for any other tag; a
     * null tag throws NullPointerException, which is caught, so it also yields null.
     */
    private static String getAdUnitId(String tag) {

        try {
            if (tag.equals("banner_bottom_startpage")) {
                return "YOUR_BANNER_STARTPAGE_AD_UNIT_ID";
            } else if (tag.equals("banner_bottom_screenshotpage")) {
                return "YOUR_BANNER_SCREENSHOTPAGE_AD_UNIT_ID";
            } else if (tag.equals("banner_bottom_screenshottakenpage")) {
                return "YOUR_BANNER_SCREENSHOTTAKENPAGE_AD_UNIT_ID";
            } else if (tag.equals("banner_bottom_settingspage")) {
                return "YOUR_BANNER_SETTINGSPAGE_AD_UNIT_ID";
            } else if (tag.equals("interstitial_stopcapture")) {
                return "YOUR_INTERSTITIAL_STOPCAPTURE_AD_UNIT_ID";
            } else if (tag.equals("interstitial_screenshottakenpage_done")) {
                return "YOUR_INTERSTITIAL_SCREENSHOTTAKENPAGE_DONE_AD_UNIT_ID";
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
        return null;
    }
}
