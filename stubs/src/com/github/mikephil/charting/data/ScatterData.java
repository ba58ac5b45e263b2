// Stand-in for the chart library, written for this app: scatter data sets for CombinedData.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class ScatterData extends ChartData<ScatterDataSet> {
    public ScatterData() {
        super(new ArrayList<String>());
    }
}
