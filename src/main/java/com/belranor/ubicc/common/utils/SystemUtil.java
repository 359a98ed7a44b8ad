package com.belranor.ubicc.common.utils;

import android.content.Context;
import android.os.Build;

public class SystemUtil {

    /**
     * Gets the Android device name. Examples of device names
     * samsung GT-I9300
     * Sony C6903
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return StringUtil.toProperCase(model);
        } else {
            return StringUtil.toProperCase(manufacturer) + " " + model;
        }
    }

    /**
     * Getting Screen resolution. This is in pixels
     *
     * @param context
     * @return String
     */
    public static String getScreenSize(Context context) {
        return Integer.toString(context.getResources().getDisplayMetrics().widthPixels) + "x" +
                Integer.toString(context.getResources().getDisplayMetrics().heightPixels);
    }


    /**
     * Gets the Android Screen Density
     * @param context
     * @return String
     */
    public static String getScreenDensity(Context context) {
        return Integer.toString(context.getResources().getDisplayMetrics().densityDpi);
    }

    /**
     * Gets the android version for the phone
     * @return String
     */
    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }


}
