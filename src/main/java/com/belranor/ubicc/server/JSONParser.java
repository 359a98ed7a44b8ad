/*
 * Sends one GET, POST or DELETE request with Apache HttpClient and turns the reply body into a
 * JSONObject. makeHttpRequest builds the request for the given method, placing params in a query
 * string or form body and the payload in a JSON body or, for GET, an Authorization header. The
 * reply stream lands in the is field, the next block reads it into jsonData, and the last block
 * parses that into wrapper. I/O and parse failures caught here come back as objects from
 * StringUtil.errorJSON, so ServerTask, which makes a new parser per request, gets a JSONObject
 * either way.
 */
package com.belranor.ubicc.server;

import com.belranor.ubicc.common.utils.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	
	// server connection timeout
	private static int CONNECTION_TIMEOUT = 10000;

	// server socket timeout for reads
	private static int SOCKET_TIMEOUT = 10000;
	
	/**
	 * Reply body stream, set by whichever method branch ran, then read and closed by the block
	 * after the request.
	 */
	private InputStream is = null;

	private JSONObject wrapper = null;
	private String jsonData = "";
	
	/**
	 * Messages handed to StringUtil.errorJSON for the matching failures; public and static, so
	 * other code can refer to the same texts.
	 */
	public static String SOCKET_TIMEOUT_ERROR = "Socket timeout error";
	public static String CONNECTION_TIMEOUT_ERROR = "Connection timeout error";
	public static String IO_ERROR = "I/O error(server may be down)";
	
	// constructor
	public JSONParser() {
	}

	/**
	 * params and payload may each be null, and each branch decides where they go on the request.
	 * Exceptions not caught below, such as a JSONException when a GET payload has no Authorization
	 * key, reach the caller.
	 */
	public JSONObject makeHttpRequest(String url, String method,
			List<NameValuePair> params, JSONObject payload) throws Exception {
		// request method is GET
		try {
			if(method == "GET") {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				
				// Query string example: params a=1 and b="x y" become url?a=1&b=x+y, encoded as
				// UTF-8.
				if (params != null) {
					String paramString = URLEncodedUtils.format(params, "utf-8");
					url += "?" + paramString;
				}
				
				HttpGet httpGet = new HttpGet(url);	

				// For GET the payload is never sent as a body; only its Authorization value
				// travels, as a header of that name.
				if (payload != null) {
					httpGet.setHeader("Authorization", payload.getString("Authorization"));
				}
				final HttpParams httpParameters = httpGet.getParams();
				// Timeouts are in milliseconds: 10000 allows ten seconds to connect and ten
				// seconds of silence between reads, after which the catches below turn the
				// exception into an error object.
				HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
				
				HttpResponse httpResponse = httpClient.execute(httpGet);
	            HttpEntity httpEntity = httpResponse.getEntity();
	            is = httpEntity.getContent();
			} else if(method == "POST") {
				// request method is POST
				// defaultHttpClient	
				DefaultHttpClient httpClient;
				HttpPost httpPost;
				HttpParams httpParameters;
				
				// With a payload, the JSON goes in the body and any params go in the query string;
				// without one, params are sent as a form-encoded body.
				if (payload != null) {
					if (params != null) {
						String paramString = URLEncodedUtils.format(params, "utf-8");
						url += "?" + paramString;
					}
					httpClient = new DefaultHttpClient();
					// In this branch the timeouts go on the client's parameters, in the form
					// branch on the request's own; each request gets a new client either way.
					httpParameters = httpClient.getParams();
					httpPost = new HttpPost(url);
					StringEntity stringEntity = new StringEntity(payload.toString());
					stringEntity.setContentType(new BasicHeader(
							HTTP.CONTENT_TYPE, "application/json"));
					httpPost.setEntity(stringEntity);
				} else {
					httpClient = new DefaultHttpClient();	
					httpPost = new HttpPost(url);
					httpPost.setEntity(new UrlEncodedFormEntity(params));
					httpParameters = httpPost.getParams();
				}

				HttpConnectionParams.setConnectionTimeout(
						httpParameters, CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
	            HttpResponse httpResponse = httpClient.execute(httpPost);
	            HttpEntity httpEntity = httpResponse.getEntity();
	            is = httpEntity.getContent();
			} else if(method == "DELETE") {
				// request method is DELETE
				// default HttpClient	
				DefaultHttpClient httpClient;
				HttpRequestBase httpDelete;
				HttpParams httpParameters;
				
				// Unlike POST, params always go in the query string here, with or without a
				// payload.
				if (payload != null) {
					httpClient = new DefaultHttpClient();
					
					if (params != null) {
						String paramString = URLEncodedUtils.format(params, "utf-8");
						url += "?" + paramString;
					}
					
					httpParameters = httpClient.getParams();
					// HttpDelete takes no body, so the payload goes on a DELETE request that does.
					HttpEntityEnclosingRequestBase deleteWithBody = new HttpEntityEnclosingRequestBase() {
						@Override
						public String getMethod() {
							return HttpDelete.METHOD_NAME;
						}
					};
					// The anonymous request has no URL constructor, so the URI is set directly;
					// URI.create throws IllegalArgumentException on a malformed url, which reaches
					// the caller.
					deleteWithBody.setURI(URI.create(url));
					StringEntity stringEntity = new StringEntity(payload.toString());
					stringEntity.setContentType(new BasicHeader(
							HTTP.CONTENT_TYPE, "application/json"));
					deleteWithBody.setEntity(stringEntity);
					httpDelete = deleteWithBody;
				} else {
					
					httpClient = new DefaultHttpClient();
					
					if (params != null) {
						String paramString = URLEncodedUtils.format(params, "utf-8");
						url += "?" + paramString;
					}
				
					httpDelete = new HttpDelete(url);
					httpParameters = httpDelete.getParams();
				}
				    
				HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
	            HttpResponse httpResponse = httpClient.execute(httpDelete);
	            HttpEntity httpEntity = httpResponse.getEntity();
	            is = httpEntity.getContent();      
			}

		} catch (UnsupportedEncodingException e) {
			return StringUtil.errorJSON("Unsupported encoding error");
		} catch (ClientProtocolException e) {
			return StringUtil.errorJSON("Client protocol error");
		} catch (SocketTimeoutException e) {
			return StringUtil.errorJSON(SOCKET_TIMEOUT_ERROR);
		} catch (ConnectTimeoutException e) {
			return StringUtil.errorJSON(CONNECTION_TIMEOUT_ERROR);
		} catch (IOException e) {
			// IOException is the superclass of every exception caught above, so it must stay last;
			// moved higher, the more specific catches would not compile.
			return StringUtil.errorJSON(IO_ERROR);
		}
		try {
			// ISO-8859-1 maps each byte to one char, so decoding cannot fail on any byte sequence;
			// readLine strips line endings, and the loop puts back one newline per line.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			jsonData = sb.toString();
		} catch (Exception e) {
			// A read that fails midway closes the stream too, which releases the connection.
			try {
				is.close();
			} catch (Exception closeError) {
			}
			return StringUtil.errorJSON("Server side error");
		}

		try {
			// An empty or non-JSON body, such as an HTML error page, fails here and is reported
			// with the same message as a failed read.
			wrapper = new JSONObject(jsonData);
		} catch (JSONException e) {
			return StringUtil.errorJSON("Server side error");
		}

		// return JSON Object
		return wrapper;

	}
}
