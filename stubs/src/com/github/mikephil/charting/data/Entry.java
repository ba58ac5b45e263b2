// Stand-in for the chart library, written for this app: one chart point, a value at an x index
// with an optional object attached by the caller.
package com.github.mikephil.charting.data;

public class Entry {
    private final float mVal;
    private final int mXIndex;
    private final Object mData;

    public Entry(float val, int xIndex, Object data) {
        mVal = val;
        mXIndex = xIndex;
        mData = data;
    }

    public float getVal() {
        return mVal;
    }

    public int getXIndex() {
        return mXIndex;
    }

    public Object getData() {
        return mData;
    }
}
