/*
 * Fields sent to the server to store one workout, filled from either a live SportsData or a stored
 * HistorySportsData. Both constructors copy the same five values and leave out the local and
 * server ids.
 */
package com.actions.earphonesports.data.history;

import com.actions.earphonesports.data.SportsData;

public class SaveDataRequest {

    public Integer userId;
    public Long beginTime;
    public Long endTime;
    public Integer step;
    public Integer heartRate;

    /**
     * Leaves every field null.
     */
    public SaveDataRequest() {

    }

    public SaveDataRequest(SportsData sportsData) {
        this.userId = sportsData.userInfo.userId;
        this.beginTime = sportsData.beginTime;
        this.endTime = sportsData.endTime;
        this.step = sportsData.step;
        this.heartRate = sportsData.heartRate;
    }

    public SaveDataRequest(HistorySportsData historySportsData) {
        this.userId = historySportsData.userId;
        this.beginTime = historySportsData.beginTime;
        this.endTime = historySportsData.endTime;
        this.step = historySportsData.step;
        this.heartRate = historySportsData.heartRate;
    }
}
