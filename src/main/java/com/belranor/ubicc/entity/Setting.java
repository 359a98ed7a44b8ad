package com.belranor.ubicc.entity;

/**
 * One row of a settings list: its position in the list, its value and an extra value that some
 * rows pair with it (a carrier beside a country, coordinates beside a location).
 */
public class Setting {
    private int index;
    private String value;
    private String extra;

    public Setting(int index, String value, String extra) {
        this.index = index;
        this.value = value;
        this.extra = extra;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
