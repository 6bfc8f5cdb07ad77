/*
 * Keeps the watch's records in one SQLite database of six tables, with save, read, mark and delete
 * methods for each kind of record. The save methods use the tables' UNIQUE keys either to skip
 * rows already stored (sport, raw sleep, heart rate) or to replace them (sleep cache, and the
 * sport cache when a day range is rewritten). The uploaded flag lets a caller fetch only the rows
 * not yet sent and later mark them by their time stamps. The hourly sport cache adds each new
 * bucket to the stored one for the same day and hour. Every public method holds the static LOCK,
 * and each multi-row write runs in one transaction.
 */
package cn.selnorex.pedometer.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cn.selnorex.pedometer.model.HeartRateData;
import cn.selnorex.pedometer.model.RemindNotesData;
import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SportDataCache;
import cn.selnorex.pedometer.model.SportsData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Local store of the watch's records: sport records, the hourly sport cache, raw and cached sleep
 * records, heart-rate records and reminders. All instances share one SQLiteOpenHelper per
 * application context, and every method runs under one lock, so screens and worker threads (the
 * sync service's AsyncTasks, UploadDataService, HttpResDataService) can call it at the same time.
 */
public class DBService {
    private static final String TAG = "DBService";

    static final String DB_NAME = "pedometer.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on databases created at a lower
     * version.
     */
    private static final int DB_VERSION = 1;

    static final String TABLE_SPORTS = "sports_data";
    static final String TABLE_SPORTS_CACHE = "sports_cache";
    static final String TABLE_SLEEP = "sleep_data";
    static final String TABLE_SLEEP_CACHE = "sleep_cache";
    static final String TABLE_HEART_RATE = "heart_rate_data";
    static final String TABLE_REMIND_NOTES = "remind_notes";

    /**
     * It is static, so calls made through different DBService objects block each other too; it
     * also guards sHelper and sHelperContext.
     */
    private static final Object LOCK = new Object();
    /**
     * Built for sHelperContext and replaced when a DBService is constructed with a different
     * application context.
     */
    private static DBHelper sHelper;
    private static Context sHelperContext;

    private final DBHelper dbHelper;

    public DBService(Context context) {
        // Uses the application context so the helper keeps no Activity alive, and so every caller
        // in the process resolves to the same context object.
        Context appContext = context.getApplicationContext();
        synchronized (LOCK) {
            // Compares by reference. Inside one process the application context is a single
            // object, so the helper is built once. A DBService made before any replacement keeps
            // its old helper in dbHelper.
            if (sHelper == null || sHelperContext != appContext) {
                sHelper = new DBHelper(appContext);
                sHelperContext = appContext;
            }
            dbHelper = sHelper;
        }
    }

    /**
     * Creates the schema the first time the database file is opened.
     */
    private static class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * SQLiteOpenHelper runs this only when the database file does not exist yet.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // sport_time_stamp identifies a record (the sync compares records by it), so a record
            // the watch sends again is stored, and uploaded, once.
            db.execSQL("CREATE TABLE " + TABLE_SPORTS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "sport_type INTEGER, "
                    + "sport_time_stamp INTEGER NOT NULL UNIQUE, "
                    + "sport_steps INTEGER, "
                    + "sport_cal INTEGER, "
                    + "sport_energy INTEGER, "
                    + "sport_timeTotal INTEGER, "
                    + "uploaded INTEGER NOT NULL DEFAULT 0)");
            // One row per day number and hour.
            db.execSQL("CREATE TABLE " + TABLE_SPORTS_CACHE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "sportDataDate INTEGER NOT NULL, "
                    + "sportDataHour INTEGER NOT NULL, "
                    + "sportDataSteps INTEGER, "
                    + "sportDataCal INTEGER, "
                    + "sportDataDis REAL, "
                    + "UNIQUE (sportDataDate, sportDataHour))");
            // Each pair of type and time is stored once. A record at the same time with a
            // different type is a separate row.
            db.execSQL("CREATE TABLE " + TABLE_SLEEP + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "sleep_type INTEGER NOT NULL, "
                    + "sleep_time_stamp INTEGER NOT NULL, "
                    + "uploaded INTEGER NOT NULL DEFAULT 0, "
                    + "UNIQUE (sleep_type, sleep_time_stamp))");
            // sleep_id is the cloud record id (-1 for an added session start, 0 for watch records).
            db.execSQL("CREATE TABLE " + TABLE_SLEEP_CACHE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "sleep_id INTEGER, "
                    + "sleep_type INTEGER NOT NULL, "
                    + "sleep_time_stamp INTEGER NOT NULL, "
                    + "UNIQUE (sleep_type, sleep_time_stamp))");
            // The time stamp is unique, so saving a heart-rate record a second time is skipped.
            db.execSQL("CREATE TABLE " + TABLE_HEART_RATE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "heartRate_mode INTEGER, "
                    + "heartRate_time_stamp INTEGER NOT NULL UNIQUE, "
                    + "heartRate_value INTEGER, "
                    + "heartRate_index INTEGER, "
                    + "heartRate_min INTEGER, "
                    + "heartRate_max INTEGER, "
                    + "heartRate_avg INTEGER, "
                    + "heartRate_start_time_stamp INTEGER, "
                    + "heartRate_end_time_stamp INTEGER, "
                    + "uploaded INTEGER NOT NULL DEFAULT 0)");
            // _id keeps the order of first saving; remind_id is the reminder's own id.
            db.execSQL("CREATE TABLE " + TABLE_REMIND_NOTES + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "remind_id INTEGER NOT NULL UNIQUE, "
                    + "remind_type INTEGER, "
                    + "remind_text TEXT, "
                    + "remind_time_hours INTEGER, "
                    + "remind_time_minutes INTEGER, "
                    + "remind_week TEXT, "
                    + "remind_set_ok INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Day number (days since 1970-01-01, as TimesrUtils.getUnixDate gives) of a "yyyy-MM-dd" date.
     */
    private static long dayNumber(String day) throws ParseException {
        // Builds a new formatter on each call, so no formatter state is shared between calls.
        // Parsing in GMT puts midnight on an exact multiple of 86400 seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Example: "2020-01-01" parses to 1577836800000 ms, which is 1577836800 s, and 1577836800
        // / 86400 = 18262. Text that cannot be parsed throws ParseException, which both callers
        // catch.
        return sdf.parse(day).getTime() / 1000L / 86400L;
    }

    /* ---------------- sport records ---------------- */

    public List<SportsData> getAllSportsDataList() {
        synchronized (LOCK) {
            // A null selection returns every row, uploaded or not.
            return querySportsData(null, null);
        }
    }

    /**
     * Sport records not yet sent to the cloud, oldest first.
     */
    public List<SportsData> getNotUploadedSportsDataList() {
        synchronized (LOCK) {
            // The text "0" still matches the INTEGER column, because SQLite applies the column's
            // affinity to the compared value.
            return querySportsData("uploaded=?", new String[] { "0" });
        }
    }

    /**
     * Takes no lock of its own, so call it only inside synchronized (LOCK), as both callers do.
     * Columns are read by their position in the projection, so any change to that array must be
     * matched in the getX indexes.
     */
    private List<SportsData> querySportsData(String selection, String[] selectionArgs) {
        List<SportsData> list = new ArrayList<SportsData>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_SPORTS, new String[] { "sport_type", "sport_time_stamp",
                "sport_steps", "sport_cal", "sport_energy", "sport_timeTotal" },
                selection, selectionArgs, null, null, "sport_time_stamp ASC");
        // The finally block closes the cursor even when a getter throws.
        try {
            while (cursor.moveToNext()) {
                SportsData mData = new SportsData();
                mData.sport_type = cursor.getInt(0);
                mData.sport_time_stamp = cursor.getLong(1);
                mData.sport_steps = cursor.getInt(2);
                mData.sport_cal = cursor.getInt(3);
                mData.sport_energy = cursor.getInt(4);
                mData.sport_timeTotal = cursor.getInt(5);
                list.add(mData);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public void saveSportsDataList(List<SportsData> list) {
        synchronized (LOCK) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // One transaction for the whole list: either every row commits or none does, and
            // SQLite syncs the file once rather than once per row.
            db.beginTransaction();
            try {
                for (SportsData mData : list) {
                    ContentValues values = new ContentValues();
                    values.put("sport_type", mData.sport_type);
                    values.put("sport_time_stamp", mData.sport_time_stamp);
                    values.put("sport_steps", mData.sport_steps);
                    values.put("sport_cal", mData.sport_cal);
                    values.put("sport_energy", mData.sport_energy);
                    values.put("sport_timeTotal", mData.sport_timeTotal);
                    // CONFLICT_IGNORE on the UNIQUE sport_time_stamp skips a record that is
                    // already stored. That row keeps its uploaded flag, so a record the watch
                    // sends again is not offered for upload a second time.
                    db.insertWithOnConflict(TABLE_SPORTS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Logs the size of the list, which counts skipped duplicates as well.
            Log.d(TAG, "saveSportsDataList: " + list.size());
        }
    }

    public void setSportsDataUploaded(List<SportsData> list) {
        synchronized (LOCK) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                // One ContentValues serves every update because each row gets the same value.
                ContentValues values = new ContentValues();
                values.put("uploaded", 1);
                for (SportsData mData : list) {
                    // Matches by time stamp alone. A record that is not in the table updates
                    // nothing.
                    db.update(TABLE_SPORTS, values, "sport_time_stamp=?",
                            new String[] { String.valueOf(mData.sport_time_stamp) });
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public void deleteSportsData() {
        synchronized (LOCK) {
            // Removes every record, including those not yet uploaded.
            dbHelper.getWritableDatabase().delete(TABLE_SPORTS, null, null);
        }
    }

    /* ---------------- hourly sport cache ---------------- */

    /**
     * Adds each bucket to the stored bucket of the same day and hour, or stores it as a new one.
     * The sync only hands over records it has not stored before, so the sums stay true.
     */
    public void saveSportsCacheData(List<SportDataCache> list) {
        synchronized (LOCK) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (SportDataCache mData : list) {
                    String[] args = new String[] { String.valueOf(mData.sportDataDate),
                            String.valueOf(mData.sportDataHour) };
                    // Looks up the stored bucket for this day and hour; the UNIQUE key allows at
                    // most one.
                    Cursor cursor = db.query(TABLE_SPORTS_CACHE, new String[] { "sportDataSteps",
                            "sportDataCal", "sportDataDis" }, "sportDataDate=? AND sportDataHour=?",
                            args, null, null, null);
                    ContentValues values = new ContentValues();
                    try {
                        if (cursor.moveToFirst()) {
                            // Example: 200 steps stored for day 18262 hour 9, plus 50 incoming,
                            // gives 250. The same day and hour are written back.
                            values.put("sportDataSteps", cursor.getInt(0) + mData.sportDataSteps);
                            values.put("sportDataCal", cursor.getInt(1) + mData.sportDataCal);
                            values.put("sportDataDis", cursor.getDouble(2) + mData.sportDataDis);
                            db.update(TABLE_SPORTS_CACHE, values, "sportDataDate=? AND sportDataHour=?", args);
                            // The continue still runs the finally block, so the cursor is closed
                            // before the next bucket.
                            continue;
                        }
                    } finally {
                        cursor.close();
                    }
                    // values is still empty here because the update path continued, so all five
                    // columns are filled for the insert.
                    putSportCache(values, mData);
                    db.insert(TABLE_SPORTS_CACHE, null, values);
                }
                // A failure on any bucket rolls back the sums already added for this list.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Shared by the insert in saveSportsCacheData and the rewrite in upDateSportsCacheData.
     */
    private static void putSportCache(ContentValues values, SportDataCache mData) {
        values.put("sportDataDate", mData.sportDataDate);
        values.put("sportDataHour", mData.sportDataHour);
        values.put("sportDataSteps", mData.sportDataSteps);
        values.put("sportDataCal", mData.sportDataCal);
        values.put("sportDataDis", mData.sportDataDis);
    }

    /**
     * Replaces the buckets of the days startDay..endDay ("yyyy-MM-dd") with the given ones.
     */
    public void upDateSportsCacheData(List<SportDataCache> list, String startDay, String endDay) {
        synchronized (LOCK) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                // Both dayNumber calls run before delete, so a bad date throws before any row is
                // removed. The transaction is then never marked successful and endTransaction
                // rolls back. Example: "2020-01-01" to "2020-01-07" deletes day numbers 18262 to
                // 18268, both included.
                db.delete(TABLE_SPORTS_CACHE, "sportDataDate>=? AND sportDataDate<=?",
                        new String[] { String.valueOf(dayNumber(startDay)), String.valueOf(dayNumber(endDay)) });
                for (SportDataCache mData : list) {
                    ContentValues values = new ContentValues();
                    putSportCache(values, mData);
                    // CONFLICT_REPLACE handles a bucket outside the deleted range, or one repeated
                    // in the list, by overwriting the stored row rather than failing. The last
                    // such bucket in the list wins.
                    db.insertWithOnConflict(TABLE_SPORTS_CACHE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } catch (ParseException e) {
                // On a bad date the table is left unchanged and the caller gets no error, only
                // this log line.
                Log.e(TAG, "upDateSportsCacheData: bad date " + startDay + " / " + endDay);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Deletes the buckets of the days startDay..endDay ("yyyy-MM-dd"), both included.
     */
    public void delSportsCacheData(String startDay, String endDay) {
        synchronized (LOCK) {
            try {
                // A single statement, so no explicit transaction is needed. It is guarded by the
                // same ParseException catch.
                dbHelper.getWritableDatabase().delete(TABLE_SPORTS_CACHE, "sportDataDate>=? AND sportDataDate<=?",
                        new String[] { String.valueOf(dayNumber(startDay)), String.valueOf(dayNumber(endDay)) });
            } catch (ParseException e) {
                Log.e(TAG, "delSportsCacheData: bad date " + startDay + " / " + endDay);
            }
        }
    }

    public void delAllSportsCacheData() {
        synchronized (LOCK) {
            // Empties the whole cache, whatever the day.
            dbHelper.getWritableDatabase().delete(TABLE_SPORTS_CACHE, null, null);
        }
    }

    /* ---------------- sleep records ---------------- */

    public void saveSleepDataList(List<SleepData> list) {
        synchronized (LOCK) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (SleepData mData : list) {
                    ContentValues values = new ContentValues();
                    values.put("sleep_type", mData.sleep_type);
                    values.put("sleep_time_stamp", mData.sleep_time_stamp);
                    // Ignores a record whose type and time are already stored, so it keeps its
                    // uploaded flag.
                    db.insertWithOnConflict(TABLE_SLEEP, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Raw sleep records not yet sent to the cloud, oldest first.
     */
    public List<SleepData> getNotUploadedSleepDataList() {
        synchronized (LOCK) {
            List<SleepData> list = new ArrayList<SleepData>();
            Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_SLEEP,
                    new String[] { "sleep_type", "sleep_time_stamp" }, "uploaded=?", new String[] { "0" },
                    null, null, "sleep_time_stamp ASC, _id ASC");
            try {
                while (cursor.moveToNext()) {
                    list.add(new SleepData(cursor.getInt(0), cursor.getLong(1)));
                }
            } finally {
                cursor.close();
            }
            return list;
        }
    }

    public void setSleepDataUploaded(List<SleepData> list) {
        synchronized (LOCK) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("uploaded", 1);
                for (SleepData mData : list) {
                    // Matches on type and time together, the table's unique pair.
                    db.update(TABLE_SLEEP, values, "sleep_type=? AND sleep_time_stamp=?",
                            new String[] { String.valueOf(mData.sleep_type), String.valueOf(mData.sleep_time_stamp) });
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public void deleteSleepData() {
        synchronized (LOCK) {
            // Removes every raw sleep record, including those not yet uploaded.
            dbHelper.getWritableDatabase().delete(TABLE_SLEEP, null, null);
        }
    }

    /* ---------------- sleep cache ---------------- */

    /**
     * Stores the entries; an entry of the same type and time replaces the stored one.
     */
    public void saveSleepCacheDataList(List<SleepData> list) {
        synchronized (LOCK) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (SleepData mData : list) {
                    ContentValues values = new ContentValues();
                    values.put("sleep_id", mData.sleep_id);
                    values.put("sleep_type", mData.sleep_type);
                    values.put("sleep_time_stamp", mData.sleep_time_stamp);
                    // On a conflict SQLite deletes the stored row and inserts this one. The row
                    // gets a new _id, and its sleep_id is overwritten by the incoming value.
                    db.insertWithOnConflict(TABLE_SLEEP_CACHE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public List<SleepData> getAllSleepCacheDataList() {
        synchronized (LOCK) {
            List<SleepData> list = new ArrayList<SleepData>();
            Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_SLEEP_CACHE,
                    new String[] { "sleep_id", "sleep_type", "sleep_time_stamp" }, null, null,
                    null, null, "sleep_time_stamp ASC, _id ASC");
            try {
                while (cursor.moveToNext()) {
                    // Arguments follow the projection order: sleep_id, sleep_type,
                    // sleep_time_stamp.
                    list.add(new SleepData(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2)));
                }
            } finally {
                cursor.close();
            }
            return list;
        }
    }

    public void delAllSleepCacheData() {
        synchronized (LOCK) {
            // Empties the whole sleep cache.
            dbHelper.getWritableDatabase().delete(TABLE_SLEEP_CACHE, null, null);
        }
    }

    /* ---------------- heart rate ---------------- */

    public void saveHeartRateDataList(List<HeartRateData> list) {
        synchronized (LOCK) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (HeartRateData mData : list) {
                    ContentValues values = new ContentValues();
                    values.put("heartRate_mode", mData.heartRate_mode);
                    values.put("heartRate_time_stamp", mData.heartRate_time_stamp);
                    values.put("heartRate_value", mData.heartRate_value);
                    values.put("heartRate_index", mData.heartRate_index);
                    values.put("heartRate_min", mData.heartRate_min);
                    values.put("heartRate_max", mData.heartRate_max);
                    values.put("heartRate_avg", mData.heartRate_avg);
                    values.put("heartRate_start_time_stamp", mData.heartRate_start_time_stamp);
                    values.put("heartRate_end_time_stamp", mData.heartRate_end_time_stamp);
                    // Ignores a record whose time stamp is already stored, so it keeps its
                    // uploaded flag.
                    db.insertWithOnConflict(TABLE_HEART_RATE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Heart-rate records not yet sent to the cloud, oldest first.
     */
    public List<HeartRateData> getNotUploadedHeartRateDataList() {
        synchronized (LOCK) {
            List<HeartRateData> list = new ArrayList<HeartRateData>();
            Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_HEART_RATE,
                    new String[] { "heartRate_mode", "heartRate_time_stamp", "heartRate_value",
                            "heartRate_index", "heartRate_min", "heartRate_max", "heartRate_avg",
                            "heartRate_start_time_stamp", "heartRate_end_time_stamp" },
                    "uploaded=?", new String[] { "0" }, null, null, "heartRate_time_stamp ASC");
            try {
                while (cursor.moveToNext()) {
                    HeartRateData mData = new HeartRateData();
                    mData.heartRate_mode = cursor.getInt(0);
                    mData.heartRate_time_stamp = cursor.getLong(1);
                    mData.heartRate_value = cursor.getInt(2);
                    mData.heartRate_index = cursor.getInt(3);
                    mData.heartRate_min = cursor.getInt(4);
                    mData.heartRate_max = cursor.getInt(5);
                    mData.heartRate_avg = cursor.getInt(6);
                    mData.heartRate_start_time_stamp = cursor.getLong(7);
                    mData.heartRate_end_time_stamp = cursor.getLong(8);
                    list.add(mData);
                }
            } finally {
                cursor.close();
            }
            return list;
        }
    }

    public void setHeartRateDataUploaded(List<HeartRateData> list) {
        synchronized (LOCK) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("uploaded", 1);
                for (HeartRateData mData : list) {
                    // Matches by time stamp, the table's unique key; unknown records update
                    // nothing.
                    db.update(TABLE_HEART_RATE, values, "heartRate_time_stamp=?",
                            new String[] { String.valueOf(mData.heartRate_time_stamp) });
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /* ---------------- reminders ---------------- */

    public int getRemindNotesCount() {
        synchronized (LOCK) {
            // queryNumEntries returns a long, which is cast to int here.
            return (int) DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), TABLE_REMIND_NOTES);
        }
    }

    /**
     * All reminders, the one saved first last: a newly added reminder is at position 0.
     */
    public List<RemindNotesData> getRemindNotesList() {
        synchronized (LOCK) {
            List<RemindNotesData> list = new ArrayList<RemindNotesData>();
            Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_REMIND_NOTES,
                    new String[] { "remind_id", "remind_type", "remind_text", "remind_time_hours",
                            "remind_time_minutes", "remind_week", "remind_set_ok" },
                    null, null, null, null, "_id DESC");
            try {
                while (cursor.moveToNext()) {
                    list.add(new RemindNotesData(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                            cursor.getInt(3), cursor.getInt(4), cursor.getString(5), cursor.getInt(6)));
                }
            } finally {
                cursor.close();
            }
            return list;
        }
    }

    /**
     * Stores the reminder under its remind_id: a reminder saved again updates its row.
     */
    public void saveRemindNotesData(RemindNotesData mData) {
        synchronized (LOCK) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("remind_id", mData.remind_id);
            values.put("remind_type", mData.remind_type);
            values.put("remind_text", mData.remind_text);
            values.put("remind_time_hours", mData.remind_time_hours);
            values.put("remind_time_minutes", mData.remind_time_minutes);
            values.put("remind_week", mData.remind_week);
            values.put("remind_set_ok", mData.remind_set_ok);
            // Updates first and inserts only when no row matched. This keeps the row's _id, and
            // with it the list order, which CONFLICT_REPLACE would change. LOCK stops another save
            // in this process from running between the two steps.
            int rows = db.update(TABLE_REMIND_NOTES, values, "remind_id=?",
                    new String[] { String.valueOf(mData.remind_id) });
            if (rows == 0) {
                db.insert(TABLE_REMIND_NOTES, null, values);
            }
        }
    }

    public void deleteRemindNoteByID(int id) {
        synchronized (LOCK) {
            // Deletes by remind_id, not _id; an unknown id deletes nothing.
            dbHelper.getWritableDatabase().delete(TABLE_REMIND_NOTES, "remind_id=?",
                    new String[] { String.valueOf(id) });
        }
    }

    public void deleteRemindNotesTableData() {
        synchronized (LOCK) {
            // Removes every reminder.
            dbHelper.getWritableDatabase().delete(TABLE_REMIND_NOTES, null, null);
        }
    }
}
