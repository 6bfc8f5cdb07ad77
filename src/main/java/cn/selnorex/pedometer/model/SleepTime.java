package cn.selnorex.pedometer.model;

import java.io.Serializable;

/**
 * One span of a sleep state, start and end in seconds since the epoch.
 */
public class SleepTime implements Serializable {
    private static final long serialVersionUID = 1L;

    public long startTime;
    public long endTime;

    public SleepTime(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        return "SleepTime{startTime=" + startTime + ", endTime=" + endTime + "}";
    }
}
