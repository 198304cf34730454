package com.actions.ibluz.manager;

/**
 * Entry point of the SDK: hands out the per-mode managers; each one reports ready through the
 * listener it is given.
 */
public interface IBluzManager {
    /**
     * Use the returned manager only after its listener's onReady.
     */
    IMusicManager getMusicManager(BluzManagerData.OnManagerReadyListener listener);

    IAlarmManager getAlarmManager(BluzManagerData.OnManagerReadyListener listener);

    IRadioManager getRadioManager(BluzManagerData.OnManagerReadyListener listener);

    IAuxManager getAuxManager(BluzManagerData.OnManagerReadyListener listener);

    IRecordManager getRecordManager(BluzManagerData.OnManagerReadyListener listener);

    IUSoundManager getUSoundManager(BluzManagerData.OnManagerReadyListener listener);

    /**
     * Polls the device status only while in the foreground.
     */
    void setForeground(boolean isForeground);

    /**
     * Ends the use of every manager handed out.
     */
    void release();
}
