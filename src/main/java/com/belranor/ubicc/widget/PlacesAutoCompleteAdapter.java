/*
 * Backs an auto-complete field with its own suggestion list rather than ArrayAdapter's, which is
 * why getCount and getItem read that list. The filter sends the typed text as the input parameter
 * of a GET to the autocomplete route and keeps each prediction's description. It then publishes
 * the result, which replaces the suggestions and refreshes the view. A failed request yields an
 * empty list, which clears the suggestions shown.
 */
package com.belranor.ubicc.widget;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.belranor.ubicc.common.Settings;
import com.belranor.ubicc.server.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * Suggests places for the typed text, asking the places service (Settings.PLACES_URL).
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> {
    /**
     * The list is replaced whole and never edited. It starts empty, so the dropdown has nothing
     * before the first filtering.
     */
    private List<String> suggestions = new ArrayList<>();

    public PlacesAutoCompleteAdapter(Context context, int layout) {
        super(context, layout);
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public String getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // Runs on the filter's own thread, so the request stays off the UI thread.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint leaves values null and count 0, so publishResults keeps the
                // earlier suggestions.
                if (constraint != null) {
                    List<String> places = new ArrayList<>();
                    try {
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("input", constraint.toString()));
                        // The route is appended to Settings.PLACES_URL. A reply without a
                        // predictions array throws here and ends in the empty list.
                        JSONArray predictions = new JSONParser().makeHttpRequest(Settings.PLACES_URL
                                + "/place/autocomplete/json", "GET", params, null).getJSONArray("predictions");
                        for (int i = 0; i < predictions.length(); i++) {
                            // Only the description text of each prediction is kept; its other
                            // fields are dropped.
                            places.add(predictions.getJSONObject(i).getString("description"));
                        }
                    } catch (Exception e) {
                        // No suggestions when the service cannot be reached.
                    }
                    results.values = places;
                    results.count = places.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only a null result keeps the old list. An empty list from a failed request still
                // replaces it.
                if (results.values != null) {
                    suggestions = (List<String>) results.values;
                }
                // This runs after every filtering, even when the suggestions stay as they were.
                notifyDataSetChanged();
            }
        };
    }
}
