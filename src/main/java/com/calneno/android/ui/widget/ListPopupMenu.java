package com.calneno.android.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.calneno.android.adapter.MenuAdapter;
import com.calneno.android.model.MenuItem;

import java.util.List;

/**
 * A popup showing MenuItems through MenuAdapter. It opens over the activity's window at the
 * given gravity, and a tap on a row closes it and reports the menu id, the row's view and the
 * row's position.
 */
public class ListPopupMenu implements MenuAdapter.OnItemClickListener {

    Context context;
    PopupWindow popup;
    MenuAdapter adapter;
    MenuItemClickListener listener;
    int gravity;
    int menuId;

    public ListPopupMenu(Context context, int gravity, List<MenuItem> items, int menuId) {
        this.context = context;
        this.gravity = gravity;
        this.menuId = menuId;

        // The adapter copies its listener into each holder, so it is set before any layout.
        adapter = new MenuAdapter(context, items);
        adapter.setOnItemClickListener(this);

        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);

        popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setElevation(8 * context.getResources().getDisplayMetrics().density);
        popup.setOutsideTouchable(true);
    }

    public void setOnMenuItemClickListener(MenuItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * context must be the activity, whose window the popup is shown over.
     */
    public void show() {
        popup.showAtLocation(((Activity) context).getWindow().getDecorView(), gravity, 0, 0);
    }

    /**
     * Redraws the rows after the caller changed an item, such as its checked flag.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(View v, int pos) {
        popup.dismiss();
        if (listener != null) {
            listener.onMenuItemClick(menuId, v, pos);
        }
    }

    public interface MenuItemClickListener {
        void onMenuItemClick(int menuId, View v, int position);
    }
}
