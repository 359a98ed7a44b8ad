package com.belranor.ubicc.navdrawer.rows;

import android.graphics.drawable.Drawable;

/**
 * Class for separators in Navigation Drawer: a line drawn with the given drawable and no text.
 */
public class NavDrawerSeperator extends NavDrawerBaseItem {
    private Drawable icon;

    public NavDrawerSeperator(Drawable icon) {
        super(null);
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }
}
