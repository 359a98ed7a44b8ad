/*
 * Stand-in for the chart library's chart renderer (the library is not served): a small working
 * replacement with only what the app calls. TimeChart reads the fields and GraphicalView zooms
 * through the axis ranges.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    public String chartTitle = "";
    public float chartTitleTextSize = 15;
    public Paint.Align yLabelsAlign = Paint.Align.CENTER;
    public float labelsTextSize = 10;
    public boolean antialiasing = true;
    public float pointSize = 3;
    public boolean showLegend = true;
    public boolean showGridX = false;
    public int yLabels = 5;
    public int xLabels = 5;
    public String xTitle = "";
    public float axisTitleTextSize = 12;
    public int[] margins = new int[]{20, 30, 10, 20};
    /**
     * Bounds start at 0 here; in AChartEngine unset bounds are computed from the data.
     */
    public double xAxisMin = 0;
    public double xAxisMax = 0;
    public double yAxisMin = 0;
    public double yAxisMax = 0;
    /**
     * Only stored: no view here draws zoom buttons, whereas AChartEngine's chart view draws its
     * own when this is set.
     */
    public boolean zoomButtonsVisible = false;
    public boolean externalZoomEnabled = false;
    public boolean applyBackgroundColor = false;
    public int marginsColor = 0;
    public int gridColor = Color.GRAY;
    public int axesColor = Color.LTGRAY;
    public int xLabelsColor = Color.LTGRAY;
    public int yLabelsColor = Color.LTGRAY;
    public final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();

    public void setChartTitle(String chartTitle) {
        this.chartTitle = chartTitle;
    }

    public void setChartTitleTextSize(float chartTitleTextSize) {
        this.chartTitleTextSize = chartTitleTextSize;
    }

    public void setYLabelsAlign(Paint.Align yLabelsAlign) {
        this.yLabelsAlign = yLabelsAlign;
    }

    public void setLabelsTextSize(float labelsTextSize) {
        this.labelsTextSize = labelsTextSize;
    }

    public void setAntialiasing(boolean antialiasing) {
        this.antialiasing = antialiasing;
    }

    public void setPointSize(float pointSize) {
        this.pointSize = pointSize;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setShowGridX(boolean showGridX) {
        this.showGridX = showGridX;
    }

    public void setYLabels(int yLabels) {
        this.yLabels = yLabels;
    }

    public void setXLabels(int xLabels) {
        this.xLabels = xLabels;
    }

    public void setXTitle(String xTitle) {
        this.xTitle = xTitle;
    }

    public void setAxisTitleTextSize(float axisTitleTextSize) {
        this.axisTitleTextSize = axisTitleTextSize;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public void setXAxisMin(double xAxisMin) {
        this.xAxisMin = xAxisMin;
    }

    public void setXAxisMax(double xAxisMax) {
        this.xAxisMax = xAxisMax;
    }

    public void setYAxisMin(double yAxisMin) {
        this.yAxisMin = yAxisMin;
    }

    public void setYAxisMax(double yAxisMax) {
        this.yAxisMax = yAxisMax;
    }

    public void setZoomButtonsVisible(boolean zoomButtonsVisible) {
        this.zoomButtonsVisible = zoomButtonsVisible;
    }

    public void setExternalZoomEnabled(boolean externalZoomEnabled) {
        this.externalZoomEnabled = externalZoomEnabled;
    }

    public void setApplyBackgroundColor(boolean applyBackgroundColor) {
        this.applyBackgroundColor = applyBackgroundColor;
    }

    public void setMarginsColor(int marginsColor) {
        this.marginsColor = marginsColor;
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }

    public void setAxesColor(int axesColor) {
        this.axesColor = axesColor;
    }

    public void setXLabelsColor(int xLabelsColor) {
        this.xLabelsColor = xLabelsColor;
    }

    /** Only one Y axis is drawn, so the scale is ignored. */
    public void setYLabelsColor(int scale, int yLabelsColor) {
        this.yLabelsColor = yLabelsColor;
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }
}
