/*
 * Replacement of MPAndroidChart's BarData (no registry serves the library): x labels and bar sets.
 * The chart here draws no values above the bars and takes no touches, so three setters do nothing.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData {

    public final List<String> xVals;
    public final List<BarDataSet> dataSets;

    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public void setValueTextSize(float size) { }

    public void setHighlightEnabled(boolean enabled) { }

    public void setDrawValues(boolean enabled) { }
}
