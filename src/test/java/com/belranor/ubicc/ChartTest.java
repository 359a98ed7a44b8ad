/*
 * Robolectric tests for the sensor chart screen. Each test signs in and places a UbiSensorFragment
 * for one device and sensor in the main activity's container. It then reads the achartengine view
 * by reflection to check the drawn series and renderer settings. The chart is reached through the
 * first child of llSensorChart, then that view's chart field, then the chart's dataset field. The
 * activity and fragment fields set by open are shared by those helpers, so open must run before
 * any of them.
 */
package com.belranor.ubicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.belranor.ubicc.activity.MainActivity;
import com.belranor.ubicc.fragment.UbiSensorFragment;

import java.lang.reflect.Field;

import org.achartengine.GraphicalView;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChartTest extends AppTest {

    private MainActivity activity;
    private UbiSensorFragment sensor;

    /**
     * Passes deviceId and sensorName as arguments. It commits with commitNow so the fragment's
     * view exists on return. It then waits until the chart layout holds a view, since the readings
     * arrive from the portal after the fragment is shown.
     */
    private void open(int deviceId, String sensorName) throws Exception {
        signIn();
        activity = startMain();
        sensor = new UbiSensorFragment();
        Bundle b = new Bundle();
        b.putInt("deviceId", deviceId);
        b.putString("sensorName", sensorName);
        sensor.setArguments(b);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, sensor).commitNow();
        waitFor(() -> chartView() != null);
    }

    /**
     * Returning null while llSensorChart is empty lets callers wait on it. Otherwise the first
     * child is taken as the chart, so the view is expected to be the layout's only child.
     */
    private GraphicalView chartView() {
        LinearLayout chart = sensor.getView().findViewById(R.id.llSensorChart);
        return chart.getChildCount() == 0 ? null : (GraphicalView) chart.getChildAt(0);
    }

    /**
     * Lifts access checks with setAccessible so private fields of the library classes can be read.
     * getDeclaredField looks only at the runtime class's own fields.
     */
    private static Object field(Object of, String name) throws Exception {
        Field f = of.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    private TimeChart chart() throws Exception {
        return (TimeChart) field(chartView(), "chart");
    }

    /**
     * Only the first series of the dataset is inspected.
     */
    private TimeSeries series() throws Exception {
        return ((XYMultipleSeriesDataset) field(chart(), "dataset")).getSeries().get(0);
    }

    @Test
    public void theReadingsAreChartedAndRefetchedForTheChosenInterval() throws Exception {
        open(11, "temperature");
        assertEquals("Temperature (\u00b0C)", chart().getRenderer().chartTitle);
        // hourly averages: 20.75, 21.5, 22.0
        assertEquals(3, series().getItemCount());
        assertEquals(20.75, series().getY(0), 1e-9);
        assertEquals(1764990000000.0, series().getX(0), 0);
        // Dividing by 1.05 undoes the five percent headroom above the largest average: 22.0 × 1.05
        // = 23.1 is the expected axis top.
        assertEquals(22.0, chart().getRenderer().yAxisMax / 1.05, 1e-9);

        // an interval picked twice before its load ends draws one chart
        GraphicalView old = chartView();
        // Picks the second interval entry twice in a row before the first load can end. The child
        // count checked later proves the two loads leave one chart view, not two.
        for (int i = 0; i < 2; i++) {
            shadowOf(activity).clickMenuItem(R.id.time_interval);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        }
        // Comparing with old keeps the wait from passing on the chart drawn before the change.
        waitFor(() -> chartView() != null && chartView() != old);
        // Settling lets any second load finish before the layout's children are counted.
        settle();
        assertEquals(1, ((LinearLayout) sensor.getView().findViewById(R.id.llSensorChart)).getChildCount());
        assertEquals(4, series().getItemCount());
        assertTrue(chart().getRenderer().xTitle.endsWith("Time Interval: 5min"));

        // Each zoom in divides the x width by 1.5 and each zoom out multiplies it. One in and two
        // outs give 1.5 times the start; for example, a width of 300 goes to 200, then 300, then
        // 450. The tolerance of 1 absorbs rounding.
        double min = chart().getRenderer().xAxisMin, max = chart().getRenderer().xAxisMax;
        sensor.getView().findViewById(R.id.btZoomIn).performClick();
        assertEquals((max - min) / 1.5, chart().getRenderer().xAxisMax - chart().getRenderer().xAxisMin, 1);
        sensor.getView().findViewById(R.id.btZoomOut).performClick();
        sensor.getView().findViewById(R.id.btZoomOut).performClick();
        assertEquals((max - min) * 1.5, chart().getRenderer().xAxisMax - chart().getRenderer().xAxisMin, 1);
        // Reset is expected to restore the saved limits exactly, not just the width.
        sensor.getView().findViewById(R.id.btZoomReset).performClick();
        assertEquals(min, chart().getRenderer().xAxisMin, 0);
        assertEquals(max, chart().getRenderer().xAxisMax, 0);
    }

    @Test
    public void theStoredFahrenheitScaleConvertsTheReadings() throws Exception {
        // The scale is stored before the fragment opens so it is read when the chart first loads.
        prefs().edit().putString("pref_temp", "F").apply();
        open(11, "temperature");
        assertEquals("Temperature (\u00b0F)", chart().getRenderer().chartTitle);
        // 20.75 °C × 1.8 + 32 = 69.35 °F.
        assertEquals(20.75 * 1.8 + 32, series().getY(0), 1e-9);
    }

    @Test
    public void belowZeroReadingsStayInsideTheAxis() throws Exception {
        // Replaces the readings of the second device of the first account with two negative
        // values.
        reseedPortal(accounts -> accounts.getJSONObject(0).getJSONArray("devices").getJSONObject(1)
                .getJSONObject("readings").put("temperature", new JSONArray("[[1764900000,-12.0],[1764907200,-4.0]]")));
        open(12, "temperature");
        // -12.6 is -12 × 1.05 and -3.8 is -4 × 0.95, so the padding widens the range outward for
        // negative values instead of pulling it inward.
        assertEquals(-12.6, chart().getRenderer().yAxisMin, 1e-9);
        assertEquals(-3.8, chart().getRenderer().yAxisMax, 1e-9);
    }

    @Test
    public void noReadingsDrawTheLastValueAndSaySo() throws Exception {
        // Device 12's humidity is expected to have nothing to chart. The fragment then shows the
        // error_sensor toast but still draws a one-point series.
        open(12, "humidity");
        assertEquals(activity.getString(R.string.error_sensor), ShadowToast.getTextOfLatestToast());
        assertEquals(1, series().getItemCount());
        assertNotEquals(null, chartView());
    }
}
