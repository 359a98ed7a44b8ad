/*
 * Converts Celsius to Fahrenheit as 1.8 × C + 32, so 100 gives 212.
 */
package com.belranor.ubicc.common.utils;

public class MathUtil {
	public static double celsiusToFahrenheit(double celcius){
		return 1.8 * celcius + 32;
	}
}
