package apps.utils;

import java.util.Calendar;

/**
 * Day boundaries and day numbers. Every value taken or returned here is in seconds since the
 * epoch, except day numbers, which count whole days since 1970-01-01.
 */
public class TimesrUtils {

    /**
     * Local 00:00:00 of the calendar's day, in seconds. The calendar passed in is not changed.
     */
    public static long getTimesMorning(Calendar c) {
        Calendar cal = (Calendar) c.clone();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis() / 1000;
    }

    /**
     * Local 23:59:59 of the calendar's day, in seconds. The calendar passed in is not changed.
     */
    public static long getTimesLastSec(Calendar c) {
        Calendar cal = (Calendar) c.clone();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis() / 1000;
    }

    /**
     * Day number of a timestamp in seconds, counted in UTC with no zone applied: 86400 gives 1.
     * Callers that want another zone add its offset first.
     */
    public static long getUnixDate(long timeStamp) {
        return timeStamp / 86400;
    }

    /**
     * Hour of day, 0 to 23, of a timestamp in seconds, counted in UTC like getUnixDate.
     */
    public static int getUnixHours(long timeStamp) {
        return (int) ((timeStamp % 86400) / 3600);
    }

    /**
     * Number of days in the current month, e.g. 28 in February 2015.
     */
    public static int getCurrentMonthDay() {
        Calendar cal = Calendar.getInstance();
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
