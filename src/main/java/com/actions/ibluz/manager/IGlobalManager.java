package com.actions.ibluz.manager;

import java.util.Calendar;
import java.util.List;

/**
 * Device-wide controls and state (volume, mode, EQ, time, hotplug, messages), custom commands and
 * data, and the sports commands of the earphone.
 */
public interface IGlobalManager {
    /**
     * 1 selects direct mode; any other value turns it off.
     */
    void setTransferMode(int transferMode);

    void setSystemTime();

    void setSystemTime(Calendar time);

    void setMode(int mode);

    void setVolume(int volume);

    int getMaxVolume();

    void switchMute();

    void setEQMode(int eqMode);

    void setEQParam(int[] eqParam);

    boolean isFeatureSupport(int featurePosition);

    boolean isContentChanged();

    List<BluzManagerData.FolderEntry> getMusicFolderList();

    void setOnGlobalUIChangedListener(BluzManagerData.OnGlobalUIChangedListener listener);

    void setOnHotplugChangedListener(BluzManagerData.OnHotplugChangedListener listener);

    void setOnMessageListener(BluzManagerData.OnMessageListener listener);

    /**
     * Answers arrive at OnCustomCommandListener with the same key and params.
     */
    void sendCustomCommand(int key, int param1, int param2, byte[] data);

    void sendCustomData(byte[] data);

    void setOnCustomCommandListener(BluzManagerData.OnCustomCommandListener listener);

    void setOnCustomDataListener(BluzManagerData.OnCustomDataListener listener);

    /**
     * @param isOn  sports on or off
     * @param seconds  the start time in seconds when turned on
     */
    void setSportsOnOff(boolean isOn, int seconds);

    /**
     * Takes seconds the same way as setSportsOnOff.
     */
    void setSportsSetps(int steps, int seconds);

    /**
     * The answer arrives at the listener of setOnSportsStatusArrivedListener.
     */
    void getSportsStatus();

    void setOnSportsStatusArrivedListener(BluzManagerData.OnSportsStatusArrivedListener listener);

    /**
     * Sends the 12 bytes from EarphoneBroadcastData.getData().
     */
    void sendEarphoneBroadcastData(BluzManagerData.EarphoneBroadcastData data);
}
