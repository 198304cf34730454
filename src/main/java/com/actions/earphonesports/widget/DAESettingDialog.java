/*
 * Shows a list of sound-effect switches and turns their states into one option byte sent to the
 * headset. The constructor reads the saved byte from preferences and unpacks it into eight flags
 * in mDaeChoose. Six of those flags are copied into mDaeshow, which holds the per-row switch
 * states. The built-in listener copies each switch change back to the matching flag in mDaeChoose.
 * Pressing OK packs mDaeChoose into a byte, saves it under the same preference key and passes it
 * to BluzManager.setDAEOption.
 */
package com.actions.earphonesports.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actions.earphonesports.R;
import com.actions.earphonesports.data.Preferences;
import com.actions.earphonesports.utils.Utils;
import com.actions.ibluz.manager.BluzManager;

import java.util.ArrayList;

public class DAESettingDialog extends AlertDialog
        implements DialogInterface.OnClickListener,
        AdapterView.OnItemClickListener {
    private static final String TAG = DAESettingDialog.class.getSimpleName();

    private ArrayList<String> mTitles;
    private EffectListAdapter mAdapter;
    private String[] effectType;
    private ListView mList;
    private Context mContext;
    private BluzManager mBluzManager;
    private OnItemSwitchCheckListener mOnItemSwitchCheckListener;

    /**
     * Indexed by list row position, not by option bit. Only entries 0 to 5 are ever filled from
     * the saved option; entries 6 and 7 stay false.
     */
    private boolean[] mDaeshow = new boolean[8];
    /**
     * Indexed by option bit position and packed into the byte on OK. This array is the one that
     * gets saved, while mDaeshow only drives what the switches display.
     */
    private boolean[] mDaeChoose = new boolean[8];

    public DAESettingDialog(Context context, BluzManager bluzManager) {
        super(context);

        mContext = context;
        mBluzManager = bluzManager;

        mList = new ListView(context);

        effectType = mContext.getResources().getStringArray(R.array.effect_types);
        // The stored value is read as an Object, turned into a String and parsed. With no saved
        // value the default 0 gives all eight flags false.
        int daeOptionValue = Integer.valueOf(Preferences.getPreferences(
                mContext, "key_dae_type",
                0).toString());

        boolean[] daeOption = Utils.LittleEndian.getBooleanArray((byte) daeOptionValue);
        // The unpacked array is copied in reverse, so mDaeChoose[0] takes daeOption[7] and
        // mDaeChoose[7] takes daeOption[0]. The loop needs daeOption to hold at least eight
        // entries.
        for(int i = 0; i < mDaeChoose.length; ++i) {
            mDaeChoose[i] = daeOption[daeOption.length - 1 - i];
        }

        // Switch rows map to option bits 0, 1, 4, 5, 6 and 7; bits 2 and 3 are always cleared
        mDaeshow[0] = mDaeChoose[0];
        mDaeshow[1] = mDaeChoose[1];
        mDaeshow[2] = mDaeChoose[4];
        mDaeshow[3] = mDaeChoose[5];
        mDaeshow[4] = mDaeChoose[6];
        mDaeshow[5] = mDaeChoose[7];

        // Keeps mDaeChoose in step with the switches. It is the default value of
        // mOnItemSwitchCheckListener, so replacing it through setEQItemCheckListener stops switch
        // changes from reaching the byte that OK saves.
        mOnItemSwitchCheckListener = new OnItemSwitchCheckListener() {
            @Override
            public void onItemCheck(int position, boolean isChecked) {
                switch (position){
                    case 0:
                        mDaeChoose[0] = isChecked;
                        break;
                    case 1:
                        mDaeChoose[1] = isChecked;
                        break;
                    case 2:
                        mDaeChoose[4] = isChecked;
                        break;
                    case 3:
                        mDaeChoose[5] = isChecked;
                        break;
                    case 4:
                        mDaeChoose[6] = isChecked;
                        break;
                    case 5:
                        mDaeChoose[7] = isChecked;
                        break;
                    default:
                        // Any row past 5 has no option bit, so a change there clears every flag
                        // instead.
                        mDaeChoose = new boolean[] {false, false, false, false, false, false, false, false};
                        break;
                }
                // These two flags are cleared after every switch change. A saved byte with them
                // set is therefore written back with them cleared once any switch is touched.
                mDaeChoose[2] = false;
                mDaeChoose[3] = false;
            }
        };
    }

    protected DAESettingDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The buttons, title, adapter and view are all set before super.onCreate. AlertDialog
        // builds its layout from them at that point.
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), this);
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(android.R.string.ok), this);
        setTitle(R.string.effect_title);
        mList.setOnItemClickListener(this);
        mAdapter = new EffectListAdapter();
        mList.setAdapter(mAdapter);
        setView(mList);
        super.onCreate(savedInstanceState);
    }

    public void setEQItemCheckListener(OnItemSwitchCheckListener listener){
        mOnItemSwitchCheckListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Example: only mDaeChoose[0] and mDaeChoose[1] are true. BitToByte turns them
                // into one int, which is stored as-is and sent cast to a byte.
                int option = Utils.LittleEndian.BitToByte(mDaeChoose);
                Preferences.setPreferences(mContext, "key_dae_type", option);
                mBluzManager.setDAEOption((byte) option);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    private class ListItemHolder {
        public TextView effectName;
        public SwitchButton EffectSwitch;
    }

    /**
     * Shows one row per entry of the effect_types array. getItem and getItemId return
     * placeholders, since rows are found by position only.
     */
    class EffectListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return effectType.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ListItemHolder itemHolder;
            // Uses the view-holder pattern. A new row caches its title and switch in its tag, and
            // a recycled row reuses them.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.eq_item, null);
                itemHolder = new ListItemHolder();
                itemHolder.effectName = (TextView) convertView
                        .findViewById(R.id.item_title);
                itemHolder.EffectSwitch = (SwitchButton) convertView
                        .findViewById(R.id.settingSwitch);
                convertView.setTag(itemHolder);
            } else {
                itemHolder = (ListItemHolder) convertView.getTag();
            }

            final ListItemHolder holder = itemHolder;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.EffectSwitch.toggle();
                }
            });
            itemHolder.effectName.setText(effectType[position]);
            // The listener is replaced before setChecked is called. Otherwise a recycled row's old
            // listener, tied to its earlier position, would fire and write the wrong flag.
            itemHolder.EffectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mDaeshow[position] = isChecked;
                    if (mOnItemSwitchCheckListener != null){
                        mOnItemSwitchCheckListener.onItemCheck(position, isChecked);
                    }
                }
            });
            // If this changes the switch, the new listener fires and writes the same value back.
            // The listener is also called with the unchanged state, which has no further effect.
            itemHolder.EffectSwitch.setChecked(mDaeshow[position]);
            return convertView;
        }
    }

    public interface OnItemSwitchCheckListener{
        void onItemCheck(int position, boolean isChecked);
    }
}
