package com.belranor.ubicc.common.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.belranor.ubicc.common.Settings;
import com.belranor.ubicc.service.UbiSetupReceiver;

public class AppUtil {

    /**
     * Reads a setting stored as text in the app's shared preferences.
     *
     * @param context
     * @param key
     * @param defaultValue returned when nothing is stored under key
     * @return String
     */
    public static String readSharedSetting(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(Settings.PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getString(key, defaultValue);
    }

    /**
     * Stores a setting as text in the app's shared preferences.
     *
     * @param context
     * @param key
     * @param value
     */
    public static void saveSharedSetting(Context context, String key, String value) {
        context.getSharedPreferences(Settings.PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putString(key, value).apply();
    }

    public static Drawable getDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    /**
     * Gets the version name of the app, e.g. "1.0".
     *
     * @param context
     * @return String
     */
    public static String getApplicationVersion(Context context) {
        return getPackageInfo(context).versionName;
    }

    /**
     * Gets the version name of the app with its version code, e.g. "1.0 (1)".
     *
     * @param context
     * @return String
     */
    public static String getApplicationVersionFull(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info.versionName + " (" + info.versionCode + ")";
    }

    /**
     * Starts the installed app with the given package name; nothing happens when it is not
     * installed.
     *
     * @param context
     * @param packageName
     */
    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Lets the setup receiver hear the WiFi broadcasts while a Ubi setup runs.
     *
     * @param context
     */
    public static void enableSetupReceiver(Context context) {
        setSetupReceiverState(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public static void disableSetupReceiver(Context context) {
        setSetupReceiverState(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private static void setSetupReceiverState(Context context, int state) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, UbiSetupReceiver.class), state, PackageManager.DONT_KILL_APP);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app always finds its own package.
            throw new IllegalStateException(e);
        }
    }
}
