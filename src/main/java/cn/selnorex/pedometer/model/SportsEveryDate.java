package cn.selnorex.pedometer.model;

import java.io.Serializable;

/**
 * The day totals the watch reports; date_time_stamp is local midnight of the day, in seconds
 * since the epoch.
 */
public class SportsEveryDate implements Serializable {
    private static final long serialVersionUID = 1L;

    public long date_time_stamp;
    public int date_steps;
    public int date_cal;
    public int date_energy;
    public int date_goal_energy;

    public SportsEveryDate() {
    }

    @Override
    public String toString() {
        return "SportsEveryDate{date_time_stamp=" + date_time_stamp + ", date_steps=" + date_steps
                + ", date_cal=" + date_cal + ", date_energy=" + date_energy
                + ", date_goal_energy=" + date_goal_energy + "}";
    }
}
