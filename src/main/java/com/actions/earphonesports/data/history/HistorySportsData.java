/*
 * Stored copy of a finished workout, mapped to a database table. _id is a locally generated key,
 * while itemId, in column server_id, holds the server's id. Records built from live SportsData get
 * itemId -1, which SportsDataDao.queryForNoServerIdItems uses to find rows without a server id.
 */
package com.actions.earphonesports.data.history;

import com.actions.earphonesports.data.SportsData;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class HistorySportsData implements Cloneable {

    /**
     * transient keeps the local key out of serialized forms that honour the modifier, while the
     * annotation still maps it to a column.
     */
    @DatabaseField(generatedId = true)
    public transient Integer _id;

    @DatabaseField(columnName = "server_id")
    public Integer itemId;

    @DatabaseField
    public Integer userId;

    @DatabaseField
    public Long beginTime;

    @DatabaseField
    public Long endTime;

    @DatabaseField
    public Integer step;

    @DatabaseField
    public Integer heartRate;

    public HistorySportsData() {
    }

    public HistorySportsData(SportsData sportsData) {
        itemId = -1;
        userId = sportsData.userInfo.userId;
        beginTime = sportsData.beginTime;
        endTime = sportsData.endTime;
        step = sportsData.step;
        heartRate = sportsData.heartRate;
    }


    @Override
    public String toString() {
        return "HistorySportsData{" +
                "itemId=" + itemId +
                ", userId=" + userId +
                ", beginTime=" + beginTime +
                ", endTime=" + endTime +
                ", step=" + step +
                ", heartRate=" + heartRate +
                '}';
    }

    @Override
    public Object clone() {
        HistorySportsData sportsData = null;
        try {
            sportsData = (HistorySportsData) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return sportsData;
    }

}
