package com.actions.ibluz.manager;

/**
 * Playback of the device as a USB sound card.
 */
public interface IUSoundManager {
    void play();

    void pause();

    void next();

    void previous();

    /**
     * Reports play state changes.
     */
    void setOnUSoundUIChangedListener(BluzManagerData.OnUSoundUIChangedListener listener);
}
