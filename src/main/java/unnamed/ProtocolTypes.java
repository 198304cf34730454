/*
 * Plain value holders and single-method callback interfaces shared with BluzProtocol. The outbound
 * holders (EQParam, DAEParam, TimeInfo, SnoozeMessage, AlarmInfo) are turned into packet params
 * and payload by BluzProtocol's command methods. The inbound ones are filled by BluzProtocol's
 * deliver from an answer packet and handed, on the main looper, to the listener queued for that
 * query.
 */
package unnamed;

import java.util.List;

/**
 * What BluzProtocol sends and decodes; the byte layouts are in BluzProtocol's table.
 */
public class ProtocolTypes {

    public static class EQParam {
        /**
         * Each band is sent as a 4-byte little-endian int in the payload; null sends an empty
         * payload.
         */
        public int[] bands;

        public EQParam(int[] bands) {
            this.bands = bands;
        }
    }

    /**
     * type 0: no digital sound; 1: DAE EQ mode value (7 = user EQ with bands); 2: option bits.
     */
    public static class DAEParam {
        public int type;
        public int value;
        /**
         * Null in the one- and two-argument constructors, so those commands carry no payload.
         */
        public int[] bands;

        public DAEParam(int type) {
            this(type, 0, null);
        }

        public DAEParam(int type, int value) {
            this(type, value, null);
        }

        public DAEParam(int type, int value, int[] bands) {
            this.type = type;
            this.value = value;
            this.bands = bands;
        }
    }

    public static class TimeInfo {
        /**
         * The year is split into its two bytes, e.g. 2024 = 0x07E8 gives yearLow 0xE8 and yearHigh
         * 0x07.
         */
        public byte yearLow;
        public byte yearHigh;
        public byte month;
        public byte day;
        public byte hour;
        public byte minute;
        public byte second;
    }

    public static class SnoozeMessage {
        public int snoozeTime;
        public int snoozeCount;
        /**
         * Travels as the only payload int, while snoozeTime and snoozeCount go in p1 and p2.
         */
        public int overtime;

        public SnoozeMessage(int snoozeTime, int snoozeCount, int overtime) {
            this.snoozeTime = snoozeTime;
            this.snoozeCount = snoozeCount;
            this.overtime = overtime;
        }
    }

    public static class GeneralStatus {
        public int maxVolume;
        public int volume;
        public int mute;
        public int battery;
        public int charge;
        public int eqMode;
        public int daeMode;
        /**
         * Read as a 4-byte int and cast, so only the low byte survives; 0x1FF becomes (byte) 0xFF,
         * which is -1.
         */
        public byte daeOption;
        public int card;
        public int uhost;
        public int mode;
        public int plistChanged;
        public int alarmState;
        public int usbSound;
        public int lineIn;
        public int messageType;
        public int dialogId;
        public int messageCode;
        public int contentChanged;
    }

    public static class MusicStatus {
        public int state;
        public int loopMode;
        /**
         * Counts from 1, and 0 means no song; duration and position are in milliseconds.
         */
        public int index;
        public int songCount;
        public int duration;
        public int position;
        public int lyric;
    }

    public static class RadioStatus {
        public int band;
        public int channel;
        public int state;
        public int playState;
    }

    public static class AuxStatus {
        public int state;
    }

    public static class RecordStatus {
        public int hour;
        public int minute;
        public int second;
        public int state;
    }

    public static class USoundStatus {
        public int state;
    }

    public static class FolderInfo {
        public int value;
        /**
         * The cstr charset byte, widened with sign: 0 GBK, 1 UTF-16LE, 2 UTF-16BE, 3 UTF-8.
         */
        public int charset;
        /**
         * Undecoded bytes, at most 255 because the length is a single byte.
         */
        public byte[] name;
    }

    public static class MusicInfo {
        public int mimeType;
        public int nameCharset;
        public byte[] name;
        public int titleCharset;
        public byte[] title;
        public int artistCharset;
        public byte[] artist;
        public int albumCharset;
        public byte[] album;
        public int genreCharset;
        public byte[] genre;
    }

    public static class PListInfo extends MusicInfo {
        /**
         * Read before the inherited fields, so each plist entry is this int followed by the
         * MusicInfo layout.
         */
        public int index;
    }

    public static class AlarmInfo {
        public byte index;
        public byte state;
        public byte hour;
        public byte minute;
        /**
         * Bit i set means the alarm repeats on day i.
         */
        public byte repeat;
        public byte ringType;
        public int ringId;
        /**
         * UTF-8 bytes with no charset byte; setAlarm writes their length as one byte before them.
         */
        public byte[] title;
    }

    public static class RingInfo {
        public int source;
        public int charset;
        public byte[] name;
    }

    public static class RadioChannelInfo {
        public int channel;
    }

    public interface CommandListener {
        /**
         * For custom commands key is the received key (0x4170..0x41BF); for the feature answer it
         * is the payload length and the params hold feature bits 0..31 and 32..63.
         */
        void onReady(int key, int param1, int param2, byte[] data);
    }

    public interface CustomDataListener {
        /**
         * The payload cut to p1 bytes, which drops the 4-byte padding.
         */
        void onReady(byte[] data);
    }

    public interface StatusListener {
        void onReady(GeneralStatus gs, MusicStatus ms, RadioStatus rs, AuxStatus as,
                RecordStatus recs, USoundStatus us);
    }

    public interface FolderListListener {
        void onReady(List<FolderInfo> folders);
    }

    public interface MusicInfoListener {
        void onReady(MusicInfo info);
    }

    public interface PListListener {
        void onReady(List<PListInfo> pList);
    }

    public interface LyricListener {
        /**
         * index is the song's index from p1; lyric is the payload cut to p2 bytes.
         */
        void onReady(int index, byte[] lyric);
    }

    public interface AlarmListListener {
        void onReady(List<AlarmInfo> alarms);
    }

    public interface RingListListener {
        void onReady(List<RingInfo> rings);
    }

    public interface SnoozeMessageListener {
        void onReady(SnoozeMessage message);
    }

    public interface RadioChannelListListener {
        void onReady(List<RadioChannelInfo> channels);
    }
}
