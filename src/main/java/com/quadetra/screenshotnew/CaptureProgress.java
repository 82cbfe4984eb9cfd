/*
 * Wraps a cancelable horizontal progress dialog whose active flag tells a running loop whether to
 * continue: show sets it, and a user cancel clears it.
 */
package com.quadetra.screenshotnew;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * The horizontal progress dialog shown while the settings screen tries each capture method.
 * Cancelling it makes isActive false, which stops the detection loop.
 */
public final class CaptureProgress {

    ProgressDialog dialog;
    /**
     * Volatile so a cancel on the UI thread is seen by a loop polling isActive from another
     * thread.
     */
    volatile boolean active = false;

    public CaptureProgress(Activity activity) {
        this.dialog = new ProgressDialog(activity);
        this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.dialog.setMessage(activity.getString(R.string.detecting) + "...");
        this.dialog.setCancelable(true);
        this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                CaptureProgress.this.active = false;
            }
        });
    }

    public final void show() {
        this.active = true;
        this.dialog.show();
    }

    public final void setProgress(int done, int total) {
        // Max is set before progress so the value isn't clamped against a smaller earlier max.
        this.dialog.setMax(total);
        this.dialog.setProgress(done);
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void dismiss() {
        this.dialog.dismiss();
    }

    /**
     * Must be the last call, since the dialog field is null afterwards.
     */
    public final void release() {
        dismiss();
        this.dialog = null;
    }
}
