/*
 * Runs when a configured widget is tapped: it looks up the device bound to that widget, opens the
 * system speech recognizer and sends the top recognized phrase to the portal. onCreate resolves
 * the device id from the "appWidgets" preference and starts recognition, onActivityResult takes
 * the first result and calls sendUtterance, and the portal's reply comes back through
 * onServerTaskComplete. The activity finishes in onActivityResult right after the request is
 * started, or at once when no device, token or recognizer is available.
 */
package com.belranor.ubicc.activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import com.belranor.ubicc.R;
import com.belranor.ubicc.common.Logger;
import com.belranor.ubicc.common.utils.StringUtil;
import com.belranor.ubicc.common.utils.ViewUtil;
import com.belranor.ubicc.provider.UbiWidgetProvider;
import com.belranor.ubicc.server.ServerTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Used to catch the STT utterance and send it to the selected device.
 * 
 * @see ServerTask.ServerTaskCompleteListener
 */
public class WidgetSpeakActivity extends Activity implements ServerTask.ServerTaskCompleteListener {
    /**
     * Lets onActivityResult recognise the result as coming from the speech recognizer started
     * here.
     */
    public static final int APP_WIDGET_ASK_REQUEST_CODE = 105;

    /**
     * Device id stored for the entry that targets the general speak endpoint rather than one
     * device; the config activity keeps only devices of type UBI_TRIGGER_NAME and tags this entry
     * with UBICC_TRIGGER_NAME.
     */
    public static final int UBICC_TRIGGER_ID = -1;
    public static final String UBICC_TRIGGER_NAME = "ubicc";
    public static final String UBI_TRIGGER_NAME = "ubi";

    /**
     * Stays 0 unless a mapping is found; 0 is the value of AppWidgetManager.INVALID_APPWIDGET_ID,
     * which the check in onCreate treats as no bound device.
     */
    private int deviceId;
    private Logger logger;
    private String accessToken;
    private String portalAddr;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger = new Logger(this);

        SharedPreferences settings = getSharedPreferences("com.belranor.ubicc.shared", Context.MODE_PRIVATE);
        accessToken = settings.getString("accessToken", null);
        portalAddr = settings.getString("portalAddr", "https://portal.example");
        String appWidgets = settings.getString("appWidgets", null);

        int appWidgetId = UbiWidgetProvider.getWidgetId(getIntent());
        // The lookup runs only when the intent carried a valid widget id and a mapping string has
        // been saved.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && appWidgets != null)
            deviceId = UbiWidgetProvider.findDeviceIdByWidgetId(appWidgetId, appWidgets);

        // Recognition starts only with both a bound device and a token; otherwise the user is told
        // and the activity closes.
        if (deviceId != AppWidgetManager.INVALID_APPWIDGET_ID && accessToken != null)
            showSpeechRecognizer();
        else {
            Toast.makeText(this,
                getResources().getString(R.string.widget_not_logged_in), Toast.LENGTH_LONG
            ).show();

            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful recognizer result is used; a cancelled one falls through to finish.
        // The first entry of the results list is the phrase that gets shown and sent.
        if (requestCode == APP_WIDGET_ASK_REQUEST_CODE && resultCode == RESULT_OK) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            ViewUtil.showUtternaceToast(this, results.get(0));
            sendUtterance(results.get(0));
        }

        finish();
    }

    @Override
    public void onServerTaskComplete(JSONObject response) {
        if (!response.has("status")) {
            logger.sendReport("Error Report", response.toString());

            ViewUtil.showOkDialog(
                this, null, getResources().getString(R.string.error_message), null
            );
        } else {
            try {
                String status = response.getString("status");

                if (status.contains("OK")) {
                    String resultJsonArray = response.getString("result");
                    JSONArray jsonArray = new JSONArray(resultJsonArray);

                    // The first result element is matched in either spelling; a match only sends a
                    // log entry and shows nothing.
                    if (jsonArray.getString(0).contains("speak_success") ||
                        jsonArray.getString(0).contains("SPEAK_SUCCESS:")) {
                        logger.sendLog("speak to ubi widget");
                    }
                } else {
                    ViewUtil.showOkDialog(
                        this, null,
                        StringUtil.trim(response.getString("result")), null
                    );
                }
            } catch (Exception e) {
                logger.sendReport("Error Report", StringUtil.stackTraceToString(e));

                ViewUtil.showOkDialog(
                    this, null, getResources().getString(R.string.error_message), null
                );
            }
        }
    }

    private void showSpeechRecognizer() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak to your Ubi");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Up to five alternatives are requested, but only the first is used.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);

        try {
            startActivityForResult(intent, APP_WIDGET_ASK_REQUEST_CODE);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this,
                getResources().getString(R.string.no_stt_support),
                Toast.LENGTH_LONG
            ).show();

            finish();
        }
    }

    private void sendUtterance(String message) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("access_token", accessToken));
        // The phrase goes through StringUtil.encodeUtterance before being added as a request
        // parameter.
        params.add(new BasicNameValuePair("phrase", StringUtil.encodeUtterance(message)));

        try {
            // The id -1 uses the general speak endpoint; any other id goes into the path, e.g.
            // device 7 gives "/smartphone/utterance/7/speak" after the portal address.
            if (deviceId == UBICC_TRIGGER_ID) {
                new ServerTask(portalAddr + "/smartphone/utterance/speak",
                    "GET", params, null, this).execute();
            }
            else {
                new ServerTask(portalAddr + "/smartphone/utterance/" + deviceId + "/speak",
                    "GET", params, null, this).execute();
            }
        } catch (Exception e) {
            logger.sendReport("Error Report", StringUtil.stackTraceToString(e));

            ViewUtil.showOkDialog(
                this, null, getResources().getString(R.string.error_message), null
            );
        }
    }
}
