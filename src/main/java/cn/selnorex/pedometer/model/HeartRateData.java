/*
 * Holds one heart-rate record as public fields that callers fill after the no-argument
 * constructor; being Serializable, a record can travel as one serialized object.
 */
package cn.selnorex.pedometer.model;

import java.io.Serializable;

/**
 * One heart-rate record; the time stamps are in seconds since the epoch.
 */
public class HeartRateData implements Serializable {
    /**
     * A fixed version id keeps serialized records readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    public int heartRate_mode;
    public int heartRate_value;
    public int heartRate_index;
    public int heartRate_min;
    public int heartRate_max;
    public int heartRate_avg;
    public long heartRate_time_stamp;
    public long heartRate_start_time_stamp;
    public long heartRate_end_time_stamp;

    /**
     * Every field starts at 0 until the caller sets it.
     */
    public HeartRateData() {
    }

    @Override
    public String toString() {
        // Lists all nine fields, for logging.
        return "HeartRateData{heartRate_mode=" + heartRate_mode + ", heartRate_value=" + heartRate_value
                + ", heartRate_index=" + heartRate_index + ", heartRate_min=" + heartRate_min
                + ", heartRate_max=" + heartRate_max + ", heartRate_avg=" + heartRate_avg
                + ", heartRate_time_stamp=" + heartRate_time_stamp
                + ", heartRate_start_time_stamp=" + heartRate_start_time_stamp
                + ", heartRate_end_time_stamp=" + heartRate_end_time_stamp + "}";
    }
}
