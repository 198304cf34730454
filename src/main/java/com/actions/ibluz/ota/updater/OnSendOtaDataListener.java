package com.actions.ibluz.ota.updater;

/**
 * 把 ota 数据发给设备，由调用者实现（例如通过自定义数据通道发送）
 */
public interface OnSendOtaDataListener {
    /**
     * @param bytes one whole packet built by OtaPacketBuilder.buildPacket
     */
    void onSend(byte[] bytes);
}
