/*
 * Robolectric tests for the Home device tiles, the device pager with its Device and Utterance
 * tabs, and the utterance history screen, all served by the portal test server. Helpers sign in,
 * start the main activity, and find the current fragment through screen and its views by id. What
 * the app sends is checked by asking the portal for the newest stored utterance rather than by
 * reading the UI. Several tests tap an action twice or leave a screen before a load ends, then
 * settle and check the result appears once.
 */
package com.belranor.ubicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;

import com.belranor.ubicc.activity.MainActivity;
import com.belranor.ubicc.common.utils.AppUtil;
import com.belranor.ubicc.fragment.HomeFragment;
import com.belranor.ubicc.fragment.IntegrationsFragment;
import com.belranor.ubicc.fragment.UbiPagerFragment;
import com.belranor.ubicc.fragment.UbiSensorFragment;
import com.belranor.ubicc.fragment.UbiSettingsFragment;
import com.belranor.ubicc.fragment.UtteranceFragment;
import com.belranor.ubicc.navdrawer.NavDrawerFragment;
import com.belranor.ubicc.widget.UtteranceAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DeviceTest extends AppTest {

    /**
     * Waits for Home to show at least one tile, so each test starts from a loaded list.
     */
    private MainActivity home() throws Exception {
        signIn();
        MainActivity activity = startMain();
        waitFor(() -> screen(activity) instanceof HomeFragment && devices(activity).getAdapter().getItemCount() > 0);
        return activity;
    }

    private static RecyclerView devices(MainActivity activity) {
        return screen(activity).getView().findViewById(R.id.rvDevices);
    }

    /** The newest utterance of the device at the portal. */
    private JSONObject lastUtterance(int deviceId) throws Exception {
        // Asks the portal for two entries from offset 0 and reads the one at index 1. The result
        // field holds the array as a JSON string, and each entry is itself a string, hence the
        // nested parsing.
        return new JSONObject(new JSONArray(get("/smartphone/utterance/" + deviceId + "?offset=0&limit=2")
                .getString("result")).getString(1));
    }

    @Test
    public void homeShowsThePortalsDevicesAsTiles() throws Exception {
        MainActivity activity = home();
        RecyclerView list = devices(activity);
        // Tile order is expected to follow the portal's device order.
        String[] names = {"Kitchen", "Bedroom", "My SmartThings", "My Nest"};
        assertEquals(names.length, list.getAdapter().getItemCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(item(list, i), R.id.tvTitle));
        }
        // The footer colour tells online from offline: tile 0 is expected in colorPrimary and tile
        // 1 in the system darker gray. The cast assumes the footer background is a plain
        // ColorDrawable.
        int online = ((android.graphics.drawable.ColorDrawable) item(list, 0).findViewById(R.id.footer).getBackground()).getColor();
        int offline = ((android.graphics.drawable.ColorDrawable) item(list, 1).findViewById(R.id.footer).getBackground()).getColor();
        assertEquals(AppUtil.getColor(activity, R.color.colorPrimary), online);
        assertEquals(AppUtil.getColor(activity, android.R.color.darker_gray), offline);

        // refresh tapped twice before the first load ends
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The second refresh arrives while the first load is still running.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Waits for the full list with baseView shown. settle then lets any pending load end, so
        // the count is checked after both refreshes.
        waitFor(() -> list.getAdapter().getItemCount() == names.length && screen(activity).getView().findViewById(R.id.baseView).getVisibility() == View.VISIBLE);
        settle();
        assertEquals(names.length, list.getAdapter().getItemCount());
        // The placeholder stays hidden while the account has devices.
        assertEquals(View.GONE, screen(activity).getView().findViewById(R.id.flUbiPlaceholder).getVisibility());

        // Tile 2, My SmartThings, is expected to open IntegrationsFragment with deviceType
        // smartthings. Idling the looper runs the posted transaction.
        item(list, 2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IntegrationsFragment.class, screen(activity).getClass());
        assertEquals("smartthings", screen(activity).getArguments().getString("deviceType"));
    }

    @Test
    public void anAccountWithNoDevicesShowsThePlaceholder() throws Exception {
        JSONObject user = new JSONObject().put("loginName", "dan@home.example").put("password", "pw")
                .put("firstName", "Dan").put("lastName", "Ode");
        // Creates the account by posting straight to the portal's signup endpoint through the
        // app's JSONParser.
        new com.belranor.ubicc.server.JSONParser().makeHttpRequest(portal.address() + "/smartphone/signup/", "POST", null, user);
        // The callback ignores its result; the permissions preference appearing is what marks
        // sign-in as done.
        new com.belranor.ubicc.server.OAuth2Client(context(), (ok, r) -> { }).getAccessToken("dan@home.example", "pw");
        waitFor(() -> prefs().contains("permissions"));
        MainActivity activity = startMain();
        waitFor(() -> screen(activity) instanceof HomeFragment
                && screen(activity).getView().findViewById(R.id.flUbiPlaceholder).getVisibility() == View.VISIBLE);
        // The placeholder shows and the adapter is empty.
        assertEquals(0, devices(activity).getAdapter().getItemCount());
    }

    @Test
    public void speakingFromHomeShowsThePortalsReply() throws Exception {
        MainActivity activity = home();
        screen(activity).getView().findViewById(R.id.btSpeak).performClick();
        speak(activity, "turn on the lights");
        waitFor(() -> "I heard: turn on the lights".equals(ShadowToast.getTextOfLatestToast()));

        // speaking, refreshing and leaving Home before either answer comes
        screen(activity).getView().findViewById(R.id.btSpeak).performClick();
        // The phrase is answered while a refresh and a switch to drawer item 2 and back to item 1
        // follow before either reply. The test passes if Home still works afterwards.
        answerRecognizer(activity, "open the blinds");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        ((NavDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentNavDrawer)).selectItem(2);
        activity.getSupportFragmentManager().executePendingTransactions();
        settle();
        ((NavDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentNavDrawer)).selectItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        // With checkActivities(true), Robolectric fails to start intents that no known activity
        // resolves. With no speech recognizer, the Speak button must show the no_stt_support
        // dialog instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        screen(activity).getView().findViewById(R.id.btSpeak).performClick();
        assertEquals(activity.getString(R.string.no_stt_support), dialogMessage());
    }

    /**
     * Taps tile 0 and checks the title is Kitchen before returning the pager on screen.
     */
    private UbiPagerFragment openKitchen(MainActivity activity) {
        item(devices(activity), 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kitchen", activity.getTitle().toString());
        return (UbiPagerFragment) screen(activity);
    }

    @Test
    public void theDevicePageShowsStatusAndSensorsAndSendsPhrases() throws Exception {
        MainActivity activity = home();
        UbiPagerFragment pager = openKitchen(activity);
        ViewPager viewPager = (ViewPager) pager.getView();
        assertEquals("Device", viewPager.getAdapter().getPageTitle(0).toString());
        assertEquals("Utterance", viewPager.getAdapter().getPageTitle(1).toString());
        // Child fragment 0 is the Device tab. ONLINE appearing marks the device status as loaded.
        View page = pager.getChildFragmentManager().getFragments().get(0).getView();
        waitFor(() -> text(page, R.id.tvConnectionStatus).equals("ONLINE"));
        // Each reading shows its value and unit on two lines.
        assertEquals("22.0\nC", text(page, R.id.tvTemperature));
        assertEquals("42.5\n%", text(page, R.id.tvHumidity));
        assertEquals("101.3\nkPa", text(page, R.id.tvAirPressure));
        assertTrue(text(page, R.id.tvLastActiveTime).startsWith("Last Active: "));

        // The menu toggles the scale: 22.0 °C × 1.8 + 32 = 71.6 °F, stored as pref_temp F. A
        // second press goes back to C.
        shadowOf(activity).clickMenuItem(R.id.change_temp_scale);
        assertEquals("71.6\nF", text(page, R.id.tvTemperature));
        assertEquals("F", prefs().getString("pref_temp", null));
        shadowOf(activity).clickMenuItem(R.id.change_temp_scale);
        assertEquals("22.0\nC", text(page, R.id.tvTemperature));

        ((ViewGroup) page.findViewById(R.id.flCommands)).getChildAt(0).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> lastUtterance(11).getString("userUtterance").equals("play a song"));

        page.findViewById(R.id.btSpeak).performClick();
        speak(activity, "What time is it");
        waitFor(() -> lastUtterance(11).getString("userUtterance").equals("What time is it"));

        // the chart opens over the device page, and Back brings the page again
        page.findViewById(R.id.btTemperature).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UbiSensorFragment.class, screen(activity).getClass());
        // After Back the Device tab view is looked up anew instead of reusing page, since the tab
        // can be rebuilt on return.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        View again = ((UbiPagerFragment) screen(activity)).getChildFragmentManager().getFragments().get(0).getView();
        waitFor(() -> text(again, R.id.tvConnectionStatus).equals("ONLINE"));
    }

    @Test
    public void anOfflineDeviceShowsMissingReadingsAsNA() throws Exception {
        MainActivity activity = home();
        // Tile 1 is the offline Bedroom device. A reading it has still shows, while missing ones
        // show as --- over N/A.
        item(devices(activity), 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View page = ((UbiPagerFragment) screen(activity)).getChildFragmentManager().getFragments().get(0).getView();
        waitFor(() -> text(page, R.id.tvConnectionStatus).equals("OFFLINE"));
        assertEquals("18.0\nC", text(page, R.id.tvTemperature));
        assertEquals("---\nN/A", text(page, R.id.tvHumidity));
        assertEquals("---\nN/A", text(page, R.id.tvLightLevel));
    }

    /**
     * Counts the rows that are not dividers, so list sizes ignore divider rows.
     */
    private static int said(RecyclerView list) {
        int count = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) != UtteranceAdapter.TYPE_DIVIDER) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void theUtteranceTabLoadsWhenShownAndSendsPhrases() throws Exception {
        MainActivity activity = home();
        UbiPagerFragment pager = openKitchen(activity);
        ((ViewPager) pager.getView()).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        View page = pager.getChildFragmentManager().getFragments().get(1).getView();
        RecyclerView list = page.findViewById(R.id.rvUtterance);
        // Two rows are expected with the oldest at the top.
        waitFor(() -> said(list) == 2);
        // oldest at the top
        assertEquals("what time is it", text(item(list, 0), R.id.tvUtterance));
        assertEquals("It is ten o'clock", text(item(list, 1), R.id.tvUtterance));

        EditText input = page.findViewById(R.id.etInputBox);
        input.setText("hello ubi");
        // IME_ACTION_DONE on the input box sends its text as an utterance.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> lastUtterance(11).getString("userUtterance").equals("hello ubi"));
        input.setText("dim the lights");
        // The mic button with text in the box sends that text.
        page.findViewById(R.id.btMic).performClick();
        waitFor(() -> lastUtterance(11).getString("userUtterance").equals("dim the lights"));
        // This mic tap is expected to start speech input, answered by speak.
        page.findViewById(R.id.btMic).performClick();
        speak(activity, "good morning");
        waitFor(() -> lastUtterance(11).getString("userUtterance").equals("good morning"));

        // Tapping a history row offers to resend it, and confirming sends it again.
        item(list, 0).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> lastUtterance(11).getString("userUtterance").equals("what time is it"));
    }

    @Test
    public void theUtteranceHistoryPagesTwentyAtATimeAndResends() throws Exception {
        signIn();
        // Eleven phrases spoken to device 12 fill the history beyond one page of 20.
        for (int i = 0; i < 11; i++) {
            get("/smartphone/utterance/12/speak?phrase=phrase+" + i);
        }
        MainActivity activity = startMain();
        // The fragment is shown with no arguments; the resend at the end is checked against device
        // 11.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, new UtteranceFragment()).commitNow();
        RecyclerView list = screen(activity).getView().findViewById(R.id.rvUtterance);
        waitFor(() -> said(list) == 20);

        refreshTwice(activity, () -> said(list), 20);
        SwipeRefreshLayout swipe = screen(activity).getView().findViewById(R.id.srlContainer);
        ((SwipeRefreshLayout.OnRefreshListener) screen(activity)).onRefresh();
        waitFor(() -> said(list) == 25);
        assertEquals("what time is it", text(item(list, 0), R.id.tvUtterance));
        ((SwipeRefreshLayout.OnRefreshListener) screen(activity)).onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(25, said(list));

        item(list, 0).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // The time bound tells the resent entry from the older one with the same text.
        waitFor(() -> lastUtterance(11).getString("userUtterance").equals("what time is it")
                && lastUtterance(11).getLong("time") > 1764990000000L);
    }
}
