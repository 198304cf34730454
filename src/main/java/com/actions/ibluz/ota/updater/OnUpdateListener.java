package com.actions.ibluz.ota.updater;

/**
 * 升级结果回调
 */
public interface OnUpdateListener {
    /**
     * @param packageNum number of the package the device holds, counted from 0
     * @param packageCount packages of the part being sent
     */
    void onUpdateProgress(int packageNum, int packageCount);

    void onUpdateComplete();

    /**
     * @param errorCode one of OTAUpdater's ERROR_* values
     */
    void onUpdateError(int errorCode);
}
