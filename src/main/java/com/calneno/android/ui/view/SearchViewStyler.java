/*
 * Restyles a platform SearchView by finding its internal child views through resource names
 * resolved at runtime. It replaces the search and close icons and recolors the query text and
 * hint. Each step is skipped when getIdentifier returns 0 for its name.
 */
package com.calneno.android.ui.view;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calneno.android.R;

/**
 * Sets the search and close icons of a SearchView
 * and makes its text white and its hint translucent white.
 */
public class SearchViewStyler {

    @SuppressWarnings("ConstantConditions")
    public static void styleSearchView(View searchView) {
        Resources res = searchView.getResources();
        int resId;

        // A fully qualified package:type/name string needs no separate type or package, hence the
        // two nulls.
        resId = res.getIdentifier("android:id/search_button", null, null);
        if (resId != 0) {
            ImageView img = (ImageView) searchView.findViewById(resId);
            img.setImageResource(R.drawable.ic_menu_search);
        }

        resId = res.getIdentifier("android:id/search_close_btn", null, null);
        if (resId != 0) {
            ImageView img = (ImageView) searchView.findViewById(resId);
            img.setImageResource(R.drawable.ic_search_close);
        }

        resId = res.getIdentifier("android:id/search_src_text", null, null);
        // The hint color 0x99FFFFFF is white at alpha 0x99, about 60% opaque.
        if (resId != 0) {
            ((EditText) searchView.findViewById(resId)).setTextColor(Color.WHITE);
            ((EditText) searchView.findViewById(resId)).setHintTextColor(0x99FFFFFF);
        }
    }

}
