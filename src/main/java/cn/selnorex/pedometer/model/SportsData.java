/*
 * Holds one sport record; the no-argument constructor leaves every field 0, and callers set the
 * public fields directly.
 */
package cn.selnorex.pedometer.model;

import java.io.Serializable;

/**
 * One sport record read from the watch; sport_time_stamp is in seconds since the epoch.
 */
public class SportsData implements Serializable {
    /**
     * A fixed version id for Java serialization.
     */
    private static final long serialVersionUID = 1L;

    public int sport_type;
    public long sport_time_stamp;
    public int sport_steps;
    public int sport_cal;
    public int sport_timeTotal;
    public int sport_energy;

    public SportsData() {
    }

    @Override
    public String toString() {
        // Prints all six fields, for logs.
        return "SportsData{sport_type=" + sport_type + ", sport_time_stamp=" + sport_time_stamp
                + ", sport_steps=" + sport_steps + ", sport_cal=" + sport_cal
                + ", sport_timeTotal=" + sport_timeTotal + ", sport_energy=" + sport_energy + "}";
    }
}
