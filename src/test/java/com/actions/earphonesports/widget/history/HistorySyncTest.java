/*
 * Drives the app under Robolectric against HistoryServerStandIn and checks how sports sessions
 * move between the local SportsDataDao table and the server. A session is stored locally with item
 * id and user id -1 until the server accepts it, and then takes the server's values for both. Each
 * test seeds server users and records or local rows, starts the app through TestApp, and waits
 * with Host.waitFor for the background work to land before comparing the two sides. Once the app
 * is running, the tests touch the server's maps and lists only while holding the server's monitor.
 */
package com.actions.earphonesports.widget.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.actions.earphonesports.R;
import com.actions.earphonesports.TestApp;
import com.actions.earphonesports.app.MainActivity;
import com.actions.earphonesports.data.Preferences;
import com.actions.earphonesports.data.User;
import com.actions.earphonesports.data.history.HistorySportsData;
import com.actions.earphonesports.data.history.SportsDataDao;
import com.actions.earphonesports.data.history.UniqueCode;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import host.Host;
import standin.server.HistoryServerStandIn;

/**
 * History sync at the app's start and the online save at the end of a session, against the history
 * server stand-in on the app's configured address.
 */
@RunWith(RobolectricTestRunner.class)
public class HistorySyncTest {
    /**
     * Stays null in the test that runs with the server down, so tearDown checks it before
     * stopping.
     */
    private HistoryServerStandIn server;

