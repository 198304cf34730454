/*
 * Start, pause and stop commands for recording, with state and time changes reported to a
 * listener.
 */
package com.actions.ibluz.manager;

/**
 * Recording on the device.
 */
public interface IRecordManager {
    void recStart();

    void recPause();

    void recStop();

    void setOnRecordUIChangedListener(BluzManagerData.OnRecordUIChangedListener listener);
}
