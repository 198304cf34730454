/*
 * Exercises MainActivity against the EarphoneStandIn that TestApp joins, first page by page and
 * then the rules behind the pages; each test starts the app through TestApp.start or
 * TestApp.connect, and tearDown stops it. Three ways of waiting matter here. until polls through
 * Host.waitFor, which moves the main looper's clock as it waits; frozen only sleeps and idles, so
 * a shown time stays what the test set; advance moves the clock without running the looper.
 * Time-sensitive checks pair advance with frozen so their figures are exact.
 */
package com.actions.earphonesports.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actions.earphonesports.R;
import com.actions.earphonesports.TestApp;
import com.actions.earphonesports.data.Preferences;
import com.actions.earphonesports.data.history.HistorySportsData;
import com.actions.earphonesports.data.history.SportsDataDao;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import host.Host;
import standin.earphone.EarphoneStandIn;

/**
 * The first-run profile, sports session, device state and card music through MainActivity with the
 * earphone stand-in, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
// The app's System.currentTimeMillis() reads the test's clock (ShadowSystemClock), so session times are exact.
@Config(instrumentedPackages = "com.actions.earphonesports.")
public class MainActivityTest {

    /**
     * Runs even when an assertion has failed, so the activity and the earphone are always stopped
     * before the next test.
     */
    @After
    public void tearDown() {
        TestApp.stop();
    }

    // ---- helpers ----

    private static void until(BooleanSupplier c) {
        // Fails the test if c is not true within 10 s.
        assertTrue(Host.waitFor(c, 10000));
    }

    /** Waits without moving the main looper's clock, so the shown time stays what the test set. */
    private static void frozen(BooleanSupplier c) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s of wall time, with the looper idled but its
        // clock left alone.
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
            Thread.sleep(20);
            Host.idle();
        }
        assertTrue(c.getAsBoolean());
    }

    /** Moves the clock without running the main looper (its polls would all miss their answers). */
    private static void advance(int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Object stored(String key, Object def) {
        return Preferences.getPreferences(TestApp.controller.get(), key, def);
    }

    /** Picks value in the row's PickerDialog and presses OK. */
    private static NumberPicker pick(RecyclerView rows, int row, int value) {
        // The tap opens the row's picker dialog; the first NumberPicker and the first Button found
        // in its decor view are taken as the picker and OK. The picker is returned so its
        // displayed values can be checked.
        TestApp.tapRow(rows, row);
        Dialog d = ShadowDialog.getLatestDialog();
        NumberPicker picker = find(d.getWindow().getDecorView(), NumberPicker.class);
        picker.setValue(value);
        find(d.getWindow().getDecorView(), Button.class).performClick();
        Host.idle();
        return picker;
    }

    /** The earphone goes away: its end of the channel closes. */
    private static void earphoneGone() throws Exception {
        // Reaches the shadow socket Host joined, since Robolectric keeps one socket per device;
        // closing its input feeder ends the stream the app reads.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TestApp.EARPHONE_ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
                .getInputStreamFeeder().close();
    }

    private static void ring(MainActivity a) {
        // The shadow TelephonyManager passes the ringing state to registered listeners; idling
        // lets the activity act on it.
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        Host.idle();
    }

    private static String row(RecyclerView rows, int row) {
        // Layout is needed before view holders exist for findViewHolderForAdapterPosition.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return ((TextView) rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.itemData)).getText().toString();
    }

    // ---- each page from the start ----

    @Test
    public void firstRunProfileIsPickedStoredAndReopenedFromSport() throws Exception {
        MainActivity a = TestApp.start(false);
        assertNotNull(TestApp.shown(a, "personal"));
        RecyclerView rows = (RecyclerView) a.findViewById(R.id.personalView);
        // Value 1 picks the second displayed value, woman, in the sex row.
        String woman = a.getString(R.string.fragment_person_info_sex_info_woman);
        assertArrayEquals(new String[] {a.getString(R.string.fragment_person_info_sex_info_man), woman},
                pick(rows, 0, 1).getDisplayedValues());
        pick(rows, 3, 80);
        assertEquals(woman, row(rows, 0));
        assertEquals("80 cm", row(rows, 3));

        // A new start before Next: Personal again, with the picks.
        TestApp.stop();
        // Restarting before Next still shows the picks, so each one is stored as soon as OK is
        // pressed.
        MainActivity b = TestApp.start(false);
        RecyclerView again = (RecyclerView) b.findViewById(R.id.personalView);
        assertEquals(woman, row(again, 0));
        assertEquals("80 cm", row(again, 3));
        b.findViewById(R.id.nextButton).performClick();
        Host.idle();
        assertNotNull(TestApp.shown(b, "connect"));
        // Next stores the same flag that TestApp.start(true) writes, which makes later starts open
        // on Connect.
        assertEquals(true, stored("key_init_personal_info", false));

        // The earphone found, its Sport page opens by itself; its settings item reopens Personal.
        Host.discover();
        // Discovery has run again with Connect now shown; its first row is the earphone.
        TestApp.tapRow((RecyclerView) b.findViewById(R.id.recycler_view), 0);
        until(() -> TestApp.shown(b, "sport") != null);
        assertTrue(shadowOf(b).clickMenuItem(R.id.action_setting));
        Host.idle();
        assertNotNull(TestApp.shown(b, "personal"));
        assertEquals("80 cm", row((RecyclerView) b.findViewById(R.id.personalView), 3));
    }

    @Test
    public void sessionShowsFiguresBroadcastsEachKilometreAndStoresOneRecord() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Step width 80 and weight 50 are stored before connecting, so the session figures below
        // follow from them.
        Preferences.setPreferences(app, "key_user_step_width", 80);
        Preferences.setPreferences(app, "key_user_weight", 50);
        advance(1_700_000_000); // the phone's clock in 2023
        MainActivity a = TestApp.connect();
        EarphoneStandIn e = TestApp.earphone;
        e.steps = 7;
        // Starting resets the earphone's 7 steps to 0, and the session's start second matches the
        // second the steps were reset.
        a.findViewById(R.id.button_start_record).performClick();
        frozen(() -> e.sportsOn);
        assertEquals(0, e.steps);
        assertEquals(e.stepsSetSecond, e.sportsStartSecond);
        assertTrue(e.sportsStartSecond >= 1_700_000_000);

        // 10 minutes, then 1300 steps of 80 cm: 104000 cm.
        advance(600);
        e.walk(1300);
        // The speed waits for a status answer asked after the clock moved.
        frozen(() -> text(a, R.id.textview_current_total_step).equals("1300")
                && !text(a, R.id.textview_speed).startsWith("0.00"));
        // 1300 steps of 80 cm are 104000 cm = 1.04 km in 600 s, and 1.04 km over 1/6 h is 6.24
        // km/h.
        assertEquals("1.04 km", text(a, R.id.textview_distance));
        assertEquals("00:10:00", text(a, R.id.textview_total_time));
        assertEquals("6.24 km/h", text(a, R.id.textview_speed));
        assertEquals("53.87 kcal", text(a, R.id.textview_heat_comsume));
        frozen(() -> e.broadcast != null);
        // Crossing into the first whole kilometre broadcasts 1040 m, 600 s in all, and 600 s for
        // the last kilometre.
        assertEquals(1040, e.broadcast.totalDistance);
        assertEquals(600, e.broadcast.totalTime);
        assertEquals(600, e.broadcast.lastKiloTime);

        // The count before stopping; the stop's save is asynchronous, so the new record is waited
        // for below.
        int before = new SportsDataDao(a).queryForAll().size();
        a.findViewById(R.id.button_start_record).performClick();
        until(() -> !e.sportsOn);
        until(() -> new SportsDataDao(a).queryForAll().size() == before + 1);
        List<HistorySportsData> records = new SportsDataDao(a).queryForAll();
        assertEquals(1300, (int) records.get(records.size() - 1).step);
        assertFalse(((CompoundButton) a.findViewById(R.id.button_start_record)).isChecked());

        // Stop and start again at once, before the save's background work runs: the stored
        // record is still the stopped session's.
        a.findViewById(R.id.button_start_record).performClick();
        frozen(() -> e.sportsOn);
        e.walk(200);
        frozen(() -> text(a, R.id.textview_current_total_step).equals("200"));
        List<Runnable> saves = new ArrayList<>();
        // Queued background tasks are captured instead of run, so the stop's save is held while
        // stop and start are clicked back to back.
        ShadowPausedAsyncTask.overrideExecutor(saves::add);
        a.findViewById(R.id.button_start_record).performClick();
        a.findViewById(R.id.button_start_record).performClick();
        // Back to the serial executor, so later tasks run as usual.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
        // The captured save runs on its own thread and is joined before its stored record is
        // checked.
        Thread save = new Thread(saves.get(0));
        save.start();
        save.join();
        until(() -> new SportsDataDao(a).queryForAll().size() == before + 2);
        records = new SportsDataDao(a).queryForAll();
        // 200, the stopped session's steps, and not the restarted session's count.
        assertEquals(200, (int) records.get(records.size() - 1).step);
    }

    @Test
    public void volumeBatteryEqDaeAndDisconnectFollowTheEarphone() throws Exception {
        MainActivity a = TestApp.connect();
        EarphoneStandIn e = TestApp.earphone;
        SeekBar bar = (SeekBar) a.findViewById(R.id.volumeSeekbar);
        e.pressVolume(3);
        until(() -> bar.getProgress() == 11);
        bar.setProgress(4);
        // setProgress does not call the stop-tracking handler, so it is called by hand; the
        // earphone's volume then becomes 4.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        until(() -> e.volume == 4);

        ImageView battery = (ImageView) a.findViewById(R.id.batteryImage);
        e.setBattery(30, true);
        // The drawable's level carries the battery percentage.
        until(() -> battery.getDrawable() != null && battery.getDrawable().getLevel() == 30);
        assertTrue(hasState(battery, R.attr.state_charge));
        e.setBattery(0, true); // empty but charging: the icon, no dialog
        until(() -> battery.getDrawable().getLevel() == 0);
        assertFalse(lowBatteryShown(a));
        e.setBattery(70, false);
        until(() -> battery.getDrawable().getLevel() == 70);
        assertFalse(hasState(battery, R.attr.state_charge));
        // Empty and not charging is the case that shows the low-battery dialog.
        e.setBattery(0, false);
        until(() -> lowBatteryShown(a));

        e.eqMode = 4;
        e.daeMode = 2;
        e.daeOption = 0x11;
        // Only key_dae_type is waited for; the other two keys are expected to be stored by then.
        until(() -> stored("key_dae_type", 0).equals(0x11));
        assertEquals(4, stored("linein_equalizer_type", 0));
        assertEquals(2, stored("key_dae_mode", 0));

        earphoneGone();
        // Closing the channel returns the app to Connect and removes Sport.
        until(() -> TestApp.shown(a, "connect") != null);
        assertNull(TestApp.shown(a, "sport"));
    }

    private static boolean lowBatteryShown(MainActivity a) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read through String.valueOf, so a null message compares as text instead
        // of throwing.
        return d != null && d.isShowing() && a.getString(R.string.charge_tip).equals(String.valueOf(shadowOf(d).getMessage()));
    }

    private static boolean hasState(ImageView image, int state) {
        // Looks for state among the drawable's current state set.
        for (int s : image.getDrawable().getState()) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void cardMusicSwitchesModePlaysAndSetsEqAndEffects() throws Exception {
        MainActivity a = TestApp.connect();
        EarphoneStandIn e = TestApp.earphone;
        e.daeOption = 0x03;
        // Waits until the app has stored the earphone's option 0x03, so the effect dialog opened
        // later starts from it.
        until(() -> stored("key_dae_type", 0).equals(0x03));
        a.findViewById(R.id.cardMusicButton).performClick();
        until(() -> TestApp.shown(a, "cardmusic") != null);
        // Opening card music has switched the earphone to mode 1.
        assertEquals(1, e.mode);
        until(() -> text(a, R.id.music_title).equals("Morning Run"));
        assertEquals("Stand-in Band", text(a, R.id.music_artist));

        ImageButton play = (ImageButton) a.findViewById(R.id.music_play);
        play.performClick();
        // Both the earphone's play state and the button's pause icon must update.
        until(() -> e.playing && shadowOf(play.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_pause);
        play.performClick();
        until(() -> !e.playing);
        a.findViewById(R.id.music_next).performClick();
        until(() -> text(a, R.id.music_title).equals("Keep the Pace"));
        a.findViewById(R.id.music_previous).performClick();
        until(() -> text(a, R.id.music_title).equals("Morning Run"));

        assertTrue(shadowOf(a).clickMenuItem(R.id.action_eq));
        // Choosing item 2 in the EQ dialog sets the earphone's DAE mode to 2 and stores it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        until(() -> e.daeMode == 2);
        until(() -> stored("key_dae_mode", 0).equals(2));
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_eq)); // reopened, the choice is checked
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The earphone's option 0x03 shows rows 0 and 1 on; row 5 is bit 7: OK sends 0x83.
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_effect));
        AlertDialog dae = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = find(dae.getWindow().getDecorView(), ListView.class);
        // Exact width and unspecified height, then 2000 pixels of layout so that rows up to 5
        // exist as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 480, 2000);
        assertTrue(((CompoundButton) list.getChildAt(1).findViewById(R.id.settingSwitch)).isChecked());
        assertFalse(((CompoundButton) list.getChildAt(2).findViewById(R.id.settingSwitch)).isChecked());
        // After the tap, the check asks getView for row 5 with the existing row as convertView, as
        // a list does when it recycles rows.
        list.getChildAt(5).performClick();
        // The row drawn again (as when scrolled back) keeps the tap.
        assertTrue(((CompoundButton) list.getAdapter().getView(5, list.getChildAt(5), list).findViewById(R.id.settingSwitch)).isChecked());
        dae.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 0x03 with bit 7 added: 0x03 | 0x80 = 0x83.
        until(() -> e.daeOption == 0x83);

        // A call leaves card music for Sport.
        ring(a);
        // No wait is needed: the call takes effect within ring's own idle.
        assertNull(TestApp.shown(a, "cardmusic"));
        assertNotNull(TestApp.shown(a, "sport"));
    }

    // ---- rules the pages rest on ----

    /** A session the earphone runs is taken up; the block it is in is not broadcast again, the next is. */
    @Test
    public void takenUpSessionBroadcastsOnlyOnEnteringANewBlock() throws Exception {
        advance(1_700_000_000);
        MainActivity a = TestApp.start(true);
        EarphoneStandIn e = TestApp.earphone;
        // The earphone already runs a session: 1500 steps, begun 600 s before the current uptime
        // second. No step width is stored in this test, and 105000 cm for 1500 steps is 70 cm a
        // step.
        e.sportsOn = true;
        e.steps = 1500; // 105000 cm: block 1
        e.sportsStartSecond = (int) (SystemClock.uptimeMillis() / 1000) - 600;
        // Connecting takes up the running session, so the record button is checked and the time
        // continues from 600 s.
        TestApp.tapRow((RecyclerView) a.findViewById(R.id.recycler_view), 0);
        until(() -> TestApp.shown(a, "sport") != null);
        frozen(() -> text(a, R.id.textview_current_total_step).equals("1500"));
        assertTrue(((CompoundButton) a.findViewById(R.id.button_start_record)).isChecked());
        // Only the minutes and the tens of seconds are fixed, which leaves a few seconds of slack.
        assertTrue(text(a, R.id.textview_total_time).startsWith("00:10:0"));
        e.walk(100);
        frozen(() -> text(a, R.id.textview_current_total_step).equals("1600"));
        // 1600 steps are 112000 cm, still block 1, so nothing is broadcast.
        assertNull(e.broadcast);
        advance(300);
        e.walk(1300); // 203000 cm: block 2
        frozen(() -> e.broadcast != null);
        // 2900 steps are 203000 cm, block 2, so 2030 m is broadcast; the last kilometre took the
        // 300 s advanced, within 1 s.
        assertEquals(2030, e.broadcast.totalDistance);
        assertEquals(300, e.broadcast.lastKiloTime, 1);
    }

    /** Card music opens for a mode 1 the app asked for, or at once in mode 1; the earphone's own mode 1 opens nothing, its mode 0 closes it. */
    @Test
    public void cardMusicFollowsOnlyTheRequestedMode() throws Exception {
        MainActivity a = TestApp.connect();
        TestApp.earphone.switchMode(1);
        // The earphone's own switch to mode 1 updates the current mode but leaves card music
        // closed.
        until(() -> a.getCurrentMode() == 1);
        Host.idle();
        assertNull(TestApp.shown(a, "cardmusic"));
        a.findViewById(R.id.cardMusicButton).performClick();
        Host.idle();
        // Already in mode 1, the button opens card music after a plain idle.
        assertNotNull(TestApp.shown(a, "cardmusic"));
        TestApp.earphone.switchMode(0);
        // Mode 0 from the earphone closes card music and shows Sport.
        until(() -> TestApp.shown(a, "sport") != null);
    }

    /** In the background a call and a disconnect are kept and done on resume. */
    @Test
    public void callAndDisconnectInTheBackgroundTakeEffectOnResume() throws Exception {
        MainActivity a = TestApp.connect();
        a.findViewById(R.id.cardMusicButton).performClick();
        until(() -> TestApp.shown(a, "cardmusic") != null);
        TestApp.controller.pause();
        // The call comes in while the activity is paused; Sport is shown only after resume.
        ring(a);
        TestApp.controller.resume();
        Host.idle();
        assertNotNull(TestApp.shown(a, "sport"));
        TestApp.controller.pause();
        earphoneGone();
        // The disconnect drops the manager at once, even while paused, but Sport stays until
        // resume.
        until(() -> a.getBluzManager() == null);
        assertNotNull(TestApp.shown(a, "sport"));
        TestApp.controller.resume();
        until(() -> TestApp.shown(a, "connect") != null);

        // Once destroyed, the activity no longer hears calls.
        TestApp.controller.pause().stop().destroy();
        ShadowLog.clear();
        ring(a);
        // No onCallStateChanged entry under the MainActivity tag means the destroyed activity did
        // not hear the call.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().noneMatch(l -> l.msg.startsWith("onCallStateChanged")));
    }
}
