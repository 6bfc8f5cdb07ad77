package apps.utils;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Assorted helpers: the global context, the synced date ranges kept in the "setting" file, week
 * dates, the birth date sent by the server, e-mail check and km to miles.
 */
public class CommonUtil {
    private static final String TAG = "CommonUtil";

    private static final Pattern EMAIL_PATTERN = Pattern
            .compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * Stores the application context of the given context in PublicData.appContext2, and the
     * directory of the saved face image in PublicData.SAVE_IMG_PATH.
     */
    public static void updateGobalcontext(Context context) {
        PublicData.appContext2 = context.getApplicationContext();
        PublicData.SAVE_IMG_PATH = context.getFilesDir().toString();
    }

    /**
     * Loads the stored synced sleep range into PublicData, so the sleep download knows where the
     * data already synced begins. 0 means nothing is stored.
     */
    public static void refreshCacheRegion(Context context) {
        PublicData.synSleep_date_begin = (Long) ConfigHelper.getSharePref(context, "setting",
                "BEGIN_SYNSLEEPDATE", ConfigHelper.DATA_LONG);
        Logger.i(TAG, "refreshCacheRegion: synSleep_date_begin=" + PublicData.synSleep_date_begin);
    }

    /**
     * Records that the sport data of days beginDay to endDay (day numbers) is synced from the
     * server. The stored range only grows: BEGIN_SYNSPORTDATE keeps the earliest day synced so
     * far, END_SYNSPORTDATE the latest. A day of 0 or less is not stored. serverDay is the
     * server's current day at the time.
     */
    public static void setSynSportDateToLocal(Context context, long beginDay, long endDay, long serverDay) {
        saveSynRegion(context, "BEGIN_SYNSPORTDATE", "END_SYNSPORTDATE", "SERVER_SYNSPORTDATE",
                beginDay, endDay, serverDay);
    }

    /**
     * The same as setSynSportDateToLocal for sleep data, and PublicData.synSleep_date_begin then
     * holds the earliest synced day.
     */
    public static void setSynSleepDateToLocal(Context context, long beginDay, long endDay, long serverDay) {
        saveSynRegion(context, "BEGIN_SYNSLEEPDATE", "END_SYNSLEEPDATE", "SERVER_SYNSLEEPDATE",
                beginDay, endDay, serverDay);
        refreshCacheRegion(context);
    }

    private static void saveSynRegion(Context context, String beginKey, String endKey, String serverKey,
                                      long beginDay, long endDay, long serverDay) {
        long oldBegin = (Long) ConfigHelper.getSharePref(context, "setting", beginKey, ConfigHelper.DATA_LONG);
        long oldEnd = (Long) ConfigHelper.getSharePref(context, "setting", endKey, ConfigHelper.DATA_LONG);
        Logger.i(TAG, "saveSynRegion: " + beginKey + " old=" + oldBegin + "-" + oldEnd + ", new=" + beginDay + "-"
                + endDay + ", server=" + serverDay);
        if (beginDay > 0 && (oldBegin <= 0 || beginDay < oldBegin)) {
            ConfigHelper.setSharePref(context, "setting", beginKey, beginDay);
        }
        if (endDay > 0 && endDay > oldEnd) {
            ConfigHelper.setSharePref(context, "setting", endKey, endDay);
        }
        if (serverDay > 0) {
            ConfigHelper.setSharePref(context, "setting", serverKey, serverDay);
        }
    }

    /**
     * True for text of the form name@domain.tld.
     */
    public static boolean emailFormat(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }

    public static double KM2Mile(double km) {
        return km * 0.62137;
    }

    /**
     * Monday of the date's week (weeks run Monday to Sunday), at the date's time of day.
     */
    public static Date getFirstDayOfWeek(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // SUNDAY is 1 and MONDAY 2, so Monday is 0 days back and Sunday 6.
        int daysFromMonday = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        c.add(Calendar.DAY_OF_MONTH, -daysFromMonday);
        return c.getTime();
    }

    /**
     * Sunday of the date's week, six days after getFirstDayOfWeek.
     */
    public static Date getLastDayOfWeek(Date date) {
        return getDayOfWeek(getFirstDayOfWeek(date), 6);
    }

    /**
     * The day i days after firstDay.
     */
    public static Date getDayOfWeek(Date firstDay, int i) {
        Calendar c = Calendar.getInstance();
        c.setTime(firstDay);
        c.add(Calendar.DAY_OF_MONTH, i);
        return c.getTime();
    }

    /**
     * Year of a birth date such as "1990-5-3" or "1990-05-03 00:00:00"; 0 when it has none.
     */
    public static int getIntYear(String birthDate) {
        return getDatePart(birthDate, 0);
    }

    /**
     * Month, 1 to 12, of a birth date; 0 when it has none.
     */
    public static int getIntMonth(String birthDate) {
        return getDatePart(birthDate, 1);
    }

    /**
     * Day of month of a birth date; 0 when it has none.
     */
    public static int getIntDay(String birthDate) {
        return getDatePart(birthDate, 2);
    }

    private static int getDatePart(String date, int index) {
        String[] parts = date.trim().split("[^0-9]+");
        if (parts.length > index && parts[index].length() > 0) {
            return Integer.parseInt(parts[index]);
        }
        return 0;
    }
}
