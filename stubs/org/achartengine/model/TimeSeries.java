/*
 * Stand-in for the chart library's time series (the library is not served): a small working
 * replacement with only what the app calls.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Points in time order of insertion: x is the time in milliseconds.
 */
public class TimeSeries {
    private final String title;
    private final List<double[]> points = new ArrayList<>();

    public TimeSeries(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void add(Date x, double y) {
        points.add(new double[]{x.getTime(), y});
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }

    public double getMinX() {
        return extreme(0, -1);
    }

    public double getMaxX() {
        return extreme(0, 1);
    }

    public double getMinY() {
        return extreme(1, -1);
    }

    public double getMaxY() {
        return extreme(1, 1);
    }

    /** The largest (sign 1) or smallest (sign -1) coordinate; 0 for an empty series. */
    private double extreme(int coordinate, int sign) {
        double result = points.isEmpty() ? 0 : points.get(0)[coordinate];
        for (double[] p : points) {
            if (Double.compare(p[coordinate], result) == sign) {
                result = p[coordinate];
            }
        }
        return result;
    }
}
