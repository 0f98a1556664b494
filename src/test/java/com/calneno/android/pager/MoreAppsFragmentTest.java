/*
 * Opens the fourth page of MainActivity's pager, whose MoreAppsFragment fetches an app list from a
 * local AppServer, and checks the records it shows. setUp installs one catalogue package, starts
 * the activity, selects page 3 and waits until items fill. The tests then check that installed
 * apps are left out and that a failed reload keeps the old list.
 */
package com.calneno.android.pager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.calneno.android.MainActivity;
import com.calneno.android.R;
import com.calneno.android.adapter.TabPagerAdapter;
import com.calneno.android.model.PackageRecord;
import com.calneno.android.settings.SharedPrefs;
import com.calneno.android.ui.view.ViewUtils;
import com.calneno.server.AppServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsFragmentTest {

    private AppServer server;
    private ViewPager pager;
    private MoreAppsFragment page;

    @Before
    public void setUp() throws Exception {
        server = new AppServer(0, Paths.get(AppServer.DATA_FOLDER));
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefs.putString(app, "app_list_url", server.getBaseUrl() + "/api/apps");

        // One catalogue app is installed already.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.weather";
        // A bare PackageInfo carrying only the name is enough here for the fragment to leave this
        // app out.
        shadowOf(app.getPackageManager()).installPackage(installed);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(3);
        page = (MoreAppsFragment) ViewUtils.findPageFragment(activity.getFragmentManager(), pager,
                (TabPagerAdapter) pager.getAdapter(), 3);
        waitFor(() -> !page.items.isEmpty());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsServerAppsLeavingOutInstalledOnes() {
        // The first record is the recommended header, followed by the three server apps that are
        // not installed.
        assertEquals(Arrays.asList(page.getString(R.string.header_recommended),
                "Sample Notes", "Sample Flashlight", "Sample Timer"), names());
        assertEquals(1, page.items.get(0).code);
        // The icon URL is the server's base URL joined with the icon path, so it follows whatever
        // port the server took.
        assertEquals(server.getBaseUrl() + "/icons/f4b400.png", page.items.get(1).iconUrl);
    }

    @Test
    public void serverErrorKeepsList() throws Exception {
        List<String> before = names();
        assertEquals(4, before.size());
        SharedPrefs.putString(RuntimeEnvironment.getApplication(), "app_list_url",
                server.getBaseUrl() + "/api/missing");
        ShadowLog.clear();
        // Moving away and back makes the fragment load again, now from the missing endpoint.
        pager.setCurrentItem(0);
        pager.setCurrentItem(3);
        // The wait ends once a log entry under tag "err=" appears; exactly one such entry and
        // unchanged names show the failure was logged once and the old list kept.
        waitFor(() -> !ShadowLog.getLogsForTag("err=").isEmpty());

        assertEquals(1, ShadowLog.getLogsForTag("err=").size());
        assertEquals(before, names());
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (PackageRecord record : page.items) {
            names.add(record.name);
        }
        return names;
    }

    /** Volley answers on its own threads and delivers on the main looper. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times at 25 ms, about five seconds, and returns without failing on
        // timeout, which leaves the later assertions to fail instead.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
