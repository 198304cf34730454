package com.actions.earphonesports.data.history;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import java.util.UUID;

public class UniqueCode {
    private static final String TAG = UniqueCode.class.getSimpleName();

    private String uniqueCode;
    private static UniqueCode sUniqueCode = new UniqueCode();

    public UniqueCode() {
        // The Bluetooth adapter address is read once when the class loads; getDefaultAdapter
        // returns null on devices without Bluetooth, which makes this throw.
        uniqueCode = BluetoothAdapter.getDefaultAdapter().getAddress();
        // Current platforms give every app the same placeholder address, so this install takes a
        // random code; the user id that the server gives for it is stored and asked only once.
        if ("02:00:00:00:00:00".equals(uniqueCode)) {
            uniqueCode = UUID.randomUUID().toString();
        }
        Log.d(TAG, "UniqueCode:" + uniqueCode);
    }

    public static UniqueCode getInstance() {
        return sUniqueCode;
    }


}
