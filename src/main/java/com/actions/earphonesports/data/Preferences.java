/*
 * Stores and reads app settings in one private SharedPreferences file. The typed getter or putter
 * is chosen from the runtime class of the default or value passed in. A key must always be written
 * and read with the same boxed type: storing Integer 5 and reading it with default 5L asks for a
 * long from an int entry and fails.
 */
package com.actions.earphonesports.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value settings of the app, kept in one SharedPreferences file. The type of a value is the
 * type of the default passed in (Integer, Boolean, Long, Float, otherwise String).
 */
public class Preferences {
    private static final String PREFERENCES_NAME = "earphonesports";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static Object getPreferences(Context context, String key, Object defaultValue) {
        SharedPreferences sp = getSharedPreferences(context);
        // Integer, Boolean, Long and Float are checked in turn. A null default ends at the String
        // read and returns the stored string or null.
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        return sp.getString(key, (String) defaultValue);
    }

    public static void setPreferences(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // Any value that is not one of the four boxed types is cast to String, so only those five
        // types can be stored.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.apply();
    }
}
