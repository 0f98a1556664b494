/*
 * Supplies the four main screens to a ViewPager and builds a tab view for each from a list of
 * IntPair entries that hold a tab's title and icon. The page count comes from that list, while the
 * fragment for each position is fixed in getItem.
 */
package com.calneno.android.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import android.support.v13.app.FragmentPagerAdapter;

import com.calneno.android.R;
import com.calneno.android.model.IntPair;
import com.calneno.android.pager.LocalFilesFragment;
import com.calneno.android.pager.MoreAppsFragment;
import com.calneno.android.pager.SystemAppsFragment;
import com.calneno.android.pager.UserAppsFragment;

import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    List<IntPair> tabs;
    Context context;
    LayoutInflater inflater;
    int iconSize;
    public TabPagerAdapter(Context context, FragmentManager fm, List<IntPair> tabs) {
        super(fm);
        this.context = context;
        this.tabs = tabs;
        inflater = LayoutInflater.from(context);
        iconSize = context.getResources().getDimensionPixelSize(R.dimen.tab_icon_size);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int pos) {
        // Positions 0 to 3 map to fixed fragments and any other throws, so tabs must hold at most
        // four entries. FragmentPagerAdapter calls this only when the page's fragment is not
        // already in the FragmentManager.
        switch (pos) {
            case 0:
                return UserAppsFragment.newInstance();
            case 1:
                return SystemAppsFragment.newInstance();
            case 2:
                return LocalFilesFragment.newInstance();
            case 3:
                return MoreAppsFragment.newInstance();
        }
        throw new IllegalStateException("pos err");
    }

    public View createTabView(int position) {
        View root = inflater.inflate(R.layout.tab_item, null);
        TextView textView = (TextView) root.findViewById(android.R.id.title);
        // max is passed to setText and min is looked up as a drawable resource.
        textView.setText(tabs.get(position).max);
        Drawable d = ContextCompat.getDrawable(context, tabs.get(position).min);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set here to a
        // square of tab_icon_size pixels.
        d.setBounds(0, 0, iconSize, iconSize);
        textView.setCompoundDrawables(d, null, null, null);
        return textView;
    }
}
