package com.belranor.ubicc.navdrawer.rows;

/**
 * Class for headers in Navigation Drawer
 */
public class NavDrawerHeader extends NavDrawerBaseItem {

    /**
     * Header row with only text; it adds nothing to the base item.
     */
    public NavDrawerHeader(String text) {
        super(text);
    }

}
