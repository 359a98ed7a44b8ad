package com.belranor.ubicc.entity;

/**
 * A row of the contact settings list.
 */
public class ContactSetting extends Setting {

    public ContactSetting(int index, String value, String extra) {
        super(index, value, extra);
    }
}
