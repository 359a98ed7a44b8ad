package com.belranor.ubicc.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.belranor.ubicc.R;
import com.belranor.ubicc.activity.WidgetSpeakActivity;

/**
 * Widget provider for "Speak with Ubi" Widgets
 */
public class UbiWidgetProvider extends AppWidgetProvider {

    /**
     * Speak actions append the widget id to this prefix, e.g. ACTION_SPEAK + 17; onReceive strips
     * the prefix to get 17 back.
     */
    public static final String ACTION_SPEAK = "com.belranor.ubicc.provider.ACTION_SPEAK";
    @Override
    public void onReceive(Context context, Intent intent) {
        // Speak actions carry the widget id appended to ACTION_SPEAK
        if (intent.getAction().startsWith(ACTION_SPEAK)) {
            // A suffix that is not a plain integer throws NumberFormatException.
            int widgetId = Integer.parseInt(intent.getAction().substring(ACTION_SPEAK.length()));
            Intent speakIntent = new Intent(context, WidgetSpeakActivity.class);
            speakIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Needed to start an activity from a receiver context, which has no task of its own.
            speakIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(speakIntent);
        } else {
            // Other actions, including the standard widget update broadcasts, go to
            // AppWidgetProvider so onUpdate and the other callbacks still run.
            super.onReceive(context, intent);
        }
    }

    /**
     * Update a single speak widget
     *
     * @param context     Context
     * @param appWidgetId AppWidgetId
     * @param deviceName  Device name
     */
    public static void updateWidget(Context context, int appWidgetId, String deviceName) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Intent intent = new Intent(context, UbiWidgetProvider.class);
        intent.setAction(ACTION_SPEAK + appWidgetId);
        // With request code 0 and flags 0, only the action makes each widget's intent
        // distinct, which is why the widget id goes into it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // Rebuilds the whole widget view each time, setting both the device name and the click
        // intent.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_speak);
        remoteViews.setTextViewText(R.id.tvDeviceName, deviceName);
        remoteViews.setOnClickPendingIntent(R.id.btWidgetTalk, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Update the speak widgets bound to the given device
     *
     * @param context           Context
     * @param deviceId          Device id
     * @param deviceName        Device name
     * @param storedAppWidgets  Previous app widget string
     */
    public static void updateWidget(Context context, int deviceId, String deviceName, String storedAppWidgets) {
        // storedAppWidgets is a ";"-separated list of "widgetId,deviceId" pairs. For example,
        // "12,3;15,3" with deviceId 3 updates widgets 12 and 15. A null string updates nothing.
        if (storedAppWidgets != null) {
            String[] appWidgets = storedAppWidgets.split(";");
            for (String widget : appWidgets) {
                // entries are "widgetId,deviceId"; compare only the device part
                if (widget.substring(widget.indexOf(",") + 1).equals(Integer.toString(deviceId))) {
                    int widgetId = Integer.parseInt(widget.substring(0, widget.indexOf(",")));
                    updateWidget(context, widgetId, deviceName);
                }
            }
        }
    }

    /**
     * Util method to find the widgetId from an intent
     *
     * @param intent Intent
     * @return the widget id from the intent extras, or 0 if there is none
     */
    public static int getWidgetId(Intent intent) {
        // 0 is returned when the extra is missing; it is also
        // AppWidgetManager.INVALID_APPWIDGET_ID.
        int appWidgetId = 0;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }
        return appWidgetId;
    }

    /**
     * Util method to find the deviceId from the appWidgetId
     *
     * @param widgetId    Widget id to query
     * @param storedWidgets Previous set of widgets string
     * @return the device id that was matched.
     */
    public static int findDeviceIdByWidgetId(int widgetId, String storedWidgets) {
        // Returns the device of the first matching entry, or 0 if none matches. storedWidgets must
        // be non-null with well-formed "widgetId,deviceId" entries; an empty string throws
        // NumberFormatException.
        int deviceId = 0;
        String[] appWidgets = storedWidgets.split(";");
        for (String widget : appWidgets) {
            String[] appWidgetArray = widget.split(",");
            int curWidget = Integer.parseInt(appWidgetArray[0]);
            if (curWidget == widgetId) {
                deviceId = Integer.parseInt(appWidgetArray[1]);
                break;
            }
        }
        return deviceId;
    }

    /**
     * Util method to find the appWidgetId from the deviceId
     *
     * @param deviceId          Device id
     * @param storedWidgets Previous set of widgets string
     * @return the widgetId that was matched.
     */
    public static int findWidgetIdByDeviceId(int deviceId, String storedWidgets) {
        // Returns the widget of the first entry for this device, or 0 if none. When several
        // widgets share a device, later ones are never returned.
        int widgetId = 0;
        String[] appWidgets = storedWidgets.split(";");
        for (String widget : appWidgets) {
            String[] appWidgetArray = widget.split(",");
            int curDevice = Integer.parseInt(appWidgetArray[1]);
            if (curDevice == deviceId) {
                widgetId = Integer.parseInt(appWidgetArray[0]);
                break;
            }
        }
        return widgetId;
    }

    /**
     * Method to mark all widgets as disabled
     *
     * @param context Context
     */
    public static void disableAllWidgets(Context context) {
        // Covers every widget placed for this provider, not only the ones in the stored list, and
        // shows "Disabled" in place of the device name.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName widgetComponent = new ComponentName(context, UbiWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);
        for (int widgetId : appWidgetIds) {
            UbiWidgetProvider.updateWidget(context, widgetId, "Disabled");
        }
    }
}
