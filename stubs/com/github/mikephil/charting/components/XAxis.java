/* Replacement of MPAndroidChart's XAxis (no registry serves the library): which x labels a BarChart draws. */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    /** Labels are always drawn under the bars. */
    public enum XAxisPosition { BOTTOM }

    public int space = 4; // least room between labels, in characters, while skip is -1 (not set)
    public int skip = -1; // draw every (skip + 1)-th label

    public void setPosition(XAxisPosition position) { }

    public void setSpaceBetweenLabels(int characters) { space = characters; }

    public void setLabelsToSkip(int count) { skip = count; }
}
