/*
 * Shows a paged history of utterances fetched from the server in a list anchored to the bottom,
 * and lets the user resend one of their own utterances to its device. onCreateView reads the
 * access token and server address from shared preferences, wires the list and swipe-refresh, then
 * calls refreshData. doServerTask starts a ServerTask whose JSON reply arrives in
 * onServerTaskComplete, which inserts each page above the rows already shown and advances offset.
 * The fetching flag is set in doServerTask and cleared in show(), so a swipe cannot start a second
 * fetch while one runs. Speak replies share the same callback and are told apart by the first
 * element of the result array.
 */
package com.belranor.ubicc.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.belranor.ubicc.R;
import com.belranor.ubicc.common.Logger;
import com.belranor.ubicc.common.utils.AppUtil;
import com.belranor.ubicc.common.utils.StringUtil;
import com.belranor.ubicc.common.utils.ViewUtil;
import com.belranor.ubicc.entity.Utterance;
import com.belranor.ubicc.server.ServerTask;
import com.belranor.ubicc.widget.UtteranceAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class UtteranceFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
		UtteranceAdapter.OnUtteranceSelectedListener, ServerTask.ServerTaskCompleteListener {

	public static final String TAG = "UtteranceFragment";

	private SwipeRefreshLayout srlContainer;
	private FrameLayout baseView;
	private CircularProgressView loadingSpinner;

	private UtteranceAdapter utteranceAdapter;
	/**
	 * Shared by reference with the adapter, so every change here must be followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<Utterance> utteranceList = new ArrayList<>();

	private LinearLayoutManager layoutManager;

	private String accessToken, portalAddr;
	/**
	 * Only doServerTask assigns this, so it always refers to the latest list fetch.
	 */
	private AsyncTask m_ServerTask;

	/**
	 * Rows already requested, sent as the offset parameter: 0 after refreshData, then 20, 40 and
	 * so on, one LIMIT per non-empty page.
	 */
	private int offset;
	private boolean fetching;

	private Logger logger;

	/**
	 * Page size sent as the limit parameter and added to offset after each page.
	 */
	private static final int LIMIT = 20;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_utterance, container, false);

		setHasOptionsMenu(true);

		getActivity().setTitle(getActivity().getResources().getString(R.string.utterance));

		logger = new Logger(getActivity());
		SharedPreferences settings = getActivity().getSharedPreferences("com.belranor.ubicc.shared", Context.MODE_PRIVATE);
		// Stays null when no token is saved, and doServerTask then only reveals the view without
		// sending anything.
		accessToken = settings.getString("accessToken", null);
		portalAddr = settings.getString("portalAddr", "https://portal.vendor.example");

		baseView = (FrameLayout) rootView.findViewById(R.id.baseView);
		loadingSpinner = (CircularProgressView) rootView.findViewById(R.id.loadingSpinner);
		srlContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.srlContainer);
		RecyclerView rvUtterance = (RecyclerView) rootView.findViewById(R.id.rvUtterance);

		utteranceAdapter = new UtteranceAdapter(getActivity(), utteranceList, this);

		srlContainer.setColorSchemeColors(AppUtil.getColor(getActivity(), R.color.colorPrimary));
		srlContainer.setOnRefreshListener(this);

		layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		// Anchors the content to the bottom, so the first page opens scrolled to its last row.
		layoutManager.setStackFromEnd(true);
		rvUtterance.setLayoutManager(layoutManager);
		rvUtterance.setAdapter(utteranceAdapter);

		refreshData();

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater = getActivity().getMenuInflater();
		menuInflater.inflate(R.menu.menu_refresh, menu);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				result = true;
				refreshData();
				break;
		}
		return result;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels the list fetch; a speak request runs on.
		if (m_ServerTask != null) {
			m_ServerTask.cancel(true);
		}
	}

	@Override
	public void onRefresh() {
		// A swipe calls doServerTask directly rather than refreshData, so it loads the next older
		// page at the current offset instead of clearing the list.
		if (fetching) {
			srlContainer.setRefreshing(false);
		} else {
			doServerTask("get");
		}
	}

	@Override
	public void onUtteranceSelected(final Utterance u) {
		// Only rows of type "user" offer the resend dialog; other rows ignore taps.
		if (u.getType().equals("user")) {
			ViewUtil.showOkCancelDialog(getActivity(), null, getActivity().getResources().getString(R.string.resend_utterance), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					sendUtterance(u.getUtterance(), u.getDeviceId());
				}
			}, null);
		}
	}

	@Override
	public void onServerTaskComplete(JSONObject result) {
		// A reply without a status is treated as a failure and its raw text is sent as an error
		// report.
		if (!result.has("status")) {
			show();
			logger.sendReport("Error Report", result.toString());
			ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
		} else {
			try {
				if (result.getString("status").contains("OK")) {
					String resultData = result.getString("result");
					// An empty array means no more rows; offset is left as it is, so the next
					// swipe asks for the same offset again.
					boolean end = resultData.equals("[]");

					if (end) {
						show();
						return;
					} else {
						JSONArray jsonArray = new JSONArray(resultData);

						// Replies to speak and delete requests are recognised by a marker in the
						// first array element, before the element is parsed as a row.
						if (jsonArray.getString(0).contains("speak_success")) {
							logger.sendLog("speak to ubi");
							// a fetch may still be running, so the spinner and fetching stay
							return;
						} else if (jsonArray.getString(0).contains("delete_success")) {
							logger.sendLog("deleted utterance");
						} else {
							for (int i = 0; i < jsonArray.length(); i++) {
								String row = jsonArray.getString(i);
								JSONObject jsonObject = new JSONObject(row);

								Utterance u = new Utterance();
								u.setId(jsonObject.getString("id"));

								// Rows with code FROMUSER take their text from userUtterance;
								// every other code is shown as a "ubi" row using ubiUtterance.
								if (jsonObject.getString("code").equals("FROMUSER")) {
									u.setType("user");
									u.setUtterance(jsonObject.getString("userUtterance"));
								} else {
									u.setType("ubi");
									u.setUtterance(jsonObject.getString("ubiUtterance"));
								}

								u.setDeviceId(jsonObject.getInt("deviceId"));
								u.setDeviceName(jsonObject.getString("deviceName"));
								u.setTime(new Date(jsonObject.getLong("time")));

								// Inserting each row at index 0 reverses the page's order and
								// places the whole page above the rows already loaded.
								utteranceList.add(0, u);
							}

							utteranceAdapter.notifyDataSetChanged();

							// Keeps the view on the row that was on top before. For example, with
							// offset 20 and a second page of 20 rows, size is 40 and the scroll
							// goes to position 20. The first page has offset 0, so it skips this.
							if (offset > 1) {
								layoutManager.scrollToPositionWithOffset(utteranceList.size() - offset, 0);
							}

							// Advances by LIMIT even when the page held fewer rows.
							offset += LIMIT;
						}
					}
				} else {
					// A status without OK shows the server's result text, trimmed, to the user.
					ViewUtil.showOkDialog(getActivity(), null, StringUtil.trim(result.getString("result")), null);
				}
			} catch (Exception e) {
				// Any parse or field error lands here and still falls through to show() below.
				logger.sendReport("Error Report", StringUtil.stackTraceToString(e));
				ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
			}

			// Reached for row pages, delete replies, non-OK replies and caught errors, so fetching
			// is cleared on all these paths.
			show();
		}
	}

	private void doServerTask(String action) {
		if (accessToken != null) {
			// Set before the request is built, so the flag is already true if execute throws; the
			// catch below clears it again through show().
			fetching = true;

			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("access_token", accessToken));

			// Only "get" builds a request: the token plus offset and LIMIT as query parameters.
			switch (action) {
				case "get":
					params.add(new BasicNameValuePair("offset", Integer.toString(offset)));
					params.add(new BasicNameValuePair("limit", Integer.toString(LIMIT)));

					try {
						m_ServerTask = new ServerTask(portalAddr + "/smartphone/utterance", "GET", params, null, this).execute();
					} catch (Exception e) {
						show();
						logger.sendReport("Error Report", StringUtil.stackTraceToString(e));
						ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
					}

					break;
			}
		} else {
			show();
		}
	}

	/**
	 * Drops a fetch still running, clears the list and resets paging before fetching, so a refresh
	 * always starts again from the newest page.
	 */
	private void refreshData() {
		if (m_ServerTask != null) {
			m_ServerTask.cancel(true);
		}
		utteranceList.clear();
		// Notified before the new fetch starts, so old rows disappear at once rather than when the
		// reply arrives.
		utteranceAdapter.notifyDataSetChanged();
		offset = 0;
		doServerTask("get");
	}

	/**
	 * This is the only place fetching is cleared, so every fetch's completion path must end here.
	 */
	private void show() {
		loadingSpinner.setVisibility(View.GONE);
		baseView.setVisibility(View.VISIBLE);
		srlContainer.setRefreshing(false);
		fetching = false;
	}

	/**
	 * The reply comes back through onServerTaskComplete and hits the speak_success branch. The
	 * task is not stored in m_ServerTask and does not set fetching, so it never blocks or cancels
	 * list loading.
	 */
	private void sendUtterance(String utterance, int deviceId) {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("access_token", accessToken));
		// The phrase passes through StringUtil.encodeUtterance, and the device id goes into the
		// URL path rather than a parameter.
		params.add(new BasicNameValuePair("phrase", StringUtil.encodeUtterance(utterance)));

		try {
			new ServerTask(portalAddr + "/smartphone/utterance/" + deviceId + "/speak", "GET", params, null, this).execute();
			// The toast appears as soon as the request starts, before the server confirms it.
			ViewUtil.showUtternaceToast(getActivity(), utterance);
		} catch (Exception e) {
			logger.sendReport("Error Report", StringUtil.stackTraceToString(e));
			ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
		}
	}

	/**
	 * Builds a row of type "DIVIDER" that carries only a time and puts it at the top of the list.
	 */
	private void addDateDivider(Date d) {
		Utterance divider = new Utterance();
		divider.setType("DIVIDER");
		divider.setTime(d);

		utteranceList.add(0, divider);
	}
}
