/*
 * Shows an editable five-row form for one contact and sends it to the portal's contacts endpoint.
 * onCreateView reads contactId from the arguments, where 0 means a new contact. It loads the
 * access token and portal address from shared preferences. It then either fills five blank rows or
 * fetches the contact. Save, the remove menu item and refresh all go through doServerTask, which
 * starts a ServerTask whose JSON reply comes back in onServerTaskComplete. That reply either shows
 * a dialog that pops the back stack or rebuilds the rows. The rows list is shared with the
 * adapter, so each change to it is followed by notifyDataSetChanged.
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
import android.text.TextUtils;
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
import com.belranor.ubicc.entity.ContactSetting;
import com.belranor.ubicc.server.ServerTask;
import com.belranor.ubicc.view.SimpleDividerItemDecoration;
import com.belranor.ubicc.widget.ContactSettingsAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The contact settings fragment gives the user the ability to add, edit or remove
 * contact
 */
public class ContactSettingsFragment extends Fragment implements View.OnClickListener, ContactSettingsAdapter.OnContactSpeakPressedListener, ServerTask.ServerTaskCompleteListener {
	public static final String TAG = "ContactSettingsFragment";
	/**
	 * Request code that lets onActivityResult pick out the speech recognition result from other
	 * activity results.
	 */
	private static final int REQUEST_CODE_CONTACT_SPEAK_NAME = 104;
	private FrameLayout baseView;
	private CircularProgressView loadingSpinner;
	/**
	 * Zero means a contact not yet on the server, and any other value is its server id. It decides
	 * the title, the menu items, add versus update, and the request URL.
	 */
	private int contactId;
	private ContactSettingsAdapter settingsAdapter;
	/**
	 * Shared by reference with the adapter, with fixed positions: 0 name, 1 pronunciation, 2 phone
	 * number, 3 country with the carrier in its extra, and 4 email. The save path and the parse
	 * path both index by these positions.
	 */
	private List<ContactSetting> contactSettings = new ArrayList<ContactSetting>();
	private String accessToken;
	private String portalAddr;
	/**
	 * Holds the most recently started request, so that onStop and refreshData can cancel it.
	 */
	private AsyncTask mServerTask;
	private Logger logger;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_contact_settings, container, false);
		setHasOptionsMenu(true);
		
		//set logger
		logger = new Logger(getActivity());
		
		//load id bundle
		if (getArguments() != null) {
			// A bundle without the key also yields 0, which the rest of the class treats as adding
			// a new contact.
			contactId = getArguments().getInt("contactId", 0);
			getActivity().setTitle(getActivity().getResources().getString(R.string.edit_contact));
		} else {
			getActivity().setTitle(getActivity().getResources().getString(R.string.add_contact));
		}
		
		//load shared preferences
		SharedPreferences settings = getActivity().getSharedPreferences("com.belranor.ubicc.shared", Context.MODE_PRIVATE);
		// When the token is null, doServerTask sends nothing and only reveals the form.
		accessToken = settings.getString("accessToken", null);
		portalAddr = settings.getString("portalAddr", "https://portal.company.example");
		
		baseView = (FrameLayout) rootView.findViewById(R.id.baseView);
		loadingSpinner = (CircularProgressView) rootView.findViewById(R.id.loadingSpinner);
		TextView btCancel = (TextView) rootView.findViewById(R.id.btCancel);
		TextView btSave = (TextView) rootView.findViewById(R.id.btSave);
		RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.rvSettings);
		
		btCancel.setOnClickListener(this);
		btSave.setOnClickListener(this);
		
		//Configure recyclerview
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity(), R.drawable.divider_decoration_seperator_grey));
		
		//Set settings adapter
		settingsAdapter = new ContactSettingsAdapter(getActivity(), contactSettings, this);
		mRecyclerView.setAdapter(settingsAdapter);
				
		//load contact
		if (contactId != 0) {
			// The spinner stays visible until onServerTaskComplete or a failure path calls show().
			refreshData();
		} else {
			// For a new contact, five empty rows are created at the fixed positions. The adapter
			// and the save check can then index positions 0 to 4 without a fetch.
			contactSettings.add(new ContactSetting(0, null, null));
			contactSettings.add(new ContactSetting(1, null, null));
			contactSettings.add(new ContactSetting(2, null, null));
			contactSettings.add(new ContactSetting(3, null, null));
			contactSettings.add(new ContactSetting(4, null, null));
			settingsAdapter.notifyDataSetChanged();
			show();
		}
				
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuInflater menuInflater = getActivity().getMenuInflater();
		// Refresh and removal are offered only for a contact that already exists on the server.
		if (contactId != 0) {
			menuInflater.inflate(R.menu.menu_refresh, menu);
			menuInflater.inflate(R.menu.menu_remove_contact, menu);
		}
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				refreshData();
				break;
			case R.id.removeContact:
				ViewUtil.showOkCancelDialog(getActivity(), null, getActivity().getResources().getString(R.string.remove_contact_question), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	// Deletion starts only after the user confirms. The cancel button gets a
		            	// null listener, so it does nothing.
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
			// Cancelling with true interrupts the running request, so that its reply is not
			// delivered after the fragment has stopped.
			mServerTask.cancel(true);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//speech to text request
		if (requestCode == REQUEST_CODE_CONTACT_SPEAK_NAME && resultCode == Activity.RESULT_OK) {
			// The recognizer's candidates come ordered best first, and only the first goes into
			// row 1, the pronunciation. It is lowercased with the English locale, so the result
			// does not depend on the device's locale casing rules.
			ArrayList<String> utterance = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			contactSettings.get(1).setValue(utterance.get(0).toLowerCase(Locale.ENGLISH));
			settingsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btCancel:
				getActivity().getSupportFragmentManager().popBackStack();
				break;
			case R.id.btSave:
				//check for the required fields
				if (!TextUtils.isEmpty(contactSettings.get(0).getValue()) && !TextUtils.isEmpty(contactSettings.get(1).getValue())) {
					if (contactId == 0) {
						// Adding posts to the path ending in /0. Updating posts to the contact's
						// own id.
						doServerTask("menu_add");
					} else {
						doServerTask("update");
					}
				} else {
					Toast.makeText(getActivity(), "Name and Pronunciation must be filled in", Toast.LENGTH_LONG).show();
				}
				break;
		}
	}
	
	@Override
	public void onContactSpeakPressed() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getActivity().getResources().getString(R.string.speak_contact_name));
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Up to 20 candidates are requested, but onActivityResult uses only the first.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 20);
		try {
			// The result returns through onActivityResult with REQUEST_CODE_CONTACT_SPEAK_NAME.
			startActivityForResult(intent, REQUEST_CODE_CONTACT_SPEAK_NAME);
	    } catch (ActivityNotFoundException e) {
			// If the device has no speech recognition activity, the user sees a dialog instead of
			// the app throwing.
			ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.no_stt_support), null);
	    }
	}
	
	@Override
	public void onServerTaskComplete(JSONObject result) {
		// A reply without a "status" key counts as a failure. The whole reply is sent to the
		// logger and a generic error is shown.
		if (!result.has("status")) {
			show();
			logger.sendReport("Error Report", result.toString());
			ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
		} else {
			try {
				//if the status was successful we can parse the returned objects
				if (result.getString("status").contains("OK")) {
					String resultData = result.getString("result");
					// The "result" value is a JSON array held as a string, and its first element
					// decides which branch runs.
					JSONArray jsonArray = new JSONArray(resultData);
					
					// "update_success" answers both an add and an update, so the log message uses
					// contactId to tell them apart.
					if (jsonArray.getString(0).contains("update_success")) {
						logger.sendLog(contactId != 0 ? "updated contact " + contactId : "added contact");
						ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.contacts_updated), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				            	// Pressing OK pops this fragment and returns to the screen that
				            	// opened it.
				            	getActivity().getSupportFragmentManager().popBackStack();
				            }
				        });
					} else if (jsonArray.getString(0).contains("delete_success")) {
						logger.sendLog("deleted contact " + contactId);
						ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.contact_removed), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				            	getActivity().getSupportFragmentManager().popBackStack();
				            }
				        });
					} else {
						// Any other first element is the contact object returned by the "get"
						// request. Its fields fill the rows in the fixed order, with the carrier
						// stored as row 3's extra next to the country. A missing field makes
						// getString throw, which lands in the catch below.
						JSONObject contactSettingData = new JSONObject(jsonArray.getString(0));
						contactSettings.add(new ContactSetting(0, contactSettingData.getString("displayName"), null));
						contactSettings.add(new ContactSetting(1, contactSettingData.getString("pronunciation"), null));
						contactSettings.add(new ContactSetting(2, contactSettingData.getString("phoneNumber"), null));
						contactSettings.add(new ContactSetting(3, contactSettingData.getString("country"), contactSettingData.getString("carrier")));
						contactSettings.add(new ContactSetting(4, contactSettingData.getString("email"), null));
						settingsAdapter.notifyDataSetChanged();
					} 
				} else {
					//Status was not successful so parse the error message
					ViewUtil.showOkDialog(getActivity(), null, StringUtil.trim(result.getString("result")), null);
				}
			} catch (Exception e) {
				// JSON parse errors and missing keys end here: the stack trace is reported and a
				// generic error is shown.
				logger.sendReport("Error Report", StringUtil.stackTraceToString(e));
				ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
			}
			// The spinner is hidden after every reply that has a status, whether it succeeded or
			// not.
			show();
		}
	}
	
	/**
	 * Helper method for executing a ServerTask
	 */
	private void doServerTask(String action) {
		// Without a token no request is made, and the form is revealed as it stands.
		if (accessToken != null) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			// The token is sent as a parameter on every request, whatever the action.
			params.add(new BasicNameValuePair("access_token", accessToken));
			if (action.equals("get")) {
				try {
					// Fetches one contact, for example id 42 gives portalAddr +
					// "/smartphone/contacts/42". The reply is parsed in the last branch of
					// onServerTaskComplete.
					mServerTask = new ServerTask(portalAddr + "/smartphone/contacts" + "/" + contactId, "GET", params, null, this).execute();
				} catch (Exception e) {
					show();
					logger.sendReport("Error Report", StringUtil.stackTraceToString(e));
					ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
				}
			} else if (action.equals("menu_add")) {
				//Add contact
				try {
					JSONObject contact = new JSONObject();
					// A new contact is sent with id "0" as a string and posted to the path ending
					// in /0.
					contact.put("id", "0");
					contact.put("displayName", contactSettings.get(0).getValue());
					contact.put("pronunciation", contactSettings.get(1).getValue());
					contact.put("phoneNumber", contactSettings.get(2).getValue());
					contact.put("country", contactSettings.get(3).getValue());
					// The carrier is read from row 3's extra, not from a row of its own.
					contact.put("carrier", contactSettings.get(3).getExtra());
					contact.put("email", contactSettings.get(4).getValue());
					// The catch covers a failing JSONObject.put and a failing task start alike:
					// the spinner is hidden and a generic error is shown.
					mServerTask = new ServerTask(portalAddr + "/smartphone/contacts" + "/0", "POST", params, contact, this).execute();
				} catch (Exception e) {
					show();
					logger.sendReport("Error Report", StringUtil.stackTraceToString(e));
					ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
				}
			} else if (action.equals("update")) {
				//Update contact
				try {
					JSONObject contact = new JSONObject();
					// An update sends the numeric contactId both in the body and in the URL path,
					// with the same body fields as an add.
					contact.put("id", contactId);
					contact.put("displayName", contactSettings.get(0).getValue());
					contact.put("pronunciation", contactSettings.get(1).getValue());
					contact.put("phoneNumber", contactSettings.get(2).getValue());
					contact.put("country", contactSettings.get(3).getValue());
					contact.put("carrier", contactSettings.get(3).getExtra());
					contact.put("email", contactSettings.get(4).getValue());
					mServerTask = new ServerTask(portalAddr + "/smartphone/contacts" + "/" + contactId, "POST", params, contact, this).execute();
				} catch (Exception e) {
					show();
					logger.sendReport("Error Report", StringUtil.stackTraceToString(e));
					ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
				}
			} else if (action.equals("delete")) {
				//Delete contact
				try {
					// The DELETE carries no body, and its reply is expected to contain
					// "delete_success".
					mServerTask = new ServerTask(portalAddr + "/smartphone/contacts" + "/" + contactId, "DELETE", params, null, this).execute();
				} catch (Exception e) {
					show();
					logger.sendReport("Error Report", StringUtil.stackTraceToString(e));
					ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
				}
			}
		} else {
			// The spinner is hidden here because no request will ever call show().
			show();
		}
	}
	
	/**
	 * Refresh the contact data
	 */
	private void refreshData() {
		// A request still running is dropped and the rows cleared before the new one, so its
		// response alone rebuilds all five positions.
		if (mServerTask != null) {
			mServerTask.cancel(true);
		}
		contactSettings.clear();
		settingsAdapter.notifyDataSetChanged();
		doServerTask("get");
	}
	
	/**
	 * show the main layout
	 */
	private void show() {
		// Called at the end of every request path, successful or not, to swap the spinner for the
		// form.
		loadingSpinner.setVisibility(View.GONE);
		baseView.setVisibility(View.VISIBLE);
	}
}
