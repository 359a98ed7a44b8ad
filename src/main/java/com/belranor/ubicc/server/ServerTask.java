package com.belranor.ubicc.server;

import android.os.AsyncTask;

import com.belranor.ubicc.common.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Runs one JSONParser request off the UI thread and hands the result to the listener on the UI
 * thread.
 */
public class ServerTask extends AsyncTask<Void, Void, JSONObject> {
	
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	private JSONObject payload = null;
	private String url, method;
	
	private boolean running = true;
	
	/**
	 * interface for communicating callback from an AsyncTask
	 */
	public interface ServerTaskCompleteListener {
		public void onServerTaskComplete(JSONObject json);
	}
	
	public ServerTask(String url, String method, List<NameValuePair> params, JSONObject payload, ServerTaskCompleteListener aCallback) {
		this.url = url;
		this.method = method;
		this.params = params;
		this.payload = payload;
		this.callback = aCallback;
	}

	// interface for communicating with the UI
	private ServerTaskCompleteListener callback;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected void onCancelled() {
		// After cancellation the listener is never called.
		running = false;
	}

	@Override
	protected JSONObject doInBackground(Void... args) {
		JSONParser jsonParser = new JSONParser();
		
		JSONObject json = null;
		
		try {
			json = jsonParser.makeHttpRequest(url, method, params, payload);
		 } catch (Exception e) {
			 e.printStackTrace();
			 // The listener hears of the failure as an error reply, as it does of I/O errors.
			 json = StringUtil.errorJSON(e.toString());
		}
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		if (running && json != null) {

			// call callback with json as argument, once result 
			callback.onServerTaskComplete(json);
		}	
	}
}
