package com.actions.ibluz.factory;

import android.content.Context;

public class BluzDeviceFactory {

    /**
     * A new connector on every call; release() it when done.
     */
    public static IBluzDevice getDevice(Context context) {
        // Each call registers a receiver and starts a thread. A connector that is never released
        // keeps both.
        return new BluzDevice(context);
    }
}
