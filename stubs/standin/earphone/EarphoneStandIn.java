/*
 * Reads framed requests from the phone on a daemon thread, acts on each one under the object's
 * lock, and writes replies back as packets built by OtaPacketBuilder. readLoop skips bytes until
 * the header pair 0x01 0xFE, then takes the key from bytes 4..5, the little-endian total length
 * from bytes 6..7 and two little-endian ints at 8 and 12, and then reads the body. handle answers
 * queries with the key minus 0x1000. Commands change state and send no reply, except OTA packets,
 * which are answered under 0x4160.
 */
package standin.earphone;

import android.util.Log;

import com.actions.ibluz.manager.BluzManagerData.EarphoneBroadcastData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ByteUtils.LittleEndianUtils;
import unnamed.OtaPacketBuilder;

/**
 * Stand-in for the sports earphone (a device, so a plain stand-in): speaks the protocol in the
 * table at the top of unnamed.BluzProtocol over a stream pair, keeps the state the phone's
 * commands set and answers every query from that state. The driver methods act from the
 * earphone's side. Modes: 1 card music (plays the song list), 5 USB sound (play / pause act on it);
 * the others only change the reported mode.
 */
public class EarphoneStandIn {
    private static final String TAG = "EarphoneStandIn";
    public static final int MAX_VOLUME = 15;
    public static final int MODE_CARD = 1;
    public static final int MODE_USOUND = 5;

    public static class Song {
        public String name, title, artist, album, genre, lyric;
        public int durationMs;

        public Song(String name, String title, String artist, int durationMs, String lyric) {
            this.name = name;
            this.title = title;
            this.artist = artist;
            this.album = "Card";
            this.genre = "Pop";
            this.durationMs = durationMs;
            this.lyric = lyric;
        }
    }

    /** A music or ring folder; source is the ring source for rings. */
    public static class Item {
        public int value;
        public String name;

        public Item(int value, String name) {
            this.value = value;
            this.name = name;
        }
    }

    public static class Alarm {
        public int index, hour, minute, repeat, ringType, ringId;
        public boolean on;
        public String title;
    }

    public final OtaStandIn ota = new OtaStandIn();

    public volatile int volume = 8, battery = 100, mode, eqMode, daeMode, daeOption;
    public volatile boolean mute, charging, card = true, uhost, lineIn, usbSound;
    public volatile int[] eqParam, daeEqParam;
    /** Last time set: year, month (1..12), day, hour, minute, second. */
    public volatile int[] time;
    public volatile long features = 1 << 4;
    /** A message for the phone, reported once by the next status: type 1 dialog, 5 cancel, others toast. */
    public volatile int messageType, dialogId, messageCode;
    public volatile int dialogAnswer = -1, dialogReceived = -1;

    public final List<Song> songs = new ArrayList<Song>(Arrays.asList(
            new Song("run.mp3", "Morning Run", "Stand-in Band", 180000, "[00:00.00]Morning Run"),
            new Song("pace.mp3", "Keep the Pace", "Stand-in Band", 200000, null),
            new Song("cool.mp3", "Cool Down", "Quiet Trio", 150000, null)));
    /** Current song, counted from 1. */
    public volatile int songIndex = 1, loopMode;
    public volatile boolean playing;
    public volatile short[] plist;
    private int positionMs;
    private long playingSince;
    public final List<Item> musicFolders = new ArrayList<Item>(Arrays.asList(new Item(1, "Music"), new Item(2, "Sports")));

    public final List<Alarm> alarms = new ArrayList<Alarm>();
    public final List<Item> rings = new ArrayList<Item>(Arrays.asList(new Item(0, "Bell"), new Item(0, "Birds")));
    public final List<Item> ringFolders = new ArrayList<Item>(Arrays.asList(new Item(1, "Rings")));
    /** 0 off, 1 ringing, 2 snoozed. */
    public volatile int alarmState, snoozeTime = 5, snoozeCount = 3, overtime = 10;

    public volatile int band, channel;
    public final List<Integer> channels = new ArrayList<Integer>();
    /** What a scan finds. */
    public final List<Integer> stations = new ArrayList<Integer>(Arrays.asList(88100, 95300, 101700));
    public volatile boolean radioMuted, scanning, auxMuted, usoundPlaying;
    private boolean scanReported;

