package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.actions.ibluz.factory.IBluzDevice;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ProtocolTypes.AlarmInfo;
import unnamed.ProtocolTypes.AlarmListListener;
import unnamed.ProtocolTypes.AuxStatus;
import unnamed.ProtocolTypes.CommandListener;
import unnamed.ProtocolTypes.CustomDataListener;
import unnamed.ProtocolTypes.DAEParam;
import unnamed.ProtocolTypes.EQParam;
import unnamed.ProtocolTypes.FolderInfo;
import unnamed.ProtocolTypes.FolderListListener;
import unnamed.ProtocolTypes.GeneralStatus;
import unnamed.ProtocolTypes.LyricListener;
import unnamed.ProtocolTypes.MusicInfo;
import unnamed.ProtocolTypes.MusicInfoListener;
import unnamed.ProtocolTypes.MusicStatus;
import unnamed.ProtocolTypes.PListInfo;
import unnamed.ProtocolTypes.PListListener;
import unnamed.ProtocolTypes.RadioChannelInfo;
import unnamed.ProtocolTypes.RadioChannelListListener;
import unnamed.ProtocolTypes.RadioStatus;
import unnamed.ProtocolTypes.RecordStatus;
import unnamed.ProtocolTypes.RingInfo;
import unnamed.ProtocolTypes.RingListListener;
import unnamed.ProtocolTypes.SnoozeMessage;
import unnamed.ProtocolTypes.SnoozeMessageListener;
import unnamed.ProtocolTypes.StatusListener;
import unnamed.ProtocolTypes.TimeInfo;
import unnamed.ProtocolTypes.USoundStatus;

/**
 * The packet protocol between the SDK and the earphone.
 *
 * <pre>
 * Packet (OtaPacketBuilder.buildPacket): 01 FE, 2 check bytes (0), key (big-endian 16 bits),
 * total length (little-endian 16 bits, header included), param1 and param2 (little-endian ints),
 * payload zero-padded to 4 bytes.
 * Payload items: int = 4 bytes little-endian; str = 1 length byte n, then n bytes;
 * cstr = 1 charset byte (0 GBK, 1 UTF-16LE, 2 UTF-16BE, 3 UTF-8), then a str.
 *
 * Queries: the phone sends 0x51ID, the earphone answers 0x41ID (same ID).
 * 01 feature      answer p1 = feature bits 0..31, p2 = bits 32..63 (bit 4: music folder list)
 * 02 status       answer payload 36 ints: general maxVolume volume mute battery(0..100) charge
 *                 eqMode daeMode daeOption card uhost mode plistChanged alarmState usbSound lineIn
 *                 messageType dialogId messageCode contentChanged; music state(2 playing, 1 paused)
 *                 loopMode index(from 1, 0 none) songCount duration(ms) position(ms) lyric(1 has);
 *                 radio band channel state(1 scanning) playState(0 stopped); aux state(2 playing);
 *                 record hour minute second state(0 idle, 1 recording, 2 paused); usound state(1 playing)
 * 03 music folders answer p1 = n, n x (int value, cstr name)
 * 04 music info   answer int mimeType, cstr name, title, artist, album, genre (the current song)
 * 05 plist        query p1 = first index (songs count from 1), p2 = count;
 *                 answer p1 = n, n x (int index, int mimeType, cstr name, title, artist, album, genre)
 * 06 lyric        answer p1 = song index, p2 = byte count, payload = lyric bytes
 * 07 alarms       answer p1 = n, n x alarm: bytes index state hour minute repeat(bit i = day i)
 *                 ringType, int ringId, str title (UTF-8)
 * 08 rings        answer p1 = n, n x (int source, cstr name)
 * 09 ring folders as 03
 * 0A snooze       answer p1 = snooze time, p2 = snooze count, payload int overtime
 * 0B radio list   answer p1 = n, n x int channel
 *
 * Commands: the phone sends 0x53ID, no answer.
 * 01 mode p1    02 volume p1    03 mute toggle    04 EQ mode p1    05 EQ param payload ints
 * 06 DAE p1 = type (0 none, 1 EQ mode, 2 option), p2 = mode or option, payload EQ ints (mode 7)
 * 07 time payload bytes yearLow yearHigh month(1..12) day hour minute second
 * 08 dialog received p1 value    09 dialog answer p1 (0 positive, 1 negative)
 * 10 play  11 pause  12 next  13 previous  14 select song p1 index  15 loop mode p1
 * 16 set plist p1 = n, payload n little-endian shorts
 * 20 set alarm p1 index, p2 on, payload one alarm as in 07   21 remove alarm p1 index (-1 all)
 * 22 snooze alarm  23 alarm off  24 set snooze p1 time, p2 count, payload int overtime
 * 30 radio band p1  31 radio select p1 = position in the channel list  32 radio mute toggle
 * 33 radio scan  34 cancel scan  40 aux mute toggle  50 record start  51 pause  52 stop
 * 60 custom data: p1 = byte count, payload = the bytes; the earphone sends custom data as 0x4160
 *
 * Custom commands pass as they are: (key, p1, p2, payload); keys 0x4170..0x41BF from the earphone
 * go to the custom command listener. The sports commands (BluzManager) are custom commands:
 * 0x4332 on/off p1 = 1/0, p2 = start second; 0x5381 set steps p1 = steps, p2 = second;
 * 0x5181 status, answered by 0x4181 with payload ints onoff, steps, start second;
 * 0x5382 broadcast payload ints lastKiloTime, totalDistance, totalTime.
 * </pre>
 */
