// Stand-in for the chart library, written for this app: an empty token that the charts pass to
// value formatters; nothing here reads it.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
