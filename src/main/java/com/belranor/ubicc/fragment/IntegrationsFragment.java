/*
 * Shows the portal's web management page for one integration type inside a UbiWebView. The type
 * comes from the "deviceType" argument, and the portal address and token come from shared
 * preferences. refreshData builds the URL from portal address, "/smartphone/device/manage/", the
 * type and the token as a query parameter. The spinner stays visible until the web view calls
 * onPageLoaded, which runs show(). WebView timers follow the fragment's pause and resume, and the
 * page is replaced by "about:blank" when the view is destroyed.
 */
package com.belranor.ubicc.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.belranor.ubicc.R;
import com.belranor.ubicc.view.UbiWebView;

public class IntegrationsFragment extends Fragment implements UbiWebView.OnPageLoadedListener {

	public static final String TAG = "IntegrationsFragment";
	private String portalAddr;
	private String accessToken;
	private String deviceType;
	private FrameLayout baseView;
	private UbiWebView wvContent;
	private CircularProgressView loadingSpinner;

	public IntegrationsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_integrations, container, false);
		setHasOptionsMenu(true);
		if (getArguments() != null) {
			// The default applies only when the bundle lacks the key. With no arguments at all,
			// deviceType stays null.
			deviceType = getArguments().getString("deviceType", "https://home-hub.example");
		}
		SharedPreferences settings = getActivity().getSharedPreferences("com.belranor.ubicc.shared", Context.MODE_PRIVATE);
		portalAddr = settings.getString("portalAddr", "https://home-hub.example");
		accessToken = settings.getString("accessToken", null);
		baseView = (FrameLayout) rootView.findViewById(R.id.baseView);
		loadingSpinner = (CircularProgressView) rootView.findViewById(R.id.loadingSpinner);
		wvContent = (UbiWebView) rootView.findViewById(R.id.wvContent);
		wvContent.setOnPageLoadedListener(this);
		refreshData();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Loading a blank page ends the current page's activity once the fragment's view goes
		// away.
		wvContent.loadUrl("about:blank");
	}

	@Override
	public void onResume() {
		super.onResume();
		// resumeTimers and pauseTimers act on every WebView in the process, not just this one, so
		// they are paired with onResume and onPause.
		wvContent.resumeTimers();
	}

	@Override
	public void onPause() {
		super.onPause();
		wvContent.pauseTimers();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuInflater menuInflater = getActivity().getMenuInflater();
		menuInflater.inflate(R.menu.menu_refresh, menu);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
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
	public void onPageLoaded() {
		show();
	}
	
	private void refreshData() {
		// The URL is rebuilt from fields on each refresh. The spinner is not shown again, because
		// show() only hides it.
		wvContent.loadUrl(portalAddr + "/smartphone/device/manage/" + deviceType + "?access_token=" + accessToken);
	}
	
	private void show() {
		loadingSpinner.setVisibility(View.GONE);
		baseView.setVisibility(View.VISIBLE);
	}

}
