/*
 * Runs the app once on a host from TestHost.prepare and visits pages 0 to 3 in turn. For each page
 * it selects the page, gives it time to settle and finds its fragment through
 * ViewUtils.findPageFragment. It then gathers the page's visible, non-empty texts depth-first,
 * prints them on one line joined by " | ", and draws the whole window into a PNG file. The server
 * returned by prepare is stopped in the finally block, so a page that throws still shuts it down.
 */
package com.calneno.android;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calneno.android.testing.TestHost;
import com.calneno.android.ui.view.ViewUtils;
import com.calneno.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (see README): runs MainActivity on a host prepared like a phone in use, goes through
 * the four pages, prints what each lists and saves a screenshot of each as target/page-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        AppServer server = TestHost.prepare(RuntimeEnvironment.getApplication());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (int page = 0; page < 4; page++) {
                activity.viewPager.setCurrentItem(page);
                // Lets the page's loading, its background work and the server's answers finish.
                TestHost.waitFor(() -> false);
                Fragment fragment = ViewUtils.findPageFragment(activity.getFragmentManager(),
                        activity.viewPager, activity.pagerAdapter, page);
                List<String> texts = new ArrayList<>();
                collectTexts(fragment.getView(), texts);
                System.out.println("Page " + page + ": " + String.join(" | ", texts));
                screenshot(activity.getWindow().getDecorView(), new File("target/page-" + page + ".png"));
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree in pre-order, so texts come out in the order of the view hierarchy. A view
     * that is not VISIBLE ends the walk for its whole subtree, and a TextView with empty text adds
     * nothing.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void screenshot(View root, File file) throws Exception {
        // The bitmap takes the decor view's laid-out size, so the image covers the toolbar, the
        // tabs and the page together. A view that has not been measured has zero size, and
        // Bitmap.createBitmap rejects that with an exception.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ relative to the working directory if it is missing. The quality value
        // 100 has no effect, because PNG is lossless.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
