/*
 * Drives MainActivity under Robolectric and checks what its pages, popups and dialogs end up
 * showing. Before each test, setUp gets a server from TestHost.prepare, and tearDown stops it. A
 * test builds the activity, usually through start(), then reaches pages through the pager and
 * dialogs by their fragment tag. After each click it idles the main looper, or waits with
 * TestHost.waitFor, so that posted work and loading have finished before it asserts. The helpers
 * share the app, server and activity fields, so start() or an explicit build must come before
 * page, show, dialog or row.
 */
package com.calneno.android;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calneno.android.dialog.RateDialog;
import com.calneno.android.pager.MoreAppsFragment;
import com.calneno.android.settings.SharedPrefs;
import com.calneno.android.testing.TestApks;
import com.calneno.android.testing.TestHost;
import com.calneno.android.ui.dialog.SettingsPromptDialog;
import com.calneno.android.ui.dialog.StoragePermissionDialog;
import com.calneno.android.ui.dialog.UsageAccessDialog;
import com.calneno.android.ui.dialog.app.ActionDialog;
import com.calneno.android.ui.dialog.app.AppContextDialog;
import com.calneno.android.ui.dialog.app.InfoDialog;
import com.calneno.android.ui.view.ViewUtils;
import com.calneno.android.util.LicenseChecker;
import com.calneno.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The installed-apps jobs through MainActivity: the user and system pages, the app context dialog,
 * backup with its storage permission path, usage access, package changes, and the licence gate
 * with the rate prompt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class AppJobsTest {

    /**
     * Used both to deny or grant the permission on the application's shadow and to switch whether
     * a rationale is due.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * The application Robolectric runs the activity in, so the preferences, package manager shadow
     * and broadcasts used here are the ones MainActivity sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test gets its own server.
        server = TestHost.prepare(app);
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones included, so no server is left running
        // into the next test.
        server.stop();
    }

    /** Starts MainActivity and waits for the user page's list and sizes. */
    private void start() throws Exception {
        // setup() takes the activity through create, start, resume and visible before the wait
        // begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both conditions must hold, so tests that then read row texts or the size header start
        // from a page whose list and sizes have both arrived.
        assertTrue(TestHost.waitFor(() -> labels(page(0)).contains("Zebra Reader")
                && text(page(0).getView(), R.id.user_used).startsWith("used")));
    }

    /**
     * Positions used below are 0 for the user page, 1 for the system page and 3 for the more-apps
     * page.
     */
    private Fragment page(int position) {
        return ViewUtils.findPageFragment(activity.getFragmentManager(), activity.viewPager,
                activity.pagerAdapter, position);
    }

    private Fragment show(int position) throws Exception {
        // Selecting the page lets the pager create its fragment; its view may come later, hence
        // the wait.
        activity.viewPager.setCurrentItem(position);
        TestHost.waitFor(() -> page(position).getView() != null);
        return page(position);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as click handlers, dismissals and
        // fragment transactions, so that assertions see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The rows' texts with the given id, in list order. */
    private static List<String> texts(View parent, int listId, int id) {
        // Only the rows the RecyclerView has laid out as children are read, so the screen size in
        // @Config bounds how many rows a list can report.
        RecyclerView list = parent.findViewById(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), id));
        }
        return texts;
    }

    private static List<String> labels(Fragment page) {
        // The pages and dialogs use android.R.id.list for their lists and android.R.id.title for
        // each row's label.
        return texts(page.getView(), android.R.id.list, android.R.id.title);
    }

    /** The row showing label, laid out so that a tap reaches it with its position. */
    private static View row(Fragment page, String label) throws Exception {
        RecyclerView list = page.getView().findViewById(android.R.id.list);
        // Waiting out pending adapter updates and layout keeps child indexes equal to positions in
        // labels(). An absent label gives indexOf -1, and getChildAt(-1) returns null.
        TestHost.waitFor(() -> !list.hasPendingAdapterUpdates() && !list.isLayoutRequested());
        return list.getChildAt(labels(page).indexOf(label));
    }

    private DialogFragment dialog(Class<?> type) {
        // A dialog that was just committed is only findable after the pending transactions run;
        // the result is null when no such dialog is shown.
        activity.getFragmentManager().executePendingTransactions();
        // The tag is a class name: the dialog's own for most dialogs, but the showing class for
        // the rate prompt (MoreAppsFragment, MainActivity).
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(type.getName());
    }

    private static void click(DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        idle();
    }

    private static void tapPopupRow(int position) {
        // The first idle lets the popup opened by the menu button appear, so getLatestPopupWindow
        // finds it.
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((RecyclerView) popup.getContentView()).getChildAt(position).performClick();
        idle();
    }

    /** The labels the backup dialog lists, once loaded. */
    private static List<String> backupLabels(DialogFragment backup, int count) throws Exception {
        // The list is read again after the wait, so the returned labels are those of a list with
        // exactly count rows.
        TestHost.waitFor(() -> texts(backup.getView(), android.R.id.list, android.R.id.title).size() == count);
        return texts(backup.getView(), android.R.id.list, android.R.id.title);
    }

    private void setUsageAccess(int mode) {
        // The mode is set for this app's own uid and package: MODE_IGNORED makes usage access
        // missing, and MODE_ALLOWED grants it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** Taps "grant access" in UsageAccessDialog, then comes back from the settings screen. */
    private void returnFromUsageSettings(int requestCode) {
        DialogFragment ask = dialog(UsageAccessDialog.class);
        click(ask, BUTTON_POSITIVE);
        // The request code tells which page asked: 50 in the usage test's user-page steps, 51 in
        // its system-page step.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", settings.intent.getAction());
        assertEquals(requestCode, settings.requestCode);
        // RESULT_OK is sent whether or not access was granted; the usage test shows the outcome
        // follows the app-ops mode at return, not this result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();
    }

    private void sendPackageBroadcast(String action, String packageName) {
        // The data is "package:<name>", as in the platform's package broadcasts.
        app.sendBroadcast(new Intent(action, Uri.fromParts("package", packageName, null)));
    }

    @Test
    public void userPageListsEachUserAppWithSizeDateAndCounts() throws Exception {
        start();
        Fragment page = page(0);
        // The app itself is a user app too; the system apps are not listed.
        assertEquals(Arrays.asList("APK Manager", "Camera Plus", "Sample Notes", "Zebra Reader"), labels(page));
        // In labels order, so the test also checks the list is sorted by label.
        View camera = row(page, "Camera Plus");
        assertEquals("12.50 MB", text(camera, R.id.size));
        long updated = app.getPackageManager().getPackageInfo("com.example.camera", 0).lastUpdateTime;
        // The expected date is built the same way as SizeFormatter.formatDate, so the check holds
        // in any default locale.
        assertEquals(DateFormat.getDateInstance().format(new Date(updated)), text(camera, R.id.last_updated));
        assertEquals("installed 4", text(page.getView(), R.id.user_installed));
        assertEquals("used 17.50 MB", text(page.getView(), R.id.user_used));
    }

    @Test
    public void systemPageCountsAndMarksDisabledAndProtectedApps() throws Exception {
        // A third system package whose label sorts between the two already present.
        TestHost.installPackage(app, TestApks.build(new File(app.getFilesDir(), "installed"),
                        "com.google.android.calculator", "Calculator", 9, "9.0"),
                "Calculator", 10_200, true, true, 1_000_000L);
        start();
        Fragment page = show(1);
        // The system page loads after it is shown, so the row count is awaited before the order is
        // checked.
        assertTrue(TestHost.waitFor(() -> labels(page).size() == 3));
        assertEquals(Arrays.asList("Browser", "Calculator", "Phone"), labels(page));
        assertEquals("pre-installed 3", text(page.getView(), R.id.pre_installed));
        assertEquals("disabled 1", text(page.getView(), R.id.disabled));
        // Per row in label order: Browser is disabled, Calculator carries the "To disable" tip,
        // Phone has no mark.
        assertEquals(Arrays.asList("Disabled", "To disable", ""), texts(page.getView(), android.R.id.list, R.id.enabled));

        // Turning "show performance tips" off (menu row 1) drops "To disable" only.
        activity.menuButton.performClick();
        // Row 1 of the popup is the performance-tips switch; the list reloads, so the new marks
        // are awaited.
        tapPopupRow(1);
        assertTrue(TestHost.waitFor(() -> Arrays.asList("Disabled", "", "")
                .equals(texts(page.getView(), android.R.id.list, R.id.enabled))));
    }

    @Test
    public void tappingAnAppShowsItsDetailsAndEachButtonStartsItsIntent() throws Exception {
        String pkg = "com.example.notes";
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        // Registering a launcher activity gives the open button a launch intent whose component is
        // main, checked below.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        start();
        String apk = app.getPackageManager().getApplicationInfo(pkg, 0).sourceDir;

        row(page(0), "Sample Notes").performClick();
        View menu = dialog(AppContextDialog.class).getView();
        assertEquals("Sample Notes", text(menu, android.R.id.title));
        assertNotNull(((ImageView) menu.findViewById(android.R.id.icon)).getDrawable());
        // The detail rows fill in after the dialog opens; four are expected: package, APK path,
        // version name and version code.
        assertTrue(TestHost.waitFor(() -> texts(menu, android.R.id.list, android.R.id.summary).size() == 4));
        assertEquals(Arrays.asList(pkg, apk, "23.0", "23"), texts(menu, android.R.id.list, android.R.id.summary));
        assertEquals(Arrays.asList("Package name:", "APK path:", "Version name:", "Version code:"),
                texts(menu, android.R.id.list, android.R.id.title));

        // A detail row opens InfoDialog, whose copy button puts the value on the clipboard.
        ((RecyclerView) menu.findViewById(android.R.id.list)).getChildAt(1).performClick();
        // The neutral button is copy; the second detail row holds the APK path.
        click(dialog(InfoDialog.class), BUTTON_NEUTRAL);
        assertEquals(apk, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());

        // Each button starts its intent and closes the dialog.
        Object[][] buttons = {
                {R.id.open, Intent.ACTION_MAIN, null},
                {R.id.uninstall, Intent.ACTION_UNINSTALL_PACKAGE, "package:" + pkg},
                {R.id.share, Intent.ACTION_CHOOSER, null},
                {R.id.store, Intent.ACTION_VIEW, "market://details?id=" + pkg},
                {R.id.app_info, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:" + pkg},
        };
        for (Object[] button : buttons) {
            // Reopened on every pass, since each button closes the dialog, as the isAdded check
            // confirms.
            row(page(0), "Sample Notes").performClick();
            DialogFragment context = dialog(AppContextDialog.class);
            context.getView().findViewById((Integer) button[0]).performClick();
            idle();
            // getNextStartedActivity removes the intent from the queue, so each pass sees only
            // what its own button started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertNotNull("button " + button[1], started);
            assertEquals(button[1], started.getAction());
            // A null expectation, as for open and share, requires the started intent to carry no
            // data.
            assertEquals(button[2], started.getDataString());
            assertFalse(context.isAdded());
            if (button[0].equals(R.id.open)) {
                assertEquals(main, started.getComponent());
            } else if (button[0].equals(R.id.share)) {
                // The chooser wraps the send intent in EXTRA_INTENT, and the send intent carries
                // the APK as EXTRA_STREAM.
                Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND, send.getAction());
                assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
            }
        }
        row(page(0), "Sample Notes").performClick();
        dialog(AppContextDialog.class).getView().findViewById(R.id.extract).performClick();
        // Extract opens the backup dialog listing only this app.
        assertEquals(Arrays.asList("Sample Notes"), backupLabels(dialog(ActionDialog.class), 1));
    }

    @Test
    public void backupCopiesEachSelectedApkAndShowsWhereItWasSaved() throws Exception {
        start();
        Fragment page = page(0);
        row(page, "Sample Notes").performLongClick();
        row(page, "Zebra Reader").performLongClick();
        // Long clicks select rows; while a selection exists, the header shows its count in place
        // of the installed count.
        idle();
        assertEquals("2 selected", text(page.getView(), R.id.user_installed));
        page.getView().findViewById(R.id.backup).performClick();

        DialogFragment backup = dialog(ActionDialog.class);
        assertEquals(Arrays.asList("Sample Notes", "Zebra Reader"), backupLabels(backup, 2));
        // button2 starts the copy; the saved-to message becomes visible when it has finished.
        backup.getView().findViewById(android.R.id.button2).performClick();
        TextView message = backup.getView().findViewById(android.R.id.text1);
        assertTrue(TestHost.waitFor(() -> message.getVisibility() == View.VISIBLE));

        File folder = new File(Environment.getExternalStorageDirectory(), "APKManager");
        assertEquals("Saved to " + folder.getPath(), message.getText().toString());
        // Copies are named label_versionName.apk in the APKManager folder on external storage.
        String[][] copies = {{"com.example.notes", "Sample Notes_23.0.apk"}, {"com.example.zebra", "Zebra Reader_2.0.apk"}};
        for (String[] copy : copies) {
            File apk = new File(app.getPackageManager().getApplicationInfo(copy[0], 0).sourceDir);
            assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(folder, copy[1]).toPath()));
        }
        ProgressBar progress = backup.getView().findViewById(android.R.id.progress);
        // The progress bar's maximum is the selection count, 2, and it ends there once both copies
        // are done.
        assertEquals(2, progress.getMax());
        assertEquals(2, progress.getProgress());
        RecyclerView items = backup.getView().findViewById(android.R.id.list);
        for (int i = 0; i < 2; i++) {
            ImageView status = items.getChildAt(i).findViewById(android.R.id.custom);
            assertEquals(R.drawable.ic_action_success, shadowOf(status.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void backupWithoutStorageAccessAsksExplainsAndResumesOnceGranted() throws Exception {
        start();
        // The permission is denied only after start, so the denial bites at the backup tap rather
        // than at launch.
        shadowOf(app).denyPermissions(WRITE);
        Fragment page = page(0);
        row(page, "Zebra Reader").performLongClick();
        page.getView().findViewById(R.id.backup).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertArrayEquals(new String[]{WRITE}, request.requestedPermissions);
        // The backup dialog waits until the permission is granted.
        assertNull(dialog(ActionDialog.class));

        // Denied while a rationale is due: StoragePermissionDialog, whose Allow asks again.
        String[] permissions = {WRITE};
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        // The result is delivered by calling onRequestPermissionsResult directly with the same
        // code, 200.
        activity.onRequestPermissionsResult(200, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        click(dialog(StoragePermissionDialog.class), BUTTON_POSITIVE);
        // A new request object shows that Allow asked a second time rather than leaving the first
        // request in place.
        assertNotSame(request, shadow.getLastRequestedPermission());
        assertEquals(200, shadow.getLastRequestedPermission().requestCode);

        // Denied for good: SettingsPromptDialog opens this app's settings; back with access granted,
        // the backup resumes.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, false);
        activity.onRequestPermissionsResult(200, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        click(dialog(SettingsPromptDialog.class), BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        assertNull(dialog(ActionDialog.class));
        // Granted before the result comes back, so the activity finds the permission when the
        // settings screen returns.
        shadowOf(app).grantPermissions(WRITE);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        DialogFragment backup = dialog(ActionDialog.class);
        assertEquals(Arrays.asList("Zebra Reader"), backupLabels(backup, 1));

        // Granted from the request itself: the backup resumes too.
        backup.dismiss();
        // With the dialog dismissed, a grant from the request itself must open the backup again
        // for the same selection.
        activity.onRequestPermissionsResult(200, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("Zebra Reader"), backupLabels(dialog(ActionDialog.class), 1));
    }

    @Test
    public void usageAccessMissingThenGrantedResumesBackupAndReload() throws Exception {
        // Set before start, so the user page asks for usage access as soon as the activity opens.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        start();
        // Back from the settings without access: asked again, nothing resumes.
        DialogFragment first = dialog(UsageAccessDialog.class);
        returnFromUsageSettings(50);
        // A new dialog instance shows the app asked again after the return without access.
        assertNotSame(first, dialog(UsageAccessDialog.class));
        assertNotNull(dialog(UsageAccessDialog.class));
        assertNull(dialog(ActionDialog.class));
        // Back with access: the user page's backup resumes.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        returnFromUsageSettings(50);
        // With access, the backup the user page was waiting to run opens.
        assertNotNull(dialog(ActionDialog.class));
        dialog(ActionDialog.class).dismiss();

        // The system page asks too; back with access, it loads the apps again.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        TestHost.installPackage(app, TestApks.build(new File(app.getFilesDir(), "installed"),
                "com.android.deskclock", "Clock", 35, "35"), "Clock", 10_201, true, true, 100_000L);
        Fragment system = show(1);
        assertFalse(labels(system).contains("Clock"));
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        returnFromUsageSettings(51);
        assertTrue(TestHost.waitFor(() -> labels(system).contains("Clock")));
    }

    @Test
    public void userPageFollowsPackagesInstalledAndRemoved() throws Exception {
        start();
        Fragment page = page(0);
        TestHost.installPackage(app, TestApks.build(new File(app.getFilesDir(), "installed"),
                "com.example.memo", "Quick Memo", 3, "3.0"), "Quick Memo", 10_150, false, true, 2_500_000L);
        // The broadcast comes after the install so the reload finds the new package: 17.50 MB plus
        // 2,500,000 bytes gives 20.00 MB, so sizes count 1,000,000 bytes per MB.
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.memo");
        assertTrue(TestHost.waitFor(() -> labels(page).contains("Quick Memo")));
        assertEquals("installed 5", text(page.getView(), R.id.user_installed));
        assertEquals("used 20.00 MB", text(page.getView(), R.id.user_used));

        // Removed from the package manager before the broadcast; 20.00 MB minus 19.20 MB shows
        // Zebra Reader took 800,000 bytes.
        shadowOf(app.getPackageManager()).deletePackage("com.example.zebra");
        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.zebra");
        assertTrue(TestHost.waitFor(() -> !labels(page).contains("Zebra Reader")));
        assertEquals("installed 4", text(page.getView(), R.id.user_installed));
        assertEquals("used 19.20 MB", text(page.getView(), R.id.user_used));
    }

    @Test
    public void unlicensedCopyStartsNoVersionCheckNorRatePrompt() throws Exception {
        // A licensed copy would be prompted from the second visit on.
        SharedPrefs.putInt(app, "app_visited", 5);
        // A precondition: in this setup the recorded installer matches neither store check in
        // LicenseChecker.
        assertFalse(LicenseChecker.isLicensed(app));
        start();
        // No version checker, no rate prompt under MainActivity's tag, and the visit count is left
        // at 5.
        assertNull(activity.versionChecker);
        assertNull(activity.getFragmentManager().findFragmentByTag(MainActivity.class.getName()));
        assertEquals(5, SharedPrefs.getInt(app, "app_visited", 0));
    }

    @Test
    public void rateDialogNoThanksAndRateBothStopThePrompt() throws Exception {
        // Built without start(), since this test needs only the more-apps page and not the loaded
        // user list.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(3);
        for (int button : new int[]{BUTTON_NEUTRAL, BUTTON_POSITIVE}) {
            // Reset on every pass, so each button starts from a prompt that is still on.
            SharedPrefs.putBoolean(app, "rate_this_app", true);
            // The more apps page's menu: row 1 is "rate this app".
            activity.menuButton.performClick();
            tapPopupRow(1);
            DialogFragment rate = dialog(MoreAppsFragment.class);
            assertTrue(rate instanceof RateDialog);
            click(rate, button);
            // Both buttons must switch the prompt off and close the dialog.
            assertFalse(SharedPrefs.getBoolean(app, "rate_this_app", true));
            assertFalse(rate.isAdded());
        }
        // Only "rate" opened the store page.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // The queue is now empty, so the neutral button started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
