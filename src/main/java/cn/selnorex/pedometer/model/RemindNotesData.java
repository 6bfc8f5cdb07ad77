package cn.selnorex.pedometer.model;

import java.io.Serializable;

/**
 * One reminder. remind_type: 1 sport, 2 sleep, 3 eat, 4 medicine, 5 wake-up, other custom.
 * remind_week has one '0'/'1' per day, index 0 Sunday to index 6 Monday. remind_set_ok is 1 when
 * the reminder is on.
 */
public class RemindNotesData implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Cloud id of the reminder; 0 until the cloud has given one. */
    public int remind_id;
    public int remind_type;
    public String remind_text;
    public int remind_time_hours;
    public int remind_time_minutes;
    public String remind_week;
    public int remind_set_ok;

    public RemindNotesData(int remind_type, String remind_text, int remind_time_hours, int remind_time_minutes,
                           String remind_week, int remind_set_ok) {
        this.remind_type = remind_type;
        this.remind_text = remind_text;
        this.remind_time_hours = remind_time_hours;
        this.remind_time_minutes = remind_time_minutes;
        this.remind_week = remind_week;
        this.remind_set_ok = remind_set_ok;
    }

    public RemindNotesData(int remind_id, int remind_type, String remind_text, int remind_time_hours,
                           int remind_time_minutes, String remind_week, int remind_set_ok) {
        this(remind_type, remind_text, remind_time_hours, remind_time_minutes, remind_week, remind_set_ok);
        this.remind_id = remind_id;
    }

    @Override
    public String toString() {
        return "RemindNotesData{remind_id=" + remind_id + ", remind_type=" + remind_type
                + ", remind_text=" + remind_text + ", remind_time_hours=" + remind_time_hours
                + ", remind_time_minutes=" + remind_time_minutes + ", remind_week=" + remind_week
                + ", remind_set_ok=" + remind_set_ok + "}";
    }
}
