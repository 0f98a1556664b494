/*
 * Tests MainActivity's toolbar, pager and selection behaviour on a host from TestHost.prepare,
 * which supplies the installed apps and stored files that the assertions name. start() builds the
 * activity through one ActivityController kept in a field. Any later call in the same test
 * recreates the activity instead, so settings that must survive a restart are checked by calling
 * start() twice. Helpers find page fragments by pager position, read labels from laid-out rows,
 * reach SearchView's framework child views by id name and read popup menus from the latest
 * PopupWindow. Results are checked in views, SharedPrefs keys, toasts and started intents.
 */
package com.calneno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calneno.android.settings.SharedPrefs;
import com.calneno.android.testing.TestApks;
import com.calneno.android.testing.TestHost;
import com.calneno.android.ui.dialog.app.AppContextDialog;
import com.calneno.android.ui.view.ViewUtils;
import com.calneno.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MainActivity's own jobs on a prepared host: the start, search, sort and column options from the
 * toolbar, multi-select on the app pages, and exit by Back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class MainActivityJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;
    /**
     * This is null until the first start(). Keeping it lets a later start() call recreate(), which
     * destroys the activity and builds a new one from its saved state.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestHost.prepare(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts MainActivity (again after a recreate) and waits for the user apps page's rows. */
    private void start() throws InterruptedException {
        controller = controller == null ? Robolectric.buildActivity(MainActivity.class).setup() : controller.recreate();
        activity = controller.get();
        // Rows appearing on page 0 show that the user apps list has loaded; each test begins from
        // this point.
        assertTrue(TestHost.waitFor(() -> !labels(list(0)).isEmpty()));
    }

    /**
     * The fragment is looked up on each call, because recreating the activity replaces the
     * fragments.
     */
    private Fragment page(int position) {
        return ViewUtils.findPageFragment(activity.getFragmentManager(), activity.viewPager,
                activity.pagerAdapter, position);
    }

    private View pageView(int position, int id) {
        return page(position).getView().findViewById(id);
    }

    private RecyclerView list(int position) {
        return (RecyclerView) pageView(position, android.R.id.list);
    }

    /**
     * The visibility check sits in the loop condition, so a hidden list yields an empty result,
     * which assertRows with no labels then matches.
     */
    private static List<String> labels(RecyclerView list) {
        List<String> labels = new ArrayList<>();
        // The local grid hides itself, keeping its old rows, when nothing is left to show.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
        }
        return labels;
    }

    /** Waits for the page's rows to read labels, in that order. */
    private void assertRows(int position, String... labels) throws InterruptedException {
        // The result of the wait is ignored so that the assertEquals below fails with the actual
        // rows. With no labels given, the expected list is empty.
        TestHost.waitFor(() -> labels(list(position)).equals(Arrays.asList(labels)));
        assertEquals(Arrays.asList(labels), labels(list(position)));
    }

    private void showPage(int position) throws InterruptedException {
        activity.viewPager.setCurrentItem(position);
        // This waits for non-empty rows, so it only suits pages that list something.
        assertTrue(TestHost.waitFor(() -> !labels(list(position)).isEmpty()));
    }

    private String text(int position, int id) {
        return ((TextView) pageView(position, id)).getText().toString();
    }

    private String rowText(int position, int row, int id) {
        return ((TextView) list(position).getChildAt(row).findViewById(id)).getText().toString();
    }

    private View searchPart(String name) {
        // getIdentifier resolves names such as search_button and search_close_btn among the
        // framework's ids, which is where SearchView's inner views are defined.
        return activity.searchView.findViewById(activity.getResources().getIdentifier(name, "id", "android"));
    }

    private void search(String query) {
        // Passing false changes the text without submitting it, so the filtering checked in these
        // tests follows the query text alone.
        activity.searchView.setQuery(query, false);
    }

    /** The rows of the popup menu just shown. */
    private RecyclerView popupRows() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Idling lets the popup's RecyclerView lay out, so findViewHolderForAdapterPosition can
        // find its rows.
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) popup.getContentView();
    }

    private static boolean checked(RecyclerView rows, int row) {
        // The row must be laid out; otherwise the holder lookup returns null.
        return ((CheckBox) rows.findViewHolderForAdapterPosition(row).itemView
                .findViewById(android.R.id.checkbox)).isChecked();
    }

    /**
     * Uses the adapter position, so the popup's header counts as row 0. Idling afterwards lets the
     * effects of the click run.
     */
    private static void click(RecyclerView list, int row) {
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void longPress(int position, int row) {
        // Idling first lets pending layout finish so the child row exists. Idling afterwards lets
        // the selection update the UI before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        list(position).getChildAt(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsToolbarTabsAndPagerAndKeepsPageOnRecreate() throws Exception {
        start();
        assertEquals(activity.getString(R.string.app_name), activity.titleView.getText().toString());
        // Index 0 of the compound drawables is the left one, so the title carries an icon before
        // its text.
        assertNotNull(activity.titleView.getCompoundDrawables()[0]);
        assertTrue(activity.menuButton.isShown() && activity.toggleButton.isShown());
        assertTrue(activity.searchView.isShown() && activity.searchView.isIconified());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tab titles are read from each tab's custom view, not from the tab's own text.
            titles.add(((TextView) tabs.getTabAt(i).getCustomView()).getText().toString());
        }
        assertEquals(Arrays.asList("User apps", "System apps", "Local APKs", "More apps"), titles);
        assertEquals(ContextCompat.getColor(activity, R.color.main_dark), activity.getWindow().getStatusBarColor());
        // The (stand-in) banner hides itself when its load fails, two seconds after the start.
        View ad = activity.findViewById(R.id.adView);
        assertTrue(TestHost.waitFor(() -> ad.getVisibility() == View.GONE));

        activity.viewPager.setCurrentItem(3);
        // Recreating goes through saved state, so the pager must restore position 3.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, activity.viewPager.getCurrentItem());
        // The toolbar follows the restored page: no sort toggle or search on "More apps".
        assertEquals(View.GONE, activity.toggleButton.getVisibility());
        assertEquals(View.GONE, activity.searchView.getVisibility());
    }

    @Test
    public void searchFiltersEachPageByLabelIgnoringCaseAndAccents() throws Exception {
        // The labels carry accents, while the searches below use plain upper case, so a match
        // requires ignoring both case and accents.
        File cafe = TestApks.build(Environment.getExternalStorageDirectory(), "com.example.cafe", "Café Vélo", 1, "1.0");
        // Café Vélo is both a stored APK, listed on page 2, and an installed user app, listed on
        // page 0.
        TestHost.installPackage(app, cafe, "Café Vélo", 10_200, false, true, 1_000_000L);
        // Météo is installed with its first flag set and is later found on page 1, the system
        // apps.
        TestHost.installPackage(app, TestApks.build(app.getFilesDir(), "com.android.weather", "Météo", 1, "1.0"),
                "Météo", 10_201, true, true, 1_000_000L);
        start();
        searchPart("search_button").performClick();
        assertEquals(View.GONE, activity.titleView.getVisibility());
        // The upper-case query without accents still matches "Café Vélo".
        search("VELO");
        assertRows(0, "Café Vélo");

        // Changing page closes the search, restoring the list it filtered.
        showPage(1);
        assertEquals(View.VISIBLE, activity.titleView.getVisibility());
        assertRows(0, "APK Manager", "Café Vélo", "Camera Plus", "Sample Notes", "Zebra Reader");
        searchPart("search_button").performClick();
        search("METEO");
        assertRows(1, "Météo");

        showPage(2);
        assertRows(2, "Download", "Café Vélo", "Space Game");
        searchPart("search_button").performClick();
        search("VELO");
        assertRows(2, "Café Vélo");
        // A tap opens the row it is on in the filtered list.
        click(list(2), 0);
        Fragment dialog = activity.getFragmentManager().findFragmentByTag(AppContextDialog.class.getName());
        // The dialog's path argument proves that the tap used the filtered row, not the first row
        // of the full list.
        assertEquals(cafe.getPath(), dialog.getArguments().getString("path"));
        ((DialogFragment) dialog).dismiss();
        // A found folder opens; then up, the search closed, the page's sort still works on the
        // full list (row 2, size: the folder last).
        search("DOWN");
        assertRows(2, "Download");
        click(list(2), 0);
        assertRows(2, "Music Box");
        // Up from the folder returns to the full root list, which the search no longer filters.
        activity.menuButton.performClick();
        assertRows(2, "Download", "Café Vélo", "Space Game");
        activity.onBackPressed();
        activity.toggleButton.performClick();
        click(popupRows(), 2);
        assertTrue(TestHost.waitFor(() -> labels(list(2)).indexOf("Download") == 2));
    }

    @Test
    public void emptySearchShowsNoRowsAndClosingRestoresListAndTitle() throws Exception {
        start();
        List<String> all = labels(list(0));
        searchPart("search_button").performClick();
        // No label contains "zzz", so the page shows no rows.
        search("zzz");
        assertRows(0);
        search("");
        // An empty query restores every row in its original order.
        assertRows(0, all.toArray(new String[0]));

        // The close button first clears the query, then closes the box and shows the title.
        search("cam");
        assertRows(0, "Camera Plus");
        // The first press on close only clears the query, so the full list returns while the
        // search box stays open.
        searchPart("search_close_btn").performClick();
        assertRows(0, all.toArray(new String[0]));
        searchPart("search_close_btn").performClick();
        assertTrue(activity.searchView.isIconified());
        assertEquals(View.VISIBLE, activity.titleView.getVisibility());

        // Back closes an open search, with the list and title back, before anything else.
        searchPart("search_button").performClick();
        search("zeb");
        assertRows(0, "Zebra Reader");
        activity.onBackPressed();
        assertRows(0, all.toArray(new String[0]));
        assertTrue(activity.searchView.isIconified());
        assertEquals(View.VISIBLE, activity.titleView.getVisibility());
        // No toast appears, which shows that the search consumed Back and the exit hint was not
        // reached.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void sortToggleOrdersListAndIsCheckedNextTime() throws Exception {
        start();
        // The rows start in alphabetical order by label.
        assertRows(0, "APK Manager", "Camera Plus", "Sample Notes", "Zebra Reader");
        // Rows: header, name, size, last updated, selection.
        activity.toggleButton.performClick();
        // On page 0, row 3 is last updated, and the value it stores is checked under the user_sort
        // key.
        click(popupRows(), 3);
        assertEquals(102, SharedPrefs.getInt(app, "user_sort", 0));
        assertRows(0, "Zebra Reader", "Camera Plus", "Sample Notes", "APK Manager");

        showPage(1);
        // Rows: header, name, size, disabled, selection.
        activity.toggleButton.performClick();
        // On page 1, row 3 is disabled, stored under system_sort, so each page keeps its own sort.
        click(popupRows(), 3);
        assertEquals(103, SharedPrefs.getInt(app, "system_sort", 0));

        // The second start() recreates the activity, and the stored sort must apply to the list it
        // loads again.
        start();
        assertRows(0, "Zebra Reader", "Camera Plus", "Sample Notes", "APK Manager");
        // The recreated activity restores page 1, the page shown last, so page 0 is selected
        // before its menu is opened.
        activity.viewPager.setCurrentItem(0);
        activity.toggleButton.performClick();
        RecyclerView rows = popupRows();
        // In each menu the stored option, row 3, is checked and name, row 1, is not.
        assertTrue(checked(rows, 3) && !checked(rows, 1));
        showPage(1);
        activity.toggleButton.performClick();
        rows = popupRows();
        assertTrue(checked(rows, 3) && !checked(rows, 1));
    }

    @Test
    public void columnOptionsFromMenuButtonAreKept() throws Exception {
        start();
        // By default the rows show the last updated date.
        assertFalse(rowText(0, 0, R.id.last_updated).isEmpty());
        // Row 1 on each page: "date last updated", "show performance tips".
        activity.menuButton.performClick();
        click(popupRows(), 1);
        assertFalse(SharedPrefs.getBoolean(app, "show_last_updated", true));
        // Hiding the column empties the field's text, which is read here as an empty string.
        TestHost.waitFor(() -> rowText(0, 0, R.id.last_updated).isEmpty());
        assertEquals("", rowText(0, 0, R.id.last_updated));
        showPage(1);
        activity.menuButton.performClick();
        click(popupRows(), 1);
        // Each page has its own option, saved under its own key.
        assertFalse(SharedPrefs.getBoolean(app, "show_performance_tips", true));

        // Next time both start off, in the menus and in the rows.
        start();
        // After the recreate the restored page is 1, so this menu belongs to page 1, and the one
        // after showPage(0) belongs to page 0.
        activity.menuButton.performClick();
        assertFalse(checked(popupRows(), 1));
        showPage(0);
        assertEquals("", rowText(0, 0, R.id.last_updated));
        activity.menuButton.performClick();
        assertFalse(checked(popupRows(), 1));
    }

    @Test
    public void longPressSelectsAndBackOrCancelClears() throws Exception {
        start();
        View footer = pageView(0, R.id.footer);
        longPress(0, 0);
        longPress(0, 1);
        assertEquals(View.VISIBLE, footer.getVisibility());
        for (int id : new int[]{R.id.uninstall, R.id.backup, R.id.cancel}) {
            assertTrue(footer.findViewById(id).isShown());
        }
        // With rows selected, the header's count line shows the selection in place of the
        // installed count.
        assertEquals("2 selected", text(0, R.id.user_installed));
        // Back clears the selection without a toast, so it takes precedence over the exit hint.
        activity.onBackPressed();
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals("installed 4", text(0, R.id.user_installed));
        assertNull(ShadowToast.getLatestToast());

        // Uninstall asks the system to remove each selected app, then clears the selection.
        longPress(0, 2);
        // Row 2 is com.example.notes. The single selected app gives a single uninstall intent,
        // which is why the queue is empty afterwards.
        footer.findViewById(R.id.uninstall).performClick();
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.notes", uninstall.getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.GONE, footer.getVisibility());

        longPress(0, 0);
        // Cancel clears the selection just as Back does and restores the installed count.
        footer.findViewById(R.id.cancel).performClick();
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals("installed 4", text(0, R.id.user_installed));

        // System apps offer no uninstall.
        showPage(1);
        View systemFooter = pageView(1, R.id.footer);
        longPress(1, 0);
        assertTrue(systemFooter.findViewById(R.id.backup).isShown());
        // System apps get backup in the footer but no uninstall button.
        assertFalse(systemFooter.findViewById(R.id.uninstall).isShown());
        assertEquals("1 selected", text(1, R.id.pre_installed));
        activity.onBackPressed();
        assertEquals(View.GONE, systemFooter.getVisibility());
        assertEquals("pre-installed 2", text(1, R.id.pre_installed));

        // Cancel also clears a selection that the search hides.
        longPress(1, 0);
        // Browser, row 0, is selected, and the search then shows only Phone, which hides Browser.
        searchPart("search_button").performClick();
        search("pho");
        assertRows(1, "Phone");
        systemFooter.findViewById(R.id.cancel).performClick();
        // Back here closes the search and brings Browser back.
        activity.onBackPressed();
        assertRows(1, "Browser", "Phone");
        longPress(1, 1);
        // The count reads 1, not 2, which proves that Cancel also cleared Browser's hidden
        // selection.
        assertEquals("1 selected", text(1, R.id.pre_installed));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        start();
        // The first Back only shows the hint toast and keeps the activity running.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Too late: the hint again.
        long first = System.currentTimeMillis();
        // Waits on the real clock until more than 2.1 seconds have passed, beyond the two-second
        // window.
        TestHost.waitFor(() -> System.currentTimeMillis() > first + 2100);
        activity.onBackPressed();
        // A second toast shows that the late press started a new window instead of exiting.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        // This Back comes within two seconds of the previous one, so the activity finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
