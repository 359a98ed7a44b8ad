/*
 * Shows the portal's help page in a UbiWebView, with a spinner until the page reports that it has
 * loaded. The portal address comes from shared preferences, and refreshData loads the help page
 * under that address both at creation and from the refresh menu item. The web view's timers are
 * paused and resumed along with the fragment. When the view is destroyed, the page is replaced
 * with about:blank.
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

/**
 * The help fragment just displays the help text
 */
public class HelpFragment extends Fragment implements UbiWebView.OnPageLoadedListener {
	public static final String TAG = "HelpFragment";
	private FrameLayout baseView;
	private CircularProgressView loadingSpinner;
	private UbiWebView wvContent;
	private String chapter;
	private String portalAddr;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_help, container, false);
		setHasOptionsMenu(true);
		getActivity().setTitle("Help");
		
		//load chapter bundle
		if (getArguments() != null) {
			chapter = getArguments().getString("chapter", "https://portal.company.example");
		}
		
		//load shared preferences
		SharedPreferences settings = getActivity().getSharedPreferences("com.belranor.ubicc.shared", Context.MODE_PRIVATE);
		portalAddr = settings.getString("portalAddr", "https://portal.company.example");
		
		baseView = (FrameLayout) rootView.findViewById(R.id.baseView);
		loadingSpinner = (CircularProgressView) rootView.findViewById(R.id.loadingSpinner);
		wvContent = (UbiWebView) rootView.findViewById(R.id.wvContent);
		// The listener is set before refreshData starts loading, so onPageLoaded can hide the
		// spinner for the first page.
		wvContent.setOnPageLoadedListener(this);
		
		refreshData();
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
        //Clear webview content
		wvContent.loadUrl("about:blank");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// WebView.resumeTimers acts on every WebView in the process, not only this one.
		wvContent.resumeTimers();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// WebView.pauseTimers also pauses layout, parsing and JavaScript timers for every WebView
		// in the process.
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
		boolean selected = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				refreshData();
				selected = true;
				break;
		}
		// Returns true only for the refresh item.
		return selected;
	}
	
	@Override
	public void onPageLoaded() {
		show();
	}
	
	/**
	 * Refresh helps data
	 */
	private void refreshData() {
		// Each refresh reloads the same URL. The spinner is never shown again, so a reload happens
		// with the content still visible.
		wvContent.loadUrl(portalAddr + "/help/help_page");
	}
	
	/**
	 * Show the main layout
	 */
	private void show() {
		loadingSpinner.setVisibility(View.GONE);
		baseView.setVisibility(View.VISIBLE);
	}
}
