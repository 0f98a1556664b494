package com.calneno.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.calneno.android.settings.SharedPrefs;
import com.calneno.server.AppServer;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Prepares Robolectric's host like a phone in use, for the start and the job tests: user and
 * system packages installed with real APK files, external storage mounted and emulated with APK
 * files in it, storage and usage access granted, and the app-server stand-in running with the
 * app's settings pointed at it.
 */
public final class TestHost {

    /** Installed apps: package, label, version code, system, enabled, size in bytes. */
    static final Object[][] PACKAGES = {
            {"com.example.notes", "Sample Notes", 23, false, true, 4_200_000L},
            {"com.example.camera", "Camera Plus", 7, false, true, 12_500_000L},
            {"com.example.zebra", "Zebra Reader", 2, false, true, 800_000L},
            {"com.android.dialer", "Phone", 35, true, true, 9_000_000L},
            {"com.android.browser", "Browser", 35, true, false, 20_000_000L},
    };

    private TestHost() {
    }

    /** Prepares the host and starts the server stand-in; the caller stops it. */
    public static AppServer prepare(Application app) throws Exception {
        File apks = new File(app.getFilesDir(), "installed");
        int uid = 10_100;
        for (Object[] p : PACKAGES) {
            installPackage(app, TestApks.build(apks, (String) p[0], (String) p[1], (Integer) p[2],
                    p[2] + ".0"), (String) p[1], uid++, (Boolean) p[3], (Boolean) p[4], (Long) p[5]);
        }
        grantAccess(app);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(),
                Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        // As on a phone, the public folders (Download) are under the storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps its roots in a static cache, which outlives a test's storage root.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        TestApks.build(Environment.getExternalStorageDirectory(), "com.example.game", "Space Game", 4, "4.0");
        TestApks.build(download, "com.example.music", "Music Box", 12, "1.2");

        AppServer server = new AppServer(0, Paths.get(AppServer.DATA_FOLDER));
        server.start();
        String base = "http://127.0.0.1:" + server.getPort();
        SharedPrefs.putString(app, "version_check_url", base + "/api/version");
        SharedPrefs.putString(app, "app_list_url", base + "/api/apps");
        return server;
    }

    /** Installs one package whose APK file is apk, with its storage sizes on the device. */
    public static void installPackage(Application app, File apk, String label, int uid,
                                      boolean system, boolean enabled, long size) {
        PackageInfo info = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        // Updated a day apart, newest last.
        info.lastUpdateTime = info.firstInstallTime = 1_760_000_000_000L + (uid - 10_100) * 86_400_000L;
        ApplicationInfo ai = info.applicationInfo;
        ai.nonLocalizedLabel = label;
        ai.sourceDir = ai.publicSourceDir = apk.getPath();
        ai.uid = uid;
        ai.flags |= system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ai.enabled = enabled;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (!enabled) {
            app.getPackageManager().setApplicationEnabledSetting(info.packageName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        }
        ShadowDeviceStorageStats.of(app).setUidSizes(uid, size / 2, size / 4, size / 4);
    }

    /** Grants storage access and usage access. */
    public static void grantAccess(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Runs the main looper, its clock moving on with the real time, until the condition holds or
     * ten seconds have passed.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
