/*
 * Shows a screen titled for media streaming whose one button starts DlnaMainActivity. It keeps no
 * state and makes no network calls. A refresh item is added to the options menu, and selecting it
 * is reported as handled although nothing is refreshed.
 */
package com.belranor.ubicc.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melnykov.fab.FloatingActionButton;
import com.belranor.ubicc.R;
import com.belranor.ubicc.dlna.activity.DlnaMainActivity;

public class MediaStreamingFragment extends Fragment implements View.OnClickListener {

	public static final String TAG = "MediaStreamingFragment";

	public MediaStreamingFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_media_steaming, container, false);
		setHasOptionsMenu(true);
		getActivity().setTitle(getActivity().getResources().getString(R.string.media_streaming));
		FloatingActionButton btStartMediaStreaming = (FloatingActionButton) rootView.findViewById(R.id.btStartMediaStreaming);
		btStartMediaStreaming.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuInflater menuInflater = getActivity().getMenuInflater();
		menuInflater.inflate(R.menu.menu_refresh, menu);
		// The menu comes from the activity's inflater, not from the parameter, and only the
		// refresh item is added.
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.refresh:
			// Returning true marks the refresh item as consumed, so it is not passed on to other
			// handlers, but no action follows.
			result = true;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btStartMediaStreaming:
			// The streaming UI runs as a separate activity; this fragment only launches it and
			// does not wait for a result.
			startActivity(new Intent(getActivity(), DlnaMainActivity.class));
			break;
		}
	}

}
