package com.actions.ibluz.manager;

/**
 * Line-in (aux) playback.
 */
public interface IAuxManager {
    /**
     * Toggles mute.
     */
    void mute();

    /**
     * Reports state changes of the aux mode.
     */
    void setOnAuxUIChangedListener(BluzManagerData.OnAuxUIChangedListener listener);
}
