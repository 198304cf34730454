/*
 * Holds the plain data classes, with public mutable fields, and the callback interfaces that the
 * managers fill and call. Only EarphoneBroadcastData has logic, packing its three ints into the
 * 12-byte payload for the earphone.
 */
package com.actions.ibluz.manager;

import java.util.List;

import unnamed.ByteUtils.LittleEndianUtils;

/**
 * Entries and listeners that BluzManager and its managers hand to their callers.
 */
public class BluzManagerData {

    public static class AlarmEntry {
        public int index;
        public String title;
        public boolean state;
        public int hour;
        public int minute;
        /** repeat[i] is day bit i of the device's repeat mask. */
        public boolean[] repeat = new boolean[7];
        public int ringType;
        public int ringId;
    }

    public static class FolderEntry {
        public String name;
        public int value;
        public int modeCommand;
    }

    public static class MusicEntry {
        public int index;
        public String name;
        public String title;
        public String artist;
        public String album;
        public String genre;
        public String mimeType;
        public boolean lyric;
    }

    public static class PListEntry {
        public int index;
        public String name;
        public String title;
        public String artist;
        public String album;
        public String genre;
        public String mimeType;
    }

    public static class RadioEntry {
        public int channel;
    }

    public static class RingEntry {
        public int source;
        public int id;
        public String name;
    }

    /**
     * Sent to the earphone at each new kilometre block.
     */
    public static class EarphoneBroadcastData {
        /**
         * Written as given, with no unit conversion; any int fits its 4 bytes, negatives in two's
         * complement.
         */
        public int lastKiloTime;
        public int totalDistance;
        public int totalTime;

        /**
         * Three little-endian ints: lastKiloTime, totalDistance, totalTime.
         */
        public byte[] getData() {
            // Four bytes per field at offsets 0, 4 and 8; for example lastKiloTime 300 (0x12C)
            // becomes bytes 2C 01 00 00 at offsets 0 to 3.
            byte[] data = new byte[12];
            LittleEndianUtils.writeInt(data, 0, lastKiloTime);
            LittleEndianUtils.writeInt(data, 4, totalDistance);
            LittleEndianUtils.writeInt(data, 8, totalTime);
            // A new array on every call, so the caller may keep or change it.
            return data;
        }
    }

    public interface CallbackListener {
        void onReceive(int value);

        void onPositive();

        void onNegative();
    }

    public interface OnManagerReadyListener {
        void onReady();
    }

    public interface OnGlobalUIChangedListener {
        void onEQChanged(int eqMode);

        /**
         * Level and charging arrive in one call.
         */
        void onBatteryChanged(int battery, boolean charging);

        void onVolumeChanged(int volume, boolean mute);

        void onModeChanged(int mode);
    }

    public interface OnDAEChangedListener {
        void onDAEModeChanged(int mode);

        void onDAEOptionChanged(byte option);
    }

    public interface OnHotplugChangedListener {
        void onCardChanged(boolean inserted);

        void onUhostChanged(boolean inserted);

        void onLineinChanged(boolean plugged);

        void onUSBSoundChanged(boolean on);
    }

    public interface OnMessageListener {
        void onDialog(int id, int code, CallbackListener listener);

        void onCancel();

        void onToast(int code);
    }

    public interface OnCustomCommandListener {
        /**
         * Same key, param1, param2 and data as IGlobalManager.sendCustomCommand sends.
         */
        void onReady(int key, int param1, int param2, byte[] data);
    }

    public interface OnCustomDataListener {
        /**
         * The counterpart of IGlobalManager.sendCustomData.
         */
        void onReady(byte[] data);
    }

    public interface OnSportsStatusArrivedListener {
        /**
         * The answer to IGlobalManager.getSportsStatus, all four values in one call.
         */
        void onSportsStatusArrived(boolean onoff, int steps, int heartRate, int time);
    }

    public interface OnMusicUIChangedListener {
        void onStateChanged(int state);

        void onLoopChanged(int loopMode);
    }

    public interface OnMusicEntryChangedListener {
        void onChanged(MusicEntry entry);
    }

    public interface OnPListEntryReadyListener {
        void onReady(List<PListEntry> entries);
    }

    public interface OnLyricEntryReadyListener {
        /**
         * Raw bytes; no text decoding happens here.
         */
        void onReady(byte[] lyric);
    }

    public interface OnAlarmUIChangedListener {
        void onStateChanged(int state);
    }

    public interface OnSnoozeMessageReadyListener {
        void onReady(int snoozeTime, int snoozeCount, int overtime);
    }

    public interface OnRadioUIChangedListener {
        void onBandChanged(int band);

        void onChannelChanged(int channel);

        void onStateChanged(int state);
    }

    public interface OnScanCompletionListener {
        /**
         * Channels found by the scan, handed over in one list.
         */
        void onCompletion(List<RadioEntry> channels);
    }

    public interface OnAuxUIChangedListener {
        void onStateChanged(int state);
    }

    public interface OnRecordUIChangedListener {
        /**
         * Record time split into hour, minute and second.
         */
        void onRecordTimeChanged(int hour, int minute, int second);

        void onStateChanged(int state);
    }

    public interface OnUSoundUIChangedListener {
        void onStateChanged(int state);
    }
}
