/*
 * Shows one sensor of one device as a zoomable time chart built from portal readings. onCreateView
 * reads the token, portal address and temperature preference, plus the device id and sensor name
 * from the arguments. refreshData then clears the chart container and starts a GET whose JSON
 * reply arrives in onServerTaskComplete. That callback stores the readings in values, and
 * getDataset turns them into a series and records the axis ranges in rangeX and rangeY, which
 * getRenderer reads, so the dataset must be built before the renderer. The options menu reloads
 * the data or changes the granularity, the floating buttons zoom the current chart, and onStop
 * cancels a pending request.
 */
package com.belranor.ubicc.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.melnykov.fab.FloatingActionButton;
import com.belranor.ubicc.R;
import com.belranor.ubicc.common.Logger;
import com.belranor.ubicc.common.utils.StringUtil;
import com.belranor.ubicc.common.utils.ViewUtil;
import com.belranor.ubicc.server.ServerTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class UbiSensorFragment extends Fragment implements View.OnClickListener, ServerTask.ServerTaskCompleteListener {

  // constants
  public static final String TAG = "UbiSensorFragment";

  // views
  private FrameLayout baseView;
  /**
   * show() swaps the spinner for baseView, and every path that ends or skips a load calls it.
   */
  private CircularProgressView loadingSpinner;
  private LinearLayout llSensorChart;
  /**
   * Set to a new view on each reply that has a status and parses without error; it stays null
   * until the first chart exists, so the zoom buttons do nothing before then.
   */
  private GraphicalView chartView;

  // variables
  private Logger logger;
  /**
   * granularity is sent as a request parameter and shown in the axis title; it starts at "60", and
   * the interval dialog sets it to "60", "5" or "1".
   */
  private String accessToken, portalAddr, tempPref, sensorName, granularity;
  private int deviceId;
  /**
   * Readings from the last OK response, each entry a two-element array of a time in seconds and a
   * value; kept across loads until the next OK response replaces it.
   */
  private JSONArray values;
  /**
   * Min and max of the last built series, written by getDataset and read by getRenderer; the X
   * pair holds milliseconds since the epoch.
   */
  private double[] rangeX = {0, 0};
  private double[] rangeY = {0, 0};
  /**
   * The running request, kept so that refreshData and onStop can cancel it.
   */
  private AsyncTask mServerTask;

  // lifecycle methods

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // initialize view
    View rootView = inflater.inflate(R.layout.fragment_ubi_sensor, container, false);
    // Needed so that onCreateOptionsMenu is called and the refresh and interval items appear.
    setHasOptionsMenu(true);
    logger = new Logger(getActivity());

    // load shared preferences
    SharedPreferences settings = getActivity().getSharedPreferences("com.belranor.ubicc.shared", Context.MODE_PRIVATE);
    // Without a token, doServerTask starts no request and only reveals the view.
    accessToken = settings.getString("accessToken", null);
    portalAddr = settings.getString("portalAddr", "https://portal.example");
    tempPref = settings.getString("pref_temp", null);

    // initialize views
    baseView = (FrameLayout) rootView.findViewById(R.id.baseView);
    loadingSpinner = (CircularProgressView) rootView.findViewById(R.id.loadingSpinner);
    llSensorChart = (LinearLayout) rootView.findViewById(R.id.llSensorChart);
    FloatingActionButton btZoomIn = (FloatingActionButton) rootView.findViewById(R.id.btZoomIn);
    FloatingActionButton btZoomReset = (FloatingActionButton) rootView.findViewById(R.id.btZoomReset);
    FloatingActionButton btZoomOut = (FloatingActionButton) rootView.findViewById(R.id.btZoomOut);

    // set view listeners
    btZoomIn.setOnClickListener(this);
    btZoomReset.setOnClickListener(this);
    btZoomOut.setOnClickListener(this);

    // set device id and sensor name (if applicable)
    if (getArguments() != null) {
      // Missing arguments leave deviceId at 0 and sensorName null, and both go straight into the
      // request path.
      deviceId = getArguments().getInt("deviceId", 0);
      sensorName = getArguments().getString("sensorName", null);
    }

    // Default interval, matching the first dialog choice "1hr".
    granularity = "60";

    // perform ServerTask for chart data and populate the view
    refreshData();

    return rootView;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Inflates with the activity's inflater instead of the one passed in; both menus add their
    // items to the same menu.
    MenuInflater menuInflater = getActivity().getMenuInflater();
    menuInflater.inflate(R.menu.menu_refresh, menu);
    menuInflater.inflate(R.menu.menu_time_interval, menu);
    super.onCreateOptionsMenu(menu, menuInflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean res;
    switch (item.getItemId()) {
      case R.id.refresh:
        refreshData();
        res = true;
        break;
      case R.id.time_interval:
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.time_interval);
        // Dialog rows map by position to granularity values: row 0 gives "60", row 1 gives "5" and
        // row 2 gives "1"; each choice reloads at once.
        CharSequence[] intervals = new CharSequence[]{"1hr", "5 min", "1min"};
        builder.setItems(intervals, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int pos) {
            switch (pos) {
              case 0:
                granularity = "60";
                refreshData();
                break;
              case 1:
                granularity = "5";
                refreshData();
                break;
              case 2:
                granularity = "1";
                refreshData();
                break;
            }
          }
        });
        AlertDialog timeIntervalDialog = builder.create();
        timeIntervalDialog.show();
        // Sizes the dialog window after show(), once the window exists.
        timeIntervalDialog.getWindow().setLayout(600, 800);
        res = true;
        break;
      default:
        res = false;
        break;
    }
    return res;
  }

  @Override
  public void onStop() {
    super.onStop();
    if (mServerTask != null) {
      // cancel(true) also asks for the running task's thread to be interrupted.
      mServerTask.cancel(true);
    }
  }

  // custom methods

  /*
  Listener methods
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btZoomIn:
        if (chartView != null) {
          chartView.zoomIn();
        }
        break;
      case R.id.btZoomReset:
        if (chartView != null) {
          chartView.zoomReset();
        }
        break;
      case R.id.btZoomOut:
        if (chartView != null) {
          chartView.zoomOut();
        }
        break;
    }
  }

  @Override
  public void onServerTaskComplete(JSONObject result) {

    // if results were unexpected, send an error report
    if (!result.has("status")) {
      show();
      logger.sendReport("Error Report", result.toString());
      ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
    } else {
      try {

        // if OK status was returned, obtain result and populate chart
        String status = result.getString("status");
        // Any status text containing OK counts as success.
        if (status.contains("OK")) {
          JSONArray jsonArray = new JSONArray(result.getString("result"));
          // Only the first element of the result array is used; it is itself a JSON string that is
          // parsed again into the sensor object.
          JSONObject sensorData = new JSONObject(jsonArray.getString(0));
          JSONArray timeVals = sensorData.getJSONArray("timeVals");
          // An empty JSON array serializes to exactly "[]", so comparing the text form detects a
          // sensor with no history.
          if (!timeVals.toString().equals("[]")) {
            values = timeVals;
          } else {
            // fall back to a single [time, value] point from the last reading
            values = new JSONArray();
            values.put(0, new JSONArray().put(sensorData.getLong("lastUpdate")).put(sensorData.getDouble("lastValue")));
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_sensor), Toast.LENGTH_LONG).show();
          }

          // Java evaluates getDataset() before getRenderer(), so the renderer sees the ranges of
          // this very series.
          TimeChart chart = new TimeChart(getDataset(), getRenderer());
          // Two-line tick labels: the clock time with AM or PM, then the abbreviated month and
          // day.
          chart.setDateFormat("hh:mma\nMMM d");
          chartView = new GraphicalView(getActivity(), chart);
          // refreshData emptied the container before the request, so this is the only chart it
          // holds.
          llSensorChart.addView(chartView);
        }

        // otherwise, display dialog alert
        else {
          // display alert for no sensor data and create chart
          TimeChart chart = new TimeChart(getDataset(), getRenderer());
          chart.setDateFormat("hh:mma\nMMM d");
          chartView = new GraphicalView(getActivity(), chart);
          llSensorChart.addView(chartView);

          ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.no_sensor_data), null);
        }
      }

      // in case of an exception, send error report
      catch (Exception e) {
        logger.sendReport("Error Report", StringUtil.stackTraceToString(e));
        ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
      }

      // Reached after both success and a caught exception, so the spinner does not stay up after
      // any reply that has a status.
      show();
    }
  }

  /*
  Utility methods
   */
  private void doServerTask(String action) {

    // ensure that access token is set before proceeding
    if (accessToken != null) {

      // set required params
      List<NameValuePair> params = new ArrayList<>();
      params.add(new BasicNameValuePair("access_token", accessToken));
      params.add(new BasicNameValuePair("granularity", granularity));

      // perform 'get' server call
      if (action.equals("get")) {
        try {
          // For example, deviceId 7 and sensor "temperature" request portalAddr plus
          // "/smartphone/device/7/temperature", with the token and granularity as parameters.
          mServerTask = new ServerTask(portalAddr + "/smartphone/device/" + deviceId + "/" + sensorName, "GET", params, null, this).execute();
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

  private void refreshData() {
    // drop a load still running, so that only the new one adds its chart
    if (mServerTask != null) {
      mServerTask.cancel(true);
    }
    // remove all views from chart view
    llSensorChart.removeAllViews();

    doServerTask("get");
  }

  private void show() {
    loadingSpinner.setVisibility(View.GONE);
    baseView.setVisibility(View.VISIBLE);
  }

  private XYMultipleSeriesRenderer getRenderer() {

    // set properties for series
    XYSeriesRenderer sr = new XYSeriesRenderer();
    sr.setColor(getActivity().getResources().getColor(R.color.colorPrimary));
    sr.setLineWidth(5);
    sr.setPointStyle(PointStyle.CIRCLE);
    sr.setFillPoints(true);
    sr.setPointStrokeWidth(3);

    // set properties for multiple series renderer
    XYMultipleSeriesRenderer msr = new XYMultipleSeriesRenderer();
    // The title is derived from the sensor name and the temperature preference.
    msr.setChartTitle(StringUtil.sensorToTitle(sensorName, tempPref));
    msr.setChartTitleTextSize(50);
    msr.setYLabelsAlign(Paint.Align.RIGHT);
    msr.setLabelsTextSize(30);
    msr.setAntialiasing(true);
    msr.setPointSize(8);
    msr.setShowLegend(false);
    msr.setShowGridX(true);
    msr.setYLabels(10);
    msr.setXLabels(6); // maximum time labels per chart
    msr.setXTitle("\n\n\n\n\n\n\n\n\n\n" + "Time Interval: " + StringUtil.formatTimeInterval(granularity));
    msr.setAxisTitleTextSize(30);
    msr.setMargins(new int[]{0, 100, 220, 0});
    // The X bounds fit the data exactly; the Y bounds get the padding below.
    msr.setXAxisMin(rangeX[0]);
    msr.setXAxisMax(rangeX[1]);
    // 5% padding on each side, outward for negative readings too. For example, readings from 20 to
    // 30 give an axis from 19 to 31.5, and from -10 to 30 one from -10.5 to 31.5.
    msr.setYAxisMin(rangeY[0] - Math.abs(rangeY[0]) * 0.05);
    msr.setYAxisMax(rangeY[1] + Math.abs(rangeY[1]) * 0.05);
    msr.setZoomButtonsVisible(false);
    // Hides the library's own zoom buttons but allows the zoomIn, zoomOut and zoomReset calls made
    // from the floating buttons.
    msr.setExternalZoomEnabled(true);
    msr.setApplyBackgroundColor(true);
    msr.setMarginsColor(getActivity().getResources().getColor(android.R.color.white));
    msr.setGridColor(getActivity().getResources().getColor(android.R.color.darker_gray));
    msr.setAxesColor(getActivity().getResources().getColor(android.R.color.black));
    msr.setXLabelsColor(getActivity().getResources().getColor(android.R.color.black));
    msr.setYLabelsColor(0, getActivity().getResources().getColor(android.R.color.black));

    // add series renderer to multiple series renderer
    msr.addSeriesRenderer(sr);
    return msr;
  }

  private XYMultipleSeriesDataset getDataset() {

    // create new dataset
    XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

    // create time series
    TimeSeries series = new TimeSeries(getActivity().getResources().getString(R.string.ubi_sensor_chart));

    // if values is valid, attempt to add values to series
    if (values != null) {
      try {
        // Each point is [seconds, value], and the seconds are multiplied by 1000 for Date, so
        // 1500000000 becomes 1500000000000 ms.
        for (int i = 0; i < values.length(); i++) {
          JSONArray point = values.getJSONArray(i);

          // if sensor is temperature, convert value from celsius to fahrenheit
          if (tempPref != null && sensorName.equals("temperature")) {
            series.add(new Date(point.getLong(0) * 1000), point.getDouble(1) * 1.8 + 32);
          } else {
            series.add(new Date(point.getLong(0) * 1000), point.getDouble(1));
          }
        }

        // set chart ranges
        rangeX[0] = series.getMinX();
        rangeX[1] = series.getMaxX();
        rangeY[0] = series.getMinY();
        rangeY[1] = series.getMaxY();
      } catch (Exception e) {
        logger.sendReport("Error Report", StringUtil.stackTraceToString(e));
        ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.error_message), null);
      }
    }

    // The dataset holds exactly one series, which may be empty.
    dataset.addSeries(series);
    return dataset;
  }
}
