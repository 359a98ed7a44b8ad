package com.belranor.ubicc.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.belranor.ubicc.common.Settings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class StringUtil {

    /**
     * Capitalizes a string
     *
     * @param string
     * @return
     * @eg: WhAtUP => Whatup
     * @eg: whatup => Whatup
     */
    public static String capitalize(final String string) {
        return string.length() == 0 ? string
                : string.substring(0, 1).toUpperCase(Locale.ENGLISH) + string.substring(1).toLowerCase(Locale.ENGLISH);
    }


    /**
     * Makes the first character upper case and leaves the rest unchanged
     *
     * @param s
     * @return String
     */
    public static String toProperCase(final String s) {

        String str = s;

        if (str == null || str.length() == 0) {
            return "";
        } else {
            char c = str.charAt(0);
            if (!Character.isUpperCase(c)) {
                str = Character.toUpperCase(c) + str.substring(1);
            }
            return str;
        }

    }

    public static String sensorToTitle(final String sensorName, String tempPreference) {

        if (sensorName == null) {
            return "";
        } else if (sensorName.equals("temperature")) {
            return "Temperature (\u00b0" + (tempPreference == null ? "C" : "F") + ")";
        } else if (sensorName.equals("humidity")) {
            return "Humidity (%)";
        } else if (sensorName.equals("light")) {
            return "Light Level (Lux)";
        } else if (sensorName.equals("soundlevel")) {
            return "Sound Level (dB)";
        } else if (sensorName.equals("airpressure")) {
            return "Air Pressure (kPa)";
        } else {
            return "";
        }

    }

    /**
     * Gets the current Date as a string.
     *
     * @return String
     */
    public static String getCurrentDate() {

        Date date = new Date();
        return formatEpochTimeFull(date);
    }

    /**
     * Format epoch time.
     *
     * @param date
     * @return String
     */
    public static String formatEpochTime(Date date) {

        Format formatter = new SimpleDateFormat("MMM dd - h:mma", Locale.ENGLISH);
        return formatter.format(date);
    }

    /**
     * Format epoch time.
     *
     * @param date {@link Date} to format
     * @return String
     */
    public static String formatEpochTimeFull(Date date) {

        Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return formatter.format(date);
    }

    /**
     * Format date.
     *
     * @param date {@link Date} to format
     * @return String
     */
    public static String formatDateFromEpochTime(Date date) {

        Format formatter = new SimpleDateFormat("EEE, yyyy-MM-dd", Locale.ENGLISH);
        return formatter.format(date);
    }

    /**
     * Gets the user id stored in shared preference
     *
     * @param context
     * @return String
     */
    public static String getUserId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(Settings.PREFERENCES_FILE,
                Context.MODE_PRIVATE);
        return settings.getString("userId", "");
    }

    /**
     * Hash password into an MD5 value.
     *
     * @param password
     * @return String
     */
    public static String encryptPassword(String password) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(password.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();

            // Create Hex String
            BigInteger hash = new BigInteger(1, messageDigest);
            return String.format("%032x", hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(
                    "MD5 algorithm not available.  Fatal (should be in the JDK).");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(
                    "UTF-8 encoding not available.  Fatal (should be in the JDK).");
        }
    }

    /**
     * Generate a quick JSON error message.
     *
     * @param msg
     * @return JSONObject
     */
    public static JSONObject errorJSON(String msg) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("error", "exception caught");
            jsonObj
                    .put("error_description", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Format the time interval according to data read from smartphone.
     *
     * @param granularity
     */
    public static String formatTimeInterval(String granularity) {
        if (granularity == null) {
            return "60";
        } else if (granularity.equals("60")) {
            return "1hr";
        } else {
            return granularity + "min";
        }
    }


    /**
     * Format the {@link Exception}'s full stack trace into a string.
     *
     * @param e
     * @return String
     */
    public static String stackTraceToString(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();

    }

    /**
     * Parse the Principal user string and return only the permission of the
     * user.
     *
     * @param principal
     * @return String
     */
    public static String principalParser(String principal) {
        // Example of a Principal String
        // key:"example";PERMISSION:"DATA_COLLECTOR"
        String principals[] = principal.split(";");
        String permission = "NONE";
        for (String s : principals) {
            if (s.contains("PERMISSION")) {
                permission = s.substring(s.indexOf("PERMISSION"), s.length());
            }
        }
        return permission;
    }

    /**
     * Formats the date and time that lies the given number of seconds from now.
     *
     * @param expiresIn
     * @return String
     */
    public static String UXExpiryToString(String expiresIn) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, Integer.parseInt(expiresIn));

        Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return formatter.format(calendar.getTime());
    }


    /**
     * Formatting (trimming) the JSON Response string from the server.
     *
     * @param string
     * @return String
     */
    public static String trim(String string) {
        string = string.replaceAll("[\\[\\]\"]", "");
        return string;
    }

    /**
     * Gets the local class name and file name.
     *
     * @param context
     * @return String
     */
    public static String getClass(Context context) {
        return " in " + context.getClass().getSimpleName() + ".java";
    }

    public static String encodeUtterance(String utterance) {
        String enc = "";
        try {
            enc = URLEncoder.encode(utterance, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // eat this. :(
        }
        return enc;
    }

    public static String formatResultData(String raw) {
        String resultData = raw;
        resultData = resultData.replace("\"", "");
        resultData = resultData.replace("\\", "");
        resultData = resultData.replace("[", "");
        resultData = resultData.replace("]", "");
        resultData = resultData.replaceAll("SPEAK_SUCCESS:", "");
        return resultData;
    }

}
