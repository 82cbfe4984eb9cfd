/*
 * Starts the capture service once the system reports boot completed, but only when
 * sett_startonboot in the default store is on; it stays off when never set.
 */
package com.quadetra.screenshotnew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the capture service after boot when sett_startonboot is on.
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && new Preferences(context).getBoolean("sett_startonboot", false)) {
            context.startService(new Intent(context, serviceAll.class));
        }
    }
}
