package com.belranor.ubicc.server;

import com.belranor.ubicc.common.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Finds the coordinates of a place with the places service (Settings.PLACES_URL).
 */
public class PlacesGeocode {

    /**
     * Gets the coordinates of the place as "latitude,longitude", or "" when the service finds
     * none. The request runs off the calling thread, which waits for it.
     *
     * @param location the place's name as the service suggested it
     * @return String
     */
    public String getCoordinates(final String location) {
        FutureTask<String> task = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("address", location));
                JSONObject json = new JSONParser().makeHttpRequest(Settings.PLACES_URL + "/geocode/json", "GET", params, null);
                JSONObject place = json.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
                return place.getDouble("lat") + "," + place.getDouble("lng");
            }
        });
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            return "";
        }
    }
}
