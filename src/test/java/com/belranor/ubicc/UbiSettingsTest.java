/*
 * Opens UbiSettingsFragment for device 11 over the signed-in main screen and checks loading,
 * saving, validation, the timezone placeholder and removal against the portal. open adds the
 * fragment on top of the existing screen with a back stack entry, then idles the main looper so
 * that its view exists. stored reads device 11 back from the portal to see what a save changed.
 * Some tests point the static Settings.PLACES_URL at a PlacesServer for place suggestions;
 * stopPlaces restores that value and stops the server after each test.
 */
package com.belranor.ubicc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.belranor.ubicc.activity.MainActivity;
import com.belranor.ubicc.common.Settings;
import com.belranor.ubicc.fragment.HomeFragment;
import com.belranor.ubicc.fragment.UbiSettingsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import places.PlacesServer;

public class UbiSettingsTest extends AppTest {
    private final String placesUrl = Settings.PLACES_URL;
    private PlacesServer places;
    private MainActivity activity;
    private UbiSettingsFragment settings;

    @After
    public void stopPlaces() {
        Settings.PLACES_URL = placesUrl;
        if (places != null) {
            places.stop();
        }
    }

    private RecyclerView open(Bundle args) throws Exception {
        signIn();
        activity = startMain();
        settings = new UbiSettingsFragment();
        settings.setArguments(args);
        // add rather than replace, together with the back stack, keeps the home screen underneath,
        // which the save and remove tests return to.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container, settings).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        return settings.getView().findViewById(R.id.rvSettings);
    }

    private JSONObject stored() throws Exception {
        // The result field holds a JSON array as a string, and its first element is itself a JSON
        // object string, hence the two parses.
        return new JSONObject(new JSONArray(get("/smartphone/device/11").getString("result")).getString(0));
    }

    @Test
    public void settingsLoadAndSaveWithAPlaceFromTheSuggestions() throws Exception {
        places = PlacesServer.start();
        Settings.PLACES_URL = places.address();
        Bundle args = new Bundle();
        args.putInt("deviceId", 11);
        RecyclerView list = open(args);
        // Six rows mean the device has loaded: 0 the name, 1 the timezone dropdown, 2 the
        // location, 3 the volume.
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        View name = item(list, 0);
        assertEquals("Kitchen", text(name, R.id.etRoomName));
        View location = item(list, 2);
        assertEquals("Toronto, ON, Canada", text(location, R.id.acGeolocation));
        assertEquals("43.6532,-79.3832", text(location, R.id.tvCoordinates));
        assertEquals("75", text(item(list, 3), R.id.etVolumeValue));
        assertEquals(4, ((Spinner) item(list, 1).findViewById(R.id.dropdown)).getSelectedItemPosition());

        // refresh tapped twice before the first load ends (Home, under this screen here, would take the menu's)
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        // After both refreshes have finished, the list must still hold six rows, not duplicates,
        // and rows are fetched again because the old views may have been rebound.
        settle();
        assertEquals(6, list.getAdapter().getItemCount());
        name = item(list, 0);
        location = item(list, 2);

        ((EditText) name.findViewById(R.id.etRoomName)).setText("Pantry");
        AutoCompleteTextView place = location.findViewById(R.id.acGeolocation);
        ((android.widget.Filterable) place.getAdapter()).getFilter().filter("otta");
        waitFor(() -> place.getAdapter().getCount() == 1);
        // The click listener receives a detached ListView backed by the same adapter, standing in
        // as the parent that holds the chosen item, position 0.
        ListView suggestions = new ListView(activity);
        suggestions.setAdapter(place.getAdapter());
        place.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        assertEquals("45.4215,-75.6972", text(location, R.id.tvCoordinates));

        settings.getView().findViewById(R.id.btSave).performClick();
        waitFor(() -> "Ubi settings have been updated".equals(dialogMessage()));
        JSONObject saved = stored();
        assertEquals("Pantry", saved.getString("name"));
        assertEquals("Ottawa, ON, Canada", saved.getString("location"));
        assertEquals("45.4215,-75.6972", saved.getString("locationLatLng"));
        // Volume is not a top-level field; it lives in a JSON string under "preferences".
        assertEquals(75, new JSONObject(saved.getString("preferences")).getInt("volumeLevel"));
        // Confirming the success dialog leaves the settings screen and returns to Home.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(HomeFragment.class, screen(activity).getClass());
    }

    @Test
    public void aTimezoneOutsideTheListShowsThePlaceholder() throws Exception {
        // Gives the first account's first device a timezone the dropdown does not list, so
        // position 0, the placeholder, stays selected.
        reseedPortal(accounts -> accounts.getJSONObject(0).getJSONArray("devices").getJSONObject(0).put("timezone", "Asia/Tokyo"));
        Bundle args = new Bundle();
        args.putInt("deviceId", 11);
        RecyclerView list = open(args);
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertEquals(0, ((Spinner) item(list, 1).findViewById(R.id.dropdown)).getSelectedItemPosition());
    }

    @Test
    public void aMissingValueIsNotSaved() throws Exception {
        Bundle args = new Bundle();
        args.putInt("deviceId", 11);
        args.putBoolean("afterSetup", true);
        open(args);
        // Save is pressed straight after opening, without waiting for the load; validation stops
        // it with a toast, and the portal still holds the old name.
        settings.getView().findViewById(R.id.btSave).performClick();
        assertEquals(activity.getString(R.string.ubi_settings_validation_error), ShadowToast.getTextOfLatestToast());
        assertEquals("Kitchen", stored().getString("name"));
    }

    @Test
    public void removingAsksThenDeletesTheDeviceAndReturnsHome() throws Exception {
        Bundle args = new Bundle();
        args.putInt("deviceId", 11);
        open(args);
        shadowOf(activity).clickMenuItem(R.id.removeUbi);
        // Confirms the removal dialog, after which the app returns to the home screen.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> screen(activity) instanceof HomeFragment);
        // The device list then holds two entries, and a request for device 11 returns status
        // ERROR.
        assertEquals(1, new JSONArray(get("/smartphone/device").getString("result")).length() - 1);
        assertEquals("ERROR", get("/smartphone/device/11").getString("status"));
    }
}
