package com.actions.earphonesports.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.actions.earphonesports.R;

public class Utils {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no active network.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Centimetres to kilometres with two decimals, e.g. 70000 gives "0.70 km".
     */
    public static String transformDistanceToString(Context context, int distance) {
        // String.format uses the default locale, so the decimal separator can be a comma.
        return String.format("%.2f", distance / 100000.0) + context.getString(R.string.distance_unit);
    }

    /**
     * Seconds to HH:MM:SS, e.g. 3725 gives "01:02:05".
     */
    public static String transformTimeToString(int seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    public static class LittleEndian {

        /**
         * The eight bits of b, bit 7 first: array[0] is bit 7 and array[7] is bit 0.
         */
        public static boolean[] getBooleanArray(byte b) {
            boolean[] array = new boolean[8];
            for (int i = 0; i < 8; i++) {
                // For example, 5 (00000101) gives true only at array[5] and array[7].
                array[i] = ((b >> (7 - i)) & 1) == 1;
            }
            return array;
        }

        /**
         * Packs the flags into one byte, flag i as bit i.
         */
        public static byte BitToByte(boolean[] bits) {
            // The order is the reverse of getBooleanArray, where array[0] is bit 7. For example,
            // {true, false, true} gives 5, and flags past the eighth are lost in the cast.
            int value = 0;
            for (int i = 0; i < bits.length; i++) {
                if (bits[i]) {
                    value |= 1 << i;
                }
            }
            return (byte) value;
        }
    }
}
