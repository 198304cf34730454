/*
 * Connects MainActivity to EarphoneStandIn through TestApp and checks BluzManager traffic in both
 * directions. Commands sent through IGlobalManager, BluzManager and the mode managers from
 * IBluzManager must change the earphone's fields, and changes made on the earphone must reach
 * listeners and views. Commands are asynchronous, so each test acts and then polls with await
 * until the expected state shows on both sides. Mode managers come with a readiness callback that
 * the tests wait on before using them. The last tests cover the connection watchdog, feature bits
 * and folder numbering, and the static key table of buildKey.
 */
package com.actions.ibluz.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.actions.earphonesports.R;
import com.actions.earphonesports.TestApp;
import com.actions.earphonesports.app.MainActivity;
import com.actions.ibluz.manager.BluzManagerData.AlarmEntry;
import com.actions.ibluz.manager.BluzManagerData.EarphoneBroadcastData;
import com.actions.ibluz.manager.BluzManagerData.FolderEntry;
import com.actions.ibluz.manager.BluzManagerData.MusicEntry;
import com.actions.ibluz.manager.BluzManagerData.OnRadioUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnRecordUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.PListEntry;
import com.actions.ibluz.manager.BluzManagerData.RadioEntry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import standin.earphone.EarphoneStandIn;

