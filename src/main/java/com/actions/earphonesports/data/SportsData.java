/*
 * Holds the live counters of one workout and derives distance, speed and heat from the step count
 * and the user's profile. setStep is the main entry point. It turns steps into centimetres with
 * the user's stepWidth, and once the begin and end times give a non-zero duration it recomputes
 * speed in km/h, so the times should be set before it. The broadcast fields track the stretch
 * since the last distance announcement, whose interval is one kilometre in centimetres. reset
 * zeroes every counter but keeps the user.
 */
package com.actions.earphonesports.data;

/**
 * Sports data
 */
public class SportsData {

    /*
    Distance between two broadcasts, in centimetres
     */
    public static final int BROADCAST_DISTANCE_INTERVAL = 100000;

    public User userInfo;

    public int step;

    public double heat;

    public long beginTime;

    public long endTime;

    /**
     * Centimetres; within this class it is written only by setStep and reset.
     */
    public int distance = 0;

    /**
     * Kilometres per hour, as last computed in setStep.
     */
    public float speed = 0;

    public int heartRate;

    //last broadcast distance
    public int lastBroadcastDistance = 0;

    public long lastBroadcastDistanceTotalTime = 0;

    /**
     * Millisecond timestamps bounding the current broadcast stretch. The start is set first, then
     * setLastBroadcastDistance records the end and the total.
     */
    public long currentBroadcastDistanceStartTime = 0;
    public long currentBroadcastDistanceEndTime = 0;

    public SportsData(User userInfo) {
        this.userInfo = userInfo;
    }

    public void reset() {
        step = 0;
        heat = 0;
        beginTime = 0;
        endTime = 0;
        distance = 0;
        speed = 0;
        heartRate = 0;
        lastBroadcastDistance = 0;
        lastBroadcastDistanceTotalTime = 0;
        currentBroadcastDistanceEndTime = 0;
        currentBroadcastDistanceStartTime = 0;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
        // For example, 1500 steps at a 70 cm stride give 105000 cm; over 900 s that is 1.05 km /
        // 0.25 h = 4.2 km/h.
        this.distance = step * userInfo.stepWidth;
        // Seconds are truncated, so under one second of workout reads as 0. The speed update is
        // skipped then to avoid dividing by zero, and the previous speed is kept.
        if (getSportsTimeSeconds() != 0) {
            this.speed = (float) ((distance / 100000.0) / (getSportsTimeSeconds() / 3600.0));
        }
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public int getSportsTimeSeconds() {
        // Truncates toward zero, so 1999 ms reads as 1 second.
        return (int) ((endTime - beginTime) / 1000);
    }

    public long getSportsTimeMillis() {
        return endTime - beginTime;
    }

    public int getDistance() {
        return distance;
    }

    public double getHeat() {
        // Weight times kilometres times 1.036. For example, 60 kg over 105000 cm gives 60 * 1.05 *
        // 1.036 = 65.268. Each read also stores the result in heat.
        heat = userInfo.weight * (distance / 100000.0) * 1.036;
        return heat;
    }

    public float getSpeed() {
        return speed == Float.NaN ? 0 : speed;
    }

    public int getLastBroadcastDistance() {
        return lastBroadcastDistance;
    }

    /**
     * Needs setCurrentBroadcastDistanceStartTime first. With beginTime 0, start 12300 and end
     * 312000, the total is 299700 + 300 = 300000 ms.
     */
    public void setLastBroadcastDistance(int lastDistance, long currentDistanceEndTime) {
        //add the sub-second part of the start time offset to the total time
        long startTimeOffset = (currentBroadcastDistanceStartTime - beginTime) % 1000;
        this.lastBroadcastDistance = lastDistance;
        this.currentBroadcastDistanceEndTime = currentDistanceEndTime;
        this.lastBroadcastDistanceTotalTime = currentBroadcastDistanceEndTime - currentBroadcastDistanceStartTime;
        this.lastBroadcastDistanceTotalTime += startTimeOffset;
    }

    /**
     * Moves only the distance marker and leaves the stored stretch times untouched.
     */
    public void setLastBroadcastDistance(int lastDistance) {
        this.lastBroadcastDistance = lastDistance;
    }

    public long getLastBroadcastDistanceTotalTime() {
        return lastBroadcastDistanceTotalTime;
    }

    public int getLastBroadcastDistanceTotalTimeSeconds() {
        return (int) (lastBroadcastDistanceTotalTime / 1000);
    }

    public void setCurrentBroadcastDistanceStartTime(long currentBroadcastDistanceStartTime) {
        this.currentBroadcastDistanceStartTime = currentBroadcastDistanceStartTime;
    }
}
