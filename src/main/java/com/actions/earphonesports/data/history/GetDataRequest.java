/*
 * Query parameters for one user's records between a begin and end time; the boxed fields allow any
 * of them to be null.
 */
package com.actions.earphonesports.data.history;

public class GetDataRequest {

    public Integer userId;
    public Long beginTime;
    public Long endTime;

    @Override
    public String toString() {
        return "GetDataRequest{" +
                "userId=" + userId +
                ", beginTime=" + beginTime +
                ", endTime=" + endTime +
                '}';
    }
}
