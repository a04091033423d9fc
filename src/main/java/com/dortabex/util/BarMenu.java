/*
 * Builds a popup from a list of icon-and-text items. Each call to createPopMenu inflates a new
 * menu view, adds one row per item in list order, and attaches the same click listener to every
 * row. The listener tells rows apart by reading the item's tag back from the clicked view with
 * getTag.
 */
package com.dortabex.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dortabex.wgj.R;

import java.util.ArrayList;

/**
 * 标题栏右上角的下拉菜单
 * 每一行的 View 带着菜单项的 tag，点击时交给 listener
 */
public class BarMenu {
    private Activity activity;
    private ArrayList<BarMenuItem> items;
    private View.OnClickListener listener;

    public static class BarMenuItem {
        public int icon;
        public String text;
        public int tag;

        public BarMenuItem(int icon, String text, int tag) {
            this.icon = icon;
            this.text = text;
            this.tag = tag;
        }
    }

    public BarMenu(Activity activity, ArrayList<BarMenuItem> items, View.OnClickListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    public PopupWindow createPopMenu() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent, so the root's own layout size attributes give way to the
        // popup's WRAP_CONTENT size.
        View view = inflater.inflate(R.layout.bar_menu, null);
        LinearLayout list = (LinearLayout) view.findViewById(R.id.bar_menu_list);
        for (BarMenuItem item : items) {
            View row = inflater.inflate(R.layout.bar_menu_item, list, false);
            ((ImageView) row.findViewById(R.id.bar_menu_item_icon)).setImageResource(item.icon);
            ((TextView) row.findViewById(R.id.bar_menu_item_text)).setText(item.text);
            // The int tag is boxed into an Integer, and getTag() in the listener returns that
            // object.
            row.setTag(item.tag);
            row.setOnClickListener(listener);
            list.addView(row);
        }
        // The final true makes the popup focusable, so the back key dismisses it.
        PopupWindow menu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // 有背景才能点外面关闭
        menu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        menu.setOutsideTouchable(true);
        return menu;
    }
}
