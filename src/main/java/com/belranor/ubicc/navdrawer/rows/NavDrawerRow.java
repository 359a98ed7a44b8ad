package com.belranor.ubicc.navdrawer.rows;

import android.graphics.drawable.Drawable;

/**
 * Class for selectable rows in Navigation Drawer: a text with an icon.
 */
public class NavDrawerRow extends NavDrawerBaseItem {
    private Drawable icon;

    public NavDrawerRow(String text, Drawable icon) {
        super(text);
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }
}
