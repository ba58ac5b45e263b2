// Stand-in for the chart library, written for this app: only holds the marker shape enum, since
// the app draws its scatter markers through CombinedChart.
package com.github.mikephil.charting.charts;

public final class ScatterChart {
    public enum ScatterShape {
        CIRCLE
    }
}
