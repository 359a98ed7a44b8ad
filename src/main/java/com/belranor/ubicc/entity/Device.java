/*
 * A mutable bean filled through its setters; nothing links the fields, so any mix of values can be
 * set. Until set, numbers read 0 or 0.0, isActive reads false and references read null, so a
 * missing reading looks the same as a zero one.
 */
package com.belranor.ubicc.entity;

import java.util.Date;

/**
 * A device of the user: a Ubi with its state and latest sensor readings, or an integration tile.
 */
public class Device {
    private int id;
    private String type;
    private String name;
    private boolean isActive;
    /**
     * The Date is stored and returned as the same object, so a change made to it outside is seen
     * here.
     */
    private Date lastActiveTime;
    /**
     * Set only; no getter reads it back.
     */
    private String factoryId;
    /**
     * The readings keep no unit here; each is stored as the caller gives it.
     */
    private double temperature;
    private double humidity;
    private double lightLevel;
    private double soundLevel;
    private double airPressure;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public Date getLastActiveTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(Date lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public void setFactoryId(String factoryId) {
        this.factoryId = factoryId;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getHumidity() {
        return humidity;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    public double getLightLevel() {
        return lightLevel;
    }

    public void setLightLevel(double lightLevel) {
        this.lightLevel = lightLevel;
    }

    public double getSoundLevel() {
        return soundLevel;
    }

    public void setSoundLevel(double soundLevel) {
        this.soundLevel = soundLevel;
    }

    public double getAirPressure() {
        return airPressure;
    }

    public void setAirPressure(double airPressure) {
        this.airPressure = airPressure;
    }
}
