package cn.selnorex.pedometer.model;

import java.io.Serializable;

/**
 * One sleep status record: the watch's or the cloud's status code and the time it began, in
 * seconds since the epoch. Codes: 0 deep, 1 light, 2 and 3 awake, 16 session start, 17 session
 * end.
 */
public class SleepData implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Cloud record id; -1 for a record the app adds itself, 0 for one read from the watch. */
    public int sleep_id;
    public int sleep_type;
    public long sleep_time_stamp;

    public SleepData() {
    }

    public SleepData(int sleep_type, long sleep_time_stamp) {
        this.sleep_type = sleep_type;
        this.sleep_time_stamp = sleep_time_stamp;
    }

    public SleepData(int sleep_id, int sleep_type, long sleep_time_stamp) {
        this.sleep_id = sleep_id;
        this.sleep_type = sleep_type;
        this.sleep_time_stamp = sleep_time_stamp;
    }

    @Override
    public String toString() {
        return "SleepData{sleep_id=" + sleep_id + ", sleep_type=" + sleep_type
                + ", sleep_time_stamp=" + sleep_time_stamp + "}";
    }
}
