// Stand-in for the chart library, written for this app: the stand-in charts draw no legend, so
// enabling it does nothing.
package com.github.mikephil.charting.components;

public class Legend {
    public void setEnabled(boolean enabled) {
    }
}
