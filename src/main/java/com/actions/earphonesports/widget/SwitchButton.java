package com.actions.earphonesports.widget;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * The on / off switch of the effect rows (layout eq_item); a plain appcompat switch, whose thumb
 * and track fit the row's small size on every Android version.
 */
public class SwitchButton extends SwitchCompat {

    /**
     * Only the layout constructor exists, so this switch is made from XML only.
     */
    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
