// Stand-in for the chart library, written for this app: one bar, its stacked values (bottom
// first) at an x index; its plain value is their sum.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private final float[] mVals;

    public BarEntry(float[] vals, int xIndex) {
        super(sum(vals), xIndex, null);
        mVals = vals;
    }

    public float[] getVals() {
        return mVals;
    }

    private static float sum(float[] vals) {
        float total = 0;
        for (float val : vals) {
            total += val;
        }
        return total;
    }
}
