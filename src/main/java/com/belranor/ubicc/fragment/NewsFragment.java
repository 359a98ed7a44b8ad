/*
 * Shows news posts fetched from the forum endpoint in an expandable list. Creating the view or
 * picking the refresh item runs refreshData. refreshData cancels any fetch in flight, empties the
 * shared list and starts a GET ServerTask with this fragment as its listener. onServerTaskComplete
 * decodes the posts, turns their BBCode into HTML, formats their times and appends them to the
 * list the adapter reads; then it swaps the spinner for the content. Failures at either step are
 * sent as a report through Logger and shown in an error dialog.
 */
package com.belranor.ubicc.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.belranor.ubicc.R;
import com.belranor.ubicc.common.Logger;
import com.belranor.ubicc.common.Settings;
import com.belranor.ubicc.common.utils.StringUtil;
import com.belranor.ubicc.common.utils.ViewUtil;
import com.belranor.ubicc.entity.NewsPost;
import com.belranor.ubicc.server.BBCodeParser;
import com.belranor.ubicc.server.ServerTask;
import com.belranor.ubicc.widget.NewsAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment extends Fragment implements ServerTask.ServerTaskCompleteListener {
	public static final String TAG = "NewsFragment";

	private FrameLayout baseView;
	private CircularProgressView loadingSpinner;
	private AsyncTask mServerTask;
	/**
	 * The adapter is given this list by reference, so each change here must be followed by
	 * notifyDataSetChanged before the list view shows it.
	 */
	private ArrayList<NewsPost> newsList = new ArrayList<NewsPost>();
	private NewsAdapter newsAdapter;

	private Logger logger;

	public NewsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_news, container,
				false);
		// Without this, onCreateOptionsMenu is not called and the refresh item never appears.
		setHasOptionsMenu(true);
		getActivity().setTitle(
				getActivity().getResources().getString(R.string.news));

		// Initialize variables
		logger = new Logger(getActivity());

		baseView = (FrameLayout) rootView.findViewById(R.id.baseView);
		loadingSpinner = (CircularProgressView) rootView
				.findViewById(R.id.loadingSpinner);
		ExpandableListView elvNewsList = (ExpandableListView) rootView
				.findViewById(R.id.elvNewsList);

		newsAdapter = new NewsAdapter(getActivity(), newsList);
		elvNewsList.setAdapter(newsAdapter);

		// This must come after newsAdapter is created, because refreshData notifies the adapter.
		refreshData();

		return rootView;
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
	    // Only the refresh item is handled here; any other id returns false, so normal menu
	    // handling continues.
	    switch(item.getItemId()) {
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

		// Cancel AsyncTask
		mServerTask.cancel(true);
	}

	public void onServerTaskComplete(JSONObject result) {
		// A response without latest_news counts as a failure, and the whole response text goes
		// into the error report.
		if (!result.has("latest_news")) {
			show();
			logger.sendReport("Error Report", result.toString());
			ViewUtil.showOkDialog(getActivity(), null, getActivity()
					.getResources().getString(R.string.error_message), null);
		} else {
			try {
				// latest_news is a JSON array encoded as a string, and each element is a JSON
				// object also encoded as a string, hence the two extra parses.
				String data = result.getString("latest_news");
				JSONArray jsonArray = new JSONArray(data);
				for (int i = 0; i < jsonArray.length(); i++) {
					String row = jsonArray.getString(i);
					JSONObject jsonObject = new JSONObject(row);
					String html = BBCodeParser.translateBBcodeToHtml(
							jsonObject.getString("post_text"),
							jsonObject.getString("bbcode_uid"));
					// post_time is in seconds, and Date wants milliseconds; for example
					// "1500000000" becomes 1500000000000.
					Date postDate = new Date(Long.valueOf(jsonObject
							.getString("post_time")) * 1000);
					// Locale.ENGLISH keeps month names and the AM/PM marker in English whatever
					// the device language is.
					String time = new SimpleDateFormat("MMM d, yyyy - h:mma",
							Locale.ENGLISH).format(postDate);

					newsList.add(new NewsPost(jsonObject
							.getString("post_subject"), time, html));
				}
				newsAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				logger.sendReport("Error Report",
						StringUtil.stackTraceToString(e));
				ViewUtil.showOkDialog(getActivity(), null, getActivity()
						.getResources().getString(R.string.error_message), null);
			}
			// This runs after both success and a caught error, so every response reveals the
			// content.
			show();
		}
	}

	private void doServerTask(String action) {
		if (action.equals("get")) {
			try {
				mServerTask = new ServerTask(Settings.FORUM_URL,
						"GET", null, null, this).execute();
			} catch (Exception e) {
				// When starting the task throws, no callback will arrive, so the content is
				// revealed here instead.
				show();
				logger.sendReport("Error Report",
						StringUtil.stackTraceToString(e));
				ViewUtil.showOkDialog(getActivity(), null, getActivity()
						.getResources().getString(R.string.error_message), null);
			}
		}
	}

	private void refreshData() {
		// Dropping a fetch still running and clearing first makes a refresh replace the posts
		// instead of appending to them.
		if (mServerTask != null) {
			mServerTask.cancel(true);
		}
		newsList.clear();
		newsAdapter.notifyDataSetChanged();
		doServerTask("get");
	}

	/**
	 * Nothing in this class sets the spinner visible again, so later refreshes run without it.
	 */
	private void show() {
		loadingSpinner.setVisibility(View.GONE);
		baseView.setVisibility(View.VISIBLE);
	}
}
