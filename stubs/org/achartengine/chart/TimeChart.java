/*
 * Stand-in for the chart library's time chart (the library is not served): a small working
 * replacement with only what the app calls. It draws the dataset as lines with points over a
 * time axis, as the renderer's settings say.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeChart {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    /**
     * A fixed default pattern; AChartEngine's TimeChart picks a pattern from the shown time span
     * when none is set.
     */
    private String dateFormat = "h:mm a";

    public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return renderer;
    }

    /** The pattern of the time labels; a "\n" in it splits a label into lines. */
    public void setDateFormat(String format) {
        dateFormat = format;
    }

    /**
     * Draws the chart into the rectangle at (x, y) of the given size.
     */
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        XYMultipleSeriesRenderer r = renderer;
        paint.setAntiAlias(r.antialiasing);
        // margins are top, left, bottom, right
        float left = x + r.margins[1];
        float top = y + r.margins[0] + (r.chartTitle.isEmpty() ? 0 : r.chartTitleTextSize * 1.5f);
        float right = x + width - r.margins[3];
        float bottom = y + height - r.margins[2];
        double minX = r.xAxisMin;
        // The scale comes only from the renderer's bounds, never from the data, unlike
        // AChartEngine, which fills in unset bounds from the series.
        double spanX = r.xAxisMax > minX ? r.xAxisMax - minX : 1;
        double minY = r.yAxisMin;
        double spanY = r.yAxisMax > minY ? r.yAxisMax - minY : 1;

        if (r.applyBackgroundColor) {
            paint.setColor(r.marginsColor);
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
        paint.setColor(r.axesColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(r.chartTitleTextSize);
        canvas.drawText(r.chartTitle, x + width / 2f, y + r.margins[0] + r.chartTitleTextSize, paint);

        paint.setTextSize(r.labelsTextSize);
        SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        for (int i = 0; i <= r.xLabels; i++) {
            double value = minX + spanX * i / Math.max(1, r.xLabels);
            float px = (float) (left + (value - minX) / spanX * (right - left));
            if (r.showGridX) {
                paint.setColor(r.gridColor);
                canvas.drawLine(px, top, px, bottom, paint);
            }
            paint.setColor(r.xLabelsColor);
            String[] lines = format.format(new Date((long) value)).split("\n");
            for (int j = 0; j < lines.length; j++) {
                canvas.drawText(lines[j], px, bottom + r.labelsTextSize * (j + 1.2f), paint);
            }
        }
        paint.setColor(r.yLabelsColor);
        paint.setTextAlign(r.yLabelsAlign);
        float labelX = r.yLabelsAlign == Paint.Align.RIGHT ? left - 4 : r.yLabelsAlign == Paint.Align.LEFT ? x + 4 : (x + left) / 2;
        for (int i = 0; i <= r.yLabels; i++) {
            double value = minY + spanY * i / Math.max(1, r.yLabels);
            float py = (float) (bottom - (value - minY) / spanY * (bottom - top));
            canvas.drawText(String.format(Locale.ENGLISH, "%.1f", value), labelX, py + r.labelsTextSize / 3, paint);
        }
        paint.setColor(r.axesColor);
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(r.axisTitleTextSize);
        // The title's last line sits at the bottom edge; leading blank lines only push it down.
        String[] titleLines = r.xTitle.trim().split("\n");
        for (int i = 0; i < titleLines.length; i++) {
            canvas.drawText(titleLines[i], (left + right) / 2, y + height - 4 - r.axisTitleTextSize * (titleLines.length - 1 - i), paint);
        }

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int s = 0; s < dataset.getSeries().size() && s < r.seriesRenderers.size(); s++) {
            TimeSeries series = dataset.getSeries().get(s);
            XYSeriesRenderer sr = r.seriesRenderers.get(s);
            paint.setColor(sr.color);
            float lastX = 0, lastY = 0;
            for (int i = 0; i < series.getItemCount(); i++) {
                float px = (float) (left + (series.getX(i) - minX) / spanX * (right - left));
                float py = (float) (bottom - (series.getY(i) - minY) / spanY * (bottom - top));
                paint.setStyle(Paint.Style.STROKE);
                if (i > 0) {
                    paint.setStrokeWidth(sr.lineWidth);
                    canvas.drawLine(lastX, lastY, px, py, paint);
                }
                if (sr.pointStyle == PointStyle.CIRCLE) {
                    paint.setStrokeWidth(sr.pointStrokeWidth);
                    paint.setStyle(sr.fillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
                    canvas.drawCircle(px, py, r.pointSize, paint);
                }
                lastX = px;
                lastY = py;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
        }
        canvas.restore();
        if (r.showLegend) {
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(r.labelsTextSize);
            for (int s = 0; s < dataset.getSeries().size() && s < r.seriesRenderers.size(); s++) {
                paint.setColor(r.seriesRenderers.get(s).color);
                canvas.drawText(dataset.getSeries().get(s).getTitle(), left + s * width / 4f, y + height - 4, paint);
            }
        }
    }
}
