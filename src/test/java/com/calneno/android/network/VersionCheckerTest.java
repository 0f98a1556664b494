/*
 * Runs a VersionChecker against a local AppServer and checks that the fetched version is stored in
 * preferences and that MainActivity's title then offers an update dialog. setUp starts the server
 * and points the check URL preference at it, and tearDown stops it after each test.
 */
package com.calneno.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.calneno.android.MainActivity;
import com.calneno.android.dialog.UpdateDialog;
import com.calneno.android.settings.SharedPrefs;
import com.calneno.server.AppServer;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, which is why the URL is built from getBaseUrl
        // after start.
        server = new AppServer(0, Paths.get(AppServer.DATA_FOLDER));
        server.start();
        SharedPrefs.putString(RuntimeEnvironment.getApplication(), "version_check_url",
                server.getBaseUrl() + "/api/version");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void storesServerVersionAndTitleFollows() throws Exception {
        // An unlicensed copy: MainActivity runs no check itself, so the checker is called here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = (TextView) activity.findViewById(android.R.id.home);
        // Index 2 of getCompoundDrawables is the right-hand drawable, which is empty before any
        // version is known.
        assertNull(title.getCompoundDrawables()[2]);

        VersionChecker checker = new VersionChecker(activity, "test");
        checker.setListener(activity);
        assertTrue(checker.isCheckNeeded());
        checker.fetchVersion(0);
        // The reply arrives on another thread, so this polls up to 200 times at 25 ms, about five
        // seconds, idling the main looper each round so posted results run, and stops once the
        // code preference is non-zero.
        for (int i = 0; i < 200 && SharedPrefs.getInt(activity, "new_version_code", 0) == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, SharedPrefs.getInt(activity, "new_version_code", 0));
        assertTrue(SharedPrefs.getString(activity, "new_version_content", "").startsWith("Version 1.1\n"));
        assertFalse(checker.isCheckNeeded());
        assertNotNull(title.getCompoundDrawables()[2]);

        // With the drawable shown, clicking the title opens the update dialog, tagged with the
        // activity's class name.
        title.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag(MainActivity.class.getName())
                instanceof UpdateDialog);
    }
}
