// Stand-in for the chart library, written for this app: bar data sets with their x labels (none
// when used inside CombinedData, which brings its own).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class BarData extends ChartData<BarDataSet> {
    public BarData() {
        super(new ArrayList<String>());
    }

    public BarData(List<String> xVals) {
        super(xVals);
    }

    /** Sets the formatter of the data sets added so far. */
    public void setValueFormatter(ValueFormatter formatter) {
        for (BarDataSet dataSet : getDataSets()) {
            dataSet.mValueFormatter = formatter;
        }
    }
}
