/*
 * Drives a device through a BluzProtocol built on the device's IO, keeps the device's last
 * reported status in fields, and tells registered UI listeners when that status changes. At
 * construction it asks for the device's feature bits and, if bit 4 is set, loads the music folder
 * list. A background thread waits for both replies, then starts the status poll and sends the
 * first ready notice. Each poll tick queries status, and the reply feeds the update methods and
 * schedules the next tick; a timeout polls again or disconnects after repeated silence. The inner
 * sub-managers share the outer fields and protocol, and each get*Manager call replaces the single
 * ready listener, which is told once through the handler.
 */
package com.actions.ibluz.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManagerData.AlarmEntry;
import com.actions.ibluz.manager.BluzManagerData.CallbackListener;
import com.actions.ibluz.manager.BluzManagerData.EarphoneBroadcastData;
import com.actions.ibluz.manager.BluzManagerData.FolderEntry;
import com.actions.ibluz.manager.BluzManagerData.MusicEntry;
import com.actions.ibluz.manager.BluzManagerData.OnAlarmUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnAuxUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnCustomCommandListener;
import com.actions.ibluz.manager.BluzManagerData.OnCustomDataListener;
import com.actions.ibluz.manager.BluzManagerData.OnDAEChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnGlobalUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnHotplugChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnLyricEntryReadyListener;
import com.actions.ibluz.manager.BluzManagerData.OnManagerReadyListener;
import com.actions.ibluz.manager.BluzManagerData.OnMessageListener;
import com.actions.ibluz.manager.BluzManagerData.OnMusicEntryChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnMusicUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnPListEntryReadyListener;
import com.actions.ibluz.manager.BluzManagerData.OnRadioUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnRecordUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnScanCompletionListener;
import com.actions.ibluz.manager.BluzManagerData.OnSnoozeMessageReadyListener;
import com.actions.ibluz.manager.BluzManagerData.OnSportsStatusArrivedListener;
import com.actions.ibluz.manager.BluzManagerData.OnUSoundUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.PListEntry;
import com.actions.ibluz.manager.BluzManagerData.RadioEntry;
import com.actions.ibluz.manager.BluzManagerData.RingEntry;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import unnamed.BluzProtocol;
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
import unnamed.Utils;

public class BluzManager implements IBluzManager, IGlobalManager {
    private static final String TAG = "BluzManager";

    /**
     * Indexed by the charset code the device sends with each name; charsetName maps any
     * out-of-range code to UTF-8.
     */
    private static String[] charsetNames = new String[] {
            "GBK", "UTF-16LE", "UTF-16BE", "UTF-8"
    };

    /**
     * Indexed by the device's file-type code; mimeTypeName maps any out-of-range code to the first
     * entry.
     */
    private static String[] mimeTypes = new String[] {
        "MP3", "WMA", "WAV", "FLAC", "APE", "MP3", "MP3"
    };

    /**
     * The fields from here on cache the last values read from a status reply. The update methods
     * compare against them and call a listener only on a difference, and the listener setters put
     * -1 into some of them so the next reply is reported even if it is unchanged.
     */
    private int volume;
    /**
     * Holds 31 until the first general status reply overwrites it with the device's value.
     */
    private int maxVolume = 31;
    private int batteryLevel;
    private int muted;
    private int songCount;
    private int songIndex;
    private int durationMs;
    private int positionMs;
    private int loopMode;
    private int radioChannel;
    private int mode;

    /**
     * Created in init from the device's IO; every command and query in this class and its inner
     * managers goes through it.
     */
    private BluzProtocol protocol;
    private IBluzDevice device;

    // state
    private int radioState;
    /**
     * Set to 1 by setOnScanCompletionListener and to 2 while a status reply shows the radio
     * scanning. It becomes 3 once a later reply shows scanning stopped, and at that point the
     * channel list is reloaded.
     */
    private int scanState;
    private int auxState;
    private int musicState;
    private int lineInPlugged;
    private int uhostInserted;
    private int cardInserted;
    private int band;
    private int eqMode;
    private int charging;
    private int usbSoundOn;
    /**
     * Taken from the status reply when the song index changes, and copied into the next
     * MusicEntry.
     */
    private boolean lyricAvailable;

    /**
     * daeMode and daeOption are set to -1 by setOnDAEChangedListener, so the next reply reports
     * both.
     */
    private int daeMode;
    private byte daeOption;

    // Manager
    private MusicManagerImpl musicManager;
    private AlarmManagerImpl alarmManager;
    private RadioManagerImpl radioManager;
    private AuxManagerImpl auxManager;
    private RecordManagerImpl recordManager;
    private USoundManagerImpl usoundManager;

    // Listeners
    private OnGlobalUIChangedListener globalUIListener = null;
    private OnDAEChangedListener daeListener = null;
    private OnManagerReadyListener readyListener = null;
    private OnHotplugChangedListener hotplugListener = null;
    private OnMessageListener messageListener = null;
    private OnCustomCommandListener customCommandListener = null;
    private OnCustomDataListener customDataListener;
    private OnSportsStatusArrivedListener sportsListener = null;
    private int recordHour;
    private int recordMinute;
    private int recordSecond;
    private int recordState;

    /**
     * Filled by loadFolders with renumbered entries. getMusicFolderList returns this same object,
     * and it is only ever cleared and refilled, so a later reload changes what callers already
     * hold.
     */
    private ArrayList<FolderEntry> folderEntries = new ArrayList<FolderEntry>();
    /**
     * Created in loadFolders before readyLatch is released, so confirmReady finds it set when it
     * checks feature bit 4.
     */
    private CountDownLatch folderLatch = null;
    /**
     * Released by the feature-bit reply; the init thread blocks on it.
     */
    private CountDownLatch readyLatch = null;

    /**
     * False from the moment a status query is sent until its reply arrives or a timeout gives up
     * on it; pollTick sends no new query while it is false.
     */
    private boolean responded = true;
    /**
     * Counts consecutive polls that drew no reply; a reply sets it back to 0, and pollTimeout
     * disconnects once it reaches 25.
     */
    private int missedPolls = 0;
    /**
     * While false, pollTick returns without querying and without rescheduling, so the poll chain
     * stops until setForeground(true) starts it again.
     */
    private boolean foreground = true;

    /**
     * Set when a card or USB host insertion is reported. It forces the next reply in an active
     * mode through the mode-change path, even if the mode number is unchanged.
     */
    private boolean pendingModeRefresh;
    /**
     * Runs confirmReady; release interrupts it so that a latch wait still blocked there ends.
     */
    private Thread initThread;
    private boolean contentChanged = false;

    /**
     * Only recorded while an alarm UI listener is set, so the first reply after one is set reports
     * any state that differs from the last one recorded.
     */
    private int alarmState;
    private int usoundState;

    /**
     * Set when a channel list reply arrives and cleared by setBand; updateRadioStatus ignores band
     * changes while it is false.
     */
    private boolean radioListReady = false;

    /**
     * Feature bits used until the device's reply to getSupportFeature replaces them;
     * isFeatureSupport tests bits of this value.
     */
    private long featureFlags = 66755L;

