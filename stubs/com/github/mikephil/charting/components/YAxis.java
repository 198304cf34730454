/* Replacement of MPAndroidChart's YAxis (no registry serves the library): a BarChart's left or right axis. */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
