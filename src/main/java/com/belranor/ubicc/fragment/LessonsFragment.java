/*
 * Shows the portal's lessons page in a UbiWebView, using the portal address and access token from
 * shared preferences. refreshData loads "/smartphone/lessons" with the token as a query parameter,
 * both at creation and from the refresh menu item. The spinner is hidden once the web view reports
 * onPageLoaded. WebView timers are paused and resumed with the fragment, and the page is swapped
 * for "about:blank" when the view is destroyed.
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

public class LessonsFragment extends Fragment implements UbiWebView.OnPageLoadedListener {

	public static final String TAG = "LessonsFragment";
	private String portalAddr;
	private String accessToken;
	private FrameLayout baseView;
	private UbiWebView wvContent;
	private CircularProgressView loadingSpinner;

	public LessonsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_lessons, container, false);
		setHasOptionsMenu(true);
		getActivity().setTitle(getActivity().getResources().getString(R.string.lessons));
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
		// Loading a blank page ends the page's scripts and media once the fragment's view is gone.
		wvContent.loadUrl("about:blank");
	}

	@Override
	public void onResume() {
		super.onResume();
		// These timer calls apply process-wide to all WebViews, so each pause here is matched by a
		// resume.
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
		// Every refresh reloads the full page. The spinner stays hidden after the first load,
		// because show() never re-displays it.
		wvContent.loadUrl(portalAddr + "/smartphone/lessons?access_token=" + accessToken);
	}
	
	private void show() {
		loadingSpinner.setVisibility(View.GONE);
		baseView.setVisibility(View.VISIBLE);
	}

}
