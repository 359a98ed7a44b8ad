package com.belranor.ubicc.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.belranor.ubicc.common.Logger;
import com.belranor.ubicc.common.Settings;
import com.belranor.ubicc.common.utils.AppUtil;
import com.belranor.ubicc.common.utils.WifiUtil;
import com.belranor.ubicc.server.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class UbiSetupService extends IntentService {
	
	// shared prefs
	private SharedPreferences settings;
	// used for logging
	private Logger logger;
	// RECEIVER INTENT
	public static final String RESULT = "RESULT";
	// timeout for ubi scanning and connecting to ubi and original wifi
	private static int TIMEOUT = 90;
	// attempts for waiting to ping ubi and waiting for ubi to get on-line
	private static int ATTEMPTS = 30;
	// setup log
	private String setupLog;
	// is set to false when an error occurs in the process
	private static volatile boolean continueFlag;
	// is set to true when setup is stopped by user
	private static volatile boolean exit;
	// result returned to activity
	private String result;
	// setup values
	private String accessToken, wifiSSID, wifiPassword, wifiSecurityMode, ubiAccessToken, factoryId, portalAddr, deviceId;
	// Creating JSON Parser object
	private JSONParser jsonParser;

	public UbiSetupService() {
		super("UbiSetupService");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// define and initialize values
		logger = new Logger(UbiSetupService.this);
		setupLog = "";
		accessToken = workIntent.getStringExtra("accessToken");
		wifiSSID = workIntent.getStringExtra("wifiSSID");
		wifiPassword = workIntent.getStringExtra("wifiPassword");
		wifiSecurityMode = workIntent.getStringExtra("wifiSecurityMode");
		
		settings = getSharedPreferences("com.belranor.ubicc.shared", Context.MODE_PRIVATE);
		portalAddr = settings.getString("portalAddr", "https://portal.device-maker.example");
		
		// register broadcaster for wifi connection: 
		AppUtil.enableSetupReceiver(UbiSetupService.this);
		
		jsonParser = new JSONParser();
		continueFlag = true;
		exit = false;
		
		result = "Starting Ubi setup";
		log(result);
		
		checkInternetConnection();
		checkUbiHotspot();
		getNewUbiAccessToken();
		connectToUbiHotspot();
		pingUbiHotspot();
		getFactoryId();
		postConfig();
		connectToOriginalWifi();
		associateUbi();
		checkUbiStatus();
		getDeviceId_2();
		finish();
	}
	
	// checks if there is a valid internet connection
	private synchronized void checkInternetConnection(){
		// make sure app continue flag and wifi is respected
		if (continueFlag){
			if (!WifiUtil.isWebsiteAvailable(UbiSetupService.this, portalAddr)) {
				result = "No connection to Portal";
				continueFlag = false;
			} else if (WifiUtil.getWifi(UbiSetupService.this).equals("Ubi")) {
				result = "Connect to your preferred wifi network";
				continueFlag = false;
			} else {
				continueFlag = true;
				log("Internet connection is good");
			}
		}
	}
			
	// scans for the ubi hotspot and waits until it is found
	private synchronized void checkUbiHotspot(){
		// make sure app continue flag and wifi is respected
		if (continueFlag){
			continueFlag = false;
			int timer = 0;
			
			// we should wait, as the wifi could be turning on: 
			// scan ubi hot-spot
			WifiUtil.scanWifiNetworks(UbiSetupService.this);
			
			while (!continueFlag && timer < TIMEOUT && !exit){
				try {
					// wait
					Thread.sleep(1000);
					timer++;
					log("Waiting for Ubi hotspot: " + Integer.toString(timer) + "s");
				} catch (InterruptedException e) {
					e.printStackTrace();
					result = "Timeout error has occurred";
					continueFlag = false;
				}
			}
			if (!continueFlag){
				result = "Timeout waiting for Ubi hotspot, make sure Ubi's LED is pink";
			} else {
				log("Ubi hotspot found");
			}
		}
	}
	
	// get an access token from portal
	private synchronized void getNewUbiAccessToken(){
		if (continueFlag){
			// store values as parameters to the post call
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("access_token", accessToken));
			
			try {
				JSONObject json = jsonParser.makeHttpRequest(portalAddr + "/smartphone/setup/token", "GET", params, null);
				if (json.getString("status").contains("OK")){
					JSONArray jArray = new JSONArray(json.getString("result"));
					// get access token from JSON
					ubiAccessToken = jArray.getString(0);
					log("Got access token from portal");
					continueFlag = true;
				} else {
					result = "Failed to get access token from Portal";
					continueFlag = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "Failed to get access token from Portal";
				continueFlag = false;
			}
		}
	}
	
	// connects to ubi hot spot
	private synchronized void connectToUbiHotspot(){
		if (continueFlag){
			continueFlag = false;
			int timer = 0;
			// connect to ubi
			WifiUtil.connectToWifi(UbiSetupService.this, "Ubi");
			while (!continueFlag && timer < TIMEOUT && !exit){
				try {
					// wait
					Thread.sleep(1000);
					timer++;
					log("Waiting to connect to Ubi hotspot: " + Integer.toString(timer) + "s");
				} catch (InterruptedException e) {
					e.printStackTrace();
					result = "Timeout connecting to Ubi hotspot";
					continueFlag = false;
					return;
				}
			}
			if (!continueFlag){
				result = "Timeout connecting to Ubi hotspot";
				continueFlag = false;
				return;
			} else {
				log("Connected to Ubi hotspot");
			}
		}
	}
	
	// ping ubi for device information
	private synchronized void pingUbiHotspot(){
		if (continueFlag){
			continueFlag = false;
			int attempts = 0;
			while (!continueFlag && attempts < ATTEMPTS && !exit){
				attempts++;
				try {
					// means ubi is responding back
					if (jsonParser.makeHttpRequest(Settings.UBI_URL + "/info", "GET", null, null).has("factoryId")){
						continueFlag = true;
					} else {
						log("Pinging Ubi hotspot: " + attempts);
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = "Error checking on Ubi hotspot";
					continueFlag = false;
					return;
				}
				try {
					// wait
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (!continueFlag){
				result = "Timeout checking on Ubi hotspot";
			} else {
				log("Ubi hotspot is ready");
			}
		}
	}
	
	// get Ubi factory id
	private synchronized void getFactoryId(){
		// wait a bit 
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (continueFlag){
			try {
				JSONObject json = jsonParser.makeHttpRequest(Settings.UBI_URL + "/info", "GET", null, null);
				// get factoryId from JSON
				factoryId = json.getString("factoryId");
				log("Got factoryId from Ubi: " + factoryId);
				if (factoryId == null){
					result = "Failed to get factoryId from Ubi";
					continueFlag = false;
				} else {
					continueFlag = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "Failed to get factoryId from Ubi";
				continueFlag = false;
			}
		}
	}
	
	// send ubi settings
	private synchronized void postConfig(){
		if (continueFlag){
			// create json object with ubi settings
			try {
				JSONObject configJson = new JSONObject()
					.put("accessToken", ubiAccessToken)
					.put("wifiSSID", wifiSSID)
					.put("wifiPassword", wifiPassword)
					.put("wifiSecurityMode", wifiSecurityMode)
					.put("portalAddr", portalAddr);
				
				// set http parameters
				HttpParams httpParameters = new BasicHttpParams();
				// set the timeout in milliseconds until a connection is established
				int timeoutConnection = 3000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				// set the default socket timeout in milliseconds which is the timeout for waiting for data
				int timeoutSocket = 3000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				
				// create client
				HttpClient httpClient = new DefaultHttpClient(httpParameters);

				// create request
				HttpPost httpRequest = new HttpPost(Settings.UBI_URL + "/provision");
				
				// create the entity
				httpRequest.setEntity(new ByteArrayEntity(configJson.toString().getBytes("UTF8")));
							
				// execute post, then release its connection
				httpClient.execute(httpRequest);
				httpClient.getConnectionManager().shutdown();
				
				continueFlag = true;
				// replace wifi password with * and show the json data
				configJson.put("wifiPassword", "********");
				log("Sent config JSON to Ubi: " + configJson.toString());
			} catch (Exception e) {
				e.printStackTrace();
				result = "Failed to send config JSON to Ubi";
				continueFlag = false;
			}
					
		}
	}
	
	// connects back to user's original wifi
	private synchronized void connectToOriginalWifi(){
		if (continueFlag){
			continueFlag = false;
			int timer = 0;
					
			// connect to original wifi
			WifiUtil.connectToWifi(UbiSetupService.this, wifiSSID);
			
			while (!continueFlag && timer < TIMEOUT && !exit){
				try {
					// wait
					Thread.sleep(1000);
					timer++;
					log("Waiting to connect to original wifi: " + Integer.toString(timer) + "s");
				} catch (InterruptedException e) {
					e.printStackTrace();
					result = "Timeout connecting to original wifi";
					return;
				}
			}
			if (!continueFlag){
				result = "Timeout connecting to original wifi";
			} else {
				log("Connected to original wifi");
			}
			// wait a bit 
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	// associate ubi
	private synchronized void associateUbi(){
		if (continueFlag){
			// store values as parameters to the post call
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("access_token", accessToken));
			params.add(new BasicNameValuePair("accessToken", ubiAccessToken));
			params.add(new BasicNameValuePair("factoryId", factoryId));
			
			try {
				JSONObject json = jsonParser.makeHttpRequest(portalAddr + "/smartphone/setup/associate", "POST", params, null);
				if (json.getString("status").contains("OK")){
					JSONArray jArray = new JSONArray(json.getString("result"));
					if (jArray.getString(0).contains("device_added")){
						log("Sent Ubi registration to portal");
						continueFlag = true;
					} else {
						continueFlag = false;
						result = "Failed to send Ubi registration to portal";
					}
				} else {
					continueFlag = false;
					result = "Failed to send Ubi registration to portal";
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "Failed to send Ubi registration to portal";
				continueFlag = false;
			}
		}
	}

	// check on ubi status
	private synchronized void checkUbiStatus(){
		if (continueFlag){
			continueFlag = false;
			int attempts = 0;
			while (!continueFlag && attempts < ATTEMPTS && !exit){
				attempts++;
				
				// store values as parameters to the post call
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("access_token", accessToken));
				params.add(new BasicNameValuePair("accessToken", ubiAccessToken));
				
				try {
					JSONObject json = jsonParser.makeHttpRequest(portalAddr + "/smartphone/setup/status", "GET", params, null);
					if (json.getString("status").contains("OK")){
						JSONArray jArray = new JSONArray(json.getString("result"));
						if (jArray.getString(0).contains("device_connected")){
							continueFlag = true;
						} else {
							continueFlag = false;
						}
					} else {
						continueFlag = false;
						log("Checking if Ubi is online attempt: " + attempts);
					}
				} catch (Exception e) {
					continueFlag = false;
					e.printStackTrace();
					result = "Error checking on Ubi status";
				}
				try {
					// wait
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (!continueFlag){
				result = "Timeout checking on Ubi status, you may have typed your wifi password incorrectly.";
			} else {
				log("Ubi is online");
			}
		}
	}

	// get deviceId: look up the device with our factoryId in the portal's device list
	private synchronized void getDeviceId_2(){
		if (continueFlag){
			continueFlag = false;
			int attempts = 0;
			while (!continueFlag && attempts < ATTEMPTS && !exit){
				attempts++;
				log("Get deviceId attempt: " + attempts);
				// store values as parameters to the post call
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("access_token", accessToken));
				params.add(new BasicNameValuePair("accessToken", ubiAccessToken));
				
				try {
					JSONObject json = jsonParser.makeHttpRequest(portalAddr + "/smartphone/device", "GET", params, null);
					if (json.getString("status").contains("OK")){
						JSONArray jArray = new JSONArray(json.getString("result"));
						for(int i = 0; i < jArray.length(); i++){
							JSONObject deviceData = new JSONObject(jArray.getString(i));
							if (deviceData.getString("factoryId").equals(factoryId)){
								deviceId = deviceData.getString("id");
								continueFlag = true;
							}
						}
					} else {
						log("Could not get deviceId from Portal");
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = "Error getting deviceId from Portal";
					return;
				}
				try {
					// wait
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (!continueFlag){
				result = "Timeout checking on Ubi deviceId";
			} else {
				log("Got deviceId:" + deviceId);
				log("Showing device settings" + " of " + factoryId);
				result = "DONE";
			}
		}
	}
	
	// finalize setup: restore wifi, broadcast the result and report
	private synchronized void finish(){
		// if exit is true, set result
		if (exit){
			result = "Setup stopped by user";
		}
		// disable broadcast receiver
		AppUtil.disableSetupReceiver(UbiSetupService.this);
		
		// make sure wifi is configured
		if (!WifiUtil.getWifi(UbiSetupService.this).equals(wifiSSID)){
			// connect to user's original wifi
			WifiUtil.connectToWifi(UbiSetupService.this, wifiSSID);
		}
		// get result and broadcast
		sendBroadcast(result);
		log("RESULT: " + result);
		if (result.equals("DONE")){
			logger.sendLog("added device " + deviceId);
		} else {
			if (!exit){
				logger.sendReport("Setup Report", setupLog);
			}
		}
	}

	// just sets the continue flag
	public static void setContinueFlag(boolean value){
		continueFlag = value;
	}
	
	//call to stop the setup
	public static void stop(){
		continueFlag = false;
		exit = true;
	}

	private void log(String message){
		setupLog += message + "\n";
	}
	
	// broadcast result
	private void sendBroadcast(String message) {
		Intent intent = new Intent();
		intent.setAction("com.belranor.ubicc.intent.action.MESSAGE_PROCESSED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(RESULT, result);
		if (result.equals("DONE")){
			intent.putExtra("deviceId", deviceId);
		}
		sendBroadcast(intent);
	}
}
