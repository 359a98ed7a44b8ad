package com.belranor.ubicc.navdrawer.rows;

/**
 * Base class for the items in Navigation Drawer: each item has a text.
 */
public class NavDrawerBaseItem {
    private String text;

    public NavDrawerBaseItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
