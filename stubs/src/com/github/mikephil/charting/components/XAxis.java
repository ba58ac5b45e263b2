// Stand-in for the chart library, written for this app: the stand-in charts always draw the x
// labels at the bottom and no grid lines, so these settings do nothing.
package com.github.mikephil.charting.components;

public class XAxis {
    public enum XAxisPosition {
        BOTTOM
    }

    public void setPosition(XAxisPosition position) {
    }

    public void setDrawGridLines(boolean enabled) {
    }
}