public class BluzProtocol {
    private static final String TAG = "BluzProtocol";

    /**
     * The high byte of a key says the direction and the low byte is the ID, so the status query
     * goes out as 0x5102 and its answer comes back as 0x4102.
     */
    private static final int QUERY = 0x5100;
    private static final int SET = 0x5300;
    private static final int ANSWER = 0x4100;
    private static final int FEATURE = 0x01, STATUS = 0x02, MUSIC_FOLDERS = 0x03, MUSIC_INFO = 0x04,
            PLIST = 0x05, LYRIC = 0x06, ALARMS = 0x07, RINGS = 0x08, RING_FOLDERS = 0x09,
            SNOOZE = 0x0A, RADIO_LIST = 0x0B;
    private static final int CUSTOM_DATA = 0x60;

    private final IBluzDevice.IO io;
    /**
     * Every listener is called on the main thread, because deliver is posted through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One writer thread sends packets in call order, so the bytes of two packets never interleave
     * on the stream.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * Holds one FIFO of listeners per query ID, and each answer goes to the oldest one. This only
     * matches correctly if the earphone answers queries with the same ID in the order they were
     * sent. The reader thread and the caller threads share it, so every access locks the map.
     */
    private final HashMap<Integer, ArrayDeque<Object>> waiting = new HashMap<Integer, ArrayDeque<Object>>();
    private final Thread reader;
    /**
     * Volatile so the reader thread sees release() clear it.
     */
    private volatile boolean running = true;
    private boolean directMode;
    /**
     * Volatile because these are set on the caller's thread and read on the reader thread when a
     * packet arrives.
     */
    private volatile CommandListener commandListener;
    private volatile CustomDataListener customDataListener;

