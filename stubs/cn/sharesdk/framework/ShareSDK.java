/*
 * Stand-in for ShareSDK's ShareSDK (a sharing service; plain, no registry serves it): the share
 * sheet of OnekeyShare needs nothing started or stopped, so both calls only log.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

public class ShareSDK {

    private static final String TAG = "ShareSDK";

    public static void initSDK(Context context) {
        Log.d(TAG, "initSDK");
    }

    public static void stopSDK(Context context) {
        Log.d(TAG, "stopSDK");
    }
}
