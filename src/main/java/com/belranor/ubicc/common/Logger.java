/*
 * Gathers text in one Report and posts it to the portal with the stored access token. log appends
 * lines. sendLog adds a closing message and posts everything as a smartphone log. sendReport
 * replaces the text with a device header plus the error, skips network timeout and IO errors, and
 * posts it as a crash report. Each send rereads the token and portal address from shared
 * preferences, sends nothing without a token, and clears the text once the task is started;
 * replies reach onServerTaskComplete, which only logs failures.
 */
package com.belranor.ubicc.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.belranor.ubicc.common.utils.AppUtil;
import com.belranor.ubicc.common.utils.StringUtil;
import com.belranor.ubicc.common.utils.SystemUtil;
import com.belranor.ubicc.entity.Report;
import com.belranor.ubicc.server.JSONParser;
import com.belranor.ubicc.server.ServerTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each ServerTask started here gets this instance as its listener, so replies come back to it.
 */
public class Logger implements ServerTask.ServerTaskCompleteListener {
	private static String LOG_TAG = "Logger";
	public static final String TITLE_ERROR = "Error Report";
	public static final String TITLE_SETUP = "Setup Report";
	private Context context;
	private SharedPreferences settings;
	private String accessToken;
	private String portalAddr;
	/**
	 * Holds the gathered text between calls; the app version and report time are set once at
	 * construction, so every send from one instance carries the same reportTime.
	 */
	private Report reportBean;

	public Logger(Context context) {
		this.context = context;
		settings = context.getSharedPreferences(Settings.PREFERENCES_FILE,
				Context.MODE_PRIVATE);
		reportBean = new Report(AppUtil.getApplicationVersionFull(context), "",
				Long.toString(new Date().getTime()));
	}

	public void log(String message) {
		// Appends with a trailing newline, so log("a") then log("b") adds "a\nb\n".
		reportBean.setMessage(reportBean.getMessage() + message + "\n");
	}

	public void sendLog(String message) {
		accessToken = settings.getString("accessToken", null);
		portalAddr = settings.getString("portalAddr", "https://portal.vendor.example");
		
		// Without a token nothing is sent, the lines from log() are kept and the message argument
		// is dropped.
		if (accessToken != null) {
			// the lines gathered by log() go first
			reportBean.setMessage(reportBean.getMessage() + message);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("access_token", accessToken));

			try {
				JSONObject jObj = new JSONObject();
				jObj.put("factoryId", "UbiCC");
				jObj.put("deviceVersion", reportBean.getAppVersion());
				jObj.put("type", "smartphone");
				jObj.put("message", reportBean.getMessage());
				jObj.put("reportTime", reportBean.getReportTime());
				new ServerTask(portalAddr + "/smartphone/report/log", "POST",
						params, jObj, this).execute();
				// The JSON already holds the text, so clearing here leaves the posted body
				// unchanged; if building the request throws, the text stays with message appended.
				reportBean.setMessage("");
			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed to send log");
			}
		}
	}

	public void sendReport(String title, String errorMsg) {
		// Filtered errors return before preferences are read; errorMsg must not be null.
		if (!errorMsgFilter(errorMsg)) {
			accessToken = settings.getString("accessToken", null);
			portalAddr = settings.getString("portalAddr", "https://portal.vendor.example");
			
			if (accessToken != null) {
				// Replaces, rather than appends to, any lines gathered by log().
				reportBean
						.setMessage("------------------------------"
								+ "UbiCC - " + title
								+ "----------------------------" + "\nUbiCC App version: "
								+ reportBean.getAppVersion() + "\nUserId: "
								+ StringUtil.getUserId(context) 
								+ "\nDate and Time: "
								+ StringUtil.getCurrentDate()
								+ "\nScreen Size(pixels): "
								+ SystemUtil.getScreenSize(context)
								+ "\nScreen Density: "
								+ SystemUtil.getScreenDensity(context)
								+ "dpi\nPhone model: "
								+ SystemUtil.getDeviceName()
								+ "\nAndroid Version: "
								+ SystemUtil.getAndroidVersion()
								+ "\n------------------------------------------------------------------------------\n"
								+ errorMsg);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("access_token", accessToken));
	
				try {
					JSONObject jObj = new JSONObject();
					jObj.put("factoryId", "UbiCC - " + title);
					jObj.put("deviceVersion", reportBean.getAppVersion());
					jObj.put("type", "crash");
					jObj.put("message", reportBean.getMessage());
					jObj.put("reportTime", reportBean.getReportTime());
					new ServerTask(portalAddr + "/smartphone/report/report", "POST",
							params, jObj, this).execute();
					reportBean.setMessage("");
				} catch (Exception e) {
					Log.e(LOG_TAG, "OAuth2 error");
				}
			}
		}
	}

	/**
	 * True when the text contains any of the three JSONParser error markers.
	 */
	private boolean errorMsgFilter(String errorMsg) {
		return (errorMsg.contains(JSONParser.SOCKET_TIMEOUT_ERROR) 
		|| errorMsg.contains(JSONParser.CONNECTION_TIMEOUT_ERROR)
		|| errorMsg.contains(JSONParser.IO_ERROR));
	}

	@Override
	public void onServerTaskComplete(JSONObject result) {
		if (!result.has("status")) {
			Log.e(LOG_TAG, "OAuth2 error");
		} else {
			try {
				String status = result.getString("status");
				// An OK reply must carry result as a JSON array string; a missing result,
				// malformed array or empty array throws and is logged by the catch below.
				if (status.contains("OK")) {
					String resultData = result.getString("result");
					JSONArray jsonArray = new JSONArray(resultData);
					String error = jsonArray.getString(0);
					if (error.contains("report_success")) {

					}
				} else {
					Log.e(LOG_TAG, "OAuth2 error");
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "OAuth2 error");
			}
		}
	}

}
