/*
 * Builds a dialog in code, with a number picker above an OK button. The caller sets the range with
 * setPickerRange and then the start value with setPickValue. A click on OK passes the picker's
 * value to the listener, if one is set, and closes the dialog. For the sex type the range is
 * labelled with two strings, so it can span at most two values, such as 0 to 1.
 */
package com.actions.earphonesports.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.actions.earphonesports.R;

/**
 * A dialog with one number picker over a range and an OK button that reports the picked value.
 * For the sex dialog (type 0) the values 0 and 1 are shown as the man and woman strings.
 */
public class PickerDialog extends Dialog {
    private static final String TAG = PickerDialog.class.getSimpleName();
    private static final int DIALOG_TYPE_SEX = 0;

    private int mDialogType;
    private NumberPicker mNumberPicker;
    private OnNumberSelectedListener mOnNumberSelectedListener;

    public PickerDialog(Context context, int dialogType) {
        super(context);
        mDialogType = dialogType;

        mNumberPicker = new NumberPicker(context);
        // Blocks focus on the picker's text field, so the soft keyboard does not open and values
        // are chosen by scrolling.
        mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        Button okButton = new Button(context);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onNumberSelected:" + mNumberPicker.getValue());
                if (mOnNumberSelectedListener != null) {
                    mOnNumberSelectedListener.onNumberSelected(mNumberPicker.getValue());
                }
                dismiss();
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mNumberPicker, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(okButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    public void setPickerRange(int min, int max) {
        // The old labels are cleared first, so a change of range never has to match a label array
        // of the earlier size.
        mNumberPicker.setDisplayedValues(null);
        mNumberPicker.setMinValue(min);
        mNumberPicker.setMaxValue(max);
        if (mDialogType == DIALOG_TYPE_SEX) {
            mNumberPicker.setDisplayedValues(new String[] {
                    getContext().getString(R.string.fragment_person_info_sex_info_man),
                    getContext().getString(R.string.fragment_person_info_sex_info_woman)
            });
        }
    }

    public void setPickValue(int value) {
        // Call this after setPickerRange, because the value is taken against the picker's current
        // min and max.
        mNumberPicker.setValue(value);
    }

    public void setOnNumberSelectedListener(OnNumberSelectedListener listener) {
        mOnNumberSelectedListener = listener;
    }

    public interface OnNumberSelectedListener {
        void onNumberSelected(int value);
    }
}
