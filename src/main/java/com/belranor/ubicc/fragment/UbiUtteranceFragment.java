/*
 * Shows the conversation with one Ubi device as a bottom-anchored list and lets the user speak to
 * it by typing or by speech recognition. Utterances come from the portal through ServerTask in
 * pages of LIMIT rows. The same onServerTaskComplete callback handles both page fetches and speak
 * confirmations, telling them apart by the first element of the result array. refreshData clears
 * the list and restarts at offset 0, and runs when the pager shows the fragment or the refresh
 * item is chosen; a swipe instead fetches the next older page and prepends it. The fetching flag,
 * set in doServerTask and cleared in show(), keeps swipes from overlapping a fetch in progress.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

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

/**
 * A single UBI utterance fragment
 */
public class UbiUtteranceFragment extends Fragment implements
        View.OnClickListener,
        TextView.OnEditorActionListener,
        SwipeRefreshLayout.OnRefreshListener,
        UbiPagerFragment.FragmentVisibleListener,
        UtteranceAdapter.OnUtteranceSelectedListener,
        ServerTask.ServerTaskCompleteListener {
    public static final String TAG = "UbiUtteranceFragment";

    /**
     * Request code for the speech recognizer; onActivityResult acts only on results that carry it.
     */
    public static final int REQUEST_CODE_UTTERANCE_ASK = 103;

    private String portalAddr;
    private String accessToken;
    /**
     * Taken from the "deviceId" argument; 0 when there are no arguments or the key is absent, and
     * then the mic button opens no recognizer.
     */
    private int deviceId;

    private FrameLayout baseView;
    private CircularProgressView loadingSpinner;
    private SwipeRefreshLayout srlContainer;
    private EditText etInputBox;

    /**
     * Every fetched row is inserted at index 0, so rows end up in reverse of the order the server
     * sent them and each older page lands above what is already shown; the adapter was given this
     * same list.
     */
    private ArrayList<Utterance> utteranceList = new ArrayList<>();
    private UtteranceAdapter utteranceAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * True from the start of a fetch until show(); onRefresh ignores swipes while it is set.
     */
    private boolean fetching;
    private static final int LIMIT = 20;
    /**
     * Offset of the next page to request; it advances by LIMIT after each non-empty page (0, then
     * 20, then 40) and is reset to 0 by refreshData.
     */
    private int offset;

    /**
     * Only the page-fetch task is kept here; speak requests from sendUtterance are not, so onStop
     * and refreshData never cancel them.
     */
    private AsyncTask mServerTask;

    private Logger logger;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ubi_utterance, container, false);
        setHasOptionsMenu(true);
        logger = new Logger(getActivity());

        if (getArguments() != null) {
            deviceId = getArguments().getInt("deviceId", 0);
        }

        SharedPreferences settings = getActivity().getSharedPreferences("com.belranor.ubicc.shared", Context.MODE_PRIVATE);
        accessToken = settings.getString("accessToken", null);
        // Base address for all portal requests, with a built-in default when none is stored.
        portalAddr = settings.getString("portalAddr", "https://portal.example");

        baseView = (FrameLayout) rootView.findViewById(R.id.baseView);
        loadingSpinner = (CircularProgressView) rootView.findViewById(R.id.loadingSpinner);
        srlContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.srlContainer);
        RecyclerView rvUtterance = (RecyclerView) rootView.findViewById(R.id.rvUtterance);
        etInputBox = (EditText) rootView.findViewById(R.id.etInputBox);
        Button btMic = (Button) rootView.findViewById(R.id.btMic);

        utteranceAdapter = new UtteranceAdapter(getActivity(), utteranceList, this);
        srlContainer.setColorSchemeColors(AppUtil.getColor(getActivity(), R.color.colorPrimary));
        srlContainer.setOnRefreshListener(this);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Stacking from the end anchors the list to the bottom, next to the input box, so the last
        // item is in view when the list fills.
        layoutManager.setStackFromEnd(true);
        rvUtterance.setLayoutManager(layoutManager);
        rvUtterance.setAdapter(utteranceAdapter);

        etInputBox.setOnEditorActionListener(this);
        btMic.setOnClickListener(this);

        return rootView;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Unlike a swipe, the refresh item discards the list and reloads from the first
                // page.
                refreshData();
                handled = true;
                break;
        }

        return handled;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();

        // cancel server task
        if (mServerTask != null) {
            // Cancels with interruption allowed, so a fetch still running is dropped once the
            // fragment stops.
            mServerTask.cancel(true);
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_UTTERANCE_ASK && resultCode == Activity.RESULT_OK) {
            ArrayList<String> utterance = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Up to five candidates are requested, and only the first, the recognizer's best
            // match, is sent.
            sendUtterance(utterance.get(0));
        }
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // speak to ubi
            case R.id.btMic: {
                // Typed text takes priority: if the box holds anything, the button sends it and
                // clears the box; only an empty box starts speech input.
                if (!etInputBox.getText().toString().isEmpty()) {
                    sendUtterance(etInputBox.getText().toString());
                    etInputBox.setText("");
                } else {
                    if (deviceId != 0) {
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
                        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getActivity().getResources().getString(R.string.speak_to_ubi));
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);

                        try {
                            // Launched through the parent fragment rather than this one; the
                            // request code is what onActivityResult here checks.
                            getParentFragment().startActivityForResult(intent, REQUEST_CODE_UTTERANCE_ASK);
                        } catch (ActivityNotFoundException a) {
                            // Thrown when no installed app handles the speech recognition intent.
                            ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.no_stt_support), null);
                        }
                    }
                }

                break;
            }
        }
    }

    /* (non-Javadoc)
     * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // send utterance
        if (actionId == EditorInfo.IME_ACTION_DONE && !etInputBox.getText().toString().isEmpty()) {
            sendUtterance(etInputBox.getText().toString());
            etInputBox.setText("");
            handled = true;
        }
        return handled;
    }

    /* (non-Javadoc)
     * @see android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener#onRefresh()
     */
    @Override
    public void onRefresh() {
        // A swipe during a fetch only stops the indicator, so a second request can't start while
        // one is running.
        if (fetching) {
            srlContainer.setRefreshing(false);
        } else {
            // fetch utterances
            doServerTask("get");
        }
    }

    /* (non-Javadoc)
    * @see com.belranor.ubicc.fragment.UbiPagerFragment.FragmentVisibleListener#onFragmentVisible()
    */
    @Override
    public void onFragmentVisible() {
        // Each time the pager shows this page, the list is rebuilt from the first page.
        refreshData();
    }

    /* (non-Javadoc)
     * @see com.belranor.ubicc.widget.UtteranceAdapter.OnUtteranceSelectedListener#onUtteranceSelected(com.belranor.ubicc.entity.Utterance)
     */
    @Override
    public void onUtteranceSelected(final Utterance u) {
        // Only the user's own utterances can be re-sent; a tap on any other type is ignored.
        if (u.getType().equals("user")) {
            // re-send utterance
            ViewUtil.showOkCancelDialog(getActivity(), null, getActivity().getResources().getString(R.string.resend_utterance), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    sendUtterance(u.getUtterance());
                }
            }, null);
        }
    }

    /* (non-Javadoc)
     * @see com.belranor.ubicc.server.ServerTask.ServerTaskCompleteListener#onServerTaskComplete(org.json.JSONObject)
     */
    @Override
    public void onServerTaskComplete(JSONObject result) {
        // A response without a status counts as a failure: the spinner is cleared and the raw JSON
        // goes out in an error report.
        if (!result.has("status")) {
            show();
            logger.sendReport("Error Report", result.toString());
            ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
        } else {
            try {
                // The status only needs to contain OK; any other status shows the trimmed result
                // text as a message.
                if (result.getString("status").contains("OK")) {
                    String resultData = result.getString("result");
                    // The string "[]" means no rows at this offset; offset is left unchanged, so a
                    // later swipe asks for the same page again.
                    boolean end = resultData.equals("[]");
                    if (end) {
                        show();
                    } else {
                        JSONArray jsonArray = new JSONArray(resultData);
                        // Speak and delete replies are told apart from pages by the first array
                        // element; a page is an array of JSON strings, one row each.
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
                                // FROMUSER rows carry their text in userUtterance; every other
                                // code is treated as a ubi reply read from ubiUtterance.
                                if (jsonObject.getString("code").equals("FROMUSER")) {
                                    u.setType("user");
                                    u.setUtterance(jsonObject.getString("userUtterance"));
                                } else {
                                    u.setType("ubi");
                                    u.setUtterance(jsonObject.getString("ubiUtterance"));
                                }
                                u.setDeviceId(jsonObject.getInt("deviceId"));
                                u.setDeviceName(jsonObject.getString("deviceName"));
                                // time is taken as milliseconds since the epoch, which is what the
                                // Date constructor expects.
                                u.setTime(new Date(jsonObject.getLong("time")));
                                // Inserting each row at 0 reverses the page: rows A, B, C give a
                                // list that starts C, B, A, followed by what was there before.
                                utteranceList.add(0, u);
                            }

                            utteranceAdapter.notifyDataSetChanged();
                            // Keeps the user's place when an older page is prepended. With full
                            // pages, the first page gives a size of 20 and offset becomes 20; the
                            // second raises the size to 40, and position 40 - 20 = 20 is the item
                            // that was at the top before. On the first page offset is 0, so there
                            // is no scroll.
                            if (offset > 1) {
                                layoutManager.scrollToPositionWithOffset(utteranceList.size() - offset, 0);
                            }
                            // Advances by LIMIT even when the page held fewer rows.
                            offset += LIMIT;
                        }
                    }
                } else {
                    ViewUtil.showOkDialog(getActivity(), null, StringUtil.trim(result.getString("result")), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.sendReport("Error Report", StringUtil.stackTraceToString(e));
                ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
            }

            // Reached on every path except the speak confirmation, clearing the spinner and the
            // fetching flag.
            show();
        }
    }

    // fetch utterances
    private void doServerTask(String action) {
        // Without a saved token nothing is requested and the spinner is simply hidden.
        if (accessToken != null) {
            // Set before the request so that a swipe in the meantime is ignored; show() clears it.
            fetching = true;
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("access_token", accessToken));
            // Only "get" builds a request; offset and limit pick the page, for example offset 40
            // with limit 20 for the third page.
            if (action.equals("get")) {
                params.add(new BasicNameValuePair("offset", Integer.toString(offset)));
                params.add(new BasicNameValuePair("limit", Integer.toString(LIMIT)));
                try {
                    // The path ends with the device id; the task reports to onServerTaskComplete,
                    // and its handle is kept so that onStop and refreshData can cancel it.
                    mServerTask = new ServerTask(portalAddr + "/smartphone/utterance/" + deviceId, "GET", params, null, UbiUtteranceFragment.this).execute();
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

    // refresh utterance list
    private void refreshData() {
        // drop a fetch still running, so that only the new one fills the list
        if (mServerTask != null) {
            mServerTask.cancel(true);
        }
        // Clearing and notifying before the fetch empties the screen at once, and offset 0 then
        // requests the first page.
        utteranceList.clear();
        utteranceAdapter.notifyDataSetChanged();
        offset = 0;
        doServerTask("get");
    }

    // hide spinner and show content
    private void show() {
        // Also stops the swipe indicator and clears fetching, so each fetch path has to end here
        // before swipes work again.
        loadingSpinner.setVisibility(View.GONE);
        baseView.setVisibility(View.VISIBLE);
        srlContainer.setRefreshing(false);
        fetching = false;
    }

    // send utterance to ubi
    private void sendUtterance(String utterance) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", accessToken));
        // The phrase is passed through StringUtil.encodeUtterance before it is sent as a request
        // parameter.
        params.add(new BasicNameValuePair("phrase", StringUtil.encodeUtterance(utterance)));
        try {
            // Goes to the device's speak endpoint, and the reply reaches onServerTaskComplete,
            // where speak_success returns early; fetching is not touched, so a send does not block
            // swipes.
            new ServerTask(portalAddr + "/smartphone/utterance/" + deviceId + "/speak", "GET", params, null, UbiUtteranceFragment.this).execute();
            // The toast echoes the utterance as soon as the request is started, before any reply
            // arrives.
            ViewUtil.showUtternaceToast(getActivity(), utterance);
        } catch (Exception e) {
            logger.sendReport("Error Report", StringUtil.stackTraceToString(e));
            ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
        }
    }

    // add date divider
    private void addDateDivider(Date d) {
        // A divider is an Utterance of type DIVIDER that holds only a date; it is inserted at
        // index 0 like fetched rows, so it sits above them.
        Utterance divider = new Utterance();
        divider.setType("DIVIDER");
        divider.setTime(d);
        utteranceList.add(0, divider);
    }
}
