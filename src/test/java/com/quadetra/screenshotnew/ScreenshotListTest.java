/*
 * Drives viewStart2 under Robolectric to check that the screenshot list fragment shows the image
 * files from the configured screenshot folder, newest first with a size per row, and that
 * refresh() rereads the folder. The files are created before the activity is built, so the first
 * load already sees them.
 */
package com.quadetra.screenshotnew;

import static com.quadetra.screenshotnew.StartScreenTest.idle;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotListTest {

    @Test
    public void listShowsSavedScreenshotsNewestFirstAndRefreshReloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(ImageFiles.getScreenshotFolder(app, new Preferences(app)));
        folder.mkdirs();
        new File(folder, "old.png").createNewFile();
        // Setting old.png back to 1,000,000 ms after the epoch makes it older than new.jpg, whose
        // time is now, so new.jpg must be row 0; notes.txt is not listed, which leaves 2 rows.
        new File(folder, "old.png").setLastModified(1000000L);
        new File(folder, "new.jpg").createNewFile();
        new File(folder, "notes.txt").createNewFile();

        viewStart2 activity = Robolectric.buildActivity(viewStart2.class).setup().get();
        // Runs queued main-thread work so the list has finished loading before its adapter is
        // read.
        idle();
        ScreenshotListFragment list = (ScreenshotListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListView rows = (ListView) list.getView();
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("new.jpg", ((Map<?, ?>) rows.getAdapter().getItem(0)).get("name"));
        // createNewFile makes empty files, so the older row shows the zero-byte size text.
        assertEquals("0 B", ((Map<?, ?>) rows.getAdapter().getItem(1)).get("size"));

        new File(folder, "newest.png").createNewFile();
        // A file added after the first load shows up only once refresh() rereads the folder,
        // taking the count from 2 to 3.
        list.refresh();
        assertEquals(3, rows.getAdapter().getCount());
    }
}
