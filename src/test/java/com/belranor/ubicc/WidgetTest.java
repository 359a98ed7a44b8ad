/*
 * Drives the home-screen speak widget under Robolectric. Widgets are created through the shadow
 * widget manager and bound to a device by clicking an entry in the configuration activity's list.
 * The speak activity is reached either by a provider broadcast or by a tap on the placed widget's
 * button. Bindings are checked in the "appWidgets" preference, a string of "widgetId,deviceId;"
 * pairs. Spoken text is checked by polling the server's utterance route. The static pair lookups
 * and updateWidget are also called directly on hand-written pair strings.
 */
package com.belranor.ubicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belranor.ubicc.activity.WidgetConfigActivity;
import com.belranor.ubicc.activity.WidgetSpeakActivity;
import com.belranor.ubicc.provider.UbiWidgetProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

public class WidgetTest extends AppTest {

    /**
     * Shadow of the app's widget manager; createWidgets and getViewFor, used below, come from it.
     */
    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(context()));
    }

    /**
     * Reads the label from the rendered view of a placed widget; a widget whose device has no name
     * yet gives "".
     */
    private String widgetName(int id) {
        return ((TextView) widgets().getViewFor(id).findViewById(R.id.tvDeviceName)).getText().toString();
    }

    /**
     * Starts configuration as a host would, with the widget id as the extra; setup() takes the
     * activity through create, start and resume.
     */
    private WidgetConfigActivity configure(int widgetId) {
        Intent intent = new Intent(context(), WidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(WidgetConfigActivity.class, intent).setup().get();
    }

    /** The speak action of the widget, as the host delivers it: the provider starts the speak activity. */
    private WidgetSpeakActivity click(int widgetId) {
        // The action is ACTION_SPEAK with the widget id appended, so ACTION_SPEAK + 5 addresses
        // widget 5.
        new UbiWidgetProvider().onReceive(context(), new Intent(UbiWidgetProvider.ACTION_SPEAK + widgetId));
        return started();
    }

    /** A tap on the placed widget's button. */
    private WidgetSpeakActivity press(int widgetId) {
        widgets().getViewFor(widgetId).findViewById(R.id.btWidgetTalk).performClick();
        // Idling the main looper lets the work queued by the click run before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return started();
    }

    private WidgetSpeakActivity started() {
        // getNextStartedActivity consumes the intent; the speak activity is then built from that
        // same intent, so it sees the extras the provider set.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WidgetSpeakActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(WidgetSpeakActivity.class, started).setup().get();
    }

    private String lastPhrase(String route) throws Exception {
        // "result" holds a JSON array as text, and each element is itself JSON text, so both
        // levels are parsed; element 1 of the first two-item page is the one compared.
        JSONArray page = new JSONArray(get(route + "?offset=0&limit=2").getString("result"));
        return new JSONObject(page.getString(1)).getString("userUtterance");
    }

    @Test
    public void aWidgetIsBoundToAPickedDeviceAndSpeaksToIt() throws Exception {
        signIn();
        int[] ids = widgets().createWidgets(UbiWidgetProvider.class, R.layout.app_widget_speak, 2);
        WidgetConfigActivity config = configure(ids[0]);
        RecyclerView list = config.findViewById(R.id.rvDevices);
        // Three entries are listed: two devices and, last, a "UbiCC" entry.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Kitchen", text(item(list, 0), android.R.id.text1));
        assertEquals("UbiCC", text(item(list, 2), android.R.id.text1));
        item(list, 1).performClick();
        assertEquals("Bedroom", widgetName(ids[0]));
        // Picking "Bedroom" stored device 12 for the first widget.
        assertEquals(ids[0] + ",12;", prefs().getString("appWidgets", null));
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(ids[0], shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(config.isFinishing());

        WidgetSpeakActivity speaker = press(ids[0]);
        speak(speaker, "lights off");
        waitFor(() -> lastPhrase("/smartphone/utterance/12").equals("lights off"));

        WidgetConfigActivity second = configure(ids[1]);
        RecyclerView secondList = second.findViewById(R.id.rvDevices);
        waitFor(() -> secondList.getAdapter().getItemCount() == 3);
        item(secondList, 2).performClick();
        // The "UbiCC" entry is stored as device -1 and appended after the first pair; its speech
        // goes to the route without a device id.
        assertEquals(ids[0] + ",12;" + ids[1] + ",-1;", prefs().getString("appWidgets", null));
        speak(press(ids[1]), "what is new");
        waitFor(() -> lastPhrase("/smartphone/utterance").equals("what is new"));
    }

    @Test
    public void withoutLoginNeitherConfigurationNorSpeakingGoesOn() {
        // No signIn here, and widget 5 was never created.
        WidgetConfigActivity config = configure(5);
        assertEquals("Please log into UbiCC before using widgets", ShadowToast.getTextOfLatestToast());
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());

        // The broadcast path is used because no widget view exists to tap.
        WidgetSpeakActivity speaker = click(5);
        assertEquals(context().getString(R.string.widget_not_logged_in), ShadowToast.getTextOfLatestToast());
        assertTrue(speaker.isFinishing());
    }

    @Test
    public void storedPairsFindTheirWidgetsAndDevices() {
        String stored = "3,11;4,-1;5,11;";
        // An id that is not stored, such as 9, gives 0; looking up device 11 gives widget 3, the
        // first of its two pairs.
        assertEquals(11, UbiWidgetProvider.findDeviceIdByWidgetId(5, stored));
        assertEquals(-1, UbiWidgetProvider.findDeviceIdByWidgetId(4, stored));
        assertEquals(0, UbiWidgetProvider.findDeviceIdByWidgetId(9, stored));
        assertEquals(3, UbiWidgetProvider.findWidgetIdByDeviceId(11, stored));
        assertEquals(4, UbiWidgetProvider.findWidgetIdByDeviceId(-1, stored));

        int[] ids = widgets().createWidgets(UbiWidgetProvider.class, R.layout.app_widget_speak, 3);
        // Every widget paired with device 11 is renamed; ids[1], paired with -1, keeps an empty
        // label.
        UbiWidgetProvider.updateWidget(context(), 11, "Pantry", ids[0] + ",11;" + ids[1] + ",-1;" + ids[2] + ",11;");
        assertEquals("Pantry", widgetName(ids[0]));
        assertEquals("Pantry", widgetName(ids[2]));
        assertEquals("", widgetName(ids[1]));
    }
}