    /**
     * Reading starts at once. Packets that arrive before any listener is set are logged and
     * dropped.
     */
    public BluzProtocol(IBluzDevice.IO io) {
        this.io = io;
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, TAG);
        reader.start();
    }

    /**
     * Only kept: every packet is framed the same way in both modes.
     */
    public void setTransferMode(boolean isDirectMode) {
        directMode = isDirectMode;
    }

    /**
     * Listeners still queued are dropped and never called. Writes already queued still run, and
     * the executor rejects any send after this.
     */
    public void release() {
        running = false;
        reader.interrupt();
        writer.shutdown();
        synchronized (waiting) {
            waiting.clear();
        }
    }

    private void readLoop() {
        try {
            DataInputStream in = new DataInputStream(io.getInputStream());
            byte[] head = new byte[16];
            while (running) {
                // Resynchronizes by sliding one byte at a time until two bytes form a valid head,
                // which skips any stray bytes before a packet.
                in.readFully(head, 0, 2);
                while (!OtaPacketBuilder.isValidHead(ByteUtils.ByteStringUtils.readShortBigEndian(head, 0) & 0xFFFF)) {
                    head[0] = head[1];
                    head[1] = in.readByte();
                }
                // Reads the rest of the 16-byte header: check bytes at 2..3, key at 4..5, length
                // at 6..7, p1 at 8..11, p2 at 12..15.
                in.readFully(head, 2, 14);
                int key = ByteUtils.ByteStringUtils.readShortBigEndian(head, 4) & 0xFFFF;
                int length = ByteUtils.LittleEndianUtils.readShort(head, 6) & 0xFFFF;
                // The length includes the header, so 36 leaves 20 payload bytes. A length below 16
                // gives an empty payload instead of a negative size.
                byte[] data = new byte[Math.max(length - 16, 0)];
                in.readFully(data);
                onPacket(key, Utils.Bytes.readInt(head, 8), Utils.Bytes.readInt(head, 12), data);
            }
        } catch (IOException e) {
            Log.i(TAG, "reader ends: " + e);
        }
    }

    /**
     * The listener is chosen here, on the reader thread, so queued listeners are consumed in
     * arrival order. Decoding happens later on the main thread.
     */
    private void onPacket(final int key, final int p1, final int p2, final byte[] data) {
        final Object listener;
        // The custom range and 0x4160 share the 0x41 answer prefix, so they must be tested before
        // the general answer case.
        if (key >= 0x4170 && key <= 0x41BF) {
            listener = commandListener;
        } else if (key == ANSWER + CUSTOM_DATA) {
            listener = customDataListener;
        } else if ((key & 0xFF00) == ANSWER) {
            synchronized (waiting) {
                ArrayDeque<Object> queue = waiting.get(key & 0xFF);
                // One answer consumes one listener. An answer arriving when its queue is empty
                // finds no listener.
                listener = queue == null ? null : queue.poll();
            }
        } else {
            listener = null;
        }
        // Unmatched keys are logged and dropped. This includes custom keys and custom data that
        // arrive while no listener is set.
        if (listener == null) {
            Log.w(TAG, "nobody waits for key " + Integer.toHexString(key));
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(key, listener, p1, p2, data);
            }
        });
    }

    /**
     * Fields are read in wire order, so the payload must hold every field the case reads.
     */
    private void deliver(int key, Object listener, int p1, int p2, byte[] data) {
        Cursor c = new Cursor(data);
        if (key >= 0x4170 && key <= 0x41BF) {
            ((CommandListener) listener).onReady(key, p1, p2, data);
            return;
        }
        switch (key & 0xFF) {
            case CUSTOM_DATA:
                ((CustomDataListener) listener).onReady(Arrays.copyOf(data, p1));
                break;
            case FEATURE:
                ((CommandListener) listener).onReady(data.length, p1, p2, data);
                break;
            // The payload is 36 ints (144 bytes) read in exactly this order. Reordering these
            // reads shifts every later field.
            case STATUS:
                GeneralStatus gs = new GeneralStatus();
                gs.maxVolume = c.i();
                gs.volume = c.i();
                gs.mute = c.i();
                gs.battery = c.i();
                gs.charge = c.i();
                gs.eqMode = c.i();
                gs.daeMode = c.i();
                // Only the low byte of the option int is kept.
                gs.daeOption = (byte) c.i();
                gs.card = c.i();
                gs.uhost = c.i();
                gs.mode = c.i();
                gs.plistChanged = c.i();
                gs.alarmState = c.i();
                gs.usbSound = c.i();
                gs.lineIn = c.i();
                gs.messageType = c.i();
                gs.dialogId = c.i();
                gs.messageCode = c.i();
                gs.contentChanged = c.i();
                MusicStatus ms = new MusicStatus();
                ms.state = c.i();
                ms.loopMode = c.i();
                ms.index = c.i();
                ms.songCount = c.i();
                ms.duration = c.i();
                ms.position = c.i();
                ms.lyric = c.i();
                RadioStatus rs = new RadioStatus();
                rs.band = c.i();
                rs.channel = c.i();
                rs.state = c.i();
                rs.playState = c.i();
                AuxStatus as = new AuxStatus();
                as.state = c.i();
                RecordStatus recs = new RecordStatus();
                recs.hour = c.i();
                recs.minute = c.i();
                recs.second = c.i();
                recs.state = c.i();
                USoundStatus us = new USoundStatus();
                us.state = c.i();
                ((StatusListener) listener).onReady(gs, ms, rs, as, recs, us);
                break;
            case MUSIC_FOLDERS:
            case RING_FOLDERS:
                List<FolderInfo> folders = new ArrayList<FolderInfo>();
                // p1 is the entry count. Entries vary in length, so they can only be parsed one
                // after another.
                for (int i = 0; i < p1; i++) {
                    FolderInfo info = new FolderInfo();
                    info.value = c.i();
                    info.charset = c.b();
                    info.name = c.s();
                    folders.add(info);
                }
                ((FolderListListener) listener).onReady(folders);
                break;
            case MUSIC_INFO:
                ((MusicInfoListener) listener).onReady(c.music(new MusicInfo()));
                break;
            case PLIST:
                List<PListInfo> pList = new ArrayList<PListInfo>();
                for (int i = 0; i < p1; i++) {
                    PListInfo info = new PListInfo();
                    info.index = c.i();
                    // music() returns the object it is given, so the cast holds.
                    pList.add((PListInfo) c.music(info));
                }
                ((PListListener) listener).onReady(pList);
                break;
            case LYRIC:
                ((LyricListener) listener).onReady(p1, Arrays.copyOf(data, p2));
                break;
            case ALARMS:
                List<AlarmInfo> alarms = new ArrayList<AlarmInfo>();
                for (int i = 0; i < p1; i++) {
                    AlarmInfo info = new AlarmInfo();
                    info.index = c.b();
                    info.state = c.b();
                    info.hour = c.b();
                    info.minute = c.b();
                    info.repeat = c.b();
                    info.ringType = c.b();
                    // The title is a plain str with no charset byte, unlike folder and song names.
                    info.ringId = c.i();
                    info.title = c.s();
                    alarms.add(info);
                }
                ((AlarmListListener) listener).onReady(alarms);
                break;
            case RINGS:
                List<RingInfo> rings = new ArrayList<RingInfo>();
                for (int i = 0; i < p1; i++) {
                    RingInfo info = new RingInfo();
                    info.source = c.i();
                    info.charset = c.b();
                    info.name = c.s();
                    rings.add(info);
                }
                ((RingListListener) listener).onReady(rings);
                break;
            case SNOOZE:
                ((SnoozeMessageListener) listener).onReady(new SnoozeMessage(p1, p2, c.i()));
                break;
            case RADIO_LIST:
                List<RadioChannelInfo> channels = new ArrayList<RadioChannelInfo>();
                for (int i = 0; i < p1; i++) {
                    RadioChannelInfo info = new RadioChannelInfo();
                    info.channel = c.i();
                    channels.add(info);
                }
                ((RadioChannelListListener) listener).onReady(channels);
                break;
            // An unknown ID has already used up its listener, and nothing is delivered.
            default:
                break;
        }
    }

    /**
     * Reads the payload in order: i() takes a 4-byte little-endian int, b() one byte, and s() a
     * length byte followed by that many raw, undecoded bytes.
     */
    private static class Cursor {
        private final byte[] data;
        private int pos;

        Cursor(byte[] data) {
            this.data = data;
        }

        int i() {
            pos += 4;
            return Utils.Bytes.readInt(data, pos - 4);
        }

        byte b() {
            return data[pos++];
        }

        byte[] s() {
            // The mask makes lengths 128..255 positive.
            int n = data[pos++] & 0xFF;
            pos += n;
            return Arrays.copyOfRange(data, pos - n, pos);
        }

        MusicInfo music(MusicInfo info) {
            info.mimeType = i();
            info.nameCharset = b();
            info.name = s();
            info.titleCharset = b();
            info.title = s();
            info.artistCharset = b();
            info.artist = s();
            info.albumCharset = b();
            info.album = s();
            info.genreCharset = b();
            info.genre = s();
            return info;
        }
    }

    /**
     * Write failures are only logged. There is no retry and no callback.
     */
    private void send(final int key, final int p1, final int p2, final byte[] data) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream out = io.getOutputStream();
                    out.write(OtaPacketBuilder.buildPacket(key, p1, p2, data));
                    out.flush();
                } catch (IOException e) {
                    Log.w(TAG, "write failed: " + e);
                }
            }
        });
    }

    /**
     * The listener is queued before the packet is sent, so an answer cannot arrive ahead of its
     * listener. ArrayDeque rejects a null listener with NullPointerException.
     */
    private void query(int id, int p1, int p2, Object listener) {
        synchronized (waiting) {
            ArrayDeque<Object> queue = waiting.get(id);
            if (queue == null) {
                queue = new ArrayDeque<Object>();
                waiting.put(id, queue);
            }
            queue.add(listener);
        }
        send(QUERY + id, p1, p2, null);
    }

    private void set(int id, int p1, int p2, byte[] data) {
        send(SET + id, p1, p2, data);
    }

    /**
     * Null gives an empty payload. {1, 256} becomes 01 00 00 00 00 01 00 00.
     */
    private static byte[] ints(int[] values) {
        byte[] data = new byte[values == null ? 0 : values.length * 4];
        for (int i = 0; i < data.length; i += 4) {
            ByteUtils.LittleEndianUtils.writeInt(data, i, values[i / 4]);
        }
        return data;
    }

    // queries

    public void getSupportFeature(CommandListener listener) {
        query(FEATURE, 0, 0, listener);
    }

    public void queryStatus(StatusListener listener) {
        query(STATUS, 0, 0, listener);
    }

    public void getMusicFolderList(FolderListListener listener) {
        query(MUSIC_FOLDERS, 0, 0, listener);
    }

    public void getMusicInfo(MusicInfoListener listener) {
        query(MUSIC_INFO, 0, 0, listener);
    }

    public void getPList(int start, int count, PListListener listener) {
        query(PLIST, start, count, listener);
    }

    public void getLyric(LyricListener listener) {
        query(LYRIC, 0, 0, listener);
    }

    public void getAlarmList(AlarmListListener listener) {
        query(ALARMS, 0, 0, listener);
    }

    public void getRingList(RingListListener listener) {
        query(RINGS, 0, 0, listener);
    }

    public void getRingFolderList(FolderListListener listener) {
        query(RING_FOLDERS, 0, 0, listener);
    }

    public void getSnoozeMessage(SnoozeMessageListener listener) {
        query(SNOOZE, 0, 0, listener);
    }

    public void getRadioChannelList(RadioChannelListListener listener) {
        query(RADIO_LIST, 0, 0, listener);
    }

    // global commands

    public void setMode(int mode) {
        set(0x01, mode, 0, null);
    }

    public void setVolume(int volume) {
        set(0x02, volume, 0, null);
    }

    public void switchMute() {
        set(0x03, 0, 0, null);
    }

    public void setEQMode(int eqMode) {
        set(0x04, eqMode, 0, null);
    }

    public void setEQParam(EQParam param) {
        set(0x05, 0, 0, ints(param.bands));
    }

    public void setDAEParam(DAEParam param) {
        set(0x06, param.type, param.value, ints(param.bands));
    }

    public void setSystemTime(TimeInfo t) {
        set(0x07, 0, 0, new byte[] {t.yearLow, t.yearHigh, t.month, t.day, t.hour, t.minute, t.second});
    }

    public void sendDialogReceived(int value) {
        set(0x08, value, 0, null);
    }

    public void sendDialogAnswer(int answer) {
        set(0x09, answer, 0, null);
    }

    // music (also USB sound)

    public void play() {
        set(0x10, 0, 0, null);
    }

    public void pause() {
        set(0x11, 0, 0, null);
    }

    public void next() {
        set(0x12, 0, 0, null);
    }

    public void previous() {
        set(0x13, 0, 0, null);
    }

    public void selectMusic(int index) {
        set(0x14, index, 0, null);
    }

    public void setLoopMode(int mode) {
        set(0x15, mode, 0, null);
    }

    /**
     * data holds little-endian shorts, and p1 is their count: 6 bytes give p1 = 3.
     */
    public void setPList(byte[] data) {
        set(0x16, data.length / 2, 0, data);
    }

    // alarm

    public void setAlarm(int index, boolean state, AlarmInfo info) {
        // write(int) keeps only the low 8 bits of each value.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(info.index);
        out.write(info.state);
        out.write(info.hour);
        out.write(info.minute);
        out.write(info.repeat);
        out.write(info.ringType);
        byte[] ringId = new byte[4];
        ByteUtils.LittleEndianUtils.writeInt(ringId, 0, info.ringId);
        out.write(ringId, 0, 4);
        // The title length goes out as one byte, so the title must be at most 255 bytes to fit the
        // str format.
        out.write(info.title.length);
        out.write(info.title, 0, info.title.length);
        set(0x20, index, state ? 1 : 0, out.toByteArray());
    }

    public void removeAlarm(int index) {
        set(0x21, index, 0, null);
    }

    public void snoozeAlarm() {
        set(0x22, 0, 0, null);
    }

    public void alarmOff() {
        set(0x23, 0, 0, null);
    }

    public void setSnoozeMessage(SnoozeMessage message) {
        set(0x24, message.snoozeTime, message.snoozeCount, ints(new int[] {message.overtime}));
    }

    // radio, aux, record

    public void setRadioBand(int band) {
        set(0x30, band, 0, null);
    }

    public void selectRadioChannel(int index) {
        set(0x31, index, 0, null);
    }

    public void switchRadioMute() {
        set(0x32, 0, 0, null);
    }

    public void scanRadio() {
        set(0x33, 0, 0, null);
    }

    public void cancelRadioScan() {
        set(0x34, 0, 0, null);
    }

    public void muteAux() {
        set(0x40, 0, 0, null);
    }

    public void recordStart() {
        set(0x50, 0, 0, null);
    }

    public void recordPause() {
        set(0x51, 0, 0, null);
    }

    public void recordStop() {
        set(0x52, 0, 0, null);
    }

    // custom commands and data

    public void sendCustomCommand(int key, int param1, int param2, byte[] data) {
        // The key is sent as given, with no query or set prefix and no listener queued. Replies
        // reach the command listener only for keys 0x4170..0x41BF.
        send(key, param1, param2, data);
    }

    /**
     * p1 carries the real byte count so the receiver can drop the padding.
     */
    public void sendCustomData(byte[] data) {
        set(CUSTOM_DATA, data.length, 0, data);
    }

    public void setOnCustomCommandListener(CommandListener listener) {
        // Null stops delivery. The listener is read when a packet arrives, so a packet already
        // posted keeps the old one.
        commandListener = listener;
    }

    public void setOnCustomDataListener(CustomDataListener listener) {
        customDataListener = listener;
    }
}
