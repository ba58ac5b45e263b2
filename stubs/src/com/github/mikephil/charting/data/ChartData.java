// Stand-in for the chart library, written for this app: what bar and scatter data share, the x
// labels and the list of data sets.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

abstract class ChartData<T extends DataSet<?>> {
    private final List<String> mXVals;
    private final List<T> mDataSets = new ArrayList<>();

    ChartData(List<String> xVals) {
        mXVals = xVals;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public void addDataSet(T dataSet) {
        mDataSets.add(dataSet);
    }

    /** Sets the draw-values flag of the data sets added so far. */
    public void setDrawValues(boolean enabled) {
        for (T dataSet : mDataSets) {
            dataSet.setDrawValues(enabled);
        }
    }
}
