/*
 * Lets the user bind a newly placed home-screen widget to one device. onCreate defaults the result
 * to cancelled, reads the widget id from the launching intent and, if a token is stored, requests
 * the device list from the portal. The response arrives in onServerTaskComplete, which fills the
 * shared deviceList and refreshes the adapter. Choosing a row calls onDeviceSelected, which labels
 * the widget, appends a widget-to-device pair to the "appWidgets" preference and returns RESULT_OK
 * with the widget id; leaving by any other path keeps the cancelled result.
 */
package com.belranor.ubicc.activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.belranor.ubicc.R;
import com.belranor.ubicc.common.Logger;
import com.belranor.ubicc.common.utils.StringUtil;
import com.belranor.ubicc.common.utils.ViewUtil;
import com.belranor.ubicc.entity.Device;
import com.belranor.ubicc.provider.UbiWidgetProvider;
import com.belranor.ubicc.server.ServerTask;
import com.belranor.ubicc.widget.AppWidgetConfigAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Used to configure the application widget.
 * 
 * @see AppWidgetConfigAdapter.OnDeviceSelectedListener
 * @see ServerTask.ServerTaskCompleteListener 
 */
public class WidgetConfigActivity extends Activity implements AppWidgetConfigAdapter.OnDeviceSelectedListener, ServerTask.ServerTaskCompleteListener {
    public static final String TAG = "WidgetConfigActivity";

    private SharedPreferences settings;
    private String accessToken;
    private String portalAddr;
    /**
     * Entries of the form widgetId,deviceId each ending in a semicolon, e.g. "12,7;13,-1;", which
     * the speak activity reads to find the device for a tapped widget.
     */
    private String appWidgets;
    private Logger logger;

    private AppWidgetConfigAdapter configAdapter;
    /**
     * The adapter holds this same list instance, so adding to it and calling notifyDataSetChanged
     * is how rows appear.
     */
    private ArrayList<Device> deviceList = new ArrayList<>();

    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so that finishing early or backing out reports the widget as not configured to
        // the widget host.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_widget_config);

        logger = new Logger(this);

        settings = getSharedPreferences("com.belranor.ubicc.shared", Context.MODE_PRIVATE);
        accessToken = settings.getString("accessToken", null);
        portalAddr = settings.getString("portalAddr", "https://portal.example");
        appWidgets = settings.getString("appWidgets", "");

        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.rvDevices);
        configAdapter = new AppWidgetConfigAdapter(this, deviceList, this);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);

        configAdapter = new AppWidgetConfigAdapter(this, deviceList, this);
        mRecyclerView.setAdapter(configAdapter);
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null)
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // Without a valid widget id there is nothing to configure, and the return skips the rest
        // of setup.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        
        // Without a token the device request cannot be made, so the user is told to log in and the
        // activity closes with the cancelled result.
        if (accessToken == null) {
            Toast.makeText(this, "Please log into UbiCC before using widgets", Toast.LENGTH_LONG).show();
            finish();
        }
        else
            doServerTask("get");
    }

    @Override
    public void onDeviceSelected(Device device) {
        UbiWidgetProvider.updateWidget(this, mAppWidgetId, device.getName());

        SharedPreferences.Editor editor = settings.edit();
        // The pair is appended rather than replacing the string, so every configured widget keeps
        // its own entry; e.g. widget 12 choosing device 7 adds "12,7;".
        appWidgets += mAppWidgetId + "," + device.getId() + ";";
        editor.putString("appWidgets", appWidgets).apply();

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // The result intent carries the same widget id that was received, which is what the widget
        // host checks when accepting the configuration.
        setResult(RESULT_OK, resultValue);

        finish();
    }

    @Override
    public void onServerTaskComplete(JSONObject response) {
        // A reply without a "status" key is reported with its raw JSON and shown to the user as
        // the generic error message.
        if (!response.has("status")) {
            logger.sendReport("Error Report", response.toString());

            ViewUtil.showOkDialog(
                this, null, getResources().getString(R.string.error_message), null
            );
        } else {
            try {
                String status = response.getString("status");

                if (status.contains("OK")) {
                    String result = response.getString("result");
                    JSONArray deviceListJson = new JSONArray(result);

                    // Each array element is re-parsed from its string form; only devices whose
                    // deviceType equals UBI_TRIGGER_NAME are offered, and other types are skipped.
                    for (int i = 0; i < deviceListJson.length(); i++) {
                        JSONObject deviceObject = new JSONObject(deviceListJson.getString(i));

                        if (deviceObject.getString("deviceType").equals(WidgetSpeakActivity.UBI_TRIGGER_NAME)) {
                            Device device = new Device();
                            device.setId(deviceObject.getInt("id"));
                            device.setType(deviceObject.getString("deviceType"));
                            device.setName(deviceObject.getString("name"));

                            deviceList.add(device);
                        }
                    }

                    // One extra entry with UBICC_TRIGGER_ID (-1) is appended after the filtered
                    // devices, so an OK reply always yields at least one row; choosing it stores
                    // -1, which the speak activity sends to the general speak endpoint instead of
                    // a device path.
                    Device device = new Device();
                    device.setId(WidgetSpeakActivity.UBICC_TRIGGER_ID);
                    device.setType(WidgetSpeakActivity.UBICC_TRIGGER_NAME);
                    device.setName("UbiCC");

                    deviceList.add(device);

                    configAdapter.notifyDataSetChanged();
                } else {
                    // Any non-OK status shows the server's own result text, trimmed, in a dialog.
                    ViewUtil.showOkDialog(
                        this, null,
                        StringUtil.trim(response.getString("result")), null
                    );
                }
            } catch (Exception e) {
                // Missing keys or malformed JSON in an OK reply end here and are reported with the
                // stack trace.
                logger.sendReport("Error Report", StringUtil.stackTraceToString(e));

                ViewUtil.showOkDialog(
                    this, null, getResources().getString(R.string.error_message), null
                );
            }
        }
    }

    /**
     * Only the "get" method is handled, and nothing happens without a token; the token is sent as
     * the access_token parameter, and the reply returns asynchronously through
     * onServerTaskComplete.
     */
    private void doServerTask(String method) {
        if (accessToken != null) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("access_token", accessToken));

            if (method.equals("get")) {
                try {
                    new ServerTask(
                        portalAddr + "/smartphone/device", "GET", params, null, this
                    ).execute();
                } catch (Exception e) {
                    logger.sendReport("Error Report", StringUtil.stackTraceToString(e));

                    ViewUtil.showOkDialog(
                        this, null, getResources().getString(R.string.error_message), null
                    );
                }
            }
        }
    }
}
