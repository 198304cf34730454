/*
 * Wraps a single-choice AlertDialog of EQ types from array_eq_type. The checked item starts from
 * the "key_dae_mode" preference. Picking an item sends its index to BluzManager.setDAEEQMode and
 * closes the dialog. Once dismiss() is called the dialog is dropped, so show() does nothing after
 * that.
 */
package com.actions.earphonesports.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.actions.earphonesports.R;
import com.actions.earphonesports.data.Preferences;
import com.actions.ibluz.manager.BluzManager;

public class EQDialog {
    private static final String TAG = EQDialog.class.getSimpleName();
    private AlertDialog mAlertDialog;
    private Context mContext;
    private BluzManager mBluzManager;
    private int selected = 0;
    private int mEQMode = 0;
    private String[] mEQType;

    public EQDialog(Context context, BluzManager bluzManager){
        mContext = context;
        mEQType = mContext.getResources().getStringArray(R.array.array_eq_type);
        mBluzManager = bluzManager;
        // The stored preference must be an Integer, because the returned Object is cast straight
        // to int.
        selected = (int)Preferences.getPreferences(mContext, "key_dae_mode", 0);
        mAlertDialog = new AlertDialog.Builder(mContext).setTitle(R.string.eq_title).setSingleChoiceItems(mEQType, selected,new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selected = which;
                mBluzManager.setDAEEQMode(selected);
                // Closing here does not null the field, so show() can open the dialog again.
                mAlertDialog.dismiss();
            }
        }).create();
    }

    public void show(){
        if (mAlertDialog != null){
            mAlertDialog.show();
        }
    }

    public boolean isShowing(){
        return mAlertDialog != null && mAlertDialog.isShowing();
    }

    /**
     * Only updates the field. The dialog built in the constructor keeps its original checked item.
     */
    public void setSelected(int item){
        selected = item;
    }

    public void dismiss(){
        if (mAlertDialog != null){
            mAlertDialog.dismiss();
            // After this, show() does nothing and isShowing() returns false for the life of this
            // object.
            mAlertDialog = null;
        }
    }
}
