// Stand-in for the chart library, written for this app: a view drawing the bars and scatter
// circles of CombinedData on one scale, inside extra offsets given in dp.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;

import com.github.mikephil.charting.data.CombinedData;

public class CombinedChart extends BaseChart<CombinedData> {
    public CombinedChart(Context context) {
        super(context);
    }

    public void setExtraTopOffset(float offset) {
        mOffsetTop = offset;
    }

    public void setExtraLeftOffset(float offset) {
        mOffsetLeft = offset;
    }

    public void setExtraRightOffset(float offset) {
        mOffsetRight = offset;
    }

    public void setExtraBottomOffset(float offset) {
        mOffsetBottom = offset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CombinedData data = getData();
        if (data != null) {
            drawChart(canvas, data.getXVals(), data.getBarData(), data.getScatterData());
        }
    }
}
