package com.actions.ibluz.manager;

/**
 * Control surface for music playback on the connected device; track lists, lyrics and entry
 * changes arrive through listeners instead of return values, so callers must not expect results
 * synchronously.
 */
public interface IMusicManager {
    /**
     * 播放
     */
    void play();

    /**
     * 暂停
     */
    void pause();

    /**
     * 播放上一个
     */
    void previous();

    /**
     * 播放下一个
     */
    void next();

    /**
     * 设置循环模式
     */
    void setLoopMode(int type);

    /**
     * 设置播放列表
     *
     * @param plist 播放列表
     */
    void setPList(short[] plist);

    /**
     * 获取音乐播放列表
     *
     * @param start    起始序号
     * @param count    获取数量
     * @param listener 回调
     */
    void getPList(int start, int count, BluzManagerData.OnPListEntryReadyListener listener);

    /**
     * 获取音乐歌词
     *
     * @param listener 回调
     */
    void getLyric(BluzManagerData.OnLyricEntryReadyListener listener);

    /**
     * 获取播放列表长度
     */
    int getPListSize();

    /**
     * 获取音乐总进度
     */
    int getDuration();

    /**
     * 获取音乐当前播放进度
     */
    int getCurrentPosition();

    /**
     * 选择当前音乐
     *
     * @param index 序号
     */
    void select(int index);

    /**
     * 音乐 UI 变化回调设置
     *
     * @param listener 回调
     */
    void setOnMusicUIChangedListener(BluzManagerData.OnMusicUIChangedListener listener);

    /**
     * 音乐基础信息变化回调设置
     *
     * @param listener 回调
     */
    void setOnMusicEntryChangedListener(BluzManagerData.OnMusicEntryChangedListener listener);
}
