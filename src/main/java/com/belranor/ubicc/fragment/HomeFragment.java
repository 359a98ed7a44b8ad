/*
 * Shows the user's devices in a grid loaded from the portal, and lets the user speak a phrase that
 * is sent to the portal. onCreateView reads the portal address and access token from shared
 * preferences, binds the adapter to deviceList and calls refreshData, which clears the list and
 * starts a GET through ServerTask. Both the device request and the utterance request report to
 * onServerTaskComplete. It tells the two apart by whether the result text contains
 * "SPEAK_SUCCESS:", and either toasts that text or parses it into Device entries. show() hides the
 * spinner and reveals the content once a load finishes or fails, or when no token is stored.
 */
package com.belranor.ubicc.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.melnykov.fab.FloatingActionButton;
import com.belranor.ubicc.R;
import com.belranor.ubicc.common.Logger;
import com.belranor.ubicc.common.utils.AppUtil;
import com.belranor.ubicc.common.utils.StringUtil;
import com.belranor.ubicc.common.utils.ViewUtil;
import com.belranor.ubicc.entity.Device;
import com.belranor.ubicc.server.ServerTask;
import com.belranor.ubicc.view.AutofitRecyclerView;
import com.belranor.ubicc.widget.DevicesAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements View.OnClickListener, DevicesAdapter.OnDeviceSelectedListener, ServerTask.ServerTaskCompleteListener {

	public static final String TAG = "HomeFragment";
	/**
	 * Passed to startActivityForResult and matched in onActivityResult to pick out the speech
	 * recognizer's reply.
	 */
	private static final int REQUEST_CODE_HOME_ASK = 101;
	private String portalAddr;
	private String accessToken;
	private Logger logger;
	private DevicesAdapter devicesAdapter;
	/**
	 * The adapter shares this list. onServerTaskComplete appends to it and refreshData clears it,
	 * and each calls notifyDataSetChanged afterwards so the grid matches the list.
	 */
	private ArrayList<Device> deviceList = new ArrayList<Device>();
	private FrameLayout baseView;
	/**
	 * Made visible only when a finished load leaves deviceList empty, and hidden otherwise.
	 */
	private FrameLayout flUbiPlaceholder;
	private CircularProgressView loadingSpinner;
	/**
	 * The device list request, which onStop cancels, and the speak request, which onDestroy
	 * cancels.
	 */
	private AsyncTask mServerTask, mSpeakTask;

	public HomeFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_home, container, false);
		setHasOptionsMenu(true);
		getActivity().setTitle(getActivity().getResources().getString(R.string.home));
		logger = new Logger(getActivity());
		// The other fragments read the same preferences file. accessToken is null when none was
		// saved, and then doServerTask sends no request.
		SharedPreferences settings = getActivity().getSharedPreferences("com.belranor.ubicc.shared", Context.MODE_PRIVATE);
		portalAddr = settings.getString("portalAddr", "https://home-hub.example");
		accessToken = settings.getString("accessToken", null);
		baseView = (FrameLayout) rootView.findViewById(R.id.baseView);
		loadingSpinner = (CircularProgressView) rootView.findViewById(R.id.loadingSpinner);
		AutofitRecyclerView mRecyclerView = (AutofitRecyclerView) rootView.findViewById(R.id.rvDevices);
		FloatingActionButton btSpeak = (FloatingActionButton) rootView.findViewById(R.id.btSpeak);
		FloatingActionButton btAdd = (FloatingActionButton) rootView.findViewById(R.id.btAdd);
		loadingSpinner.setColor(getResources().getColor(R.color.colorPrimary));
		mRecyclerView.setHasFixedSize(true);
		devicesAdapter = new DevicesAdapter(getActivity(), deviceList, this);
		mRecyclerView.setAdapter(devicesAdapter);
		btSpeak.setOnClickListener(this);
		btAdd.setOnClickListener(this);
		flUbiPlaceholder = (FrameLayout) rootView.findViewById(R.id.flUbiPlaceholder);
		// The header with the app version and portal address appears only when the full version
		// string contains "BETA".
		if (AppUtil.getApplicationVersionFull(getActivity()).contains("BETA")) {
			LinearLayout llBetaHeader = (LinearLayout) rootView.findViewById(R.id.llBetaHeader);
			TextView tvVersion = (TextView) rootView.findViewById(R.id.tvVersion);
			TextView tvPortalAddress = (TextView) rootView.findViewById(R.id.tvPortalAddress);
			tvVersion.setText(getActivity().getResources().getString(R.string.version) + ": " + AppUtil.getApplicationVersion(getActivity()));
			tvPortalAddress.setText(getActivity().getResources().getString(R.string.portal_address) + ": " + portalAddr);
			llBetaHeader.setVisibility(View.VISIBLE);
		}
		// refreshData calls notifyDataSetChanged on devicesAdapter, so this call has to stay after
		// the adapter is created.
		refreshData();
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflates through the activity's inflater rather than the parameter, adding both the
		// refresh and the add items.
		MenuInflater menuInflater = getActivity().getMenuInflater();
		menuInflater.inflate(R.menu.menu_refresh, menu);
		menuInflater.inflate(R.menu.menu_add, menu);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The add item and btAdd in onClick behave the same way: they push AppsSelectionFragment
		// and set the add-apps title.
		case R.id.add:
			ViewUtil.addFragment(getActivity(), new AppsSelectionFragment(), null);
			getActivity().setTitle(getActivity().getResources().getString(R.string.add_apps));
			result = true;
			break;
		case R.id.refresh:
			refreshData();
			result = true;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only the device load is cancelled here. A running utterance request keeps going until
		// onDestroy.
		if (mServerTask != null) {
			mServerTask.cancel(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mSpeakTask != null) {
			mSpeakTask.cancel(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_HOME_ASK) {
			if (resultCode == Activity.RESULT_OK) {
				// Only the first recognition candidate is sent, even though up to 20 are
				// requested.
				ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				sendUtterance(results.get(0));
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btSpeak:
			Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			speechIntent.putExtra("calling_package", getClass().getPackage().getName());
			speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getActivity().getResources().getString(R.string.speak_to_ubi));
			speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 20);
			try {
				startActivityForResult(speechIntent, REQUEST_CODE_HOME_ASK);
			} catch (ActivityNotFoundException e) {
				ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.no_stt_support), null);
			}
			break;
		case R.id.btAdd:
			ViewUtil.addFragment(getActivity(), new AppsSelectionFragment(), null);
			getActivity().setTitle(getActivity().getResources().getString(R.string.add_apps));
			break;
		}
	}

	@Override
	public void onDeviceSelected(Device d) {
		String deviceType = d.getType();
		// A "ubi" device opens UbiPagerFragment with its numeric id. Every other type, such as
		// "nest" or "sonos", opens IntegrationsFragment with the type string, which becomes the
		// last path segment of the management page URL.
		if (deviceType.equals("ubi")) {
			Bundle b = new Bundle();
			b.putInt("deviceId", d.getId());
			ViewUtil.addFragment(getActivity(), new UbiPagerFragment(), b);
		} else {
			Bundle b = new Bundle();
			b.putString("deviceType", deviceType);
			ViewUtil.addFragment(getActivity(), new IntegrationsFragment(), b);
		}
		getActivity().setTitle(d.getName());
	}

	@Override
	public void onServerTaskComplete(JSONObject result) {
		// A result with no "status" key is treated as a failed call: the content is revealed, a
		// report is sent and the generic error dialog is shown.
		if (!result.has("status")) {
			show();
			logger.sendReport("Error Report", result.toString());
			ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
		} else {
			try {
				// A substring match on "OK" accepts the status. The "result" text is then either a
				// speech confirmation or the device list as JSON array text.
				if (result.getString("status").contains("OK")) {
					String resultData = result.getString("result");
					if (resultData.contains("SPEAK_SUCCESS:")) {
						Toast.makeText(getActivity(), StringUtil.formatResultData(resultData), Toast.LENGTH_LONG).show();
						// Returning here skips the show() at the end, so a speech reply leaves the
						// list and spinner untouched.
						return;
					} else {
						JSONArray jsonArray = new JSONArray(resultData);
						for (int i = 0; i < jsonArray.length(); i++) {
							// Each array element is read as a string and parsed again as its own
							// JSON object.
							JSONObject deviceData = new JSONObject(jsonArray.getString(i));
							// Elements with no "deviceType" key add nothing.
							if (deviceData.has("deviceType")) {
								String deviceType = deviceData.getString("deviceType");
								if (deviceType.equals("ubi")) {
									Device d = new Device();
									d.setId(deviceData.getInt("id"));
									d.setType("ubi");
									d.setName(deviceData.getString("name"));
									d.setIsActive(deviceData.getBoolean("isActive"));
									d.setLastActiveTime(new Date(deviceData.getLong("lastActiveTime")));
									deviceList.add(d);
								} else if (deviceType.equals("extras") && deviceData.has("name")) {
									JSONObject extrasDevice = new JSONObject(deviceData.getString("name"));
									if (extrasDevice.has("hasSmartThings")) {
										Device d = new Device();
										d.setType("smartthings");
										d.setName(getActivity().getResources().getString(R.string.my_smartthings));
										deviceList.add(d);
									}
									if (extrasDevice.has("hasNest")) {
										Device d = new Device();
										d.setType("nest");
										d.setName(getActivity().getResources().getString(R.string.my_nest));
										deviceList.add(d);
									}
									if (extrasDevice.has("hasGoogleCalendar")) {
										Device d = new Device();
										d.setType("googlecalendar");
										d.setName(getActivity().getResources().getString(R.string.my_calendars));
										deviceList.add(d);
									}
									if (extrasDevice.has("hasWemo")) {
										Device d = new Device();
										d.setType("wemo");
										d.setName(getActivity().getResources().getString(R.string.my_wemos));
										deviceList.add(d);
									}
									if (extrasDevice.has("hasSonos")) {
										Device d = new Device();
										d.setType("sonos");
										d.setName(getActivity().getResources().getString(R.string.my_sonos));
										deviceList.add(d);
									}
									if (extrasDevice.has("hasHarmony")) {
										Device d = new Device();
										d.setType("harmony");
										d.setName(getActivity().getResources().getString(R.string.my_harmony));
										deviceList.add(d);
									}
								}
							}
						}

						devicesAdapter.notifyDataSetChanged();

						// Example: a reply holding only an extras object with no has* keys leaves
						// the list at size 0, so the placeholder is shown.
						if (deviceList.size() == 0) {
							flUbiPlaceholder.setVisibility(View.VISIBLE);
						} else {
							flUbiPlaceholder.setVisibility(View.GONE);
						}
					}
				} else {
					// For a status without "OK", the trimmed "result" text becomes the dialog
					// message.
					ViewUtil.showOkDialog(getActivity(), null, StringUtil.trim(result.getString("result")), null);
				}
			} catch (Exception e) {
				// Any JSON or parsing error lands here and is reported. show() still runs
				// afterwards, so the spinner never stays up.
				logger.sendReport("Error Report", StringUtil.stackTraceToString(e));
				ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
			}
			show();
		}
	}

	/**
	 * Only the "get" action sends a request. With no stored token, the content is simply revealed,
	 * leaving the list empty.
	 */
	private void doServerTask(String action) {
		if (accessToken != null) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("access_token", accessToken));
			if (action.equals("get")) {
				try {
					// The handle is kept so that refreshData and onStop can cancel this load.
					mServerTask = new ServerTask(portalAddr + "/smartphone/device", "GET", params, null, this).execute();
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

	private void refreshData() {
		// Dropping a load still running and clearing first keeps a refresh from duplicating
		// entries from the previous load.
		if (mServerTask != null) {
			mServerTask.cancel(true);
		}
		deviceList.clear();
		devicesAdapter.notifyDataSetChanged();
		doServerTask("get");
	}

	private void show() {
		// Only hides the spinner and never shows it again, so a later refresh runs without a
		// visible spinner.
		loadingSpinner.setVisibility(View.GONE);
		baseView.setVisibility(View.VISIBLE);
	}

	private void sendUtterance(String utterance) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", accessToken));
		// The recognized phrase is passed through StringUtil.encodeUtterance before being added as
		// the "phrase" parameter.
		params.add(new BasicNameValuePair("phrase", StringUtil.encodeUtterance(utterance)));
		try {
			mSpeakTask = new ServerTask(portalAddr + "/smartphone/utterance/speak", "GET", params, null, this).execute();
			// The utterance toast appears as soon as the request starts, before any reply; the
			// portal's confirmation arrives later in onServerTaskComplete.
			ViewUtil.showUtternaceToast(getActivity(), utterance);
		} catch (Exception e) {
			logger.sendReport("Error Report", StringUtil.stackTraceToString(e));
			ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
		}
	}

}
