/*
 * Exercises the local APKs page, index 2 of the pager, against a prepared host whose storage root
 * holds the two APKs built in setUp. Each test calls start to build MainActivity and switch to
 * that page. It then drives the page through row clicks, long presses, the footer and the dialogs.
 * The helpers find the page fragment and its views again on each call and read labels only from
 * the grid's laid-out children. They idle the main looper before looking up a dialog by its
 * class-name tag, and they take started intents from the activity shadow's queue. The server from
 * TestHost.prepare is stopped after each test.
 */
package com.calneno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calneno.android.model.FileEntry;
import com.calneno.android.pager.LocalFilesFragment;
import com.calneno.android.testing.TestApks;
import com.calneno.android.testing.TestHost;
import com.calneno.android.ui.dialog.SettingsPromptDialog;
import com.calneno.android.ui.dialog.StoragePermissionDialog;
import com.calneno.android.ui.dialog.app.ActionDialog;
import com.calneno.android.ui.dialog.app.AppContextDialog;
import com.calneno.android.ui.dialog.app.LocalContextDialog;
import com.calneno.android.ui.view.ViewUtils;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The local APKs page and what starts from it: browsing, the file context dialog, deleting and
 * installing APK files, with storage access denied, an unreadable APK and a failing delete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class LocalFilesJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;
    private MainActivity activity;
    /**
     * This is Environment's external storage directory. setUp writes the APKs here, and the page
     * opens on it, as the checks of path() against it show.
     */
    private File root;

    @Before
    public void setUp() throws Exception {
        server = TestHost.prepare(app);
        root = Environment.getExternalStorageDirectory();
        // The file is named after the package (com.example.tool.apk, as later tests expect). The
        // label and both version values show up again in the context dialog's details.
        TestApks.build(root, "com.example.tool", "Tool Kit", 9, "9.1");
        TestApks.build(root, "com.example.atlas", "Atlas Maps", 3, "3.0");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the app and shows the local page; waits for the row if one is named. */
    private void start(String row) throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.viewPager.setCurrentItem(2);
        // Tests pass null when storage is unavailable or denied, because no row would ever appear
        // there and waitRow would fail.
        if (row != null) waitRow(row);
    }

    private LocalFilesFragment page() {
        // The fragment is looked up on each call because the pager can replace it. The cast holds
        // only for position 2.
        return (LocalFilesFragment) ViewUtils.findPageFragment(activity.getFragmentManager(),
                activity.viewPager, activity.pagerAdapter, 2);
    }

    /**
     * The generic return lets callers assign the view to the type they need without writing a
     * cast. A wrong type fails with ClassCastException at the caller.
     */
    private <T extends View> T view(int id) {
        return page().getView().findViewById(id);
    }

    private List<String> labels() {
        // Only children the RecyclerView has laid out are read, so a row outside the window is
        // missing from the result.
        RecyclerView grid = view(android.R.id.list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            labels.add(((TextView) grid.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
        }
        return labels;
    }

    private void waitRow(String label) throws InterruptedException {
        // Waits until loading has ended and the label is present, so a stale list from before a
        // folder change cannot satisfy it. On failure the message shows the labels seen last.
        assertTrue(label + " in " + labels(), TestHost.waitFor(() -> !page().loading && labels().contains(label)));
    }

    private View row(String label) {
        RecyclerView grid = view(android.R.id.list);
        // The index from labels() equals the child index because both walk the same children in
        // order. A missing label gives -1, and getChildAt then returns null.
        return grid.getChildAt(labels().indexOf(label));
    }

    /** Lets the main looper run, with a frame for layout. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private String path() {
        return this.<TextView>view(R.id.path).getText().toString();
    }

    /** Whether the image view shows the app's drawable res. */
    private boolean shows(ImageView image, int res) {
        // Drawables loaded from one resource share a ConstantState. Comparing the states by
        // identity therefore tells whether the image came from res, even though the Drawable
        // objects themselves differ.
        return image.getDrawable().getConstantState() == activity.getDrawable(res).getConstantState();
    }

    private <T extends DialogFragment> T dialog(Class<?> tag) {
        // Idling first lets pending fragment transactions commit. The lookup uses the class's full
        // name as the tag and returns null when no such dialog is shown.
        idle();
        return (T) activity.getFragmentManager().findFragmentByTag(tag.getName());
    }

    private Intent nextStarted() {
        // Each call pops the next recorded intent, so the caller sees a new one each time and null
        // once the queue is empty.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the APK's row and returns its context dialog's view (the page tags it so). */
    private View contextDialog(String label) {
        row(label).performClick();
        DialogFragment dialog = dialog(AppContextDialog.class);
        assertTrue(dialog instanceof LocalContextDialog);
        return dialog.getView();
    }

    private static List<String> texts(RecyclerView list, int id) {
        // Each row must contain a TextView with that id, or getText fails on null.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Presses OK in the delete dialog and waits for the work to end. */
    private RecyclerView confirmDelete(List<String> labels) throws InterruptedException {
        // The steps run in order: check the title, wait until the listed files match labels, press
        // button2, then wait for layout_ok. The returned list lets callers check each row's status
        // icon.
        View v = dialog(ActionDialog.class).getView();
        assertEquals(activity.getString(R.string.menu_delete), ((TextView) v.findViewById(android.R.id.title)).getText().toString());
        RecyclerView list = v.findViewById(android.R.id.list);
        // The result of the wait is not asserted here, so the assertEquals below can report the
        // actual list when it fails.
        TestHost.waitFor(() -> texts(list, android.R.id.title).equals(labels));
        assertEquals(labels, texts(list, android.R.id.title));
        v.findViewById(android.R.id.button2).performClick();
        assertTrue(TestHost.waitFor(() -> v.findViewById(R.id.layout_ok).getVisibility() == View.VISIBLE));
        return list;
    }

    private boolean allShow(RecyclerView list, int res) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!shows(list.getChildAt(i).findViewById(android.R.id.custom), res)) return false;
        }
        // An empty list gives false, so a dialog that listed nothing cannot pass as all success or
        // all error.
        return list.getChildCount() > 0;
    }

    /** Checks the install intent for the file and that the app's FileProvider serves it. */
    private void assertInstalls(Intent intent, File apk) throws Exception {
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        // The mask ignores any other flags on the intent and checks only that read access to the
        // URI is granted.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = intent.getData();
        assertEquals("content", uri.getScheme());
        // The authority is the package name itself. The query below proves that the provider
        // resolves the URI to this exact file, matching it by name and by byte length.
        assertEquals(app.getPackageName(), uri.getAuthority());
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(apk.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /** Clicks the button and checks that storage access is asked for again, with code 400. */
    private void assertAsksAgain(View button) {
        // Compares the identity of the last request object rather than its code, since each
        // request in these tests uses 400. before is null if nothing has been asked yet.
        Object before = shadowOf(activity).getLastRequestedPermission();
        button.performClick();
        idle();
        assertTrue(before != shadowOf(activity).getLastRequestedPermission());
        assertEquals(400, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void localPageBrowsesFoldersAndApksWithUpAndBack() throws Exception {
        // The Download folder and its Music Box row are not created in this test; they come with
        // what setUp prepares.
        new File(root, "Empty").mkdirs();
        // A text file with an .apk name, so the page cannot read it as a package.
        Files.write(new File(root, "broken.apk").toPath(), "not a zip".getBytes("UTF-8"));
        start("Tool Kit");
        assertEquals(root.getAbsolutePath(), path());
        // An unreadable APK is listed under its file name with the error icon.
        assertTrue(shows(row("broken.apk").findViewById(android.R.id.icon), R.drawable.ic_error));
        assertTrue(labels().containsAll(Arrays.asList("Download", "Empty")));
        assertTrue(shows(row("Download").findViewById(android.R.id.icon), R.drawable.ic_dir_download));
        // The APK's own label and icon (red at mdpi) are read from the file.
        Drawable icon = ((ImageView) row("Tool Kit").findViewById(android.R.id.icon)).getDrawable();
        // Reading one pixel of the icon's bitmap checks that the icon was taken from the APK file.
        assertEquals(Color.RED, ((BitmapDrawable) icon).getBitmap().getPixel(10, 10));

        row("Download").performClick();
        waitRow("Music Box");
        assertEquals(new File(root, "Download").getAbsolutePath(), path());
        // Inside a folder the menu button works as Up and returns to the storage root.
        activity.menuButton.performClick();
        waitRow("Tool Kit");
        assertEquals(root.getAbsolutePath(), path());

        row("Empty").performClick();
        TestHost.waitFor(() -> !page().loading);
        // An empty folder shows the empty state with its text but without the button. The
        // denied-storage state in the last test shows that button.
        assertEquals(View.VISIBLE, view(R.id.empty_root).getVisibility());
        assertEquals(activity.getString(R.string.empty), this.<TextView>view(R.id.empty_info).getText().toString());
        assertEquals(View.GONE, view(R.id.empty_button).getVisibility());
        // Back leaves the folder instead of reaching the activity's exit hint.
        activity.onBackPressed();
        waitRow("Tool Kit");
        assertEquals(root.getAbsolutePath(), path());
    }

    @Test
    public void fileFoundWhileFilteredIsKeptForLaterSearches() throws Exception {
        start("Tool Kit");
        // The filter "atlas" matches the label "Atlas Maps" regardless of case.
        page().filterFiles("atlas");
        assertTrue(TestHost.waitFor(() -> labels().equals(Arrays.asList("Atlas Maps"))));
        // As a scan still running hands on its next file.
        FileEntry late = new FileEntry();
        late.label = "Zoo Guide";
        late.path = new File(root, "zoo.apk").getPath();
        // The entry points to a zoo.apk that is never written to disk; only the adapter holds it.
        page().getAdapter().addFile(late);
        // Clearing the filter must bring back the late entry along with the scanned rows. This
        // shows that an add made during filtering reaches the full list, not just the filtered
        // one.
        page().filterFiles("");
        waitRow("Tool Kit");
        assertTrue(labels().containsAll(Arrays.asList("Atlas Maps", "Zoo Guide", "Download")));
    }

    @Test
    public void backBeforeStorageLoadsIsLeftToTheActivity() throws Exception {
        // With storage not emulated, the page never opens a folder, so Back has no folder level to
        // leave.
        ShadowEnvironment.setIsExternalStorageEmulated(false);
        start(null);
        idle();
        activity.onBackPressed();
        // Back falls through to the activity's press-again exit hint.
        assertEquals(activity.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextDialogsWithoutPackageOrPathClose() throws Exception {
        start("Tool Kit");
        // With an empty package or path, each dialog dismisses itself once the looper runs, so
        // neither tag is left in the fragment manager.
        AppContextDialog.newInstance(300, "").show(activity.getFragmentManager(), "app");
        LocalContextDialog.newInstance("").show(activity.getFragmentManager(), "local");
        idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("app") == null);
        assertTrue(activity.getFragmentManager().findFragmentByTag("local") == null);
    }

    @Test
    public void tappingApkOpensContextDialogWithDetailsStoreAndShare() throws Exception {
        start("Tool Kit");
        View v = contextDialog("Tool Kit");
        assertEquals("Tool Kit", ((TextView) v.findViewById(android.R.id.title)).getText().toString());
        assertNotNull(((ImageView) v.findViewById(android.R.id.icon)).getDrawable());
        String apk = new File(root, "com.example.tool.apk").getPath();
        // The details read in this order: package, file path, version name, version code. These
        // match the values setUp built the APK with.
        assertEquals(Arrays.asList("com.example.tool", apk, "9.1", "9"),
                texts(v.findViewById(android.R.id.list), android.R.id.summary));

        v.findViewById(R.id.store).performClick();
        // Store opens the market details URI for the package and closes the dialog.
        assertEquals("market://details?id=com.example.tool", nextStarted().getDataString());
        assertTrue(dialog(AppContextDialog.class) == null);

        // A fresh dialog is needed here because Store closed the first one.
        contextDialog("Tool Kit").findViewById(R.id.share).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps an ACTION_SEND in a chooser, and its stream URI is served under the app's
        // own authority.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName(), stream.getAuthority());
    }

    @Test
    public void deletingSelectedApksShowsEachStatusAndScansFolderAgain() throws Exception {
        start("Tool Kit");
        // A long press starts the selection with Tool Kit. After that, a plain tap on Atlas Maps
        // adds it to the selection instead of opening its dialog.
        row("Tool Kit").performLongClick();
        idle();
        row("Atlas Maps").performClick();
        idle();
        View footer = view(R.id.footer);
        assertEquals(View.VISIBLE, footer.getVisibility());
        footer.findViewById(R.id.delete).performClick();
        // The footer hides as soon as Delete is pressed, before anything is confirmed.
        assertEquals(View.GONE, footer.getVisibility());

        RecyclerView list = confirmDelete(Arrays.asList("Atlas Maps", "Tool Kit"));
        assertTrue(allShow(list, R.drawable.ic_action_success));
        // Both files are gone from disk, and the page scans the folder again, so their rows vanish
        // while Download stays.
        assertFalse(new File(root, "com.example.tool.apk").exists() || new File(root, "com.example.atlas.apk").exists());
        assertTrue(TestHost.waitFor(() -> !page().loading && labels().contains("Download")
                && !labels().contains("Tool Kit") && !labels().contains("Atlas Maps")));
    }

    @Test
    public void deleteOfFileAlreadyGoneShowsFailedStatus() throws Exception {
        start("Tool Kit");
        contextDialog("Tool Kit").findViewById(R.id.delete).performClick();
        // Removing the file between the dialog and OK makes the delete itself fail, which the
        // error icon on its row shows.
        assertTrue(new File(root, "com.example.tool.apk").delete());
        assertTrue(allShow(confirmDelete(Arrays.asList("Tool Kit")), R.drawable.ic_action_error));
    }

    @Test
    public void installSendsInstallIntentThroughFileProviderForEachApk() throws Exception {
        start("Tool Kit");
        File tool = new File(root, "com.example.tool.apk");
        contextDialog("Tool Kit").findViewById(R.id.install).performClick();
        // Install from the context dialog starts exactly one intent, for that file.
        assertInstalls(nextStarted(), tool);

        // Atlas Maps is selected first and Tool Kit second; this order decides the order in which
        // the intents are checked below.
        row("Atlas Maps").performLongClick();
        idle();
        row("Tool Kit").performClick();
        idle();
        view(R.id.footer).findViewById(R.id.install).performClick();
        // One intent per checked file (the latest is read first).
        assertInstalls(nextStarted(), tool);
        assertInstalls(nextStarted(), new File(root, "com.example.atlas.apk"));
        // A null third intent shows there was exactly one install per selected file.
        assertTrue(nextStarted() == null);
        // Install also ends the selection and hides the footer.
        assertEquals(View.GONE, view(R.id.footer).getVisibility());
    }

    @Test
    public void storageDeniedShowsAllowStateAndDialogsThenGrantLoadsPage() throws Exception {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Write access to storage is denied before the start, so the page shows its allow state
        // instead of rows.
        shadowOf(app).denyPermissions(storage);
        start(null);
        idle();
        assertEquals(activity.getString(R.string.allow_files_access),
                this.<TextView>view(R.id.empty_button).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.empty_button).getVisibility());
        // The start has already asked once with request code 400, the same code assertAsksAgain
        // checks later.
        assertEquals(400, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertAsksAgain(view(R.id.empty_button));

        // Denied with no rationale due: the prompt leads to the app's details screen.
        activity.onRequestPermissionsResult(400, storage, new int[]{PackageManager.PERMISSION_DENIED});
        SettingsPromptDialog prompt = dialog(SettingsPromptDialog.class);
        // Emptying the queue first makes the next getNextStartedActivityForResult return the
        // settings screen rather than an older request.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // drops the permission requests
        }
        ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(102, settings.requestCode);

        // Denied with a rationale due: the explanation, whose Allow asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        activity.onRequestPermissionsResult(400, storage, new int[]{PackageManager.PERMISSION_DENIED});
        StoragePermissionDialog rationale = dialog(StoragePermissionDialog.class);
        assertAsksAgain(((AlertDialog) rationale.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));

        shadowOf(app).grantPermissions(storage);
        // Granting the permission on the shadow and then reporting the result lets the page load
        // the storage root and list the APKs.
        activity.onRequestPermissionsResult(400, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        waitRow("Tool Kit");
    }
}
