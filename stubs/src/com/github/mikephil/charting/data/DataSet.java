// Stand-in for the chart library, written for this app: what bar and scatter data sets share,
// their entries, label, colours and value label settings.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

abstract class DataSet<T extends Entry> {
    private final List<T> mYVals;
    private final String mLabel;
    int[] mColors = {Color.rgb(0x80, 0xCB, 0xC4)};
    ValueFormatter mValueFormatter;
    private boolean mDrawValues = true;
    private float mValueTextSize = 10f;

    DataSet(List<T> yVals, String label) {
        mYVals = yVals;
        mLabel = label;
    }

    public List<T> getYVals() {
        return mYVals;
    }

    public void setColor(int color) {
        mColors = new int[]{color};
    }

    /** Returns the colour for stack slot or entry {@code index}, cycling through the colours. */
    public int getColor(int index) {
        return mColors[index % mColors.length];
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    /** Sets the value label size in dp. */
    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }

    /** Returns the formatter for value labels, or null for the chart's default. */
    public ValueFormatter getValueFormatter() {
        return mValueFormatter;
    }
}
