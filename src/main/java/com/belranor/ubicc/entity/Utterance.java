/*
 * A mutable bean filled through setters; the id and device name can be set but have no getters, so
 * they are not read back through this class.
 */
package com.belranor.ubicc.entity;

import java.util.Date;

/**
 * A phrase said to a device ("user") or by it ("ubi"); "DIVIDER" entries mark a new day.
 */
public class Utterance {
    private String id;
    private String type;
    private String utterance;
    /**
     * Stays 0 until set.
     */
    private int deviceId;
    private String deviceName;
    /**
     * The Date is kept as given, not copied.
     */
    private Date time;

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUtterance() {
        return utterance;
    }

    public void setUtterance(String utterance) {
        this.utterance = utterance;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