    private OnRadioUIChangedListener radioListener = null;
    private OnMusicUIChangedListener musicUIListener = null;
    private OnRecordUIChangedListener recordUIListener = null;
    private OnAlarmUIChangedListener alarmUIListener = null;
    private OnAuxUIChangedListener auxUIListener = null;
    private OnUSoundUIChangedListener usoundUIListener = null;
    /**
     * Sent by the get*Manager methods to run notifyReady on the handler thread. They remove any
     * queued copy first, so only one is pending.
     */
    private static final int MESSAGE_MANAGER_READY = 0x102;
    /**
     * new Handler() with no Looper binds to the Looper of the thread that constructs BluzManager,
     * so that thread must have one. Every poll step and every ready notice runs on it.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_MANAGER_READY:
                    Log.i(TAG, "MESSAGE_MANAGER_READY");
                    notifyReady();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posted 1000 ms after each status query. If no reply has set responded by then, it starts a
     * new poll 400 ms later or, after 25 missed polls, disconnects. With 1000 ms per wait and a
     * 400 ms gap, 26 × 1000 + 25 × 400 gives at least 36 s from the first unanswered query to the
     * disconnect.
     */
    private Runnable pollTimeout = new Runnable() {
        @Override
        public synchronized void run() {
            if (!responded) {
                if (missedPolls < 25) {
                    Log.w(TAG, "poll no reponse");
                    // failed to query status, reset
                    resetPoll();
                } else {
                    Log.w(TAG, "poll quit");
                    // exit when unconnected
                    device.disconnect(null);
                }
                // Counts every timeout, including the one that disconnects; nothing is rescheduled
                // after disconnecting, so the chain stops there.
                missedPolls++;
            }
        }
    };

    /**
     * One poll step: it arms the 1000 ms timeout, then sends the status query. The reply or the
     * timeout schedules the next tick, so polling is a chain of single steps rather than a
     * fixed-rate timer.
     */
    private Runnable pollTick = new Runnable() {
        @Override
        public synchronized void run() {
            if (!responded) {
                return;
            }
            if (!foreground) {
                return;
            }
            // Removing first keeps at most one timeout pending, so an older timeout is not left
            // queued behind the new query.
            handler.removeCallbacks(pollTimeout);
            handler.postDelayed(pollTimeout, 1000);
            requestStatus();
        }
    };

    /**
     * The listener passed here receives the first ready notice, once the feature bits and, if bit
     * 4 is set, the folder list have arrived.
     */
    public BluzManager(Context context, IBluzDevice device,
            OnManagerReadyListener listener) {
        Log.v(TAG, "BluzManager create");
        this.device = device;
        readyListener = listener;
        init();
    }

    /**
     * Combines an action type and a command number into a custom command key by adding a per-type
     * base. It returns -1 when the type is not 1 to 5 or the command is outside that type's range.
     * For example, type 2 with command 50 gives 17152 + 50 = 17202, type 3 with 129 gives 20736 +
     * 129 = 20865, and type 3 with 100 gives -1.
     */
    public static int buildKey(int actionType, int command) {
        int key = -1;
        switch (actionType) {
        case 1:
            if (command >= 24 && command <= 33) {
                key = 20480 + command;
            }
            break;
        case 2:
            if ((command >= 0 && command <= 9)
                    || (command >= 50 && command <= 59)) {
                key = 17152 + command;
            }
            break;
        case 3:
            if (command >= 112 && command <= 191) {
                key = 20736 + command;
            }
            break;
        case 4:
            if (command >= 112 && command <= 191) {
                key = 21248 + command;
            }
            break;
        case 5:
            if (command >= 112 && command <= 191) {
                key = 16640 + command;
            }
            break;
        }
        return key;
    }

    /**
     * Decodes as UTF-8; alarm titles use it because they carry no charset code.
     */
    private static String decodeBytes(byte[] buffer) {
        return decodeBytes(buffer, "UTF-8");
    }

    private static String charsetName(int index) {
        if (index < 0 || index >= charsetNames.length) {
            return "UTF-8";
        }
        return charsetNames[index];
    }

    private static String mimeTypeName(int index) {
        if (index < 0 || index >= mimeTypes.length) {
            return mimeTypes[0];
        }
        return mimeTypes[index];
    }

