// Stand-in for the chart library, written for this app: x labels shared by one bar data and one
// scatter data drawn on the same chart.
package com.github.mikephil.charting.data;

import java.util.List;

public class CombinedData {
    private final List<String> mXVals;
    private BarData mBarData;
    private ScatterData mScatterData;

    public CombinedData(List<String> xVals) {
        mXVals = xVals;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public void setData(BarData data) {
        mBarData = data;
    }

    public BarData getBarData() {
        return mBarData;
    }

    public void setData(ScatterData data) {
        mScatterData = data;
    }

    public ScatterData getScatterData() {
        return mScatterData;
    }
}