/**
 * BluzManager (global control and sports commands, and the mode managers) as MainActivity joins
 * it, over the earphone stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BluzManagerTest {
    /**
     * Set only by tests that connect or start the app; stop uses it to know whether TestApp needs
     * stopping.
     */
    private MainActivity a;
    private EarphoneStandIn ear;

    private void connect() throws Exception {
        a = TestApp.connect();
        ear = TestApp.earphone;
    }

    @After
    public void stop() {
        if (a != null) {
            TestApp.stop();
        }
    }

    /**
     * Five-second poll that fails the test instead of returning false.
     */
    private static void await(BooleanSupplier c) {
        assertTrue(Host.waitFor(c, 5000));
    }

    @Test
    public void globalListenerShowsEarphoneStateAndChangesOnEitherSide() throws Exception {
        connect();
        SeekBar volume = (SeekBar) a.findViewById(R.id.volumeSeekbar);
        ImageView batteryImage = (ImageView) a.findViewById(R.id.batteryImage);
        // Volume 8 and full battery are the earphone's starting values as the activity shows them;
        // the seek bar's maximum comes from the earphone's MAX_VOLUME.
        await(() -> volume.getProgress() == 8 && batteryImage.getDrawable().getLevel() == 100);
        assertEquals(EarphoneStandIn.MAX_VOLUME, volume.getMax());
        assertEquals(0, a.getCurrentMode());

        // Three volume presses raise 8 to 11; battery 40 while charging also sets the charge
        // drawable state.
        ear.pressVolume(3);
        ear.setBattery(40, true);
        ear.switchMode(3);
        await(() -> volume.getProgress() == 11 && batteryImage.getDrawable().getLevel() == 40
                && a.getCurrentMode() == 3);
        assertTrue(Arrays.stream(batteryImage.getDrawableState()).anyMatch(s -> s == R.attr.state_charge));

        // The other direction: the app sets volume 5, and both the earphone and the seek bar
        // follow.
        a.getGlobalManager().setVolume(5);
        await(() -> ear.volume == 5 && volume.getProgress() == 5);
    }

    @Test
    public void globalCommandsReachEarphone() throws Exception {
        connect();
        IGlobalManager g = a.getGlobalManager();
        BluzManager b = a.getBluzManager();
        g.setMode(2);
        g.switchMute();
        g.setEQMode(3);
        g.setEQParam(new int[] {1, -2, 3, 4, 5});
        b.setDAEEQMode(4);
        b.setDAEOption((byte) 6);
        g.setSystemTime(new GregorianCalendar(2024, 2, 5, 6, 7, 8));
        // Waits only for the time, which is sent last; the earlier commands are expected to have
        // arrived by then.
        await(() -> ear.time != null);
        assertEquals(2, ear.mode);
        assertTrue(ear.mute);
        assertEquals(3, ear.eqMode);
        assertArrayEquals(new int[] {1, -2, 3, 4, 5}, ear.eqParam);
        assertEquals(4, ear.daeMode);
        assertEquals(6, ear.daeOption);
        // Calendar months count from 0, so month argument 2 arrives as 3 in the earphone's array.
        assertArrayEquals(new int[] {2024, 3, 5, 6, 7, 8}, ear.time);
        // The mode reaches the activity through the earphone's answer, so it is awaited
        // separately.
        await(() -> a.getCurrentMode() == 2);

        b.setDAEEQParam(new int[] {9, 8, 7});
        b.setDAENoDigitalSound();
        // The no-digital-sound command shows on the earphone as option 0 with DAE mode 7.
        await(() -> ear.daeOption == 0 && ear.daeMode == 7);
        assertArrayEquals(new int[] {9, 8, 7}, ear.daeEqParam);
    }

    @Test
    public void sportsStatusReachesMainActivityWithWalkedSteps() throws Exception {
        connect();
        IGlobalManager g = a.getGlobalManager();
        // Session start in whole seconds, which comes back unchanged as the status time.
        int start = (int) (System.currentTimeMillis() / 1000);
        g.setSportsSetps(0, start);
        g.setSportsOnOff(true, start);
        await(() -> ear.sportsOn);
        ear.walk(120);
        int[] got = new int[3];
        // Records on as 1 or 0, the steps and the time; heart rate is not checked.
        a.setOnSportsStatusArrivedListener((on, steps, heartRate, time) -> {
            got[0] = on ? 1 : 0;
            got[1] = steps;
            got[2] = time;
        });
        g.getSportsStatus();
        await(() -> got[1] == 120);
        assertArrayEquals(new int[] {1, 120, start}, got);
        // The activity's own sports data also picks up the 120 steps.
        assertEquals(120, a.getSportsData().getStep());
    }

    @Test
    public void broadcastDataReachesEarphone() throws Exception {
        connect();
        EarphoneBroadcastData data = new EarphoneBroadcastData();
        data.lastKiloTime = 310;
        data.totalDistance = 1000;
        data.totalTime = 620;
        a.getGlobalManager().sendEarphoneBroadcastData(data);
        await(() -> ear.broadcast != null);
        assertArrayEquals(new int[] {310, 1000, 620},
                new int[] {ear.broadcast.lastKiloTime, ear.broadcast.totalDistance, ear.broadcast.totalTime});
    }

    @Test
    public void musicManagerPagesPlaylistShowsSongAndPlays() throws Exception {
        connect();
        // Switches to card mode and waits until the activity shows it before asking for the music
        // manager.
        a.getGlobalManager().setMode(EarphoneStandIn.MODE_CARD);
        await(() -> a.getCurrentMode() == EarphoneStandIn.MODE_CARD);
        boolean[] ready = new boolean[1];
        MusicEntry[] song = new MusicEntry[1];
        int[] state = new int[1];
        // Both the ready flag and the first song entry are awaited before the playlist is read.
        IMusicManager m = a.getIBluzManager().getMusicManager(() -> ready[0] = true);
        m.setOnMusicEntryChangedListener(e -> song[0] = e);
        m.setOnMusicUIChangedListener(new BluzManagerData.OnMusicUIChangedListener() {
            @Override
            public void onStateChanged(int s) {
                state[0] = s;
            }

            @Override
            public void onLoopChanged(int loopMode) {
            }
        });
        await(() -> ready[0] && song[0] != null);
        assertEquals("Morning Run", song[0].title);
        assertEquals(1, song[0].index);
        assertTrue(song[0].lyric);
        assertEquals(3, m.getPListSize());

        List<List<PListEntry>> pages = new ArrayList<>();
        // Pages are asked for by 1-based start index and count: from 1 take 2 gives entries 1 and
        // 2, and from 3 take 2 gives only entry 3 of the 3.
        m.getPList(1, 2, pages::add);
        m.getPList(3, 2, pages::add);
        await(() -> pages.size() == 2);
        assertEquals(2, pages.get(0).size());
        assertEquals("Keep the Pace", pages.get(0).get(1).title);
        assertEquals(2, pages.get(0).get(1).index);
        assertEquals(1, pages.get(1).size());
        assertEquals("Cool Down", pages.get(1).get(0).title);

        m.play();
        // Play state 1 and pause state 2 must show both on the earphone and in the UI listener.
        await(() -> ear.playing && state[0] == 1);
        m.next();
        await(() -> song[0].index == 2 && "Keep the Pace".equals(song[0].title));
        m.pause();
        await(() -> !ear.playing && state[0] == 2);
        m.previous();
        await(() -> song[0].index == 1 && "Morning Run".equals(song[0].title));
    }

    @Test
    public void alarmManagerGetsListsAndChangesAlarms() throws Exception {
        connect();
        EarphoneStandIn.Alarm wake = new EarphoneStandIn.Alarm();
        wake.index = 1;
        wake.on = true;
        wake.hour = 7;
        wake.minute = 15;
        // Repeat mask 0b101 sets bits 0 and 2, which the manager turns into day flags 0 and 2 of
        // seven.
        wake.repeat = 0b101;
        wake.title = "Wake";
        ear.alarms.add(wake);
        boolean[] ready = new boolean[1];
        IAlarmManager al = a.getIBluzManager().getAlarmManager(() -> ready[0] = true);
        await(() -> ready[0]);
        AlarmEntry got = al.getList().get(0);
        assertEquals("Wake", got.title);
        assertEquals(7, got.hour);
        assertEquals(15, got.minute);
        assertArrayEquals(new boolean[] {true, false, true, false, false, false, false}, got.repeat);
        // rings are numbered from 1 within their source
        assertEquals("Birds", al.getRingList().get(1).name);
        assertEquals(2, al.getRingList().get(1).id);
        assertEquals("Rings", al.getRingFolderList().get(0).name);

        AlarmEntry run = new AlarmEntry();
        run.index = 2;
        run.title = "Run";
        run.state = true;
        run.hour = 6;
        run.minute = 30;
        // Only day flag 1 is set, which reaches the earphone as mask 2; ring 2 is Birds from the
        // ring list.
        run.repeat[1] = true;
        run.ringId = 2;
        al.set(run);
        // Removing the first alarm leaves only the new one, with index 2.
        al.remove(got);
        int[] alarmState = {-1};
        al.setOnAlarmUIChangedListener(s -> alarmState[0] = s);
        // Snooze reports alarm state 2, and off later reports 0, through the UI listener.
        al.snooze();
        await(() -> ear.alarms.size() == 1 && ear.alarms.get(0).index == 2 && alarmState[0] == 2);
        EarphoneStandIn.Alarm set = ear.alarms.get(0);
        // Title, time, repeat mask and ring id are joined so one assertion checks every field.
        assertEquals("Run 6:30 2 2", set.title + " " + set.hour + ":" + set.minute + " " + set.repeat + " " + set.ringId);
        al.off();
        await(() -> alarmState[0] == 0);

        al.setSnoozeMessage(10, 2, 30);
        int[] snooze = new int[3];
        al.getSnoozeMessage((time, count, overtime) -> {
            snooze[0] = time;
            snooze[1] = count;
            snooze[2] = overtime;
        });
        // Overtime is the last value the callback writes, so waiting on it means all three have
        // arrived.
        await(() -> snooze[2] == 30);
        assertArrayEquals(new int[] {10, 2, 30}, snooze);
    }

    @Test
    public void radioManagerScansSelectsAndSetsBand() throws Exception {
        connect();
        boolean[] ready = new boolean[1];
        IRadioManager r = a.getIBluzManager().getRadioManager(() -> ready[0] = true);
        await(() -> ready[0]);
        int[] ui = {-1, -1};
        r.setOnRadioUIChangedListener(new OnRadioUIChangedListener() {
            @Override
            public void onBandChanged(int band) {
            }

            @Override
            public void onChannelChanged(int channel) {
                ui[0] = channel;
            }

            @Override
            public void onStateChanged(int state) {
                ui[1] = state;
            }
        });
        List<List<RadioEntry>> found = new ArrayList<>();
        r.setOnScanCompletionListener(found::add);
        r.scan();
        await(() -> found.size() == 1);
        // The scan result holds three stations; the second is channel 95300.
        assertEquals(3, r.getList().size());
        assertEquals(95300, r.getList().get(1).channel);

        r.select(1);
        // Selecting index 1 tunes the earphone to 95300, and the UI sees that channel with state
        // 2.
        await(() -> ear.channel == 95300 && ui[0] == 95300 && ui[1] == 2);
        assertEquals(95300, r.getCurrentChannel());
        r.switchMute();
        await(() -> ear.radioMuted && ui[1] == 1);
        r.setBand(1);
        // A band change clears the earphone's scanned channels.
        await(() -> ear.band == 1 && ear.channels.isEmpty());
    }

    @Test
    public void auxRecordAndUSoundManagersChangeEarphoneState() throws Exception {
        connect();
        IBluzManager bm = a.getIBluzManager();
        int[] aux = {-1};
        // Aux state 1 shows once the listener is set; mute turns it to 2.
        bm.getAuxManager(null).setOnAuxUIChangedListener(s -> aux[0] = s);
        await(() -> aux[0] == 1);
        bm.getAuxManager(null).mute();
        await(() -> ear.auxMuted && aux[0] == 2);

        int[] rec = {-1};
        int[] recReady = new int[1];
        // The alarm list's first answer also notifies readiness: with both notices queued, the
        // record manager's listener is called once.
        bm.getAlarmManager(null);
        IRecordManager r = bm.getRecordManager(() -> recReady[0]++);
        // The pause lets both readiness notices queue before the wait; Host.idle then runs
        // whatever is left, so a second call would be counted.
        Thread.sleep(500);
        await(() -> recReady[0] == 1);
        Host.idle();
        assertEquals(1, recReady[0]);
        r.setOnRecordUIChangedListener(new OnRecordUIChangedListener() {
            @Override
            public void onRecordTimeChanged(int hour, int minute, int second) {
            }

            @Override
            public void onStateChanged(int state) {
                rec[0] = state;
            }
        });
        r.recStart();
        await(() -> ear.recordState == 1 && rec[0] == 1);
        r.recPause();
        await(() -> ear.recordState == 2 && rec[0] == 2);
        r.recStop();
        await(() -> ear.recordState == 0 && rec[0] == 0);

        // The USound manager is fetched only after the earphone is in USound mode.
        a.getGlobalManager().setMode(EarphoneStandIn.MODE_USOUND);
        await(() -> a.getCurrentMode() == EarphoneStandIn.MODE_USOUND);
        int[] us = {-1};
        IUSoundManager u = bm.getUSoundManager(null);
        u.setOnUSoundUIChangedListener(s -> us[0] = s);
        u.play();
        await(() -> ear.usoundPlaying && us[0] == 1);
        u.pause();
        await(() -> !ear.usoundPlaying && us[0] == 0);
    }

    @Test
    public void twentyFiveMissedPollsDisconnectAndConnectShows() throws Exception {
        connect();
        // Holding the stand-in's lock stops its answers while its thread (the pipe's peer) lives.
        synchronized (ear) {
            // A short pause and an idle let work in flight settle before time is advanced.
            Thread.sleep(100);
            Host.idle();
            // poll: a 1 s timeout, then the next query 400 ms later
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(33));
            assertNotNull(TestApp.shown(a, "sport"));
            assertNotNull(a.getBluzManager());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertNull(a.getBluzManager());
            assertNotNull(TestApp.shown(a, "connect"));
        }
    }

    @Test
    public void musicFoldersAreRenumberedFrom16AndTheLowFeatureWordStaysLow() throws Exception {
        a = TestApp.start(true);
        ear = TestApp.earphone;
        // Bits 31 and 4 are set; feature 31 must read as supported, and feature 40, above the low
        // 32-bit word, as not.
        ear.features = (1L << 31) | (1 << 4);
        // Tapping row 0 of the device list connects, in place of TestApp.connect, so the features
        // can be set first.
        TestApp.tapRow((RecyclerView) a.findViewById(R.id.recycler_view), 0);
        await(() -> TestApp.shown(a, "sport") != null);
        assertTrue(a.getGlobalManager().isFeatureSupport(31));
        assertFalse(a.getGlobalManager().isFeatureSupport(40));
        List<FolderEntry> folders = a.getGlobalManager().getMusicFolderList();
        assertEquals(2, folders.size());
        // Folder values start at 16 and rise by one, and each mode command is one above the one
        // before.
        assertEquals("Music 16 257", folders.get(0).name + " " + folders.get(0).value + " " + folders.get(0).modeCommand);
        assertEquals("Sports 17 258", folders.get(1).name + " " + folders.get(1).value + " " + folders.get(1).modeCommand);
    }

    @Test
    public void buildKeyTakesEachTypesRangeOnly() {
        // Each row is type, value, and expected key or -1. Type 1 takes 24 to 33 as 0x5000 plus
        // the value (24 gives 0x5018); type 2 takes 0 to 9 and 50 to 59 on 0x4300; types 3 and 5
        // take 112 to 191 on 0x5100 and 0x4100; type 4 takes 129 to 191 on 0x5300 and refuses 111;
        // types 0 and 6 are refused.
        int[][] cases = {
            {1, 23, -1}, {1, 24, 0x5018}, {1, 33, 0x5021}, {1, 34, -1},
            {2, -1, -1}, {2, 0, 0x4300}, {2, 9, 0x4309}, {2, 10, -1}, {2, 49, -1}, {2, 50, 0x4332}, {2, 59, 0x433B}, {2, 60, -1},
            {3, 111, -1}, {3, 112, 0x5170}, {3, 191, 0x51BF}, {3, 192, -1},
            {4, 111, -1}, {4, 129, 0x5381}, {4, 191, 0x53BF}, {4, 192, -1},
            {5, 112, 0x4170}, {5, 191, 0x41BF}, {5, 192, -1},
            {0, 112, -1}, {6, 112, -1},
        };
        for (int[] c : cases) {
            // The row is the message, so a failing case names itself.
            assertEquals(Arrays.toString(c), c[2], BluzManager.buildKey(c[0], c[1]));
        }
    }
}
