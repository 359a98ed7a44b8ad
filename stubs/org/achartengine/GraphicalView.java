/*
 * Stand-in for the chart library's chart view (the library is not served): a small working
 * replacement with only what the app calls.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.TimeChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Draws a chart over its whole size. With external zoom enabled in the renderer, zoomIn and
 * zoomOut narrow or widen both axis ranges about their centres, and zoomReset restores them.
 */
public class GraphicalView extends View {
    private static final double ZOOM_RATE = 1.5;

    private final TimeChart chart;
    private final Paint paint = new Paint();
    private final double[] initialRange;

    public GraphicalView(Context context, TimeChart chart) {
        super(context);
        this.chart = chart;
        XYMultipleSeriesRenderer r = chart.getRenderer();
        initialRange = new double[]{r.xAxisMin, r.xAxisMax, r.yAxisMin, r.yAxisMax};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
    }

    public void zoomIn() {
        zoom(1 / ZOOM_RATE);
    }

    public void zoomOut() {
        zoom(ZOOM_RATE);
    }

    public void zoomReset() {
        setRange(initialRange);
    }

    private void zoom(double factor) {
        XYMultipleSeriesRenderer r = chart.getRenderer();
        double cx = (r.xAxisMin + r.xAxisMax) / 2, hx = (r.xAxisMax - r.xAxisMin) / 2 * factor;
        double cy = (r.yAxisMin + r.yAxisMax) / 2, hy = (r.yAxisMax - r.yAxisMin) / 2 * factor;
        setRange(new double[]{cx - hx, cx + hx, cy - hy, cy + hy});
    }

    private void setRange(double[] range) {
        XYMultipleSeriesRenderer r = chart.getRenderer();
        if (r.externalZoomEnabled) {
            r.setXAxisMin(range[0]);
            r.setXAxisMax(range[1]);
            r.setYAxisMin(range[2]);
            r.setYAxisMax(range[3]);
            invalidate();
        }
    }
}
