/*
 * Robolectric tests that host pager fragments in a bare Activity and drive them the way a user
 * would. The host helper adds a fragment and drains the main looper. The localPage helper
 * additionally mounts an emulated storage root, grants write access, refreshes the page and polls
 * until its scan ends. To pick a menu row, tapRow finds the popup the application showed last and
 * clicks the row's view holder, so a menu must be opened just before each call. Expected file
 * orders are checked through the labels helper.
 */
package com.calneno.android.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.calneno.android.R;
import com.calneno.android.model.FileEntry;
import com.calneno.android.settings.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The pages' popup menus (a row tap reaches the page with its position), the local files grid
 * with its empty view, and the local sort orders.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupMenuAndGridTest {

    /**
     * Set by host and shared by tapRow and the preference reads, so host must run before either.
     */
    private Activity activity;

    private void host(Fragment fragment) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);
        // commitNow runs the add at once, so the fragment's view exists before host returns; idle
        // then delivers whatever the fragment posted to the main looper.
        activity.getFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hosts the local page over an empty, mounted storage root and waits for its scan. */
    private LocalFilesFragment localPage() throws InterruptedException {
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        LocalFilesFragment page = LocalFilesFragment.newInstance();
        host(page);
        // The grant comes after hosting and before the explicit refresh call, so the scan that
        // refresh starts runs with write access granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.refresh();
        // Polls at most 500 times with 10 ms sleeps, about five seconds, idling the looper each
        // pass so results posted back by the scan are delivered; if loading is still true, the
        // assert below fails the test.
        for (int i = 0; i < 500 && page.loading; i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(page.loading);
        return page;
    }

    private static FileEntry entry(String label, long size, long lastModified, boolean directory, boolean selected) {
        FileEntry e = new FileEntry();
        e.label = label;
        e.path = "/x/" + label;
        e.size = size;
        e.lastModified = lastModified;
        e.directory = directory;
        e.selected = selected;
        return e;
    }

    /** Taps the row at position in the menu that was just shown, and checks the menu closed. */
    private void tapRow(int position) {
        // Robolectric records the popup the application showed most recently, so this reads the
        // menu opened by the caller's last action.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Gives the popup's list a looper pass to lay out its rows; a row that is not laid out has
        // no view holder, and the lookup below returns null.
        idle();
        RecyclerView rows = (RecyclerView) popup.getContentView();
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        assertFalse(popup.isShowing());
    }

    private static List<String> labels(List<FileEntry> files) {
        List<String> labels = new ArrayList<>();
        for (FileEntry f : files) labels.add(f.label);
        return labels;
    }

    @Test
    public void localSortRowsOrderFilesAndAreKept() throws Exception {
        LocalFilesFragment page = localPage();
        page.getAdapter().addFile(entry("beta", 300, 1000, false, false));
        page.getAdapter().addFile(entry("Zed", 0, 500, true, false));
        page.getAdapter().addFile(entry("alpha", 100, 3000, false, true));
        page.getAdapter().addFile(entry("Gamma", 200, 2000, false, false));

        // Rows 1 to 4 are name, size, date modified and selection.
        List<List<String>> expected = Arrays.asList(
                Arrays.asList("Zed", "alpha", "beta", "Gamma"),
                Arrays.asList("beta", "Gamma", "alpha", "Zed"),
                Arrays.asList("alpha", "Gamma", "beta", "Zed"),
                Arrays.asList("alpha", "beta", "Gamma", "Zed"));
        // Stored "local_sort" values the test expects after tapping rows 1 to 4, read at index row
        // - 1.
        int[] orders = {100, 101, 104, 105};
        // Going from row 4 down to row 1 means every tap after the first picks a different row
        // from the one just checked. The expected orders follow from the entries: size gives beta
        // 300, Gamma 200, alpha 100, Zed 0; date gives alpha 3000, Gamma 2000, beta 1000, Zed 500.
        for (int row = 4; row >= 1; row--) {
            // The row tapped next is looked up in the latest popup, so this button call has to
            // show the sort menu.
            page.onDialogButton(android.R.id.button2);
            tapRow(row);
            assertEquals("row " + row, expected.get(row - 1), labels(page.files));
            assertEquals(orders[row - 1], SharedPrefs.getInt(activity, "local_sort", 0));
            // Only the item whose index equals the tapped row may be checked; item 0 is expected
            // unchecked every time, because row never goes below 1.
            for (int i = 0; i < page.sortItems.size(); i++) {
                assertEquals(i == row, page.sortItems.get(i).checked);
            }
        }
    }

    @Test
    public void userColumnRowTogglesOnlyItsOption() {
        UserAppsFragment page = UserAppsFragment.newInstance();
        host(page);
        page.showMenu(android.R.id.button1);
        // Row 2 is "new version available"; row 1, "date last updated", stays as it was.
        tapRow(2);
        assertFalse(SharedPrefs.getBoolean(activity, "show_new_version", true));
        // moreItems is indexed like the menu rows, so item 2 belongs to the row just tapped.
        assertFalse(page.moreItems.get(2).checked);
        assertTrue(SharedPrefs.getBoolean(activity, "show_last_updated", true));
        assertTrue(page.moreItems.get(1).checked);
    }

    @Test
    public void localGridShowsEmptyViewWhileAdapterIsEmpty() throws Exception {
        LocalFilesFragment page = localPage();
        View list = page.getView().findViewById(android.R.id.list);
        View empty = page.getView().findViewById(R.id.empty_root);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // Two files go in and idle lets the page react to the adapter change, swapping the empty
        // view for the list.
        page.getAdapter().addFile(entry("a", 1, 1, false, false));
        page.getAdapter().addFile(entry("b", 2, 2, false, false));
        idle();
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        // A grid: the two items share a row.
        RecyclerView grid = (RecyclerView) list;
        // Equal tops and different lefts put both items in one row; a single-column list would
        // stack them and fail here.
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(1).getTop());
        assertTrue(grid.getChildAt(0).getLeft() != grid.getChildAt(1).getLeft());

        // "zzz" matches neither label, so the filtered adapter is empty and the empty view
        // returns; filtering by "" brings both files back.
        page.filterFiles("zzz");
        idle();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        page.filterFiles("");
        idle();
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
