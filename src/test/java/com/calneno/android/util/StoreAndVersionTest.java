/*
 * Tests two checks. LicenseChecker.isLicensed counts an install as licensed only when the recorded
 * installer is a known store. SizeFormatter.isUpdateAvailable reports an update only when the
 * stored "new_version_code" is greater than the app's own version code. For example, with own code
 * 5, a stored 5 gives false and a stored 6 gives true.
 */
package com.calneno.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageManager;

import com.calneno.android.settings.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The licence check that gates the version check and rate prompt, and the update test behind the
 * title's update dot.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class StoreAndVersionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onlyAStoreInstallIsLicensed() {
        PackageManager pm = app.getPackageManager();
        String pkg = app.getPackageName();

        // Robolectric starts with no installer recorded for the package, which has to read as not
        // licensed.
        assertFalse("no installer", LicenseChecker.isLicensed(app));

        // setInstallerPackageName is deprecated, which is why the class suppresses deprecation
        // warnings.
        pm.setInstallerPackageName(pkg, "com.example.sideloader");
        assertFalse("unknown installer", LicenseChecker.isLicensed(app));

        pm.setInstallerPackageName(pkg, "com.android.vending");
        assertTrue("Google Play", LicenseChecker.isLicensed(app));

        pm.setInstallerPackageName(pkg, "com.amazon.venezia");
        assertTrue("Amazon", LicenseChecker.isLicensed(app));
    }

    @Test
    public void updateIsAvailableOnlyForANewerStoredVersionCode() throws Exception {
        // The app's own code is read from the package manager, so the stored values below are set
        // relative to it rather than as fixed numbers.
        int own = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;

        // With no "new_version_code" stored yet, no update is reported.
        assertFalse("nothing stored", SizeFormatter.isUpdateAvailable(app));

        SharedPrefs.putInt(app, "new_version_code", own);
        assertFalse("same version", SizeFormatter.isUpdateAvailable(app));

        SharedPrefs.putInt(app, "new_version_code", own + 1);
        assertTrue("newer version", SizeFormatter.isUpdateAvailable(app));
    }
}
