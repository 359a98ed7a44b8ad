/*
 * Lists the user's contacts fetched from the portal, sorted by name, and opens the contact
 * settings screen to add or edit one. onCreateView reads the token and portal address and binds
 * contactsList to the adapter. It then calls refreshData, which cancels any running request,
 * clears the list and starts a GET through doServerTask. onServerTaskComplete parses the returned
 * JSON array into Contact objects, sorts them, notifies the adapter and hides the spinner. Tapping
 * a row passes its id under "contactId". The add button and the add menu item open the same screen
 * with no arguments, which it treats as a new contact.
 */
package com.belranor.ubicc.fragment;

import android.content.Context;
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

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.melnykov.fab.FloatingActionButton;
import com.belranor.ubicc.R;
import com.belranor.ubicc.common.Logger;
import com.belranor.ubicc.common.utils.StringUtil;
import com.belranor.ubicc.common.utils.ViewUtil;
import com.belranor.ubicc.entity.Contact;
import com.belranor.ubicc.server.ServerTask;
import com.belranor.ubicc.view.SimpleDividerItemDecoration;
import com.belranor.ubicc.widget.ContactsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Contacts fragment is just a representation of the users contacts and allows
 * for edit / deletion
 */
public class ContactsFragment extends Fragment implements View.OnClickListener, ContactsAdapter.OnContactSelectedListener, ServerTask.ServerTaskCompleteListener {
	public static final String TAG = "ContactsFragment";
	private FrameLayout baseView;
	private CircularProgressView loadingSpinner;
	private ContactsAdapter contactsAdapter;
	/**
	 * Shared by reference with the adapter. Only onServerTaskComplete adds to it, and only
	 * refreshData empties it.
	 */
	private ArrayList<Contact> contactsList = new ArrayList<Contact>();
	private String accessToken;
	private String portalAddr;
	/**
	 * The most recent request, kept so that onStop and refreshData can cancel it.
	 */
	private AsyncTask mServerTask;
	private Logger logger;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
		setHasOptionsMenu(true);
		getActivity().setTitle(getActivity().getResources().getString(R.string.contacts));
		
		//set logger
		logger = new Logger(getActivity());
		
		//load shared preferences
		SharedPreferences settings = getActivity().getSharedPreferences("com.belranor.ubicc.shared", Context.MODE_PRIVATE);
		accessToken = settings.getString("accessToken", null);
		portalAddr = settings.getString("portalAddr", "https://portal.company.example");
		
		baseView = (FrameLayout) rootView.findViewById(R.id.baseView);
		loadingSpinner = (CircularProgressView) rootView.findViewById(R.id.loadingSpinner);
		
		RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.rvContacts);
		FloatingActionButton btAdd = (FloatingActionButton) rootView.findViewById(R.id.btAdd);
				
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(layoutManager);

		contactsAdapter = new ContactsAdapter(getActivity(), contactsList, this);
		mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity(), R.drawable.divider_decoration_seperator_grey));
		mRecyclerView.setAdapter(contactsAdapter);
		
		btAdd.setOnClickListener(this);
		
		refreshData();
		
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuInflater menuInflater = getActivity().getMenuInflater();
		menuInflater.inflate(R.menu.menu_refresh, menu);
		// Both the refresh and add items are always shown, unlike the settings screen, which shows
		// its items only for an existing contact.
		menuInflater.inflate(R.menu.menu_add, menu);
		super.onCreateOptionsMenu(menu, menuInflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = false;
		switch (item.getItemId()) {
			case R.id.add:
				// No bundle is passed, so the settings screen sees contactId 0 and opens in add
				// mode.
				ViewUtil.addFragment(getActivity(), new ContactSettingsFragment(), null);
				selected = true;
				break;
			case R.id.refresh:
				refreshData();
				selected = true;
				break;
		}
		// Returns true only for the two items handled here, and false for all others.
		return selected;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (mServerTask != null) {
			// Cancels the running request so that its reply is not delivered after the fragment
			// has stopped.
			mServerTask.cancel(true);
		}
	}
	
	@Override
	public void onClick(View v) {	
		switch (v.getId()) {
			case R.id.btAdd:
				ViewUtil.addFragment(getActivity(), new ContactSettingsFragment(), null);
				break;
		}
	}
	
	@Override
	public void onContactSelected(Contact c) {
		Bundle b = new Bundle();
		// ContactSettingsFragment reads this key, and a value of 0 would make it open in add mode.
		b.putInt("contactId", c.getContactId());
		ViewUtil.addFragment(getActivity(), new ContactSettingsFragment(), b);
	}
	
	@Override
	public void onServerTaskComplete(JSONObject result) {
		// A reply without "status" is reported whole to the logger and shown as a generic error.
		if (!result.has("status")) {	
			show();
			logger.sendReport("Error Report", result.toString());
			ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
		} else {
			try {
				//if the status was successful we can parse the returned objects
				if (result.getString("status").contains("OK")) {
					String data = result.getString("result");
					JSONArray jsonArray = new JSONArray(data);
					for (int i = 0; i < jsonArray.length(); i ++) {
						String row = jsonArray.getString(i);
						JSONObject jsonObject = new JSONObject(row);
						// The id arrives as a string and is parsed with Integer.parseInt. A
						// non-numeric id or a missing key throws, and the catch below reports it.
						contactsList.add(new Contact(Integer.parseInt(jsonObject.getString("id")), jsonObject.getString("displayName"), jsonObject.getString("pronunciation"), jsonObject.getString("phoneNumber"), jsonObject.getString("country"),  jsonObject.getString("carrier"), jsonObject.getString("email")));
					}
					// Order the contacts by name
					Collections.sort(contactsList, new Comparator<Contact>(){
					     public int compare(Contact c1, Contact c2) {
					         // String.compareTo is case-sensitive and orders by character code, so
					         // "Zoe" sorts before "adam".
					         return c1.getName().compareTo(c2.getName());
					     }
					});
					contactsAdapter.notifyDataSetChanged();
				} else {
					//Status was not successful so parse the error message
					ViewUtil.showOkDialog(getActivity(), null, StringUtil.trim(result.getString("result")), null);
				}
			} catch (Exception e) {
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
		if (accessToken != null) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("access_token", accessToken));
			if (action.equals("get")) {
				try {
					// Fetches every contact. The path has no id, unlike the per-contact requests
					// in ContactSettingsFragment.
					mServerTask = new ServerTask(portalAddr + "/smartphone/contacts", "GET", params, null, this).execute();
				} catch (Exception e) {
					show();
					logger.sendReport("Error Report", StringUtil.stackTraceToString(e));
					ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
				}
			}
		} else {
			// With no token no request runs, so the spinner is hidden here.
			show();
		}
	}
	
	/**
	 * Refresh the contacts data
	 */
	public void refreshData() {
		// A request still running is dropped and the list cleared, so the new response replaces
		// the list rather than append to it.
		if (mServerTask != null) {
			mServerTask.cancel(true);
		}
		contactsList.clear();
		contactsAdapter.notifyDataSetChanged();
		doServerTask("get");
	}
	
	/**
	 * Show main layout
	 */
	private void show() {
		loadingSpinner.setVisibility(View.GONE);
		baseView.setVisibility(View.VISIBLE);
	}
}
