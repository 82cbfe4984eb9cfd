/*
 * Billing stand-in: no store billing service can be had here. Every purchase answers unpaid, so
 * the app stays the free edition.
 */
package com.quadetra.screenshotnew.util;

import android.app.Activity;

import com.quadetra.screenshotnew.AppUtils;
import com.quadetra.screenshotnew.Preferences;
import com.quadetra.screenshotnew.R;

public final class RemoveAdsHelper {

    /**
     * Records the buy click, then asks billing, which answers unpaid.
     */
    public final void purchase(Activity activity) {
        new Preferences(activity, "appbuy1_temp").putBoolean("didclickbuy", true);
        AppUtils.showInfoDialog(activity, activity.getString(R.string.remove_ads), activity.getString(R.string.purchase_not_completed));
    }
}
