// Stand-in for the chart library, written for this app: a view drawing BarData as one column of
// stacked bars per x label, with value labels above the bars.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends BaseChart<BarData> {
    public BarChart(Context context) {
        super(context);
    }

    /** Ignored: no shadow is drawn. */
    public void setDrawBarShadow(boolean enabled) {
    }

    /** Ignored: values are always drawn above the bars. */
    public void setDrawValueAboveBar(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        BarData data = getData();
        if (data != null) {
            drawChart(canvas, data.getXVals(), data, null);
        }
    }
}
