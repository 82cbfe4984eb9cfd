/*
 * Checks LicenseUtils against a Robolectric application. The edition lookups must map edition keys
 * to the app and package names asserted here. The licence check, run with an install id stored,
 * must report the app as unlicensed and free both before any licence file exists and after a file
 * with unrelated text is written in its place.
 */
package com.quadetra.screenshotnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quadetra.screenshotnew.util.LicenseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    /**
     * Context passed to every LicenseUtils call; it is the application Robolectric provides to the
     * running test.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void editionNamesPackagesAndContact() {
        assertEquals("Screenshot", LicenseUtils.getAppNameForEdition(app, "current"));
        assertEquals("Screenshot Pro", LicenseUtils.getAppNameForEdition(app, "paid"));
        assertEquals("com.quadetra.screenshotnew", LicenseUtils.getPackageNameForEdition(app, "free"));
        assertEquals("com.quadetra.screenshotnew.pro", LicenseUtils.getPackageNameForEdition(app, "paid"));
        assertEquals("support@example.com", LicenseUtils.getContactEmail(app));
    }

    @Test
    public void licenceCheckRefusesAMissingOrWrongLicenceFileAndTheAppStaysFree() throws Exception {
        // An install id is stored first, so both checks below run with an id present rather than
        // on an empty preference.
        new Preferences(app).putString("unique_id_gen", "ABCDEFGHIJKLMNOPQRSTUV");
        assertTrue(LicenseUtils.isUnlicensed(app));
        // FileWriter throws if the parent directory is missing, so the files directory is made
        // before the file inside it is opened.
        app.getFilesDir().mkdirs();
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "libss4"))) {
            out.write("not a licence for this install");
        }
        // Asked again after the file exists: text that is not a licence must leave the result
        // unchanged.
        assertTrue(LicenseUtils.isUnlicensed(app));
        assertTrue(LicenseUtils.isFreeVersion(app));
    }
}
