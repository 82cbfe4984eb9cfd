package com.quadetra.screenshotnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The base of the rate and social media prompts. Each keeps its own store with the starts since
 * it was last shown (startedinbetween), lastshown, showagain and its click flag. The start screen
 * sets activity and prefs before show.
 */
abstract class StartPrompt {

    Activity activity;
    Preferences prefs;

    final String storeName;
    final String clickKey;
    final int minStarts;
    final int minDays;
    final int title;
    final int message;
    final int actionLabel;

    StartPrompt(String storeName, String clickKey, int minStarts, int minDays, int title, int message, int actionLabel) {
        this.storeName = storeName;
        this.clickKey = clickKey;
        this.minStarts = minStarts;
        this.minDays = minDays;
        this.title = title;
        this.message = message;
        this.actionLabel = actionLabel;
    }

    /**
     * Counts this start, then tells whether the prompt is due: still wanted, never clicked, and
     * enough starts and days since it was last shown.
     */
    public final boolean shouldShow(Activity activity) {
        Preferences store = new Preferences(activity, this.storeName);
        int starts = store.getInt("startedinbetween", 0) + 1;
        store.putInt("startedinbetween", starts);
        long days = (System.currentTimeMillis() - store.getLong("lastshown", 0L)) / (24L * 60 * 60 * 1000);
        return store.getBoolean("showagain", true) && !store.getBoolean(this.clickKey, false)
                && starts >= this.minStarts && days >= this.minDays;
    }

    /**
     * Offers the action and later; the automatic prompt also offers never.
     */
    public final void show(boolean automatic) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity)
                .setTitle(this.title)
                .setMessage(AppUtils.formatText(this.activity, this.activity.getString(this.message)))
                .setPositiveButton(this.actionLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        StartPrompt.this.prefs.putBoolean(StartPrompt.this.clickKey, true);
                        act();
                    }
                })
                .setNeutralButton(R.string.later, null);
        if (automatic) {
            builder.setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    StartPrompt.this.prefs.putBoolean("showagain", false);
                }
            });
        }
        builder.show();
    }

    abstract void act();
}
