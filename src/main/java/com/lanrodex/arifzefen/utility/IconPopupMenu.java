package com.lanrodex.arifzefen.utility;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.view.View;

/**
 * Popup menu that also shows the icons of its items, which a plain PopupMenu leaves out. Item
 * clicks still reach the listener given to setOnMenuItemClickListener.
 */
public class IconPopupMenu extends PopupMenu {
    private final Context context;
    private final View anchor;

    public IconPopupMenu(Context context, View anchor) {
        super(context, anchor);
        this.context = context;
        this.anchor = anchor;
    }

    /**
     * Shows the menu through a popup helper that forces the icons. The menu keeps the callback
     * PopupMenu gave it, so a click goes to the OnMenuItemClickListener as usual.
     */
    @Override
    public void show() {
        MenuPopupHelper helper = new MenuPopupHelper(context, (MenuBuilder) getMenu(), anchor);
        helper.setForceShowIcon(true);
        helper.show();
    }
}
