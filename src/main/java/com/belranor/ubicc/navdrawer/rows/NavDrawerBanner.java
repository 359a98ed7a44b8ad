/*
 * Drawer row that pairs the text handed to its base class with a banner drawable, which can be
 * read or swapped after construction.
 */
package com.belranor.ubicc.navdrawer.rows;

import android.graphics.drawable.Drawable;

/**
 * Class for banner items in Navigation Drawer
 */
public class NavDrawerBanner extends NavDrawerBaseItem {
    private Drawable banner;

    public NavDrawerBanner(String text, Drawable banner) {
        // The drawer menu passes the stored "userId" setting here, defaulting to an empty string.
        super(text);
        this.banner = banner;
    }

    public Drawable getBanner() {
        return banner;
    }

    public void setBanner(Drawable banner) {
        this.banner = banner;
    }
}
