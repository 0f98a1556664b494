/*
 * Static view helpers for finding a ViewPager page fragment, coloring the status bar where
 * supported, and reading or setting visibility.
 */
package com.calneno.android.ui.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.calneno.android.util.AndroidVersions;

@SuppressWarnings("deprecation")
public class ViewUtils {

    /**
     * Builds the tag that FragmentPagerAdapter gives the fragments it adds; for example, pager id
     * 5 and item id 2 give android:switcher:5:2. The result is null if that page was never
     * instantiated.
     */
    public static Fragment findPageFragment(FragmentManager fm, ViewPager pager, android.support.v13.app.FragmentPagerAdapter adapter, int position) {
        return fm.findFragmentByTag("android:switcher:" + pager.getId() + ":" + adapter.getItemId(position));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setStatusBarColor(Activity a, int color) {
        if (AndroidVersions.supportsStatusBarColor()) {
            Window window = a.getWindow();
            // setStatusBarColor takes effect only once the translucent flag is cleared and the
            // draw-backgrounds flag is set. color is a resource id resolved by ContextCompat.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(a, color));
        }
    }

    public static void setVisibility(View v, int visibility) {
        v.setVisibility(visibility);
    }

    public static boolean isVisible(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

}
