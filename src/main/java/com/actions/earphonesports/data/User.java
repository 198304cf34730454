/*
 * Profile of the current user, read from stored preferences with defaults of id -1, male, height
 * 170, weight 60 and stride 70. getInstance builds it on the first call and returns that same
 * object afterwards; the context matters only on that first call.
 */
package com.actions.earphonesports.data;

import android.content.Context;

/**
 * User information
 */
public class User {

    public enum Sex {
        MALE,
        FEMALE
    }

    public int userId;

    public Sex sex;

    public int height;

    public int weight;

    public int stepWidth;


    private static User sUser;


    private User(Context context) {
        userId = (int) Preferences.getPreferences(context, "key_user_id", -1);
        // A stored 0 means male, and any other value means female.
        sex = ((int) Preferences.getPreferences(context, "key_user_sex", 0) == 0) ? Sex.MALE : Sex.FEMALE;
        height = (int) Preferences.getPreferences(context, "key_user_height", 170);
        weight = (int) Preferences.getPreferences(context, "key_user_weight", 60);
        stepWidth = (int) Preferences.getPreferences(context, "key_user_step_width", 70);
    }

    public static User getInstance(Context context) {
        if (sUser == null) {
            synchronized (User.class) {
                if (sUser == null) {
                    sUser = new User(context);
                }
            }
        }
        return sUser;
    }

}
