/*
 * Maps a screen tag string to a new fragment instance, creating a fresh object on every call. The
 * public tag constants are the keys callers pass, as ConnectFragment does with FRAGMENT_SPORT. A
 * tag matching no constant returns null, and a null tag throws because tag.equals is called on it.
 */
package com.actions.earphonesports.fragment;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.actions.earphonesports.fragment.history.AllHistoryFragment;
import com.actions.earphonesports.fragment.history.MonthHistoryFragment;
import com.actions.earphonesports.fragment.history.TodayHistoryFragment;

public class FragmentFactory {
    public static final String TAG = FragmentFactory.class.getSimpleName();

    public static final String FRAGMENT_CONNECT = "connect";
    public static final String FRAGMENT_SPORT = "sport";
    public static final String FRAGMENT_HISTORY = "history";
    public static final String FRAGMENT_PERSONAL = "personal";
    public static final String FRAGMENT_CARDMUSIC = "cardmusic";
    public static final String FRAGMENT_HISTORY_TODAY = "history_today";
    public static final String FRAGMENT_HISTORY_MONTH = "history_month";
    public static final String FRAGMENT_HISTORY_ALL = "history_all";

    public static Fragment createFragment(String tag) {
        Log.d(TAG, "createFragment:" + tag);
        // Stays null when no branch matches, so callers must handle a null result for unknown
        // tags.
        Fragment f = null;
        if (tag.equals(FRAGMENT_SPORT)) {
            f = new SportsFragment();
        }
        else if(tag.equals(FRAGMENT_CONNECT)){
            f = new ConnectFragment();
        }
        else if(tag.equals(FRAGMENT_PERSONAL)){
            f = new PersonalFragment();
        }
        else if(tag.equals(FRAGMENT_HISTORY)){
            f = new HistoryFragment();
        }
        else if(tag.equals(FRAGMENT_CARDMUSIC)){
            f = new CardMusicFragment();
        }
        else if(tag.equals(FRAGMENT_HISTORY_TODAY)){
            f = new TodayHistoryFragment();
        }
        else if(tag.equals(FRAGMENT_HISTORY_MONTH)){
            f = new MonthHistoryFragment();
        }
        else if(tag.equals(FRAGMENT_HISTORY_ALL)){
            f = new AllHistoryFragment();
        }
        return f;
    }
}
