package com.actions.ibluz.manager;

import java.util.List;

/**
 * Alarms of the device, their rings and the snooze settings.
 */
public interface IAlarmManager {
    List<BluzManagerData.AlarmEntry> getList();

    List<BluzManagerData.RingEntry> getRingList();

    List<BluzManagerData.FolderEntry> getRingFolderList();

    /**
     * Adds the alarm, or replaces the one with the same index.
     */
    void set(BluzManagerData.AlarmEntry entry);

    void remove(BluzManagerData.AlarmEntry entry);

    void removeAll();

    void snooze();

    void off();

    void getSnoozeMessage(BluzManagerData.OnSnoozeMessageReadyListener listener);

    /**
     * Read back through getSnoozeMessage in the same order.
     */
    void setSnoozeMessage(int interval, int count, int timeout);

    void setOnAlarmUIChangedListener(BluzManagerData.OnAlarmUIChangedListener listener);
}
