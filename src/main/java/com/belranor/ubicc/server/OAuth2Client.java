/*
 * Runs the OAuth2 password and refresh-token grants against the portal, then the portal's login
 * and logout calls, and reports the outcome to an OAuth2AuthenticationListener. Each public
 * request method starts a ServerTask whose reply arrives in onServerTaskComplete, which tells
 * replies apart by their keys. A token reply is saved to SharedPreferences and triggers login with
 * the new access token; a reply carrying result and status ends the chain. The listener hears once
 * per reply except a token reply, so a successful sign-in reaches it only after the login reply.
 */
package com.belranor.ubicc.server;

import android.content.Context;
import android.content.SharedPreferences;

import com.belranor.ubicc.common.Logger;
import com.belranor.ubicc.common.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class OAuth2Client implements ServerTask.ServerTaskCompleteListener {

	private Context context;
	
	private SharedPreferences settings;
	
	/**
	 * portalAddr is read once at construction; userId starts from the cached preference, so a
	 * refresh writes that cached id back with the new tokens, while getAccessToken replaces it
	 * first.
	 */
	private String portalAddr, userId; 
	
	private static String CLIENT_ID = "YOUR_CLIENT_ID";
	
	private static String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	
	private static String GRANT_TYPE = "password";
	
	/**
	 * interface for communicating with the UI, for values from the server / sending values to the server
	 */
	public interface OAuth2AuthenticationListener {
		public void onFinishAuthentication(boolean isAuthenticated, String response);
	}

	// interface for communicating with the UI
	private OAuth2AuthenticationListener callback;
	
	private Logger logger;
	
	public OAuth2Client(Context context, OAuth2AuthenticationListener aCallback) {
		this.context = context;
		this.callback = aCallback;
		settings = this.context.getSharedPreferences("com.belranor.ubicc.shared", Context.MODE_PRIVATE);
		portalAddr = settings.getString("portalAddr", "https://portal.example");

		// cached userId, if any
		userId = settings.getString("userId", null);
		
		logger = new Logger(context);
	}
	
	/**
	 * Sends the password grant as a form-encoded POST, since payload is null; the password passes
	 * through StringUtil.encryptPassword before it goes out.
	 */
	public void getAccessToken(String aUserId, String aPassword) {

		this.userId = aUserId;

		// ready parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("username", userId));
		params.add(new BasicNameValuePair("password", StringUtil.encryptPassword(aPassword)));
		params.add(new BasicNameValuePair("client_id", CLIENT_ID));
		params.add(new BasicNameValuePair("client_secret", CLIENT_SECRET));	
		params.add(new BasicNameValuePair("grant_type", GRANT_TYPE));	
			
		try {
			new ServerTask(portalAddr + "/oauth/token", "POST", params, null, this).execute();
		 } catch (Exception e) {
			logger.sendReport("Error Report",StringUtil.stackTraceToString(e));
		 }
		
	}

	/**
	 * Uses the refreshToken saved by an earlier token reply; the reply is handled exactly as a
	 * password grant's, including the follow-up login.
	 */
	public void refreshAccessToken() {
		// ready parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("refresh_token", settings.getString("refreshToken", null)));
		params.add(new BasicNameValuePair("client_id", CLIENT_ID));
		params.add(new BasicNameValuePair("client_secret", CLIENT_SECRET));	
		params.add(new BasicNameValuePair("grant_type", "refresh_token"));	

		try {
			new ServerTask(portalAddr + "/oauth/token", "POST", params, null, this).execute();
		} catch (Exception e) {
			logger.sendReport("Error Report",StringUtil.stackTraceToString(e));
		}
	}
	
	/**
	 * The token rides in the payload only so JSONParser copies it into the Authorization header of
	 * the GET; a logout_success reply yields response "menu_logout" with isAuthenticated false.
	 */
	public void revokeAccessToken(String aAccessToken) {
		JSONObject extraInfo = new JSONObject();
		try {
			extraInfo.put("Authorization", aAccessToken);

			new ServerTask(portalAddr + "/smartphone/menu_logout", "GET", null, extraInfo, this).execute();
		 } catch (Exception e) {
			logger.sendReport("Error Report",StringUtil.stackTraceToString(e));
		}
	}
	
	public void login(String aAccessToken) {
		// ubic::login call to get the permissions

		// ready parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Here the token goes as an access_token query parameter, not as a header as in logout.
		params.add(new BasicNameValuePair("access_token", aAccessToken));

		try {
			new ServerTask(portalAddr + "/smartphone/login", "GET", params, null, this).execute();
		} catch (Exception e) {
			logger.sendReport("Error Report",StringUtil.stackTraceToString(e));
		}
		
	}


	/**
	 * The outcome of the reply at hand; each reply starts again from these values.
	 */
	private boolean isAuthenticated = false;
	private String response = "Something went wrong";



	@Override
	public void onServerTaskComplete(JSONObject json) {
		isAuthenticated = false;
		response = "Something went wrong";

		try {
			// Portal replies carry result and status; token-endpoint replies are told apart by
			// access_token or error.
			if (json.has("result")) {

				if (json.getString("status").contains("OK")) {
					if (json.getString("result").contains("login_success")) {
						// The result string is parsed as a JSON array whose second element is the
						// permission value, e.g. ["login_success","p"] stores "p".
						String permission = new JSONArray(json.getString("result")).getString(1);
						settings.edit().putString("permissions", permission).apply();
						isAuthenticated = true;
						response = "login";
						logger.sendLog("logged into ubicc");
					} else if (json.getString("result").contains("logout_success")) {
						response = "menu_logout";
						logger.sendLog("logged out of ubicc");
					}
				}

			} else {
				
				// Tokens are stored before login is called, and the return skips the callback,
				// which the login reply will trigger instead.
				if (json.has("access_token")) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("accessToken", json.getString("access_token"));
					editor.putString("refreshToken", json.getString("refresh_token"));
					editor.putString("userId", userId);
					editor.putString("expiryDate", StringUtil.UXExpiryToString(json.getString("expires_in")));
					editor.apply();

					login(json.getString("access_token"));

					return;

				}  else if (json.has("error")) {
					// A rejected token's description ("Invalid access token: ...", "Invalid
					// refresh token: ...") is handed on so the caller can tell the two apart.
					String description = json.optString("error_description");
					// optString gives "" when error_description is absent, which fails startsWith
					// and yields the general message.
					response = description.startsWith("Invalid") ? description
							: "Authentication or account error, please contact support@example.com";

				} else {
					response = "Server side error";
					logger.sendReport("Error Report",response);
				}

			}
		} catch (Exception e) {
			// A missing key makes getString throw, e.g. a result reply without status; after the
			// report the listener still gets whatever values were set before the throw.
			logger.sendReport("Error Report",StringUtil.stackTraceToString(e));
		}

		callback.onFinishAuthentication(isAuthenticated, response);
	}

}
