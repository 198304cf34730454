package com.actions.earphonesports;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.actions.earphonesports.app.MainActivity;
import com.actions.earphonesports.data.Preferences;
import com.actions.earphonesports.data.User;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.Host;
import standin.earphone.EarphoneStandIn;

/**
 * Test helper: the app as the host starts it, with the earphone stand-in in discovery.
 */
public class TestApp {
    public static final String EARPHONE_ADDRESS = "00:11:22:33:44:55";
    public static EarphoneStandIn earphone;
    public static ActivityController<MainActivity> controller;

    /** Starts MainActivity; storedProfile is the state after a first run's Next. */
    public static MainActivity start(boolean storedProfile) throws Exception {
        // User is a process-wide singleton: each test reads its own stored profile.
        Field user = User.class.getDeclaredField("sUser");
        // Cleared before start, so the activity loads the profile from this test's preferences.
        user.setAccessible(true);
        user.set(null, null);
        // Added before the activity exists, so its discovery finds the earphone.
        earphone = Host.addEarphone("Sports Earphone", EARPHONE_ADDRESS);
        if (storedProfile) {
            // Stored before setup, which picks the first page from it.
            Preferences.setPreferences(RuntimeEnvironment.getApplication(), "key_init_personal_info", true);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        Host.discover();
        return controller.get();
    }

    /** Taps the row of the list at position and idles. */
    public static void tapRow(RecyclerView list, int position) {
        // Measured unspecified and laid out so the list binds its rows; otherwise no view holder
        // is found.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.idle();
    }

    /** The fragment shown under tag, or null. */
    public static Fragment shown(MainActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // An added but hidden fragment counts as not shown.
        return f != null && f.isVisible() ? f : null;
    }

    /** From Connect: taps the earphone and waits until the manager is ready and Sport shows. */
    public static MainActivity connect() throws Exception {
        // A stored profile makes Connect the first page.
        MainActivity activity = start(true);
        tapRow((RecyclerView) activity.findViewById(R.id.recycler_view), 0);
        if (!Host.waitFor(() -> shown(activity, "sport") != null, 10000)) {
            throw new AssertionError("Sport did not open");
        }
        return activity;
    }

    public static void stop() {
        // Some tests destroy the activity themselves.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        earphone.stop();
    }
}
