/* Replacement of MPAndroidChart's Legend (no registry serves the library): the chart here draws no legend. */
package com.github.mikephil.charting.components;

public class Legend {

    public void setEnabled(boolean enabled) { }
}
