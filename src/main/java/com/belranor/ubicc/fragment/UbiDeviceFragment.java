/*
 * Shows the state of the device chosen by deviceId: connection status, last activity, five sensor
 * readings and tappable voice-command suggestions. refreshData runs when the view is created and
 * each time the pager makes the fragment visible; it fetches the device list with the stored
 * access token. onServerTaskComplete picks out the matching entry, fills the device field and
 * calls updateUI to render it. Speech recognizer results and taps on suggestion chips both go
 * through sendUtterance, and its reply comes back to the same callback. The temperature scale is
 * kept in shared preferences as pref_temp: null means Celsius and "F" means Fahrenheit.
 */
package com.belranor.ubicc.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.melnykov.fab.FloatingActionButton;
import com.belranor.ubicc.R;
import com.belranor.ubicc.common.Logger;
import com.belranor.ubicc.common.utils.AppUtil;
import com.belranor.ubicc.common.utils.MathUtil;
import com.belranor.ubicc.common.utils.StringUtil;
import com.belranor.ubicc.common.utils.ViewUtil;
import com.belranor.ubicc.entity.Device;
import com.belranor.ubicc.server.ServerTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONObject;

public class UbiDeviceFragment extends Fragment implements View.OnClickListener,
		UbiPagerFragment.FragmentVisibleListener, ServerTask.ServerTaskCompleteListener {
	public static final String TAG = "UbiDeviceFragment";

	/**
	 * This is the request code for the speech recognizer, and onActivityResult acts only on
	 * results that carry it.
	 */
	public static final int REQUEST_CODE_DEVICE_ASK = 102;
	/**
	 * Because the list is static, every instance of this fragment shares it; updateUI clears and
	 * refills it before building the chips.
	 */
	private static List<String> suggestionCommands = new ArrayList<String>();

	private String accessToken;
	private String portalAddr;
	private String tempPref;
	private SharedPreferences settings;
	private FrameLayout baseView;
	private CircularProgressView loadingSpinner;
	private TextView tvLastActiveTime, tvConnectionStatus, tvTemperature,
			tvHumidity, tvLightLevel, tvSoundLevel, tvAirPressure;
	private FloatingActionButton btTemperature;
	private AsyncTask mServerTask;
	/**
	 * This stays 0 when no arguments are given, and the speak button ignores taps while it is 0.
	 */
	private int deviceId;
	private FlowLayout flCommands;
	/**
	 * This stays null until a response holds a ubi entry whose id matches deviceId; updateUI and
	 * the temperature-scale toggle do nothing while it is null.
	 */
	private Device device;

	private Logger logger;

	public UbiDeviceFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_ubi_device,
				container, false);
		setHasOptionsMenu(true);

		// Initialize variables
		logger = new Logger(getActivity());

		// Without arguments an error dialog is shown, but setup continues with deviceId left at 0.
		if (getArguments() != null) {
			deviceId = getArguments().getInt("deviceId", 0);
		} else {
			ViewUtil.showOkDialog(getActivity(), null, getActivity()
					.getResources().getString(R.string.error_message), null);
		}

		settings = getActivity().getSharedPreferences(
				"com.belranor.ubicc.shared", Context.MODE_PRIVATE);
		// With no stored token, doServerTask sends nothing and only reveals the layout.
		accessToken = settings.getString("accessToken", null);
		portalAddr = settings.getString("portalAddr",
				"https://portal.vendor.example");
		tempPref = settings.getString("pref_temp", null);
		baseView = (FrameLayout) rootView.findViewById(R.id.baseView);
		loadingSpinner = (CircularProgressView) rootView
				.findViewById(R.id.loadingSpinner);
		tvLastActiveTime = (TextView) rootView
				.findViewById(R.id.tvLastActiveTime);
		tvConnectionStatus = (TextView) rootView
				.findViewById(R.id.tvConnectionStatus);
		tvTemperature = (TextView) rootView.findViewById(R.id.tvTemperature);
		tvHumidity = (TextView) rootView.findViewById(R.id.tvHumidity);
		tvLightLevel = (TextView) rootView.findViewById(R.id.tvLightLevel);
		tvSoundLevel = (TextView) rootView.findViewById(R.id.tvSoundLevel);
		tvAirPressure = (TextView) rootView.findViewById(R.id.tvAirPressure);
		FloatingActionButton btTemperature = (FloatingActionButton) rootView
				.findViewById(R.id.btTemperature);
		FloatingActionButton btHumidity = (FloatingActionButton) rootView
				.findViewById(R.id.btHumidity);
		FloatingActionButton btLightLevel = (FloatingActionButton) rootView
				.findViewById(R.id.btLightLevel);
		FloatingActionButton btSoundLevel = (FloatingActionButton) rootView
				.findViewById(R.id.btSoundLevel);
		FloatingActionButton btAirPressure = (FloatingActionButton) rootView
				.findViewById(R.id.btAirPressure);
		flCommands = (FlowLayout) rootView.findViewById(R.id.flCommands);
		FloatingActionButton btSpeak = (FloatingActionButton) rootView
				.findViewById(R.id.btSpeak);

		btTemperature.setOnClickListener(this);
		btHumidity.setOnClickListener(this);
		btLightLevel.setOnClickListener(this);
		btSoundLevel.setOnClickListener(this);
		btAirPressure.setOnClickListener(this);
		btSpeak.setOnClickListener(this);

		refreshData();

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// All three menu resources are inflated into the same menu, and onOptionsItemSelected
		// handles their items by id.
		MenuInflater menuInflater = getActivity().getMenuInflater();
		menuInflater.inflate(R.menu.menu_device_settings, menu);
		menuInflater.inflate(R.menu.menu_refresh, menu);
		menuInflater.inflate(R.menu.menu_change_temp_scale, menu);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.device_settings:
			Bundle b = new Bundle();
			b.putInt("deviceId", deviceId);
			ViewUtil.addFragment(getActivity(), new UbiSettingsFragment(), b);
			break;
		case R.id.refresh:
			refreshData();
			break;
		case R.id.change_temp_scale:
			// The toggle is ignored until a device with a nonzero temperature is loaded, because a
			// zero reading is shown as N/A.
			if (device != null && device.getTemperature() != 0) {
				SharedPreferences.Editor editor;
				// With tempPref null, one tap stores "F" and shows the converted value; the next
				// tap stores null and shows the raw Celsius value again.
				if (tempPref == null) {
					tempPref = "F";
					tvTemperature.setText(MathUtil.celsiusToFahrenheit(device
							.getTemperature()) + "\nF");
					editor = settings.edit();
					editor.putString("pref_temp", tempPref).apply();
				} else {
					tempPref = null;
					tvTemperature.setText(device.getTemperature() + "\nC");
					editor = settings.edit();
					// Writing null removes the key, so the next read in onCreateView returns the
					// null default and Celsius is used.
					editor.putString("pref_temp", tempPref).apply();
				}
			}
			break;
		}
		return result;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Cancel AsyncTask
		if (mServerTask != null) {
			mServerTask.cancel(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled recognition is ignored; on success only the first entry of EXTRA_RESULTS,
		// the top match, is shown and sent.
		if (requestCode == REQUEST_CODE_DEVICE_ASK
				&& resultCode == Activity.RESULT_OK) {
			ArrayList<String> utterance = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			ViewUtil.showUtternaceToast(getActivity(), utterance.get(0));
			sendUtterance(utterance.get(0));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btSpeak:
			if (deviceId != 0) {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
						this.getClass().getPackage().getName());
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
						"Speak to your Ubi");
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
						RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				// Up to 20 alternatives can come back, but only the first one is used.
				intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 20);
				try {
					// The activity is started through the parent fragment, so the result is
					// delivered to that fragment's onActivityResult.
					getParentFragment().startActivityForResult(intent,
							REQUEST_CODE_DEVICE_ASK);
				} catch (ActivityNotFoundException e) {
					ViewUtil.showOkDialog(getActivity(), null, getActivity()
							.getResources().getString(R.string.no_stt_support),
							null);
				}
			}
			break;
		case R.id.btTemperature:
			showSensorFragment("temperature");
			break;
		case R.id.btHumidity:
			showSensorFragment("humidity");
			break;
		case R.id.btLightLevel:
			showSensorFragment("light");
			break;
		case R.id.btSoundLevel:
			showSensorFragment("soundlevel");
			break;
		case R.id.btAirPressure:
			showSensorFragment("airpressure");
			break;
		}
	}

	@Override
	public void onFragmentVisible() {
		refreshData();
	}

	/**
	 * Both the device-list fetch and sendUtterance use this fragment as listener, so their replies
	 * all arrive here.
	 */
	@Override
	public void onServerTaskComplete(JSONObject result) {
		// A response without status counts as a failure, and its full text goes into the error
		// report.
		if (!result.has("status")) {
			show();
			logger.sendReport("Error Report", result.toString());
			ViewUtil.showOkDialog(getActivity(), null, getActivity()
					.getResources().getString(R.string.error_message), null);
		} else {
			try {
				// When status does not contain OK, the trimmed result text is shown to the user as
				// the message.
				if (result.getString("status").contains("OK")) {
					String data = result.getString("result");
					// Utterance replies are told apart from the device list by markers in result,
					// and only the list branch rebuilds device and the UI.
					if (data.contains("speak_success")
							|| data.contains("repeat_success")) {
						// Speak and repeat results need no further handling
					} else if (data.contains("update_success")) {
						ViewUtil.showOkDialog(getActivity(), null,
								getActivity().getResources().getString(
										R.string.update_ubi), null);
					} else {
						// result is a JSON array encoded as a string, and its elements are JSON
						// objects also encoded as strings.
						JSONArray jsonArray = new JSONArray(data);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject deviceData = new JSONObject(jsonArray
									.getString(i));
							// Only ubi entries with the requested id are used; if several match,
							// the last one wins, because each match builds a new Device.
							if (deviceData.getString("deviceType").equals(
									"ubi")) {
								if (deviceData.getInt("id") == deviceId) {
									device = new Device();
									device.setId(deviceData.getInt("id"));
									device.setType("ubi");
									device.setName(deviceData
											.getString("name"));
									getActivity().setTitle(device.getName());
									device.setFactoryId(deviceData
											.getString("factoryId"));
									// lastActiveTime is passed to Date unchanged, so it is read as
									// milliseconds.
									device.setLastActiveTime(new Date(
											deviceData
													.getLong("lastActiveTime")));
									device.setIsActive(deviceData
											.getBoolean("isActive"));
									JSONObject sensorData = new JSONObject(
											deviceData.getString("values"));
									if (sensorData.length() > 0) {
										if (sensorData.has("temperature")) {
											String temperature = sensorData
													.getString("temperature");
											if (temperature != null) {
												device.setTemperature(Double
														.parseDouble(temperature));
											}
										}
										if (sensorData.has("humidity")) {
											String humidity = sensorData
													.getString("humidity");
											if (humidity != null) {
												device.setHumidity(Double
														.parseDouble(humidity));
											}
										}
										if (sensorData.has("light")) {
											String lightLevel = sensorData
													.getString("light");
											if (lightLevel != null) {
												device.setLightLevel(Double
														.parseDouble(lightLevel));
											}
										}
										if (sensorData.has("soundlevel")) {
											String soundLevel = sensorData
													.getString("soundlevel");
											if (soundLevel != null) {
												device.setSoundLevel(Double
														.parseDouble(soundLevel));
											}
										}
										if (sensorData.has("airpressure")) {
											String airPressure = sensorData
													.getString("airpressure");
											if (airPressure != null) {
												device.setAirPressure(Double
														.parseDouble(airPressure));
											}
										}
									}
								}
							}
						}
						// This runs even when no entry matched, and then device keeps its earlier
						// value or stays null.
						updateUI();
					}
				} else {
					ViewUtil.showOkDialog(getActivity(), null,
							StringUtil.trim(result.getString("result")), null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.sendReport("Error Report",
						StringUtil.stackTraceToString(e));
				ViewUtil.showOkDialog(getActivity(), null, getActivity()
						.getResources().getString(R.string.error_message), null);
			}
			// This runs for every response that has status, so the content is revealed even after
			// an error dialog.
			show();
		}
	}

	private void doServerTask(String action) {
		if (accessToken != null) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("access_token", accessToken));
			if (action.equals("get")) {
				try {
					mServerTask = new ServerTask(portalAddr
							+ "/smartphone/device", "GET", params, null, this)
							.execute();
				} catch (Exception e) {
					show();
					logger.sendReport("Error Report",
							StringUtil.stackTraceToString(e));
					ViewUtil.showOkDialog(getActivity(), null, getActivity()
							.getResources().getString(R.string.error_message),
							null);
				}
			}
		} else {
			show();
		}
	}

	private void refreshData() {
		doServerTask("get");
	}

	private void show() {
		loadingSpinner.setVisibility(View.GONE);
		baseView.setVisibility(View.VISIBLE);
	}

	private void updateUI() {
		if (device != null) {
			if (device.getType() != null
					&& device.getType().equals("ubi")) {
				// The last-active line is written only when the timestamp is above this cutoff;
				// otherwise it keeps its previous text.
				if (device.getLastActiveTime().getTime() > 1388534400) {
					tvLastActiveTime.setText("Last Active: "
							+ StringUtil.formatEpochTimeFull(device
									.getLastActiveTime()));
				}
				tvConnectionStatus.setText((device.isActive()) ? "ONLINE"
						: "OFFLINE");
				tvConnectionStatus
						.setTextColor((device.isActive()) ? AppUtil.getColor(
								getActivity(), android.R.color.holo_green_light)
								: AppUtil.getColor(getActivity(),
										android.R.color.holo_red_light));
				double temperature = device.getTemperature();
				// For every sensor, a value of exactly 0 counts as no reading and shows ---\nN/A;
				// for example, temperature 21.5 with tempPref null shows "21.5\nC".
				if (temperature != 0) {
					if (tempPref == null) {
						tvTemperature.setText(temperature + "\nC");
					} else {
						tvTemperature.setText(MathUtil
								.celsiusToFahrenheit(temperature)
								+ "\n"
								+ '\u00b0' + "F");
					}
				} else {
					tvTemperature.setText("---\nN/A");
				}
				double humidity = device.getHumidity();
				if (humidity != 0) {
					tvHumidity.setText(humidity + "\n%");
				} else {
					tvHumidity.setText("---\nN/A");
				}
				double lightLevel = device.getLightLevel();
				if (lightLevel != 0) {
					tvLightLevel.setText(lightLevel + "\nLux");
				} else {
					tvLightLevel.setText("---\nN/A");
				}
				double soundLevel = device.getSoundLevel();
				if (soundLevel != 0) {
					tvSoundLevel.setText(soundLevel + "\ndB");
				} else {
					tvSoundLevel.setText("---\nN/A");
				}
				double airPressure = device.getAirPressure();
				if (airPressure != 0) {
					tvAirPressure.setText(airPressure + "\nkPa");
				} else {
					tvAirPressure.setText("---\nN/A");
				}

				// The suggestions are fixed text, refilled on each update so repeated refreshes do
				// not pile up duplicates.
				suggestionCommands.clear();
				suggestionCommands.add("Play a song");
				suggestionCommands.add("Pause playback");
				suggestionCommands.add("Resume playback");
				suggestionCommands.add("Stop playback");
				suggestionCommands.add("/no_ask_continue");
				suggestionCommands.add("How's the weather?");
				suggestionCommands.add("What's the temperature inside?");
				suggestionCommands.add("What time is it?");
				suggestionCommands.add("Set volume 70");
				suggestionCommands.add("Change voice");

				// The old chips are removed first for the same reason.
				flCommands.removeAllViews();
				// command is final so that each chip's listeners capture their own text.
				for (final String command : suggestionCommands) {
					TextView tv = new TextView(getActivity());
					FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					params.setMargins(15, 15, 15, 15);
					tv.setPaddingRelative(30, 20, 30, 20);
					tv.setLayoutParams(params);
					tv.setBackground(AppUtil.getDrawable(getActivity(),
							R.drawable.material_button));
					tv.setGravity(Gravity.CENTER);
					tv.setText(command);
					tv.setTextSize(18f);
					tv.setTextColor(AppUtil.getColor(getActivity(),
							android.R.color.white));
					
					tv.setOnClickListener(new View.OnClickListener() {
				           @Override
				           public void onClick(View v) {
				        	   // A confirmation dialog comes before sending; the text is then
				        	   // lowercased with English rules, so "Set volume 70" is sent as "set
				        	   // volume 70".
				        	   ViewUtil.showOkCancelDialog(getActivity(), null, "Send utterance: " + command, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										sendUtterance(command.toLowerCase(Locale.ENGLISH));
									}
								}, null);
				           }
				       });
					flCommands.addView(tv);
				}
			}
		}
	}

	/**
	 * The access token and the phrase, encoded by StringUtil.encodeUtterance, are sent as GET
	 * parameters to this device's speak endpoint; a speak_success reply needs no further handling
	 * in onServerTaskComplete.
	 */
	private void sendUtterance(final String utterance) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", accessToken));
		params.add(new BasicNameValuePair("phrase", StringUtil
				.encodeUtterance(utterance)));
		try {
			// This overwrites mServerTask, so a later onStop cancels this request rather than an
			// earlier fetch.
			mServerTask = new ServerTask(portalAddr + "/smartphone/utterance/"
					+ deviceId + "/speak", "GET", params, null, this)
					.execute();
		} catch (Exception e) {
			logger.sendReport("Error Report",
					StringUtil.stackTraceToString(e));
			ViewUtil.showOkDialog(getActivity(), null, getActivity()
					.getResources().getString(R.string.error_message), null);
		}
	}

	/**
	 * Opens the detail screen for one sensor; sensorName is the same key that sensor has in the
	 * server's values object.
	 */
	private void showSensorFragment(String sensorName) {
		Bundle b = new Bundle();
		b.putInt("deviceId", deviceId);
		b.putString("sensorName", sensorName);
		ViewUtil.addFragment(getActivity(), new UbiSensorFragment(), b);
	}
}
