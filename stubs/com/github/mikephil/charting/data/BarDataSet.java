/* Replacement of MPAndroidChart's BarDataSet (no registry serves the library): bars and their spacing. */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet {

    public final List<BarEntry> entries;
    public float barSpace = 0.15f; // part of each x slot left empty beside the bar

    /**
     * The label is dropped here, while MPAndroidChart keeps it for the legend.
     */
    public BarDataSet(List<BarEntry> yVals, String label) { entries = yVals; }

    public void setBarSpacePercent(float percent) { barSpace = percent / 100f; }
}
