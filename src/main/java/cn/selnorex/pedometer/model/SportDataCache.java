/*
 * Keeps one hour's step, calorie and distance totals, set by the constructor, though the public
 * fields stay writable; toString shows all five for logs.
 */
package cn.selnorex.pedometer.model;

import java.io.Serializable;

/**
 * Sport totals of one hour: sportDataDate is a day number (days since 1970-01-01) and
 * sportDataHour the hour 0 to 23 of that day.
 */
public class SportDataCache implements Serializable {
    /**
     * A fixed version id for Java serialization.
     */
    private static final long serialVersionUID = 1L;

    public long sportDataDate;
    public int sportDataHour;
    public int sportDataSteps;
    public int sportDataCal;
    public float sportDataDis;

    /**
     * The arguments go into the fields unchecked, so an hour outside 0 to 23 is kept as given.
     */
    public SportDataCache(long sportDataDate, int sportDataHour, int sportDataSteps, int sportDataCal,
                          float sportDataDis) {
        this.sportDataDate = sportDataDate;
        this.sportDataHour = sportDataHour;
        this.sportDataSteps = sportDataSteps;
        this.sportDataCal = sportDataCal;
        this.sportDataDis = sportDataDis;
    }

    @Override
    public String toString() {
        return "SportDataCache{sportDataDate=" + sportDataDate + ", sportDataHour=" + sportDataHour
                + ", sportDataSteps=" + sportDataSteps + ", sportDataCal=" + sportDataCal
                + ", sportDataDis=" + sportDataDis + "}";
    }
}
