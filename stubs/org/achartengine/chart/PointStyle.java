/*
 * Stand-in for the chart library's point styles (the library is not served): a small working
 * replacement with only what the app calls.
 */
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
