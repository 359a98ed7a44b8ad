/*
 * Edits the settings of one device on the portal, namely its name, timezone, location and three
 * voice preferences, shown as a list through UbiSettingsAdapter. The list ubiSettings is shared
 * with the adapter, and its positions carry meaning: index 0 is the name, 1 the timezone, 2 the
 * location with its coordinates as extra, 3 the volume, 4 the voice and 5 the speed. That order
 * holds both when a GET reply fills the list and when doServerTask("update") reads it back by
 * index. Right after setup the list is filled with placeholder values instead of being fetched.
 * GET, POST and DELETE requests all report to onServerTaskComplete, which tells them apart by the
 * first element of the result array.
 */
package com.belranor.ubicc.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.belranor.ubicc.R;
import com.belranor.ubicc.common.Logger;
import com.belranor.ubicc.common.utils.StringUtil;
import com.belranor.ubicc.common.utils.ViewUtil;
import com.belranor.ubicc.entity.UbiSetting;
import com.belranor.ubicc.server.ServerTask;
import com.belranor.ubicc.view.SimpleDividerItemDecoration;
import com.belranor.ubicc.widget.UbiSettingsAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class UbiSettingsFragment extends Fragment implements View.OnClickListener, ServerTask.ServerTaskCompleteListener {

  // constants
  public static final String TAG = "UbiSettingsFragment";

  // views
  private FrameLayout baseView;
  /**
   * Hidden by show() once loading ends.
   */
  private CircularProgressView loadingSpinner;

  // variables
  private String accessToken, portalAddr;
  private Logger logger;
  private int deviceId;
  /**
   * The same list instance the adapter was given, so it is changed in place and the adapter
   * notified; it is never replaced.
   */
  private List<UbiSetting> ubiSettings = new ArrayList<>();
  private UbiSettingsAdapter settingsAdapter;
  /**
   * Set from the arguments; it decides between placeholder data and fetching, and where Cancel and
   * a finished update navigate to.
   */
  private boolean afterSetup;
  /**
   * The request in flight, cancelled by refreshData and onStop.
   */
  private AsyncTask mServerTask;

  // lifecycle methods

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // initialize view
    View rootView = inflater.inflate(R.layout.fragment_ubi_settings, container, false);
    setHasOptionsMenu(true);
    logger = new Logger(getActivity());

    // set device id and setup flag if applicable
    if (getArguments() != null) {
      // Without arguments, deviceId stays 0 and afterSetup stays false, so the fragment fetches.
      deviceId = getArguments().getInt("deviceId", 0);
      afterSetup = getArguments().getBoolean("afterSetup", false);
    }

    // load shared preferences
    SharedPreferences settings = getActivity().getSharedPreferences("com.belranor.ubicc.shared", Context.MODE_PRIVATE);
    portalAddr = settings.getString("portalAddr", "https://portal.example");
    // A null token makes doServerTask skip every request and only reveal the view.
    accessToken = settings.getString("accessToken", null);

    // initialize member variables
    baseView = (FrameLayout) rootView.findViewById(R.id.baseView);
    loadingSpinner = (CircularProgressView) rootView.findViewById(R.id.loadingSpinner);
    TextView btCancel = (TextView) rootView.findViewById(R.id.btCancel);
    TextView btSave = (TextView) rootView.findViewById(R.id.btSave);
    RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.rvSettings);

    // set listeners for views
    btCancel.setOnClickListener(this);
    btSave.setOnClickListener(this);

    // set member properties
    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
    ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
    mRecyclerView.setLayoutManager(mLayoutManager);
    mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity(), R.drawable.divider_decoration_seperator_grey));

    // create recycler adapter and link to recycler view
    settingsAdapter = new UbiSettingsAdapter(getActivity(), ubiSettings);
    mRecyclerView.setAdapter(settingsAdapter);

    // if fragment is called after setup, populate view with placeholder data and display view, else call ServerTask
    if (afterSetup) {
      // The placeholders keep the six-slot order; slots 1 and 2 are null, so Save rejects the form
      // while they stay unset.
      ubiSettings.add(new UbiSetting(0, "Room", null));
      ubiSettings.add(new UbiSetting(1, null, null));
      ubiSettings.add(new UbiSetting(2, null, null));
      ubiSettings.add(new UbiSetting(3, "75", null));
      ubiSettings.add(new UbiSetting(4, "kendra", null));
      ubiSettings.add(new UbiSetting(5, "10", null));
      // Notified after all six adds, so the list is redrawn once.
      settingsAdapter.notifyDataSetChanged();

      show();
    } else {
      // Without afterSetup, the settings come from the server.
      refreshData();
    }

    return rootView;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    MenuInflater menuInflater = getActivity().getMenuInflater();
    menuInflater.inflate(R.menu.menu_refresh, menu);
    menuInflater.inflate(R.menu.menu_remove_ubi, menu);
    super.onCreateOptionsMenu(menu, menuInflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        refreshData();
        break;
      case R.id.removeUbi:
        ViewUtil.showOkCancelDialog(getActivity(), getActivity().getResources().getString(R.string.remove_ubi),
                getActivity().getResources().getString(R.string.remove_ubi_dialog),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                    // Deletion runs only after the user confirms; the reply is handled in
                    // onServerTaskComplete.
                    doServerTask("delete");
                  }
                }, null);
        break;
    }
    return false;
  }

  @Override
  public void onStop() {
    super.onStop();
    if (mServerTask != null) {
      mServerTask.cancel(true);
    }
  }

  // custom methods

  /*
  Listener methods
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {

      // if cancel button is pressed, return to home fragment if called after setup, else return to previous fragment
      case R.id.btCancel:
        if (afterSetup) {
          ViewUtil.replaceFragment(getActivity(), new HomeFragment(), null);
        } else {
          getActivity().getSupportFragmentManager().popBackStack();
        }
        break;

      // if save button is pressed, validate settings and update ubi
      case R.id.btSave:

        // Any slot with a null value aborts the save with a toast, so no request is sent with
        // missing fields.
        for (UbiSetting s : ubiSettings) {
          if (s.getValue() == null) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ubi_settings_validation_error), Toast.LENGTH_LONG).show();
            return;
          }
        }

        // Reached only when all six values are set.
        doServerTask("update");

        break;
    }
  }

  @Override
  public void onServerTaskComplete(JSONObject result) {

    // if results were unexpected, send an error report
    if (!result.has("status")) {
      show();
      logger.sendReport("Error Report", result.toString());
      ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
    } else {
      try {

        // if OK status was returned, obtain result and populate settings
        String status = result.getString("status");
        // Any status text containing OK is taken as success.
        if (status.contains("OK")) {
          String resultData = result.getString("result");
          JSONArray jsonArray = new JSONArray(resultData);

          // The first result element is checked as text: update and delete replies carry a marker,
          // and anything else is parsed as the device's settings.
          if (jsonArray.getString(0).contains("update_success")) {
            logger.sendLog("updated ubi settings for " + deviceId);
            ViewUtil.showOkDialog(getActivity(), null, "Ubi settings have been updated",
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int id) {
                        // Navigation waits until the user dismisses the dialog, and its target
                        // matches the Cancel button.
                        if (afterSetup) ViewUtil.replaceFragment(getActivity(), new HomeFragment(), null);
                        else getActivity().getSupportFragmentManager().popBackStack();
                      }
                    });
          } else if (jsonArray.getString(0).contains("device_deleted")) {
            logger.sendLog("deleted ubi " + deviceId);
            ViewUtil.replaceFragment(getActivity(), new HomeFragment(), null);
          } else {
            // Appends to ubiSettings, which refreshData cleared before the GET, so the list ends
            // with exactly six entries.
            JSONObject deviceSettingData = new JSONObject(jsonArray.getString(0));
            // add name, timezone, and location
            ubiSettings.add(new UbiSetting(0, deviceSettingData.getString("name"), null));
            ubiSettings.add(new UbiSetting(1, deviceSettingData.getString("timezone"), null));
            // The location slot also keeps the coordinates string as its extra, which is sent back
            // as locationLatLng on update.
            ubiSettings.add(new UbiSetting(2, deviceSettingData.getString("location"), deviceSettingData.getString("locationLatLng")));

            // add preferences if they exist
            JSONObject preferencesData = new JSONObject(deviceSettingData.getString("preferences"));
            if (preferencesData.length() > 0) {

              // add volume
              if (preferencesData.has("volumeLevel")) {
                // Numbers are stored as text: a volumeLevel of 75 becomes "75".
                ubiSettings.add(new UbiSetting(3, Integer.toString(preferencesData.getInt("volumeLevel")), null));
              } else {
                // A missing key still fills the slot with null, so later indexes stay aligned.
                ubiSettings.add(new UbiSetting(3, null, null));
              }

              // add voice
              if (preferencesData.has("voiceName")) {
                ubiSettings.add(new UbiSetting(4, preferencesData.getString("voiceName"), null));
              } else {
                ubiSettings.add(new UbiSetting(4, null, null));
              }

              // add speed
              if (preferencesData.has("voiceSpeed")) {
                ubiSettings.add(new UbiSetting(5, Integer.toString(preferencesData.getInt("voiceSpeed")), null));
              } else {
                ubiSettings.add(new UbiSetting(5, null, null));
              }
            } else {

              // add empty placeholders for preferences
              ubiSettings.add(new UbiSetting(3, null, null));
              ubiSettings.add(new UbiSetting(4, null, null));
              ubiSettings.add(new UbiSetting(5, null, null));
            }

            settingsAdapter.notifyDataSetChanged();
          }
        } else {
          // A non-OK reply shows the server's result text, trimmed, as the message.
          ViewUtil.showOkDialog(getActivity(), null, StringUtil.trim(result.getString("result")), null);
        }
      } catch (Exception e) {
        logger.sendReport("Error Report", StringUtil.stackTraceToString(e));
        ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
      }

      // Runs after every reply that has a status, including after a caught exception.
      show();
    }
  }

  /*
  Utility methods
   */
  private void doServerTask(String action) {

    // ensure that access token is set before proceeding
    if (accessToken != null) {

      // add access token to server params
      List<NameValuePair> params = new ArrayList<>();
      params.add(new BasicNameValuePair("access_token", accessToken));

      // Built only for "update"; the other actions send no body.
      JSONObject deviceSettings;

      // perform 'get' server call
      if (action.equals("get")) {
        try {
          // For example, deviceId 12 gives portalAddr plus "/smartphone/device/12"; all three
          // actions use this path and differ only in the HTTP method.
          mServerTask = new ServerTask(portalAddr + "/smartphone/device/" + deviceId, "GET", params, null, this).execute();
        } catch (Exception e) {
          show();
          logger.sendReport("Error Report", StringUtil.stackTraceToString(e));
          ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
        }
      }

      // perform 'update' server call
      else if (action.equals("update")) {
        deviceSettings = new JSONObject();
        try {
          // Reads the slots by position, so the list must hold six entries in the fixed order; the
          // Save check runs first, so no value is null here.
          deviceSettings.put("name", ubiSettings.get(0).getValue());
          deviceSettings.put("timezone", ubiSettings.get(1).getValue());
          deviceSettings.put("location", ubiSettings.get(2).getValue());
          deviceSettings.put("locationLatLng", ubiSettings.get(2).getExtra());

          JSONObject preferences = new JSONObject();
          // Volume and speed go back as strings, the form in which they were stored.
          preferences.put("volumeLevel", ubiSettings.get(3).getValue());
          preferences.put("voiceName", ubiSettings.get(4).getValue());
          preferences.put("voiceSpeed", ubiSettings.get(5).getValue());
          // Always sent as "no".
          preferences.put("useTestServer", "no");
          deviceSettings.put("preferences", preferences);

          // POST with the settings object as the body and the token as a parameter.
          mServerTask = new ServerTask(portalAddr + "/smartphone/device/" + deviceId, "POST", params, deviceSettings, this).execute();
        } catch (Exception e) {
          show();
          logger.sendReport("Error Report", StringUtil.stackTraceToString(e));
          ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
        }
      }

      // perform 'delete' server call
      else if (action.equals("delete")) {
        try {
          mServerTask = new ServerTask(portalAddr + "/smartphone/device/" + deviceId, "DELETE", params, null, this).execute();
        } catch (Exception e) {
          show();
          logger.sendReport("Error Report", StringUtil.stackTraceToString(e));
          ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
        }
      }
    } else {
      show();
    }
  }

  /**
   * A request still running is dropped and the list cleared before the "get", so that only its
   * response appends, to an empty list.
   */
  private void refreshData() {
    if (mServerTask != null) {
      mServerTask.cancel(true);
    }
    // clear settings
    ubiSettings.clear();
    // Notified right away, so the adapter stops showing rows that are gone while the request runs.
    settingsAdapter.notifyDataSetChanged();

    doServerTask("get");
  }

  private void show() {
    // Swaps the spinner for the content; it is called on every path that ends a request or skips
    // one.
    loadingSpinner.setVisibility(View.GONE);
    baseView.setVisibility(View.VISIBLE);
  }
}
