/*
 * Reads one margin, rounded to whole pixels, from a dimension resource when built, and applies it
 * to all four sides of every item. Neighbouring items therefore end up two margins apart, and
 * items at the edges one margin from the edge.
 */
package com.calneno.android.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calneno.android.R;

/**
 * Adds an equal margin on every side of each RecyclerView item.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int margin;

    public GridSpacingDecoration(Context context) {

        margin = context.getResources().getDimensionPixelSize(R.dimen.grid_item_margin);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(margin, margin, margin, margin);
    }
}
