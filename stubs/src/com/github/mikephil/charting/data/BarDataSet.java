// Stand-in for the chart library, written for this app: bar entries with one colour per stack
// slot and the gap between bars.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {
    private float mBarSpace = 0.15f;

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    public void setColors(int[] colors) {
        mColors = colors;
    }

    /** Sets the gap between bars as a percentage of the column width. */
    public void setBarSpacePercent(float percent) {
        mBarSpace = percent / 100f;
    }

    /** Returns the gap between bars as a fraction of the column width. */
    public float getBarSpace() {
        return mBarSpace;
    }

    public Typeface getValueTypeface() {
        return Typeface.DEFAULT;
    }
}
