// Stand-in for the chart library, written for this app: the stand-in charts draw no y axis and
// scale the values themselves, so these settings do nothing.
package com.github.mikephil.charting.components;

public class YAxis {
    public void setEnabled(boolean enabled) {
    }

    public void setSpaceBottom(float percent) {
    }
}