    /** 0 idle, 1 recording, 2 paused. */
    public volatile int recordState;
    private long recordMs, recordingSince;

    public volatile boolean sportsOn;
    public volatile int steps, sportsStartSecond, stepsSetSecond;
    public volatile EarphoneBroadcastData broadcast;

    private final InputStream fromPhone;
    private final OutputStream toPhone;
    private volatile boolean running;
    private Thread thread;

    public EarphoneStandIn(InputStream fromPhone, OutputStream toPhone) {
        this.fromPhone = fromPhone;
        this.toPhone = toPhone;
    }

    public void start() {
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        thread.interrupt();
    }

    // driver: the earphone's side

    public synchronized void walk(int steps) {
        if (sportsOn) {
            this.steps += steps;
        }
    }

    public synchronized void pressVolume(int delta) {
        volume = Math.max(0, Math.min(MAX_VOLUME, volume + delta));
    }

    public synchronized void setBattery(int level, boolean charging) {
        battery = level;
        this.charging = charging;
    }

    public synchronized void switchMode(int mode) {
        this.mode = mode;
    }

    private void readLoop() {
        DataInputStream in = new DataInputStream(fromPhone);
        byte[] head = new byte[16];
        while (running) {
            try {
                in.readFully(head, 0, 2);
                while (head[0] != 0x01 || head[1] != (byte) 0xFE) {
                    head[0] = head[1];
                    head[1] = in.readByte();
                }
                in.readFully(head, 2, 14);
                int key = ((head[4] & 0xFF) << 8) | (head[5] & 0xFF);
                byte[] data = new byte[Math.max((LittleEndianUtils.readShort(head, 6) & 0xFFFF) - 16, 0)];
                in.readFully(data);
                handle(key, LittleEndianUtils.readInt(head, 8), LittleEndianUtils.readInt(head, 12), data);
            } catch (IOException e) {
                // The phone's side is away (a closed channel, or a pipe whose writer thread ended):
                // wait for it while running.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException stopped) {
                    return;
                }
            }
        }
    }

    private void answer(int key, int p1, int p2, byte[] data) {
        try {
            toPhone.write(OtaPacketBuilder.buildPacket(key, p1, p2, data));
            toPhone.flush();
        } catch (IOException e) {
            Log.w(TAG, "answer " + Integer.toHexString(key) + " failed: " + e);
        }
    }

    private synchronized void handle(int key, int p1, int p2, byte[] data) {
        Log.d(TAG, "key " + Integer.toHexString(key) + " " + p1 + " " + p2);
        Out o = new Out();
        Song song = songIndex >= 1 && songIndex <= songs.size() ? songs.get(songIndex - 1) : null;
        switch (key) {
            case 0x5101:
                answer(0x4101, (int) features, (int) (features >>> 32), null);
                return;
            case 0x5102:
                o.i(MAX_VOLUME).i(volume).i(mute ? 1 : 0).i(battery).i(charging ? 1 : 0).i(eqMode).i(daeMode)
                        .i(daeOption).i(card ? 1 : 0).i(uhost ? 1 : 0).i(mode).i(mode == MODE_CARD ? 1 : 0)
                        .i(alarmState).i(usbSound ? 1 : 0).i(lineIn ? 1 : 0).i(messageType).i(dialogId)
                        .i(messageCode).i(0);
                messageType = 0;
                o.i(playing ? 2 : 1).i(loopMode).i(song == null ? 0 : songIndex).i(songs.size())
                        .i(song == null ? 0 : song.durationMs).i(position()).i(song != null && song.lyric != null ? 1 : 0);
                // A scan here searches for nothing. The first status after 0x5333 reports it
                // running, and the next status ends it and fills channels with the fixed stations
                // list.
                if (scanning && scanReported) {
                    scanning = false;
                    channels.clear();
                    channels.addAll(stations);
                }
                scanReported = scanning;
                o.i(band).i(channel).i(scanning ? 1 : 0).i(radioMuted || channel == 0 ? 0 : 1);
                o.i(auxMuted ? 1 : 2);
                long seconds = (recordMs + (recordState == 1 ? System.currentTimeMillis() - recordingSince : 0)) / 1000;
                o.i((int) (seconds / 3600)).i((int) (seconds / 60 % 60)).i((int) (seconds % 60)).i(recordState);
                o.i(usoundPlaying ? 1 : 0);
                break;
            case 0x5103:
            case 0x5109:
                List<Item> folders = key == 0x5103 ? musicFolders : ringFolders;
                for (Item folder : folders) {
                    o.i(folder.value).cs(folder.name);
                }
                answer(key - 0x1000, folders.size(), 0, o.toByteArray());
                return;
            case 0x5104:
                o.song(song);
                break;
            case 0x5105:
                int count = 0;
                for (int i = Math.max(p1, 1); i < p1 + p2 && i <= songs.size(); i++, count++) {
                    o.i(i).song(songs.get(i - 1));
                }
                answer(0x4105, count, 0, o.toByteArray());
                return;
            case 0x5106:
                byte[] lyric = song == null || song.lyric == null ? new byte[0] : song.lyric.getBytes(StandardCharsets.UTF_8);
                answer(0x4106, songIndex, lyric.length, lyric);
                return;
            case 0x5107:
                for (Alarm a : alarms) {
                    o.write(a.index);
                    o.write(a.on ? 1 : 0);
                    o.write(a.hour);
                    o.write(a.minute);
                    o.write(a.repeat);
                    o.write(a.ringType);
                    o.i(a.ringId).s(a.title);
                }
                answer(0x4107, alarms.size(), 0, o.toByteArray());
                return;
            case 0x5108:
                for (Item ring : rings) {
                    o.i(ring.value).cs(ring.name);
                }
                answer(0x4108, rings.size(), 0, o.toByteArray());
                return;
            case 0x510A:
                answer(0x410A, snoozeTime, snoozeCount, o.i(overtime).toByteArray());
                return;
            case 0x510B:
                for (int frequency : channels) {
                    o.i(frequency);
                }
                answer(0x410B, channels.size(), 0, o.toByteArray());
                return;
            case 0x5181: // sports status
                answer(0x4181, 0, 0, o.i(sportsOn ? 1 : 0).i(steps).i(sportsStartSecond).toByteArray());
                return;
            default:
                command(key, p1, p2, data, song);
                return;
        }
        answer(key - 0x1000, 0, 0, o.toByteArray());
    }

    private void command(int key, int p1, int p2, byte[] data, Song song) {
        switch (key) {
            case 0x5301:
                mode = p1;
                break;
            case 0x5302:
                volume = Math.max(0, Math.min(MAX_VOLUME, p1));
                break;
            case 0x5303:
                mute = !mute;
                break;
            case 0x5304:
                eqMode = p1;
                break;
            case 0x5305:
                eqParam = ints(data);
                break;
            case 0x5306:
                if (p1 == 0) {
                    daeOption = 0;
                } else if (p1 == 1) {
                    daeMode = p2;
                    daeEqParam = data.length > 0 ? ints(data) : daeEqParam;
                } else {
                    daeOption = p2 & 0xFF;
                }
                break;
            case 0x5307:
                time = new int[] {(data[0] & 0xFF) + (data[1] & 0xFF) * 256, data[2], data[3], data[4], data[5], data[6]};
                break;
            case 0x5308:
                dialogReceived = p1;
                break;
            case 0x5309:
                dialogAnswer = p1;
                break;
            case 0x5310:
            case 0x5311:
                if (mode == MODE_USOUND) {
                    usoundPlaying = key == 0x5310;
                } else if (song != null) {
                    positionMs = position();
                    playingSince = System.currentTimeMillis();
                    playing = key == 0x5310;
                }
                break;
            case 0x5312:
            case 0x5313:
            case 0x5314:
                int n = songs.size();
                int index = key == 0x5314 ? p1 : n == 0 ? 0 : key == 0x5312 ? songIndex % n + 1 : (songIndex + n - 2) % n + 1;
                if (mode != MODE_USOUND && index >= 1 && index <= n) {
                    songIndex = index;
                    positionMs = 0;
                    playingSince = System.currentTimeMillis();
                    playing = true;
                }
                break;
            case 0x5315:
                loopMode = p1;
                break;
            case 0x5316:
                plist = new short[p1];
                for (int i = 0; i < p1; i++) {
                    plist[i] = LittleEndianUtils.readShort(data, i * 2);
                }
                break;
            case 0x5320:
                Alarm alarm = new Alarm();
                alarm.index = data[0];
                alarm.on = data[1] != 0;
                alarm.hour = data[2];
                alarm.minute = data[3];
                alarm.repeat = data[4] & 0xFF;
                alarm.ringType = data[5];
                alarm.ringId = LittleEndianUtils.readInt(data, 6);
                alarm.title = new String(data, 11, data[10] & 0xFF, StandardCharsets.UTF_8);
                removeAlarm(alarm.index);
                alarms.add(alarm);
                break;
            case 0x5321:
                removeAlarm(p1);
                break;
            case 0x5322:
                alarmState = 2;
                break;
            case 0x5323:
                alarmState = 0;
                break;
            case 0x5324:
                snoozeTime = p1;
                snoozeCount = p2;
                overtime = LittleEndianUtils.readInt(data, 0);
                break;
            case 0x5330:
                band = p1;
                channel = 0;
                channels.clear();
                break;
            case 0x5331:
                if (p1 >= 0 && p1 < channels.size()) {
                    channel = channels.get(p1);
                    radioMuted = false;
                }
                break;
            case 0x5332:
                radioMuted = !radioMuted;
                break;
            case 0x5333:
                scanning = true;
                scanReported = false;
                break;
            case 0x5334:
                scanning = false;
                break;
            case 0x5340:
                auxMuted = !auxMuted;
                break;
            case 0x5350:
                if (recordState == 0) {
                    recordMs = 0;
                }
                if (recordState != 1) {
                    recordingSince = System.currentTimeMillis();
                    recordState = 1;
                }
                break;
            case 0x5351:
            case 0x5352:
                if (recordState == 1) {
                    recordMs += System.currentTimeMillis() - recordingSince;
                }
                recordState = key == 0x5351 ? 2 : 0;
                break;
            case 0x5360: // custom data: an OTA packet
                byte[] otaAnswer = ota.onPacket(Arrays.copyOf(data, p1));
                if (otaAnswer != null) {
                    answer(0x4160, otaAnswer.length, 0, otaAnswer);
                }
                break;
            case 0x4332: // sports on / off
                sportsOn = p1 == 1;
                if (sportsOn) {
                    sportsStartSecond = p2;
                }
                break;
            case 0x5381: // sports steps
                steps = p1;
                stepsSetSecond = p2;
                break;
            case 0x5382: // broadcast data
                EarphoneBroadcastData received = new EarphoneBroadcastData();
                received.lastKiloTime = LittleEndianUtils.readInt(data, 0);
                received.totalDistance = LittleEndianUtils.readInt(data, 4);
                received.totalTime = LittleEndianUtils.readInt(data, 8);
                broadcast = received;
                break;
            default:
                Log.w(TAG, "unknown key " + Integer.toHexString(key));
                break;
        }
    }

    /**
     * Unlike a real player, the position keeps growing with wall time past the song's duration,
     * and no song ever ends or moves on by itself.
     */
    private int position() {
        return positionMs + (playing ? (int) (System.currentTimeMillis() - playingSince) : 0);
    }

    private void removeAlarm(int index) {
        for (int i = alarms.size() - 1; i >= 0; i--) {
            if (index == -1 || alarms.get(i).index == index) {
                alarms.remove(i);
            }
        }
    }

    private static int[] ints(byte[] data) {
        int[] values = new int[data.length / 4];
        for (int i = 0; i < values.length; i++) {
            values[i] = LittleEndianUtils.readInt(data, i * 4);
        }
        return values;
    }

    private static class Out extends ByteArrayOutputStream {
        Out i(int value) {
            byte[] b = new byte[4];
            LittleEndianUtils.writeInt(b, 0, value);
            write(b, 0, 4);
            return this;
        }

        Out s(String text) {
            byte[] b = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
            int n = Math.min(b.length, 255);
            write(n);
            write(b, 0, n);
            return this;
        }

        /** UTF-8 (charset code 3). */
        Out cs(String text) {
            write(3);
            return s(text);
        }

        /** No song: empty texts. */
        Out song(Song song) {
            i(0);
            for (String text : song == null ? new String[5]
                    : new String[] {song.name, song.title, song.artist, song.album, song.genre}) {
                cs(text);
            }
            return this;
        }
    }
}
