package com.quadetra.screenshotnew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    static StartFragment startAndDetect() throws Exception {
        viewStart1 activity = Robolectric.buildActivity(viewStart1.class).setup().get();
        StartFragment start = (StartFragment) activity.getSupportFragmentManager().findFragmentByTag("start");
        if (start.detectionThread != null) {
            start.detectionThread.join(20000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return start;
    }

    @Test
    public void detectionFindsRootMethodAndShowsTriggers() throws Exception {
        StartFragment start = startAndDetect();
        assertEquals(1, start.settings.getInt("screenshotmethodfound", -1));
        assertEquals("root1", start.settings.getString("sett_capturemethod_type", ""));
        assertEquals(View.VISIBLE, start.triggersLayout.getVisibility());
        assertEquals(View.VISIBLE, start.captureLayout.getVisibility());
    }
}
