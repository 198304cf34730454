package com.actions.ibluz.ota.updater;

/**
 * 固件版本查询回调
 */
public interface OnCheckFirmwareListener {
    /**
     * @param version the device's 4-character firmware version
     */
    void onCheckFWVersionSuccess(String version);
}