    @After
    public void tearDown() {
        TestApp.stop();
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Opens a new SportsDataDao on the test application for each read or write; the tests rely on
     * it seeing the rows the app stores.
     */
    private static SportsDataDao dao() {
        return new SportsDataDao(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a session in the state the app leaves one no server has taken: item id and user id
     * -1, ten minutes long (600000 ms), with no heart rate.
     */
    private static HistorySportsData offline(long begin, int step) {
        HistorySportsData data = new HistorySportsData();
        data.itemId = -1;
        data.userId = -1;
        data.beginTime = begin;
        data.endTime = begin + 600000;
        data.step = step;
        data.heartRate = 0;
        return data;
    }

    private void startServer() {
        server = new HistoryServerStandIn(8765);
        server.start();
    }

    /** Taps start on Sport, walks, taps stop and waits until the session is stored here. */
    private static HistorySportsData walkSession(MainActivity activity, int steps) {
        // The same button starts and stops recording; the first click must show sports on at the
        // earphone before any steps are walked.
        activity.findViewById(R.id.button_start_record).performClick();
        assertTrue("sports on", Host.waitFor(() -> TestApp.earphone.sportsOn, 10000));
        TestApp.earphone.walk(steps);
        // Steps must reach the activity before the stop click, or the stored session could hold
        // fewer steps.
        assertTrue("steps shown", Host.waitFor(() -> activity.getSportsData().step == steps, 10000));
        activity.findViewById(R.id.button_start_record).performClick();
        // Expects the table to be empty before the session, so one row means this session; that
        // row is returned.
        assertTrue("session stored", Host.waitFor(() -> dao().queryForAll().size() == 1, 15000));
        return dao().queryForAll().get(0);
    }

    @Test
    public void startUploadsOfflineRecordsAndDownloadsTheUsersServerRecords() throws Exception {
        startServer();
        // Times are relative to now, so the records have distinct begin times: the server's record
        // two hours back, the offline ones one hour and half an hour back.
        long now = System.currentTimeMillis();
        // This install's account, made on an earlier start under that start's code and stored
        // here, exists on the server with one record made elsewhere.
        server.users.put("code of an earlier start", 1);
        // The start is expected to keep this stored user id 1, as the checks after the wait show.
        Preferences.setPreferences(RuntimeEnvironment.getApplication(), "key_user_id", 1);
        JsonObject remote = new JsonObject();
        remote.addProperty("userId", 1);
        remote.addProperty("beginTime", now - 7200000);
        remote.addProperty("endTime", now - 6600000);
        remote.addProperty("step", 300);
        remote.addProperty("heartRate", 0);
        remote.addProperty("itemId", 50);
        server.records.add(remote);
        // Another user's record stays on the server.
        server.users.put("AA:AA:AA:AA:AA:AA", 2);
        // deepCopy leaves the first record as it is while the copy gets user 2 and item 51.
        JsonObject other = remote.deepCopy();
        other.addProperty("userId", 2);
        other.addProperty("itemId", 51);
        server.records.add(other);
        // Two sessions stopped while offline.
        dao().add(offline(now - 3600000, 1000));
        dao().add(offline(now - 1800000, 2000));

        TestApp.start(true);
        Application app = RuntimeEnvironment.getApplication();
        // Three rows: the two offline sessions plus user 1's server record; user 2's record is not
        // downloaded.
        assertTrue("server record downloaded", Host.waitFor(() -> dao().queryForAll().size() == 3, 10000));
        assertEquals(1, User.getInstance(app).userId);
        assertEquals(1, Preferences.getPreferences(app, "key_user_id", -1));

        List<HistorySportsData> local = dao().queryForAll();
        assertEquals(3, local.size());
        // The downloaded record is expected first, with its server item id 50 and 300 steps.
        assertEquals(300, (int) local.get(0).step);
        assertEquals(50, (int) local.get(0).itemId);
        synchronized (server) {
            // The server holds the two seeded records at 0 and 1 and the two uploads after them:
            // for i = 1 the record at 2 has 1000 steps, for i = 2 the record at 3 has 2000, and
            // the local row at the same i carries the item id the server gave it.
            assertEquals(4, server.records.size());
            for (int i = 1; i < 3; i++) {
                JsonObject stored = server.records.get(i + 1);
                assertEquals(1000 * i, stored.get("step").getAsInt());
                assertEquals(1, stored.get("userId").getAsInt());
                assertEquals(stored.get("itemId").getAsInt(), (int) local.get(i).itemId);
                assertEquals(1, (int) local.get(i).userId);
            }
        }
        // After the upload, no local row is left without a server item id.
        assertEquals(0, dao().queryForNoServerIdItems().size());

        // Where the platform hides the adapter address, each install's code is its own.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:00:00:00");
        // Each code is serialized with Gson and compared by its uniqueCode field.
        Gson gson = new Gson();
        assertNotEquals(gson.toJsonTree(new UniqueCode()).getAsJsonObject().get("uniqueCode"),
                gson.toJsonTree(new UniqueCode()).getAsJsonObject().get("uniqueCode"));
    }

    @Test
    public void sessionStoppedOnlineAfterAnOfflineStartIsSavedOnTheServerAndHereWithTheServersId() throws Exception {
        startServer();
        // Synced on an earlier start (user id stored), this start is offline and the network comes on later.
        server.users.put(Host.PHONE_ADDRESS, 1);
        Application app = RuntimeEnvironment.getApplication();
        Preferences.setPreferences(app, "key_user_id", 1);
        HistorySportsDataServer.getInstance().setServerUrl(null);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the shadow's current network info so it can be restored after the offline connect.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        // With no active network the app connects offline and syncs nothing at start.
        network.setActiveNetworkInfo(null);
        MainActivity activity = TestApp.connect();
        network.setActiveNetworkInfo(online);
        // The broadcast lets the app notice the restored network; the wait confirms it through
        // isNetworkConnected.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Host.waitFor(activity::isNetworkConnected, 10000));

        HistorySportsData saved = walkSession(activity, 120);
        JsonObject stored;
        synchronized (server) {
            // No records were seeded, so the only one on the server is this session; the local row
            // must carry its item id and the same begin time.
            assertEquals(1, server.records.size());
            stored = server.records.get(0);
        }
        assertEquals(120, stored.get("step").getAsInt());
        assertEquals(1, stored.get("userId").getAsInt());
        assertEquals(stored.get("itemId").getAsInt(), (int) saved.itemId);
        assertEquals(120, (int) saved.step);
        assertEquals(stored.get("beginTime").getAsLong(), (long) saved.beginTime);
    }

    @Test
    public void serverDownTheAppStartsAndTheSessionIsSavedUnsynced() throws Exception {
        // No server is started in this test, so the app's requests to it fail.
        MainActivity activity = TestApp.connect();

        HistorySportsData saved = walkSession(activity, 80);
        assertEquals(80, (int) saved.step);
        // Item id stays -1 and no user id is stored, so the session remains marked as not yet on
        // the server.
        assertEquals(-1, (int) saved.itemId);
        assertEquals(-1, Preferences.getPreferences(activity, "key_user_id", -1));
    }

    @Test
    public void errorMessageFromTheServerLeavesTheSessionUnsynced() throws Exception {
        startServer();
        MainActivity activity = TestApp.connect();
        // Waits until the start's sync has given this install user id 1 before the server forgets
        // the user.
        assertTrue(Host.waitFor(() -> activity.getSportsData().userInfo.userId == 1, 10000));
        // The server no longer knows this user: the save is answered "unknown user 1".
        synchronized (server) {
            server.users.clear();
        }

        HistorySportsData saved = walkSession(activity, 60);
        assertEquals(60, (int) saved.step);
        // The error answer leaves item id -1, and nothing is added on the server.
        assertEquals(-1, (int) saved.itemId);
        synchronized (server) {
            assertEquals(0, server.records.size());
        }
    }
}
