/*
 * Holds string constants naming the sensor types; the class has no fields or methods beyond them.
 */
package com.belranor.ubicc.entity;

public class Sensor {
	public static final String TYPE_LIGHT = "light";
	public static final String TYPE_TEMPERATURE = "temperature";
	public static final String TYPE_AIR_PRESSURE = "airpressure";
	public static final String TYPE_SOUND = "soundlevel";
    public static final String TYPE_HUMIDITY = "humidity";
}
