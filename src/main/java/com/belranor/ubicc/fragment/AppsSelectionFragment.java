/*
 * Lets the user browse app and device integrations in a cover-flow carousel and shows the portal's
 * add page for the selected one in an embedded web view. A selection changes the caption at once
 * but loads the page only after 500 ms with no newer selection, through a delayed handler message.
 * The loading spinner hides when the web view reports a loaded page, and the refresh item reloads
 * the current page.
 */
package com.belranor.ubicc.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.belranor.ubicc.R;
import com.belranor.ubicc.view.UbiWebView;
import com.belranor.ubicc.view.fancycoverflow.FancyCoverFlow;
import com.belranor.ubicc.widget.AppsSelectionAdapter;

public class AppsSelectionFragment extends Fragment implements AdapterView.OnItemSelectedListener,
		UbiWebView.OnPageLoadedListener {
	
	public static final String TAG = "AppsSelectionFragment";
	
	private static final int NUMBER_OF_APPS = 8;
	/**
	 * Names indexed by carousel position. The order must match the drawables in buildImageArray so
	 * that the caption fits the image.
	 */
	private String[] apps = new String[]{"Ubi", "SmartThings", "Nest Thermostat", "Google Calendar", "Belkin WeMo", "IFTTT", "Sonos", "Logitech Harmony Hub"};
	
	
	/** BEGIN : GUI components */
	private FrameLayout baseView;
	private CircularProgressView loadingSpinner;
	private TextView tvSelection;
	private UbiWebView wvContent;
	/** END : GUI components */
	
	private String accessToken;
	private String portalAddr;
	private String permissions;

	@SuppressLint({"SetJavaScriptEnabled", "HandlerLeak"})
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_apps_selection, container, false);

        getActivity().setTitle(getActivity().getResources().getString(R.string.add_apps_or_devices));
        SharedPreferences settings = getActivity().getSharedPreferences("com.belranor.ubicc.shared", Context.MODE_PRIVATE);
        accessToken = settings.getString("accessToken", null);
        portalAddr = settings.getString("portalAddr", "https://portal.example");
        // No default here: when permissions were never stored, the carousel gets no images.
        permissions = settings.getString("permissions", null);
        
        baseView = (FrameLayout) rootView.findViewById(R.id.baseView);
        loadingSpinner= (CircularProgressView) rootView.findViewById(R.id.loadingSpinner);
        FancyCoverFlow fancyCoverFlow = (FancyCoverFlow) rootView.findViewById(R.id.fancyCoverFlow);
        tvSelection = (TextView) rootView.findViewById(R.id.tvSelection);
        wvContent = (UbiWebView) rootView.findViewById(R.id.wvContent);
        
        fancyCoverFlow.setAdapter(new AppsSelectionAdapter(buildImageArray()));
        fancyCoverFlow.setOnItemSelectedListener(this);
        wvContent.setOnPageLoadedListener(this);
        // Created here, so onDestroyView and onItemSelected depend on this view having been built.
        appSelectedHandler = getHandler();
        
        return rootView;
    }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A pending selection is dropped and a blank page stops the loaded content from running
		// after the view is torn down.
		appSelectedHandler.removeMessages(MSG_ITEM_SELECTION);
		wvContent.loadUrl("about:blank");
	}
	
	@Override
	public void onResume() {
	    super.onResume();
        // resumeTimers and pauseTimers act on every WebView in the process, not only this one.
        wvContent.resumeTimers();
	}
	
	@Override
	public void onPause() {
	    super.onPause();
    	wvContent.pauseTimers();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater1)
	{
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
				
				ret = true;
				break;

		}
		
		return ret;
	}
	
	@Override //BEGIN : OnItemSelectedListener
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		tvSelection.setText(apps[position]);

		// Dropping the pending message debounces selection: flinging past three items within 500
		// ms loads the page only for the last one.
		appSelectedHandler.removeMessages(MSG_ITEM_SELECTION);
		Message message = appSelectedHandler.obtainMessage(MSG_ITEM_SELECTION);
		// The position travels in the message and ends up as the position query parameter.
		message.obj = position;
		appSelectedHandler.sendMessageDelayed(message, 500);
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	//END : OnItemSelectedListener
	
	
	@Override //BEGIN : OnPageLoadedListener
	public void onPageLoaded() {
		show();
	}
	//END : OnPageLoadedListener
	
	
	/** Other methods */
	private void refreshData() {
		wvContent.reload();
	}
	
	private void show() {
		loadingSpinner.setVisibility(View.GONE);
		baseView.setVisibility(View.VISIBLE);
	}
	
	private int[] buildImageArray() {
		// Returns eight images, one per entry in apps, whenever any permissions string is stored.
		if (permissions == null)
			return new int[]{};
		else
			return new int[]{R.drawable.app_ubi, R.drawable.app_smartthings, 
										R.drawable.app_nest, R.drawable.app_googlecal, 
										R.drawable.app_wemo, R.drawable.app_ifttt, 
										R.drawable.app_sonos, R.drawable.app_harmony};
	}
	
	/**
	 * Identifies the delayed selection message so it can be removed before a newer one is sent or
	 * on teardown.
	 */
	private static final int MSG_ITEM_SELECTION = 123;
	private Handler appSelectedHandler; 
	
	private Handler getHandler() {
		// Built with no Looper argument, the handler binds to the thread calling onCreateView,
		// which is the main thread, so the web view is loaded on the UI thread as it must be.
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// E.g. position 2 loads
				// portal/smartphone/device/add?access_token=<token>&position=2, with the token
				// carried in the query string.
				wvContent.loadUrl(portalAddr+"/smartphone/device/add?access_token="+accessToken+"&position="+msg.obj);
			}
		};
	}
}
