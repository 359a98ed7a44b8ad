package com.belranor.ubicc.entity;

/**
 * A row of the Ubi settings list.
 */
public class UbiSetting extends Setting {

    public UbiSetting(int index, String value, String extra) {
        super(index, value, extra);
    }
}
