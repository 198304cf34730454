package com.actions.earphonesports.data.history;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

public class UniqueCode {
    private static final String TAG = UniqueCode.class.getSimpleName();

    private String uniqueCode;
    private static UniqueCode sUniqueCode = new UniqueCode();

    public UniqueCode() {
        // The Bluetooth adapter address is read once when the class loads; getDefaultAdapter
        // returns null on devices without Bluetooth, which makes this throw.
        uniqueCode = BluetoothAdapter.getDefaultAdapter().getAddress();
        Log.d(TAG, "UniqueCode:" + uniqueCode);
    }

    public static UniqueCode getInstance() {
        return sUniqueCode;
    }


}
