package com.actions.ibluz.ota.updater;

/**
 * 接收设备发来的 ota 数据
 */
public interface OnReceiveOtaDataListener {
    /**
     * @param bytes one whole packet from the device, header included
     */
    void onReceive(byte[] bytes);
}
