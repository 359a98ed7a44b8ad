/*
 * Shows and edits the signed-in account's settings as a list. On creation it reads the access
 * token, portal address and permissions from shared preferences, then fetches the settings from
 * the portal with a GET and fills a list that the adapter renders. Save posts the email and names
 * back, unless the portal address row was changed; confirming that change clears the preferences
 * and restarts the main activity instead. One listener handles both kinds of reply: a result
 * containing update_success confirms a save, and anything else is parsed into rows. The loading
 * spinner is hidden once a reply or an error arrives.
 */
package com.belranor.ubicc.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.belranor.ubicc.R;
import com.belranor.ubicc.activity.MainActivity;
import com.belranor.ubicc.common.Logger;
import com.belranor.ubicc.common.utils.StringUtil;
import com.belranor.ubicc.common.utils.ViewUtil;
import com.belranor.ubicc.dialog.ChangePasswordDialog;
import com.belranor.ubicc.entity.AccountSetting;
import com.belranor.ubicc.server.ServerTask;
import com.belranor.ubicc.view.SimpleDividerItemDecoration;
import com.belranor.ubicc.widget.AccountSettingsAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountSettingsFragment extends Fragment implements View.OnClickListener, AccountSettingsAdapter.AccountSettingsCallbacks,
		ServerTask.ServerTaskCompleteListener{

	public static final String TAG = "AccountSettingsFragment";
	
	private AccountSettingsAdapter settingsAdapter;
	
	private Logger logger;
	private SharedPreferences settings;
	private String accessToken;
	private String portalAddr;
	private String permissions;
	/**
	 * Most recent request; it is cancelled on stop and before each refresh.
	 */
	private AsyncTask mServerTask;
	
	/**
	 * Rows shared with the adapter by reference, so changes here need notifyDataSetChanged.
	 * Positions are fixed: 0 email, 1 first name, 2 last name, 3 a row with no value, and 4 the
	 * portal address, present only with the web API permission.
	 */
	private List<AccountSetting> accountSettings = new ArrayList<AccountSetting>();
	
	/** BEGIN : GUI components */
	private FrameLayout baseView;
	private CircularProgressView loadingSpinner;
	/** END : GUI components */
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ubi_settings, container, false);

        getActivity().setTitle(getActivity().getResources().getString(R.string.account_settings));
        setHasOptionsMenu(true);
        logger = new Logger(getActivity());
        // Same preference file that the apps selection screen reads its token and portal address
        // from.
        settings = getActivity().getSharedPreferences("com.belranor.ubicc.shared", Context.MODE_PRIVATE);
        portalAddr = settings.getString("portalAddr", "https://portal.example");
        accessToken = settings.getString("accessToken", null);
        // Defaults to NONE rather than null, so the contains checks on it never meet a null.
        permissions = settings.getString("permissions", "NONE");
        
        baseView = (FrameLayout) rootView.findViewById(R.id.baseView);
        loadingSpinner= (CircularProgressView) rootView.findViewById(R.id.loadingSpinner);
        
        TextView btCancel = (TextView) rootView.findViewById(R.id.btCancel);
        TextView btSave = (TextView) rootView.findViewById(R.id.btSave);
        RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.rvSettings);
        
        btCancel.setOnClickListener(this);
        btSave.setOnClickListener(this);

        /** Init RecyclerView */
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(
        		getActivity(), R.drawable.divider_decoration_seperator_grey));
        settingsAdapter = new AccountSettingsAdapter(getActivity(), accountSettings, this);
        mRecyclerView.setAdapter(settingsAdapter);
        
        /** Do data refresh */
        refreshData();
        
        return rootView;
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater1)
	{
		// Inflates through the activity's inflater; the inflater passed in is ignored.
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.menu_refresh, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = false;
		
		switch (item.getItemId())
		{
			case R.id.refresh:
				refreshData();
				
				break;

		}
		
		// Reports false for every item, refresh included.
		return ret;
	}
	
    @Override
    public void onStop() {
        super.onStop();
        
        // Cancels a request that is still running when the fragment leaves the screen.
        if(mServerTask != null) {
        	mServerTask.cancel(true);
        }
    }
	
	@Override //BEGIN : OnClickListener
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btCancel:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.btSave:
			// Before the settings have loaded there is no row 4; the update below then fails as an
			// error.
			if (permissions.contains("PERMISSION_WEBAPI") && accountSettings.size() > 4) {
				// Row 4 holds the edited portal address. When it differs from the stored one,
				// saving asks for confirmation: confirming stores the new address and logs out
				// instead of posting the other rows, and cancelling sends nothing.
				final String newPortalAddr = accountSettings.get(4).getValue();
				if (!portalAddr.equals(newPortalAddr)) {
					ViewUtil.showOkCancelDialog(getActivity(), null,
							getActivity().getResources().getString(R.string.portal_adrress_changed),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									portalAddr = newPortalAddr;
									logout();
								}
							}, null);
					// Leaves the switch, so the update below is skipped while the dialog is open.
					break;
				}
			}
			doServerTask("update");
			break;
		}
	}
	//END : OnClickListener
	
	
	@Override //BEGIN : AccountSettingsCallback
	public void onChangePasswordClicked() {
		
		Bundle b = new Bundle();
		// Reads rows 0 to 2 by position, so the settings must have loaded first; on an empty list
		// get(0) throws.
		b.putString("email", accountSettings.get(0).getValue());
		b.putString("firstName", accountSettings.get(1).getValue());
		b.putString("lastName", accountSettings.get(2).getValue());
		ChangePasswordDialog dialog = new ChangePasswordDialog(); 
		dialog.setArguments(b);
		dialog.show(getActivity().getSupportFragmentManager(), "ChangePasswordDialog");
	}
	//END : AccountSettingsCallback

	
	@Override //BEGIN : ServerTaskCompleteListener
	public void onServerTaskComplete(JSONObject result) {
		// A reply without a status field counts as a failure: the raw reply is reported and a
		// generic error is shown.
		if (!result.has("status")) {
			show();
			logger.sendReport("Error Report", result.toString());
            ViewUtil.showOkDialog(getActivity(), null, 
            		getActivity().getResources().getString(R.string.error_message), null);
		} else {
			try {
				if (result.getString("status").contains("OK")) {
					String resultData = result.getString("result");
					// The result field is a JSON array in text form. Its first element is either a
					// message containing update_success after a save, or the settings object after
					// a fetch.
					String data = new JSONArray(resultData).getString(0);
					if(data.contains("update_success")){
						logger.sendLog("updated account settings");
						ViewUtil.showOkDialog(getActivity(), null, 
		                		getActivity().getResources().getString(R.string.settings_saved), new DialogInterface.OnClickListener() {
			    			@Override
			    			public void onClick(DialogInterface dialog, int whichButton) {
			    				getActivity().getSupportFragmentManager().popBackStack();
			    			}
			    		});
					} else {
						JSONObject accountSettingData = new JSONObject(data);
						// Rows are added in the index order that the save and password code read
						// them by.
						accountSettings.add(new AccountSetting(0,
								accountSettingData.getString("email"), null));
						accountSettings.add(new AccountSetting(1,
								accountSettingData.getString("firstName"), null));
						accountSettings.add(new AccountSetting(2,
								accountSettingData.getString("lastName"), null));
						accountSettings.add(new AccountSetting(3, null, null));
						// Row 4 exists only with this permission, which matches the size check
						// before saving.
						if (permissions.contains("PERMISSION_WEBAPI"))
							accountSettings.add(new AccountSetting(4, portalAddr, null));
						settingsAdapter.notifyDataSetChanged();
					}
					
				} else
					ViewUtil.showOkDialog(getActivity(), null, StringUtil.trim(result.getString("result")), null);
			} catch (Exception e) {
				// Any parse error or missing key lands here and is reported with its stack trace.
				logger.sendReport("Error Report", StringUtil.stackTraceToString(e));
				ViewUtil.showOkDialog(getActivity(), null, 
					getActivity().getResources().getString(R.string.error_message), null);
			}
			// Reached after every status branch, success or not, so the list appears once a reply
			// is handled.
			show();
		}
	}
	//END : ServerTaskCompleteListener
	
	
	/** Other methods */
	
	/**
	 * Executes a server task
	 * @param action - "get" or "update"
	 */
	@SuppressWarnings("unchecked")
	private void doServerTask(String action) {
		// Check whether access token is not null
		if (accessToken != null) {
			// Do server task GET or UPDATE
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("access_token", accessToken));
			// Any action other than get or update sends nothing and leaves the spinner showing.
			if (action.equals("get"))
				// GET Task
				try {
					mServerTask = new ServerTask(portalAddr+"/smartphone/settings", "GET", params, null, AccountSettingsFragment.this).execute();
				} catch (Exception e) {
					show();
					logger.sendReport("Error Report", StringUtil.stackTraceToString(e));
					ViewUtil.showOkDialog(getActivity(), null, 
							getActivity().getResources().getString(R.string.error_message), null);
				}
			else if (action.equals("update")) {
				// UPDATE Task
				JSONObject settings = new JSONObject();
				try {
					settings.put("email", this.accountSettings.get(0).getValue());
					settings.put("firstName", this.accountSettings.get(1).getValue());
					settings.put("lastName", this.accountSettings.get(2).getValue());
					// Both password fields are always sent empty.
					settings.put("password", "");
					settings.put("oldPassword", "");
					mServerTask = new ServerTask(portalAddr+"/smartphone/settings", "POST", params, settings, AccountSettingsFragment.this).execute();
				} catch (Exception e) {
					show();
					logger.sendReport("Error Report", StringUtil.stackTraceToString(e));
					ViewUtil.showOkDialog(getActivity(), null, 
							getActivity().getResources().getString(R.string.error_message), null);
				}
			}
		} else {
			// Without a stored token no request is made, and the view is shown with no rows.
			show();
		}
	}
	
	private void refreshData() {
		// The GET reply appends rows instead of replacing them, so dropping a request still
		// running and clearing first keeps a refresh from duplicating every row.
		if (mServerTask != null) {
			mServerTask.cancel(true);
		}
		accountSettings.clear();
		settingsAdapter.notifyDataSetChanged();
		
		doServerTask("get");
	}
	
	private void show() {
		loadingSpinner.setVisibility(View.GONE);
        baseView.setVisibility(View.VISIBLE);
	}
	
	private void logout() {
		SharedPreferences.Editor editor = settings.edit();
		// Wipes every preference, the access token included, then restores the portal address only
		// if it differs from the default, so a custom portal survives the logout.
		editor.clear().apply();
		if (!portalAddr.equals("https://portal.example"))
			editor.putString("portalAddr", portalAddr);
		editor.apply();
		// Finishes the current activity and starts MainActivity anew on the cleared preferences.
		getActivity().finish();
		getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
	}
}
