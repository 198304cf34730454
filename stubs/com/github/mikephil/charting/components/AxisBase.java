/* Replacement of MPAndroidChart's AxisBase (no registry serves the library): line switches of an axis. */
package com.github.mikephil.charting.components;

public class AxisBase {

    public boolean drawGridLines = true;
    public boolean drawAxisLine = true;

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }

    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }
}