    /**
     * Decodes up to the first terminator: a single zero byte for byte-oriented charsets, or a zero
     * pair at an even offset for UTF-16. With UTF-16LE, the five bytes 41 00 42 00 58 stop at
     * offset 4 because no full pair remains, giving "AB", so an odd trailing byte is dropped.
     * Returns null when the platform does not support charSet.
     */
    private static String decodeBytes(byte[] buffer, String charSet) {
        String result = null;
        int i = 0;
        int len = buffer.length;
        if (charSet.startsWith("UTF-16")) {
            while ((i + 1 < len) && (buffer[i] != 0 || buffer[i + 1] != 0)) {
                i += 2;
            }
        } else {
            while ((i < len) && (buffer[i] != 0)) {
                i++;
            }
        }
        try {
            result = new String(buffer, 0, i, charSet);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Runs on initThread and blocks until the feature reply has arrived, plus the folder list if
     * bit 4 is set. Only then does polling start, 100 ms later, and the constructor's listener get
     * its ready notice.
     */
    private void confirmReady() {
        try {
            readyLatch.await();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // folderLatch exists by now because loadFolders runs inside the feature reply before
        // readyLatch is released.
        if (isFeatureSupport(4)) {
            try {
                // wait for the music folder list.
                folderLatch.await();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.i(TAG, "confirmReady" + readyLatch.toString());
        Log.i(TAG, "confirmReady() count down 0");
        schedulePoll(100);
        notifyReady();
    }

    /**
     * The feature request is registered before the thread starts, so readyLatch already exists
     * when confirmReady awaits it.
     */
    private void init() {
        protocol = new BluzProtocol(device.getIO());
        registerReadyCallback();
        initThread = new Thread(new Runnable() {
            @Override
            public void run() {
                confirmReady();
            }
        });
        initThread.start();
    }

    /**
     * Only the value 1 selects direct mode; any other value turns it off.
     */
    @Override
    public void setTransferMode(int transferMode) {
        boolean isDirectMode = (transferMode == 1);
        protocol.setTransferMode(isDirectMode);
    }

    /**
     * Asks the device which features it supports. The reply stores the flags, starts the folder
     * load when bit 4 is set, and then releases readyLatch.
     */
    private void registerReadyCallback() {
        readyLatch = new CountDownLatch(1);
        Log.i(TAG, readyLatch.toString());
        protocol.getSupportFeature(new CommandListener() {
            @Override
            public void onReady(int dataLen, int featureLow, int featureHigh, byte[] data) {
                Log.i(TAG, "getSupportFeature onReady");
                // featureLow holds bits 0..31 and featureHigh bits 32..63; featureLow is masked so
                // that its top bit does not spread into the high word.
                featureFlags = ((long) featureHigh << 32) | (featureLow & 0xFFFFFFFFL);
                Log.i(TAG, "getSupportFeature:" + featureFlags);
                // Calling loadFolders before countDown ensures folderLatch is created before
                // confirmReady can test bit 4 and await it.
                if (isFeatureSupport(4)) {
                    loadFolders();
                }

                Log.i(TAG, "onReady" + readyLatch.toString());
                readyLatch.countDown();
            }
        });
        Log.i(TAG, "getSupportFeature end" + readyLatch.toString());
    }

    /**
     * Requests the music folders and releases folderLatch when the reply arrives, even a null one,
     * so confirmReady can continue either way.
     */
    private void loadFolders() {
        folderLatch = new CountDownLatch(1);
        Log.i(TAG, "mFolderLatch" + folderLatch.toString());
        protocol.getMusicFolderList(new FolderListListener() {
            @Override
            public void onReady(List<FolderInfo> folders) {
                // A null reply leaves the previous entries in place.
                if (folders != null) {
                    folderEntries.clear();
                    // Folders are renumbered from 16 in reply order, and the device's own value
                    // with bit 0x100 set is kept as modeCommand. For example, device values 3 and
                    // 7 become values 16 and 17, with modeCommand 0x103 and 0x107.
                    int index = 16;
                    for (FolderInfo info : folders) {
                        FolderEntry entry = toFolderEntry(info);
                        entry.modeCommand = entry.value | 0x100;
                        entry.value = index++;
                        folderEntries.add(entry);
                    }
                }
                folderLatch.countDown();
            }
        });
    }

    /**
     * set system time
     */
    @Override
    public void setSystemTime() {
        // Sends the phone's current local time. The year is split into low and high bytes as year
        // % 256 and year / 256, and the zero-based Calendar month is shifted to 1 to 12.
        Calendar currentTime = Calendar.getInstance();
        TimeInfo info = new TimeInfo();
        info.yearLow = (byte) (currentTime.get(Calendar.YEAR) % 256);
        info.yearHigh = (byte) (currentTime.get(Calendar.YEAR) / 256);
        info.month = (byte) (currentTime.get(Calendar.MONTH) + 1);
        info.day = (byte) (currentTime.get(Calendar.DAY_OF_MONTH));
        info.hour = (byte) (currentTime.get(Calendar.HOUR_OF_DAY));
        info.minute = (byte) (currentTime.get(Calendar.MINUTE));
        info.second = (byte) (currentTime.get(Calendar.SECOND));
        protocol.setSystemTime(info);
    }

    @Override
    public void setSystemTime(Calendar currentTime) {
        TimeInfo info = new TimeInfo();
        info.yearLow = (byte) (currentTime.get(Calendar.YEAR) % 256);
        info.yearHigh = (byte) (currentTime.get(Calendar.YEAR) / 256);
        info.month = (byte) (currentTime.get(Calendar.MONTH) + 1);
        info.day = (byte) (currentTime.get(Calendar.DAY_OF_MONTH));
        info.hour = (byte) (currentTime.get(Calendar.HOUR_OF_DAY));
        info.minute = (byte) (currentTime.get(Calendar.MINUTE));
        info.second = (byte) (currentTime.get(Calendar.SECOND));
        protocol.setSystemTime(info);
    }

    @Override
    public void setMode(int mode) {
        protocol.setMode(mode);
    }

    @Override
    public void setVolume(int vol) {
        protocol.setVolume(vol);
    }

    @Override
    public void switchMute() {
        protocol.switchMute();
    }

    @Override
    public void setEQMode(int eqMode) {
        protocol.setEQMode(eqMode);
    }

    @Override
    public void setEQParam(int[] eqParam) {
        protocol.setEQParam(new EQParam(eqParam));
    }

    /**
     * Each DAE setter sends a DAEParam whose first argument is 0 here, 1 for an EQ mode or a
     * custom EQ, and 2 for an option byte.
     */
    public void setDAENoDigitalSound() {
        protocol.setDAEParam(new DAEParam(0));
    }

    public void setDAEEQMode(int eqMode) {
        protocol.setDAEParam(new DAEParam(1, eqMode));
    }

    public void setDAEEQParam(int[] eqParam) {
        protocol.setDAEParam(new DAEParam(1, 7, eqParam));
    }

    public void setDAEOption(byte option) {
        DAEParam param = new DAEParam(2, option);
        Log.i(TAG, "setDAEOption" + option);
        protocol.setDAEParam(param);
    }

    /**
     * Putting -1 into the cached volume, battery, EQ and mode makes the next status reply report
     * each of them unless the device itself reports -1. Resetting mode also sends that reply
     * through the mode-change path, which releases the sub-managers.
     */
    @Override
    public void setOnGlobalUIChangedListener(OnGlobalUIChangedListener listener) {
        volume = batteryLevel = eqMode = mode = -1;
        globalUIListener = listener;
    }

    /**
     * Both DAE values go to -1, so the next reply reports mode and option to the new listener.
     */
    public void setOnDAEChangedListener(OnDAEChangedListener listener) {
        daeMode = -1;
        daeOption = -1;
        daeListener = listener;
    }
    @Override
    public void setOnHotplugChangedListener(OnHotplugChangedListener listener) {
        // The four hotplug states go to -1, so the next reply reports them. A card or USB host
        // read as 1 then also sets pendingModeRefresh.
        cardInserted = uhostInserted = lineInPlugged = usbSoundOn = -1;
        hotplugListener = listener;
    }

    @Override
    public void setOnMessageListener(OnMessageListener listener) {
        messageListener = listener;
    }

    @Override
    public void setForeground(boolean isForeground) {
        // Turning foreground on restarts the poll chain after 100 ms; turning it off lets the
        // current chain end at its next tick.
        foreground = isForeground;
        if (isForeground) {
            schedulePoll(100);
        }
    }

    @Override
    public void sendCustomCommand(int command, int answerKey, int param,
            byte[] data) {
        protocol.sendCustomCommand(command, answerKey, param, data);
    }

    @Override
    public void sendCustomData(byte[] data) {
        protocol.sendCustomData(data);
    }

    @Override
    public void setOnCustomCommandListener(OnCustomCommandListener listener) {
        // Each call replaces the protocol-level listener, so this method and
        // setOnSportsStatusArrivedListener, which goes through it, replace each other's listener.
        customCommandListener = listener;
        protocol.setOnCustomCommandListener(new CommandListener() {
            @Override
            public void onReady(int key, int param1, int param2, byte[] data) {
                Log.i(TAG, "mOnCustomCommandListener ready");
                if (customCommandListener != null) {
                    customCommandListener.onReady(key, param1, param2, data);
                }
            }
        });
    }

    @Override
    public void setOnCustomDataListener(OnCustomDataListener listener) {
        customDataListener = listener;
        protocol.setOnCustomDataListener(new CustomDataListener() {
            @Override
            public void onReady(byte[] data) {
                Log.i(TAG, "mOnCustomDataListener ready");
                if (customDataListener != null) {
                    customDataListener.onReady(data);
                }
            }
        });
    }

    private void notifyReady() {
        if (readyListener != null) {
            // Posts to the handler so the listener runs on the handler's thread, even when called
            // from initThread or a protocol callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "mHandler.postDelayed");
                    // A second notice queued before this one ran finds the listener already used.
                    OnManagerReadyListener listener = readyListener;
                    readyListener = null;
                    if (listener != null) {
                        listener.onReady();
                    }
                }
            });
        }
    }

    /**
     * de-initialize
     */
    @Override
    public void release() {
        // With foreground false, any queued tick returns without querying, and removing the
        // timeout stops a pending re-poll or disconnect. Interrupting initThread ends a latch wait
        // with an exception that confirmReady logs.
        protocol.release();
        foreground = false;
        handler.removeCallbacks(pollTimeout);
        initThread.interrupt();
        releaseManagers();
    }

    // ///////////////////////////////////////////////
    // sports extended
    // ///////////////////////////////////////////////
    @Override
    public void setSportsOnOff(boolean isOn, int seconds) {
        // buildKey(2, 50) gives 17202; the on/off flag travels as the answer key and the seconds
        // as the param.
        int command = BluzManager
                .buildKey(
                        2,
                        50);
        sendCustomCommand(command, isOn? 1: 0, seconds, null);
    }

    @Override
    public void setSportsSetps(int steps, int seconds) {
        // buildKey(4, 129) gives 21248 + 129 = 21377; steps go as the answer key and seconds as
        // the param.
        int command = BluzManager
                .buildKey(
                        4,
                        129);
        sendCustomCommand(command, steps, seconds, null);
    }

    @Override
    public void getSportsStatus() {
        // buildKey(3, 129) gives 20865. setOnSportsStatusArrivedListener listens for key 16640 +
        // 129 = 16769.
        int command = BluzManager
                .buildKey(
                        3,
                        129);
        sendCustomCommand(command, 0, 0, null);
    }

    @Override
    public void setOnSportsStatusArrivedListener(
            OnSportsStatusArrivedListener listener) {

        // Only custom commands with key 16769 (type 5, command 129) are decoded. The payload holds
        // three ints at offsets 0, 4 and 8 for on/off (1 means on), steps and time, and heartbeat
        // is always passed as 0. This replaces any listener set with setOnCustomCommandListener.
        final int key = BluzManager
                .buildKey(
                        5,
                        129);
        sportsListener = listener;
        setOnCustomCommandListener(new OnCustomCommandListener() {
            @Override
            public void onReady(int command, int answerKey, int param, byte[] data) {
                if (command == key) {
                    boolean onoff = Utils.Bytes.readInt(data, 0) == 1;
                    int steps = Utils.Bytes.readInt(data, 4);
                    int heartbeat = 0;
                    int time = Utils.Bytes.readInt(data, 8);
                    if (sportsListener != null) {
                        sportsListener.onSportsStatusArrived(onoff, steps, heartbeat, time);
                    }
                }
            }
        });
    }

    @Override
    public void sendEarphoneBroadcastData(EarphoneBroadcastData data) {
        // A null payload sends nothing; otherwise the data goes out with key 21248 + 130 = 21378.
        if(data != null){
        int command = BluzManager
                .buildKey(
                        4,
                        130);
        sendCustomCommand(command, 0, 0, data.getData());
        }
    }

    /**
     * Called on every mode change and from release. The music manager is disposed, so its queued
     * playlist requests and retries stop. The alarm and radio managers are dropped, so the next
     * get call builds fresh ones that reload their lists.
     */
    private void releaseManagers() {
        if (musicManager != null) {
            musicManager.dispose();
        }
        if (alarmManager != null) {
            alarmManager = null;
        }
        if (radioManager != null) {
            radioManager = null;
        }
    }

    /**
     * Marks the poll unanswered before sending, so pollTick holds off and pollTimeout can tell
     * whether a reply came back.
     */
    private synchronized void requestStatus() {
        responded = false;
        protocol.queryStatus(new StatusListener() {
            @Override
            public void onReady(GeneralStatus gs, MusicStatus ms, RadioStatus rs, AuxStatus as,
                    RecordStatus recs, USoundStatus us) {
                // Music status is applied before general status. That way, markPrepared in
                // updateGeneralStatus sees this reply's song count, and a mode change there
                // releases the managers only after the music update.
                updateMusicStatus(ms);
                updateRadioStatus(rs);
                updateAuxStatus(as);
                updateGeneralStatus(gs);
                updateRecordStatus(recs);
                updateUSoundStatus(us);
                // poll again when success.
                missedPolls = 0;
                // A reply re-arms the chain: responded goes true, and the next tick runs 400 ms
                // later.
                resetPoll();
            }
        });
    }

    /**
     * Device aux state 2 maps to 1 and every other value maps to 2. The listener is called only
     * when the mapped value changes, and the -1 set by setOnAuxUIChangedListener forces the next
     * report.
     */
    private void updateAuxStatus(AuxStatus as) {
        if (as == null) {
            return;
        }
        int state;
        if (as.state == 2) {
            state = 1;
        } else {
            state = 2;
        }
        if (auxState != state) {
            auxState = state;
            if (auxUIListener != null) {
                auxUIListener.onStateChanged(auxState);
            }
        }
    }

    /**
     * Band and channel are each reported on change. Band is held back while the channel list is
     * not ready, so a band switch is reported only after its channels have reloaded.
     */
    private void updateRadioStatus(RadioStatus rs) {
        if (rs == null) {
            return;
        }
        if (band != rs.band && radioListReady) {
            band = rs.band;
            if (radioListener != null) {
                radioListener.onBandChanged(band);
            }
        }

        if (radioChannel != rs.channel) {
            radioChannel = rs.channel;
            if (radioListener != null) {
                radioListener.onChannelChanged(radioChannel);
            }
        }

        // A scanning radio (state 1) maps to 3; otherwise play state 0 maps to 1 and any other
        // play state to 2.
        int state = rs.state == 1 ? 3
                : ((rs.playState == 0) ? 1
                        : 2);
        if (radioState != state) {
            radioState = state;
            if (radioListener != null) {
                radioListener.onStateChanged(radioState);
            }
        }
        // scanState goes to 2 while scanning. The first reply with state 0 after that sets 3 and
        // reloads the channels, whose reply hands them to the scan listener; replies showing 1, 1,
        // 0 therefore reload once.
        if (rs.state == 1) {
            scanState = 2;
        } else if (rs.state == 0 && scanState == 2) {
            scanState = 3;
            if (radioManager != null) {
                radioManager.loadChannels();
            }
        }
    }

    /**
     * Time is reported when any of hour, minute or second changed, and state is reported
     * separately. The -1 values set by setOnRecordUIChangedListener force both on the next reply.
     */
    private void updateRecordStatus(RecordStatus recs) {
        if (recs == null) {
            return;
        }
        int oldHour = recordHour;
        int oldMinute = recordMinute;
        int oldSecond = recordSecond;
        recordHour = recs.hour;
        recordMinute = recs.minute;
        recordSecond = recs.second;

        if (recordHour != oldHour || recordMinute != oldMinute
                || recordSecond != oldSecond) {
            if (recordUIListener != null) {
                recordUIListener.onRecordTimeChanged(recordHour, recordMinute,
                        recordSecond);
            }
        }

        int oldRecordState = recordState;
        recordState = recs.state;
        if (recordState != oldRecordState) {
            if (recordUIListener != null) {
                recordUIListener.onStateChanged(recordState);
            }
        }
    }

    /**
     * Device state 1 maps to 1 and every other value to 0.
     */
    private void updateUSoundStatus(USoundStatus us) {
        if (us == null) {
            return;
        }
        int state = us.state == 1 ? 1
                : 0;
        if (usoundState != state) {
            usoundState = state;
            if (usoundUIListener != null) {
                usoundUIListener.onStateChanged(usoundState);
            }
        }
    }

    /**
     * Duration, position and song count are copied on every reply and read by the music manager's
     * getters. Play state maps device 2 to 1 and everything else to 2.
     */
    private void updateMusicStatus(MusicStatus ms) {
        if (ms == null) {
            return;
        }
        durationMs = ms.duration;
        positionMs = ms.position;
        songCount = ms.songCount;

        int state = ms.state == 2 ? 1
                : 2;
        if (musicState != state) {
            musicState = state;
            if (musicUIListener != null) {
                musicUIListener.onStateChanged(musicState);
            }
        }

        if (loopMode != ms.loopMode) {
            loopMode = ms.loopMode;
            if (musicUIListener != null) {
                musicUIListener.onLoopChanged(loopMode);
            }
        }

        // A song change is acted on only for a non-zero index, once the music manager exists and
        // has been prepared by a playlist-changed flag. getMusicManager sets songIndex to 0, so
        // the first qualifying reply after that fetches the current entry.
        if (ms.index != 0 && ms.index != songIndex
                && musicManager != null && musicManager.isPrepared()) {
            Log.i(TAG, "song changed. from " + songIndex + " to " + ms.index
                    + ", lyric:" + ms.lyric);
            songIndex = ms.index;
            lyricAvailable = (ms.lyric != 0);

            musicManager.requestMusicEntry();
        }
    }

    /**
     * Each group of fields is compared with its cached copy, and the matching listener is called
     * only on a change; maxVolume is copied on every reply.
     */
    private void updateGeneralStatus(GeneralStatus gs) {
        if (gs == null) {
            return;
        }
        maxVolume = gs.maxVolume;

        // Volume and mute are reported together, so a change in either one reports both; any
        // non-zero mute counts as muted.
        if (volume != gs.volume || muted != gs.mute) {
            volume = gs.volume;
            muted = gs.mute;
            if (globalUIListener != null) {
                globalUIListener.onVolumeChanged(volume, muted != 0);
            }
        }

        // Battery and charging are reported together, so a change in either one reports both;
        // charging counts as true only for 1.
        if (batteryLevel != gs.battery || charging != gs.charge) {
            batteryLevel = gs.battery;
            charging = gs.charge;
            if (globalUIListener != null) {
                globalUIListener.onBatteryChanged(batteryLevel,
                        charging == 1);
            }
        }

        if (eqMode != gs.eqMode) {
            eqMode = gs.eqMode;
            if (globalUIListener != null) {
                globalUIListener.onEQChanged(eqMode);
            }
        }

        if (daeMode != gs.daeMode) {
            daeMode = gs.daeMode;
            if (daeListener != null) {
                daeListener.onDAEModeChanged(daeMode);
            }
        }
        if (daeOption != gs.daeOption) {
            daeOption = gs.daeOption;
            if (daeListener != null) {
                daeListener.onDAEOptionChanged(daeOption);
            }
        }

        // A card or USB host going to 1 sets pendingModeRefresh. The mode-change step below then
        // fires on this reply even with the same mode number, provided the mode is active.
        if (gs.card != cardInserted) {
            cardInserted = gs.card;
            if(cardInserted == 1){
                pendingModeRefresh = true;
            }
            if (hotplugListener != null) {
                hotplugListener.onCardChanged(cardInserted != 0);
            }
        }

        if (gs.uhost != uhostInserted) {
            uhostInserted = gs.uhost;
            if(uhostInserted == 1){
                pendingModeRefresh = true;
            }
            if (hotplugListener != null) {
                hotplugListener.onUhostChanged(uhostInserted != 0);
            }
        }

        // isActiveMode still sees the old mode here. The sub-managers are dropped before the
        // listener is told, so a listener that calls get*Manager receives fresh ones.
        if (mode != gs.mode || (isActiveMode() && pendingModeRefresh)) {
            pendingModeRefresh = false;
            Log.i(TAG, "mode changed. from " + mode + " to " + gs.mode);
            mode = gs.mode;
            releaseManagers();
            if (globalUIListener != null) {
                globalUIListener.onModeChanged(mode);
            }
        }

        // A non-zero playlist-changed flag prepares the music manager, which lets
        // updateMusicStatus act on song changes from then on.
        if (gs.plistChanged != 0 && musicManager != null) {
            musicManager.markPrepared();
        }

        if(alarmState != gs.alarmState && alarmUIListener != null){
            alarmState = gs.alarmState;
            alarmUIListener.onStateChanged(alarmState);
        }

        if (gs.usbSound != usbSoundOn) {
            usbSoundOn = gs.usbSound;
            if (hotplugListener != null) {
                hotplugListener.onUSBSoundChanged(usbSoundOn == 1);
            }
        }

        if (gs.lineIn != lineInPlugged) {
            lineInPlugged = gs.lineIn;
            if (hotplugListener != null) {
                hotplugListener.onLineinChanged(lineInPlugged != 0);
            }
        }

        // Message type 1 opens a dialog whose callback relays the receive, positive and negative
        // answers to the device. Type 5 cancels the dialog, and any other non-zero type shows a
        // toast with the message code.
        if (gs.messageType != 0 && messageListener != null) {
            if (gs.messageType == 1) {
                // dialog
                messageListener.onDialog(gs.dialogId, gs.messageCode,
                        new CallbackListener() {
                    @Override
                    public void onReceive(int value) {
                        // Passes the caller's value straight back to the device as the dialog's
                        // received notice.
                        protocol.sendDialogReceived(value);
                    }

                    @Override
                    public void onPositive() {
                        // 0: positive
                        // 1: negative
                        protocol.sendDialogAnswer(0);
                    }

                    @Override
                    public void onNegative() {
                        protocol.sendDialogAnswer(1);
                    }
                });
            } else if (gs.messageType == 5) {
                // dialog cancel
                messageListener.onCancel();
            } else {
                messageListener.onToast(gs.messageCode);
            }
        }

        // the content-changed flag is only tracked in active modes
        if (isActiveMode()) {
            if (gs.contentChanged == 1) {
                contentChanged = true;
            } else {
                contentChanged = false;
            }
        }
    }

    /**
     * Modes 0, 3, 4, 8, 13 and 21 count as inactive, and all others as active. It reads the cached
     * mode, so inside updateGeneralStatus its result depends on whether mode has been updated yet.
     */
    private boolean isActiveMode() {
        boolean result = true;
        switch (mode) {
        case 0:
        case 3:
        case 4:
        case 8:
        case 13:
        case 21:
            result = false;
            break;
        default:
            result = true;
            break;
        }
        return result;
    }

    /**
     * Removing first keeps a single pending tick, so calls from confirmReady, setForeground and
     * resetPoll do not start parallel poll chains.
     */
    private void schedulePoll(int delayMillis) {
        handler.removeCallbacks(pollTick);
        handler.postDelayed(pollTick, delayMillis);
    }

    /**
     * Also called from pollTimeout, where setting responded lets the next tick send a fresh query
     * even though the last one was never answered.
     */
    private void resetPoll() {
        responded = true;
        schedulePoll(400);
    }

    /**
     * Decodes the name with its charset code and copies the device's value unchanged; loadFolders
     * renumbers it afterwards, while ring folders keep it.
     */
    private FolderEntry toFolderEntry(FolderInfo info) {
        FolderEntry entry = new FolderEntry();
        entry.value = info.value;
        entry.name = decodeBytes(info.name, charsetName(info.charset));
        return entry;
    }

    /**
     * @return the MusicFolderList
     */
    @Override
    public List<FolderEntry> getMusicFolderList() {
        return folderEntries;
    }

    /**
     *
     * @param featurePosition
     * @return the flag if support the feature
     */
    @Override
    public boolean isFeatureSupport(int featurePosition) {
        // Position n tests bit n of the 64-bit flags, so position 4 tests the value 16. Positions
        // of 64 or more wrap, because Java uses only the low six bits of a long shift count.
        boolean flag = (featureFlags & (1L << featurePosition)) != 0;
        Log.i(TAG, "isFeature mSupportFeature " + featureFlags);
        Log.i(TAG, "isFeature " + featurePosition + " Support " + flag);
        return flag;
    }

    /**
     *
     * @return whether the device reported changed content
     */
    @Override
    public boolean isContentChanged() {
        return contentChanged;
    }

    /**
     *
     * @return the max system volume
     */
    @Override
    public int getMaxVolume() {
        return maxVolume;
    }

    // /////////////////////////////////////////////
    // Alarm Manager Implementation
    // /////////////////////////////////////////////
    class AlarmManagerImpl implements IAlarmManager {

        /**
         * These lists are filled by device replies and returned directly by the getters; each
         * reply clears and refills them rather than replacing them.
         */
        private ArrayList<AlarmEntry> alarms = new ArrayList<AlarmEntry>();
        private ArrayList<RingEntry> rings = new ArrayList<RingEntry>();
        private ArrayList<FolderEntry> ringFolders = new ArrayList<FolderEntry>();
        private OnSnoozeMessageReadyListener snoozeListener = null;
        /**
         * True until the first non-null alarm list arrives; isReady lets getAlarmManager queue a
         * ready notice at once for an existing manager.
         */
        private boolean readyPending = true;

        public boolean isReady() {
            return !readyPending;
        }

        @Override
        public List<FolderEntry> getRingFolderList() {
            return ringFolders;
        }

        /**
         * Sends three requests at once. Only the alarm list reply drives the ready notice, so
         * rings and ring folders may still be loading when it fires.
         */
        public AlarmManagerImpl() {
            loadRingFolders();
            loadRings();
            loadAlarms();
        }

        private void loadRingFolders() {
            protocol.getRingFolderList(new FolderListListener() {
                @Override
                public void onReady(List<FolderInfo> folders) {
                    if (folders != null) {
                        ringFolders.clear();
                        for (FolderInfo info : folders) {
                            ringFolders.add(toFolderEntry(info));
                        }
                    }
                }
            });
        }

        private void loadAlarms() {
            protocol.getAlarmList(new AlarmListListener() {
                @Override
                public void onReady(List<AlarmInfo> alarmInfoList) {
                    // The list is emptied even for a null reply, which leaves it empty and does
                    // not mark the manager ready.
                    alarms.clear();
                    if (alarmInfoList != null) {
                        for (AlarmInfo info : alarmInfoList) {
                            alarms.add(toAlarmEntry(info));
                        }
                        // notifyReady fires only on the first non-null alarm list; readyPending
                        // stays true until it has fired.
                        if (readyPending) {
                            notifyReady();
                            readyPending = false;
                        }
                    }
                }
            });
        }

        private void loadRings() {
            protocol.getRingList(new RingListListener() {
                @Override
                public void onReady(List<RingInfo> ringInfoList) {
                    rings.clear();
                    if (ringInfoList != null) {
                        // Counters for sources 0 to 7 each start at 0, so ids begin at 1: sources
                        // 0, 0, 1 get ids 1, 2 and 1. An entry whose source is outside that range
                        // keeps its default id.
                        int[] idArray = new int[8];
                        for (RingInfo info : ringInfoList) {
                            RingEntry ringEntry = toRingEntry(info);
                            // number the rings within each source
                            if (ringEntry.source >= 0 && ringEntry.source < idArray.length) {
                                idArray[ringEntry.source]++;
                                ringEntry.id = idArray[ringEntry.source];
                            }

                            rings.add(ringEntry);
                        }
                    }
                }
            });
        }

        /**
         * The snooze listener is cleared after one reply, so each getSnoozeMessage call is
         * answered at most once, and a second call before the reply replaces the first listener.
         */
        private void requestSnoozeMessage() {
            protocol.getSnoozeMessage(new SnoozeMessageListener() {
                @Override
                public void onReady(SnoozeMessage message) {
                    if (snoozeListener != null) {
                        snoozeListener.onReady(message.snoozeTime, message.snoozeCount,
                                message.overtime);
                        snoozeListener = null;
                    }
                }
            });
        }

        private RingEntry toRingEntry(RingInfo info) {
            RingEntry entry = new RingEntry();
            entry.source = info.source;
            entry.name = decodeBytes(info.name, charsetName(info.charset));
            return entry;
        }

        /**
         * Bit i of the device's repeat mask becomes repeat[i]; a mask of 5 sets slots 0 and 2.
         */
        private AlarmEntry toAlarmEntry(AlarmInfo info) {
            AlarmEntry entry = new AlarmEntry();
            entry.title = decodeBytes(info.title);
            entry.index = info.index;
            entry.state = info.state != 0;
            entry.hour = info.hour;
            entry.minute = info.minute;
            for (int i = 0; i < entry.repeat.length; i++) {
                entry.repeat[i] = (info.repeat & (1 << i)) != 0;
            }
            entry.ringId = info.ringId;
            entry.ringType = info.ringType;
            return entry;
        }

        /**
         * The reverse of toAlarmEntry: set slots are folded back into the mask, so slots 0 and 2
         * give 5. The title is encoded with the platform's default charset.
         */
        private AlarmInfo toAlarmInfo(AlarmEntry entry) {
            AlarmInfo info = new AlarmInfo();
            info.title = entry.title.getBytes();
            info.index = (byte) entry.index;
            info.state = (byte) (entry.state ? 1 : 0);
            info.hour = (byte) entry.hour;
            info.minute = (byte) entry.minute;
            info.repeat = 0;
            for (int i = 0; i < entry.repeat.length; i++) {
                if (entry.repeat[i]) {
                    info.repeat |= (1 << i);
                }
            }
            info.ringType = (byte) entry.ringType;
            info.ringId = entry.ringId;
            return info;
        }

        @Override
        public void remove(AlarmEntry entry) {
            // Both the device and the local list are updated; the local removal uses AlarmEntry's
            // equals.
            protocol.removeAlarm(entry.index);
            alarms.remove(entry);
        }

        @Override
        public void removeAll() {
            protocol.removeAlarm(-1);
            alarms.clear();
        }

        @Override
        public void set(AlarmEntry entry) {
            // The entry is added locally only if an equal one is not already listed, so saving an
            // existing entry again does not duplicate it.
            protocol.setAlarm(entry.index, entry.state, toAlarmInfo(entry));
            if (!alarms.contains(entry)) {
                alarms.add(entry);
            }
        }

        @Override
        public List<AlarmEntry> getList() {
            return alarms;
        }

        @Override
        public List<RingEntry> getRingList() {
            return rings;
        }

        @Override
        public void setOnAlarmUIChangedListener(OnAlarmUIChangedListener listener) {
            alarmUIListener = listener;
        }

        @Override
        public void snooze() {
            protocol.snoozeAlarm();
        }

        @Override
        public void off() {
            protocol.alarmOff();
        }

        @Override
        public void getSnoozeMessage(OnSnoozeMessageReadyListener listener) {
            snoozeListener = listener;
            requestSnoozeMessage();
        }

        @Override
        public void setSnoozeMessage(int interval, int count, int timeout) {
            protocol.setSnoozeMessage(new SnoozeMessage(interval, count, timeout));
        }
    }

    @Override
    public IAlarmManager getAlarmManager(OnManagerReadyListener listener) {
        // The listener is replaced even when a manager already exists. An existing, ready manager
        // gets a fresh notice through MESSAGE_MANAGER_READY, while a new one notifies when its
        // alarm list arrives.
        readyListener = listener;

        if (alarmManager == null) {
            alarmManager = new AlarmManagerImpl();
        }
        if (alarmManager.isReady()) {
            handler.removeMessages(MESSAGE_MANAGER_READY);
            handler.sendEmptyMessage(MESSAGE_MANAGER_READY);
        }
        return alarmManager;
    }

    // /////////////////////////////////////////////
    // Radio Manager Implementation
    // /////////////////////////////////////////////
    class RadioManagerImpl implements IRadioManager {
        private ArrayList<RadioEntry> channels = new ArrayList<RadioEntry>();
        private OnScanCompletionListener scanListener = null;
        /**
         * True until the first channel list reply, which also sets radioListReady and hands the
         * list to any scan listener.
         */
        private boolean readyPending = true;

        public boolean isReady() {
            return !readyPending;
        }

        /**
         * Called on construction, after setBand and when a scan ends; each reply replaces the
         * whole channel list.
         */
        public void loadChannels() {
            protocol.getRadioChannelList(new RadioChannelListListener() {
                @Override
                public void onReady(List<RadioChannelInfo> channelList) {
                    channels.clear();
                    for (RadioChannelInfo info : channelList) {
                        RadioEntry entry = new RadioEntry();
                        entry.channel = info.channel;
                        channels.add(entry);
                    }
                    radioListReady = true;
                    if (readyPending) {
                        Log.i(TAG, "updateChannelList onReady");
                        notifyReady();
                        readyPending = false;
                    }
                    if (scanListener != null) {
                        scanListener.onCompletion(channels);
                    }
                }
            });
        }

        public RadioManagerImpl() {
            loadChannels();
        }

        @Override
        public void select(int preset) {
            protocol.selectRadioChannel(preset);
        }

        @Override
        public void switchMute() {
            protocol.switchRadioMute();
        }

        @Override
        public void cancelScan() {
            protocol.cancelRadioScan();
        }

        @Override
        public int getCurrentChannel() {
            return radioChannel;
        }

        @Override
        public List<RadioEntry> getList() {
            return channels;
        }

        @Override
        public void setOnRadioUIChangedListener(
                OnRadioUIChangedListener listener) {
            // Leaves channel at 0 and state and band at -1, so the next reply reports the state
            // and, once the channel list is ready, the band.
            radioState = radioChannel = 0;
            radioState = band = -1;
            radioListener = listener;
        }

        @Override
        public void setBand(int band) {
            // Channel is set to 0 and radioListReady is cleared, so band changes wait for the
            // reload; the next channel reply sets radioListReady again.
            protocol.setRadioBand(band);
            radioChannel = 0;
            radioListReady = false;
            loadChannels();
        }

        @Override
        public void scan() {
            protocol.scanRadio();
        }

        @Override
        public void setOnScanCompletionListener(OnScanCompletionListener listener) {
            // scanState 1 marks a listener as waiting; updateRadioStatus moves it to 2 while
            // scanning and to 3 when the scan ends.
            scanState = 1;
            this.scanListener = listener;
        }
    }

    @Override
    public IRadioManager getRadioManager(OnManagerReadyListener listener) {
        readyListener = listener;

        // As with alarms, the manager is built once and reused; a ready one gets an immediate
        // notice, and a new one notifies when its first channel list arrives.
        if (radioManager == null) {
            radioManager = new RadioManagerImpl();
        }
        if (radioManager.isReady()) {
            handler.removeMessages(MESSAGE_MANAGER_READY);
            handler.sendEmptyMessage(MESSAGE_MANAGER_READY);
        }
        return radioManager;
    }

    // /////////////////////////////////////////////
    // AUX Manager Implementation
    // /////////////////////////////////////////////
    class AuxManagerImpl implements IAuxManager {
        private AuxManagerImpl() {}

        @Override
        public void mute() {
            protocol.muteAux();
        }

        @Override
        public void setOnAuxUIChangedListener(OnAuxUIChangedListener listener) {
            // -1 forces the next aux state to be reported.
            auxState = -1;
            auxUIListener = listener;
        }
    }

    @Override
    public IAuxManager getAuxManager(OnManagerReadyListener listener) {
        // Aux needs nothing loaded, so a new manager is made and a ready notice is queued at once.
        readyListener = listener;

        auxManager = new AuxManagerImpl();

        handler.removeMessages(MESSAGE_MANAGER_READY);
        handler.sendEmptyMessage(MESSAGE_MANAGER_READY);
        return auxManager;
    }

    // /////////////////////////////////////////////
    // Music Manager Implementation
    // /////////////////////////////////////////////
    class MusicManagerImpl implements IMusicManager {
        private MusicEntry currentSong = null;
        private OnLyricEntryReadyListener lyricListener = null;
        private OnMusicEntryChangedListener entryListener = null;
        /**
         * Queued playlist requests, keyed by the packed start and count. SparseArray keeps keys
         * sorted, so requests are served lowest key first rather than in call order, and a
         * repeated key replaces the earlier listener.
         */
        private SparseArray<OnPListEntryReadyListener> pendingRequests = new SparseArray<OnPListEntryReadyListener>();
        /**
         * Cleared by whichever comes first, markPrepared with zero songs or a music info reply;
         * that event sends the single ready notice.
         */
        private boolean readyPending = true;
        private boolean prepared = false;
        /**
         * False while a playlist request waits for its reply; retryTask does nothing once it is
         * true.
         */
        private boolean idle = true;
        private int requestKey;
        private int retryCount = 0;
        private boolean disposed = false;

        /**
         * Fires 5000 ms after a playlist request. While the reply is still missing, it resends the
         * same key on the first two timeouts and only logs after that; retryCount returns to 0
         * when a reply arrives.
         */
        private Runnable retryTask = new Runnable() {
            @Override
            public synchronized void run() {
                if (idle) {
                    return;
                }
                if (retryCount < 2) {
                    Log.w(TAG, "plist no reponse:" + requestKey);
                    requestPList(requestKey);
                } else {
                    Log.w(TAG, "plist quit");
                }
                retryCount++;
            }
        };

        private MusicManagerImpl() {}

        /**
         * Called when the mode changes or the manager is released. After it, requestPList returns
         * at once, so queued requests are never sent.
         */
        public synchronized void dispose() {
            disposed = true;
            handler.removeCallbacks(retryTask);
            pendingRequests.clear();
        }

        /**
         * Fields the device leaves out stay null; each one present is decoded with its own charset
         * code.
         */
        private PListEntry toPListEntry(PListInfo info) {
            PListEntry entry = new PListEntry();
            entry.index = info.index;
            entry.mimeType = mimeTypeName(info.mimeType);
            if (info.name != null) {
                entry.name = decodeBytes(info.name, charsetName(info.nameCharset));
            }
            if (info.title != null) {
                entry.title = decodeBytes(info.title,
                        charsetName(info.titleCharset));
            }
            if (info.artist != null) {
                entry.artist = decodeBytes(info.artist,
                        charsetName(info.artistCharset));
            }
            if (info.album != null) {
                entry.album = decodeBytes(info.album,
                        charsetName(info.albumCharset));
            }
            if (info.genre != null) {
                entry.genre = decodeBytes(info.genre,
                        charsetName(info.genreCharset));
            }
            return entry;
        }

        public boolean isPrepared() {
            return prepared;
        }

        @Override
        public int getPListSize() {
            return songCount;
        }

        /**
         * Sends the lowest pending key, which is the next request once the head has been answered
         * and removed.
         */
        private void processNextRequest() {
            if (pendingRequests.size() > 0) {
                requestPList(pendingRequests.keyAt(0));
            }
        }

        @Override
        public void setPList(short[] pList) {
            // Each index is sent as two bytes, low byte first, so 0x0102 becomes 0x02 followed by
            // 0x01.
            byte[] data = new byte[pList.length * 2];
            int i = 0;
            for (short index : pList) {
                data[i++] = (byte) (index & 0xFF);
                data[i++] = (byte) ((index >> 8) & 0xFF);
            }
            protocol.setPList(data);
        }

        @Override
        public void getPList(int start, int count,
                OnPListEntryReadyListener listener) {
            // A request goes out now only when nothing is queued; otherwise it waits until the
            // replies ahead of it drain the queue.
            boolean requestNow = pendingRequests.size() == 0;
            // The start index takes the low 16 bits and the count the high 16 bits, so start 20
            // with count 10 gives key 0x000A0014 = 655380; requestPList splits it back the same
            // way, so start must stay below 65536.
            int key = (start) | (count << 16);
            pendingRequests.append(key, listener);

            if (requestNow) {
                requestPList(key);
            }
        }

        /**
         * Records the key for retries and restarts the 5000 ms retry timer before sending; the key
         * is split back into start (low 16 bits) and count (high 16 bits).
         */
        private synchronized void requestPList(int key) {
            if (disposed) {
                return;
            }
            idle = false;
            requestKey = key;
            handler.removeCallbacks(retryTask);
            handler.postDelayed(retryTask, 5000);
            protocol.getPList(key & 0xFFFF, ((key >> 16) & 0xFFFF),
                    new PListListener() {
                        @Override
                        public void onReady(List<PListInfo> pList) {
                            // A null reply is ignored and leaves idle false, so the retry timer
                            // resends the request.
                            if (pList == null) {
                                return;
                            }
                            if (pendingRequests.size() == 0) {
                                return;
                            }
                            // The reply goes to the listener of the lowest pending key, that key
                            // is removed and the next request is sent, so the queue drains one
                            // reply at a time.
                            idle = true;
                            retryCount = 0;
                            OnPListEntryReadyListener listener = pendingRequests.valueAt(0);
                            if (listener != null) {
                                ArrayList<PListEntry> list = new ArrayList<PListEntry>();
                                for (PListInfo info : pList) {
                                    list.add(toPListEntry(info));
                                }
                                listener.onReady(list);
                            }
                            pendingRequests.remove(pendingRequests.keyAt(0));
                            processNextRequest();
                        }
                    });
        }

        /**
         * With a song count of 0, the ready notice is sent here; otherwise it waits for the first
         * music info reply.
         */
        public void markPrepared() {
            prepared = true;
            if (songCount == 0) {
                notifyMusicReady();
            }
        }

        /**
         * Builds the entry from the reply plus the lyric flag and index cached by
         * updateMusicStatus, tells the entry listener, and sends the ready notice if it is still
         * pending.
         */
        public void requestMusicEntry() {
            protocol.getMusicInfo(new MusicInfoListener() {
                @Override
                public void onReady(MusicInfo info) {
                    currentSong = toMusicEntry(info);
                    currentSong.lyric = lyricAvailable;
                    currentSong.index = songIndex;
                    if (entryListener != null) {
                        entryListener.onChanged(currentSong);
                    }
                    notifyMusicReady();
                }
            });
        }

        private void notifyMusicReady() {
            if (readyPending) {
                Log.v(TAG, "music notifyReady, songNum:" + songCount);
                readyPending = false;
                notifyReady();
            }
        }

        /**
         * Each text field is decoded with the charset code sent alongside it; an unknown code
         * falls back to UTF-8.
         */
        private MusicEntry toMusicEntry(MusicInfo info) {
            MusicEntry entry = new MusicEntry();
            entry.mimeType = mimeTypeName(info.mimeType);
            entry.name = decodeBytes(info.name, charsetName(info.nameCharset));
            entry.title = decodeBytes(info.title, charsetName(info.titleCharset));
            entry.artist = decodeBytes(info.artist, charsetName(info.artistCharset));
            entry.album = decodeBytes(info.album, charsetName(info.albumCharset));
            entry.genre = decodeBytes(info.genre, charsetName(info.genreCharset));
            return entry;
        }

        /**
         * A lyric reply is passed on only while a listener waits and only if its index matches the
         * current song. The listener is then cleared, so each getLyric call is answered at most
         * once.
         */
        public void requestLyric() {
            // read lyric content
            protocol.getLyric(new LyricListener() {
                @Override
                public void onReady(int index, byte[] lyrics) {
                    if (lyricListener == null) {
                        return;
                    }
                    if (index != songIndex) {
                        return;
                    }
                    lyricListener.onReady(lyrics);
                    lyricListener = null;
                }
            });
        }

        @Override
        public void select(int index) {
            protocol.selectMusic(index);
        }

        @Override
        public void next() {
            protocol.next();
        }

        @Override
        public void previous() {
            protocol.previous();
        }

        @Override
        public void play() {
            protocol.play();
        }

        @Override
        public void pause() {
            protocol.pause();
        }

        @Override
        public int getCurrentPosition() {
            return positionMs;
        }

        @Override
        public int getDuration() {
            return durationMs;
        }

        @Override
        public void setLoopMode(int mode) {
            protocol.setLoopMode(mode);
        }

        @Override
        public void getLyric(OnLyricEntryReadyListener listener) {
            lyricListener = listener;
            requestLyric();
        }

        @Override
        public void setOnMusicEntryChangedListener(
                OnMusicEntryChangedListener listener) {
            entryListener = listener;
        }

        @Override
        public void setOnMusicUIChangedListener(
                OnMusicUIChangedListener listener) {
            // eqMode is reset along with the music fields, so the global listener is also told the
            // EQ mode on the next reply.
            eqMode = loopMode = musicState = -1;
            musicUIListener = listener;
        }
    }

    @Override
    public IMusicManager getMusicManager(OnManagerReadyListener listener) {
        // A new manager is made on every call; songIndex 0 means the first non-zero song index
        // counts as a change once the manager is prepared.
        readyListener = listener;
        musicManager = new MusicManagerImpl();
        songIndex = 0;
        return musicManager;
    }

    // /////////////////////////////////////////////
    // Record Manager Implementation
    // /////////////////////////////////////////////
    class RecordManagerImpl implements IRecordManager {
        private RecordManagerImpl() {}

        @Override
        public void recStart() {
            protocol.recordStart();
        }

        @Override
        public void recPause() {
            protocol.recordPause();
        }

        @Override
        public void recStop() {
            protocol.recordStop();
        }

        @Override
        public void setOnRecordUIChangedListener(
                OnRecordUIChangedListener listener) {
            // -1 forces the next reply to report both the recording time and the state.
            recordHour = recordMinute = recordSecond = recordState = -1;
            recordUIListener = listener;
        }
    }

    @Override
    public IRecordManager getRecordManager(OnManagerReadyListener listener) {
        // Record needs nothing loaded, so a ready notice is queued at once.
        readyListener = listener;
        recordManager = new RecordManagerImpl();

        handler.removeMessages(MESSAGE_MANAGER_READY);
        handler.sendEmptyMessage(MESSAGE_MANAGER_READY);
        return recordManager;
    }

    // /////////////////////////////////////////////
    // USound Manager Implementation
    // /////////////////////////////////////////////
    class USoundManagerImpl implements IUSoundManager {
        private USoundManagerImpl() {}

        @Override
        public void next() {
            // Transport controls send the same protocol commands as the music manager's.
            protocol.next();
        }

        @Override
        public void previous() {
            protocol.previous();
        }

        @Override
        public void play() {
            protocol.play();
        }

        @Override
        public void pause() {
            protocol.pause();
        }

        @Override
        public void setOnUSoundUIChangedListener(
                OnUSoundUIChangedListener listener) {
            usoundState = -1;
            usoundUIListener = listener;
        }
    }

    @Override
    public IUSoundManager getUSoundManager(OnManagerReadyListener listener) {
        // USound needs nothing loaded, so a new manager is made and a ready notice is queued at
        // once.
        readyListener = listener;
        usoundManager = new USoundManagerImpl();
        handler.removeMessages(MESSAGE_MANAGER_READY);
        handler.sendEmptyMessage(MESSAGE_MANAGER_READY);
        return usoundManager;
    }
    
}
