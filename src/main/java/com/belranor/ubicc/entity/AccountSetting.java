package com.belranor.ubicc.entity;

/**
 * A row of the account settings list.
 */
public class AccountSetting extends Setting {

    public AccountSetting(int index, String value, String extra) {
        super(index, value, extra);
    }
}
