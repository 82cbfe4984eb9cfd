package com.quadetra.screenshotnew;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.quadetra.screenshotnew.util.LicenseUtils;

/**
 * The capture service. While it runs, its triggers take screenshots; the screens broadcast
 * "updatesettings" when a trigger's setting changes.
 */
public final class serviceAll extends Service {

    static volatile boolean running = false;

    Preferences settings;
    int resultCode = 0;
    Intent projectionData;

    final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("updatesettings".equals(intent.getStringExtra("type"))) {
                String what = intent.getStringExtra("what");
                stopTrigger(what);
                startTrigger(what);
            }
        }
    };

    @Override
    public final void onCreate() {
        super.onCreate();
        running = true;
        this.settings = new Preferences(this);
        registerReceiver(this.updateReceiver, new IntentFilter(LicenseUtils.getPackageNameForEdition(this, "current") + ".action"));
        for (String trigger : TRIGGERS) {
            startTrigger(trigger);
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("data")) {
            this.resultCode = intent.getIntExtra("result-code", 0);
            this.projectionData = intent.getParcelableExtra("data");
        }
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        for (String trigger : TRIGGERS) {
            stopTrigger(trigger);
        }
        unregisterReceiver(this.updateReceiver);
        running = false;
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    static final String[] TRIGGERS = {"notificationicon", "overlayicon", "shake", "power", "camera", "folderlistener"};

    final void startTrigger(String what) {
    }

    final void stopTrigger(String what) {
    }
}
