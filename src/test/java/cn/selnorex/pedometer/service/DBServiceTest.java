/*
 * Tests DBService's storage rules on the test application's database. Reminders keyed by id, a
 * day-range delete on the hourly sports cache, and hourly totals that add up are each checked
 * through DBService's own methods. Cache rows are read back by opening the database directly. Each
 * test builds a new DBService in setUp.
 */
package cn.selnorex.pedometer.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.selnorex.pedometer.model.RemindNotesData;
import cn.selnorex.pedometer.model.SportDataCache;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The database rules the sync, reminder and binding jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DBServiceTest {
    private Context context;
    private DBService dbService;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        dbService = new DBService(context);
    }

    /** Rows of the hourly cache as "day/hour/steps/cal/dis", ordered by day and hour. */
    private List<String> cacheRows() {
        List<String> rows = new ArrayList<String>();
        // The database is opened by name, so the rows are read as DBService actually wrote them.
        SQLiteDatabase db = context.openOrCreateDatabase(DBService.DB_NAME, Context.MODE_PRIVATE, null);
        Cursor cursor = db.query(DBService.TABLE_SPORTS_CACHE, new String[] { "sportDataDate", "sportDataHour",
                "sportDataSteps", "sportDataCal", "sportDataDis" }, null, null, null, null,
                "sportDataDate, sportDataHour");
        // Day and hour ordering makes the expected lists independent of insert order.
        while (cursor.moveToNext()) {
            rows.add(cursor.getLong(0) + "/" + cursor.getInt(1) + "/" + cursor.getInt(2) + "/"
                    + cursor.getInt(3) + "/" + cursor.getFloat(4));
        }
        cursor.close();
        db.close();
        return rows;
    }

    @Test
    public void reminderSavedTwiceIsStoredOnce() {
        RemindNotesData data = new RemindNotesData(7, 1, "walk", 8, 30, "0111110", 1);
        dbService.saveRemindNotesData(data);
        // The same reminder, id 7, is saved again with a new state. It replaces the stored one
        // rather than adding a second.
        data.remind_set_ok = 2;
        dbService.saveRemindNotesData(data);
        dbService.saveRemindNotesData(new RemindNotesData(8, 2, "sleep", 22, 0, "1111111", 1));

        assertEquals(2, dbService.getRemindNotesCount());
        List<RemindNotesData> list = dbService.getRemindNotesList();
        assertEquals(2, list.size());
        // The list's order is not assumed, so the test picks the reminder with id 7 itself.
        RemindNotesData stored = list.get(0).remind_id == 7 ? list.get(0) : list.get(1);
        assertEquals(7, stored.remind_id);
        assertEquals(2, stored.remind_set_ok);
        assertEquals("walk", stored.remind_text);

        dbService.deleteRemindNoteByID(7);
        assertEquals(1, dbService.getRemindNotesCount());
        assertEquals(8, dbService.getRemindNotesList().get(0).remind_id);
    }

    @Test
    public void dayRangeDeleteDeletesOnlyItsDays() {
        // Cache rows store days as epoch days, while the delete below takes ISO date strings.
        long day9 = LocalDate.parse("2024-05-09").toEpochDay();
        long day10 = day9 + 1;
        long day11 = day9 + 2;
        dbService.saveSportsCacheData(Arrays.asList(
                new SportDataCache(day9, 23, 100, 4, 70f),
                new SportDataCache(day10, 0, 200, 8, 140f),
                new SportDataCache(day10, 23, 300, 12, 210f),
                new SportDataCache(day11, 0, 400, 16, 280f)));

        // Day 10 is deleted at both of its hours, 0 and 23. The neighbouring 23:00 on day 9 and
        // 0:00 on day 11 stay.
        dbService.delSportsCacheData("2024-05-10", "2024-05-10");

        assertEquals(Arrays.asList(day9 + "/23/100/4/70.0", day11 + "/0/400/16/280.0"), cacheRows());
    }

    @Test
    public void hourlyCacheAddsToTheStoredHour() {
        long day = LocalDate.parse("2024-05-10").toEpochDay();
        dbService.saveSportsCacheData(Arrays.asList(new SportDataCache(day, 9, 100, 5, 70f)));
        dbService.saveSportsCacheData(Arrays.asList(
                new SportDataCache(day, 9, 50, 2, 35f),
                new SportDataCache(day, 10, 10, 1, 7f)));

        // Hour 9 adds up: 100 + 50 = 150 steps, 5 + 2 = 7 cal and 70 + 35 = 105.0 distance. Hour
        // 10 is a new row.
        assertEquals(Arrays.asList(day + "/9/150/7/105.0", day + "/10/10/1/7.0"), cacheRows());
    }
}
