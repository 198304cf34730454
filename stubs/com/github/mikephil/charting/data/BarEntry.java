/* Replacement of MPAndroidChart's BarEntry (no registry serves the library): a bar's value and x index. */
package com.github.mikephil.charting.data;

public class BarEntry {

    public final float val;
    public final int xIndex;

    public BarEntry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }
}
