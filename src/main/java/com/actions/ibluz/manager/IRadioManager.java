package com.actions.ibluz.manager;

import java.util.List;

/**
 * 收音机骨架
 */
public interface IRadioManager {
    /**
     * 设置段位
     *
     * @param band 段位id
     */
    void setBand(int band);

    /**
     * 选择
     *
     * @param index 收音机序号
     */
    void select(int index);

    /**
     * 设置静音，取反
     */
    void switchMute();

    /**
     * 获取收音机列表
     */
    List<BluzManagerData.RadioEntry> getList();

    /**
     * 获取收音机当前频道
     */
    int getCurrentChannel();

    /**
     * 搜索收音机频道
     */
    void scan();

    /**
     * 设置收音机信息变化时回调
     *
     * @param listener 回调
     */
    void setOnRadioUIChangedListener(BluzManagerData.OnRadioUIChangedListener listener);

    /**
     * 设置扫描完成时回调
     *
     * @param listener 回调
     */
    void setOnScanCompletionListener(BluzManagerData.OnScanCompletionListener listener);

    /**
     * 取消搜索
     */
    void cancelScan();
}
