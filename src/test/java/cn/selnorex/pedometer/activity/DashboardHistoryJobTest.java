/*
 * Drives the pedometer app end to end under Robolectric. Each test seeds an account on CloudServer
 * with sport, sleep or heart records and logs in through AppTestBase. It then opens MainActivity
 * and, by clicking tiles, DetailDataViewActivity history pages, polling with await until the app's
 * background fetches land. Assertions read the values the rings, pages and charts draw from their
 * private fields through reflection. Expected bars are rebuilt by week, month and daysAgo from the
 * same formulas that seed the records, so a change to the seed must be mirrored in the expectation
 * lambdas.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.PublicData;
import cn.selnorex.pedometer.AppTestBase;
import cn.selnorex.pedometer.UI.CircleDataView;
import cn.selnorex.pedometer.UI.Point;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.selnorex.pedometer.model.HeartRateData;
import cn.selnorex.pedometer.model.SleepTime;
import cn.selnorex.pedometer.service.MyPushMsgService;
import com.prilavik.w03.R;
import stubs.cloud.CloudServer;

/**
 * The dashboard (MainActivity) and the history charts (DetailDataViewActivity) on records the
 * cloud stand-in holds for the account: one sport record a day for the last two weeks (steps
 * 1000 + 100 a day back, plus 2000 more today), and one nap a day at noon (60 min light sleep
 * more each day back, then 30 min deep).
 */
public class DashboardHistoryJobTest extends AppTestBase {

    /**
     * Number of seeded days, counting today as day 0. daysAgo searches the same range, so a week
     * or month slot that is after today or older than 13 days expects 0.
     */
    private static final int DAYS = 14;

    /**
     * PublicData fields are static and keep their values across tests in one JVM. The heart-rate
     * tests set selectDeviceName, so without this reset later tests would run with that model
     * selected. ShadowToast.reset clears toasts so refusedNext reads only its own.
     */
    @Before
    public void resetStatics() {
        PublicData.selectDeviceName = "";
        PublicData.bindDeviceName = "";
        PublicData.BindingPedometer = false;
        ShadowToast.reset();
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void dashboardShowsTodaysTotalsFromTheCloud() {
        // openDashboard returns only once the step and sleep rings show a nonzero value, so the
        // checks below see values fetched from the cloud.
        MainActivity main = openDashboard(accountWithRecords());

        // Today has two sport records, 1000 steps at 10:00 (d = 0) and 2000 at 11:00, so the ring
        // shows 3000 against the account's 9000 goal.
        assertRing(main, "stepView", 3000, 9000);
        // Calories add up the same way: 50 + 0 from the daily record and 70 from the extra one
        // give 120, against calories_target 400.
        assertRing(main, "caluView", 120, 400);
        // 3000 steps of the stand-in's step length for a man of 200 cm (83 cm).
        assertEquals(2.49f, (Float) field(field(main, "distanView"), "curval"), 0.0015f);
        // The distance goal is distance_target 6 taken as km, and the label stays KM while the
        // imperial unit is not chosen.
        assertEquals(6f, (Float) field(field(main, "distanView"), "goalval"), 0f);
        assertEquals("KM", field(field(main, "distanView"), "buttomDesc"));
        // Active minutes come from durations in seconds: (600 + 1500) / 60 = 35, against
        // active_target 45.
        assertRing(main, "activityView", 35, 45);
        // Today's nap is 60 min of light plus 30 of deep, 90 min. sleep_target 7 is in hours,
        // hence 7 * 60 = 420.
        assertRing(main, "bedView", 90, 7 * 60);
        // The bound-status label is filled in later, so it is polled. No watch was bound, so it
        // must read the unbound string.
        await(() -> text(main, R.id.tv_boundstatus).equals(main.getString(R.string.bound_unbound)));
    }

    /**
     * Checks the steps tile's week bars, label, title and goal, then swipes the pager one page on
     * and checks the distance category with steps converted to km.
     */
    @Test
    public void stepsTileShowsTheWeekAndSwipingChangesTheCategory() {
        MainActivity main = openDashboard(accountWithRecords());
        DetailDataViewActivity detail = openTile(main, R.id.llview01);

        // awaitBars waits for the category and for datas, because the page can exist before its
        // fetch has filled it.
        Object page = awaitBars(detail, SearchActivity.CATEGORY_STEP);
        Calendar today = Calendar.getInstance();
        // Today's slot holds 3000 from both records and each earlier day d of this week 1000 + 100
        // d. Days after today stay 0, because week fills only the days that daysAgo finds.
        assertArrayEquals(week(today, d -> d == 0 ? 3000 : 1000 + 100 * d), bars(page), 0f);
        assertEquals(weekLabel(today), text(detail, R.id.tv_dateTime));
        assertEquals("Steps", text(detail, R.id.tv_title));
        assertEquals(9000f, (Float) field(page, "goalVal"), 0f);

        // A real drag is dispatched, so the pager's own touch handling and page-change path run.
        swipeToNextPage(detail);
        page = awaitBars(detail, SearchActivity.CATEGORY_DISTANCE);
        assertEquals("Distance", text(detail, R.id.tv_title));
        // The step length is 0.415 of the 200 cm height, 83 cm. Metres are truncated to an int
        // before dividing, e.g. yesterday's 1100 steps give (int) (1100 * 83 / 100) = 913 m, 0.913
        // km.
        float[] km = week(today, d -> (int) ((d == 0 ? 3000 : 1000 + 100 * d) * (200 * 0.415) / 100) / 1000f);
        assertArrayEquals(km, bars(page), 0.0001f);
    }

    /**
     * Checks sleep minutes per day in the week view, then the stages, times and total of today's
     * nap in the day view.
     */
    @Test
    public void sleepTileShowsTheWeekAndTheDay() {
        MainActivity main = openDashboard(accountWithRecords());
        DetailDataViewActivity detail = openTile(main, R.id.llview04);

        // Each night in its own day's slot.
        Object page = awaitBars(detail, SearchActivity.CATEGORY_SLEEP);
        Calendar today = Calendar.getInstance();
        // Day d's nap is 60 (d + 1) min of light and then 30 of deep, so today's bar is 90,
        // yesterday's 150 and two days back 210.
        assertArrayEquals(week(today, d -> 60 * (d + 1) + 30), bars(page), 0f);
        assertEquals("Sleep", text(detail, R.id.tv_title));

        // Switching to the day view replaces the page, so page(detail) is read again once
        // sleepTimes appears.
        chooseInDateMenu(detail, R.id.datamenu_day);
        await(() -> field(page(detail), "sleepTimes") != null);
        page = page(detail);
        Map<?, ?> stages = (Map<?, ?>) field(page, "sleepTimes");
        // Stages are keyed by name. Each nap has one light stretch, from the record at noon + 600
        // s, and one deep stretch, from noon + 600 + 3600 (d + 1) s.
        List<?> light = (List<?>) stages.get("LIGHT");
        List<?> deep = (List<?>) stages.get("DEEP");
        assertEquals(1, light.size());
        assertEquals(1, deep.size());
        // For d = 0, light starts at 12:10 and deep at 12:10 + 60 min = 13:10. The record 30 min
        // later closes deep at 13:40.
        assertEquals(at(0, 12, 10), ((SleepTime) light.get(0)).startTime);
        assertEquals(at(0, 13, 10), ((SleepTime) deep.get(0)).startTime);
        assertEquals(at(0, 13, 40), ((SleepTime) deep.get(0)).endTime);
        assertEquals(90f, (Float) field(page, "curVal"), 0f);
        assertEquals("12:10", text(detail, R.id.tv_beginSleep));
        assertEquals("13:40", text(detail, R.id.tv_endSleep));
        // Only the prefix is compared: the day label must start with today's MM/dd.
        assertTrue(text(detail, R.id.tv_dateTime).startsWith(new SimpleDateFormat("MM/dd").format(today.getTime())));
    }

    // ------------------------------------------------------------------ rules

    /** Previous and next move by a week, a month or a day, and never past today. */
    @Test
    public void previousAndNextMoveThePeriodButNotPastToday() {
        MainActivity main = openDashboard(accountWithRecords());
        DetailDataViewActivity detail = openTile(main, R.id.llview01);
        awaitBars(detail, SearchActivity.CATEGORY_STEP);
        Calendar today = Calendar.getInstance();

        // Week: no next from this week; previous shows last week's records; next comes back.
        String thisWeek = text(detail, R.id.tv_dateTime);
        // There is no later period than the current week, so next must only show the toast and
        // leave the label as it was.
        refusedNext(detail);
        assertEquals(thisWeek, text(detail, R.id.tv_dateTime));
        // Seven days back always lands in the previous week, whatever weekday today is.
        Calendar lastWeek = (Calendar) today.clone();
        lastWeek.add(Calendar.DAY_OF_MONTH, -7);
        detail.findViewById(R.id.iv_datePre).performClick();
        await(() -> text(detail, R.id.tv_dateTime).equals(weekLabel(lastWeek)));
        // Last week's days are 1 to 13 days back, so each slot holds 1000 + 100 d. Days older than
        // 13 stay 0.
        awaitBarsEqual(detail, week(lastWeek, d -> 1000 + 100 * d));
        detail.findViewById(R.id.iv_dateNext).performClick();
        await(() -> text(detail, R.id.tv_dateTime).equals(thisWeek));
        awaitBarsEqual(detail, week(today, d -> d == 0 ? 3000 : 1000 + 100 * d));

        // Month: this month's days by date; no next from this month, but next again a year back.
        chooseInDateMenu(detail, R.id.datamenu_month);
        SimpleDateFormat month = new SimpleDateFormat("yyyy/MM");
        await(() -> text(detail, R.id.tv_dateTime).equals(month.format(today.getTime())));
        // month fills 1-based days into 0-based slots, with zero for days outside the seeded
        // fourteen.
        awaitBarsEqual(detail, month(today, d -> d == 0 ? 3000 : 1000 + 100 * d));
        refusedNext(detail);
        assertEquals(month.format(today.getTime()), text(detail, R.id.tv_dateTime));
        // Twelve previous clicks reach this month one year earlier. One next then lands eleven
        // months back, which is allowed because it is before today.
        for (int i = 0; i < 12; i++) {
            detail.findViewById(R.id.iv_datePre).performClick();
        }
        Calendar back = (Calendar) today.clone();
        back.set(Calendar.DAY_OF_MONTH, 1);
        // Only the year and month of back are compared with the label.
        back.add(Calendar.MONTH, -11);
        detail.findViewById(R.id.iv_dateNext).performClick();
        await(() -> text(detail, R.id.tv_dateTime).equals(month.format(back.getTime())));

        // Day (sleep only): no next from today; previous shows yesterday's night.
        DetailDataViewActivity sleep = openTile(main, R.id.llview04);
        awaitBars(sleep, SearchActivity.CATEGORY_SLEEP);
        chooseInDateMenu(sleep, R.id.datamenu_day);
        // Waiting for curVal 90 as well as sleepTimes makes sure the label read below comes from
        // today's loaded page.
        await(() -> field(page(sleep), "sleepTimes") != null && (Float) field(page(sleep), "curVal") == 90f);
        String day = text(sleep, R.id.tv_dateTime);
        refusedNext(sleep);
        assertEquals(day, text(sleep, R.id.tv_dateTime));
        sleep.findViewById(R.id.iv_datePre).performClick();
        // Yesterday (d = 1) has 120 min of light plus 30 of deep, 150 min, ending at 12:10 + 150
        // min = 14:40.
        await(() -> (Float) field(page(sleep), "curVal") == 150f);
        assertEquals("14:40", text(sleep, R.id.tv_endSleep));
    }

    /** Kilometres until the imperial unit is chosen in the app settings, then miles. */
    @Test
    public void distanceFollowsTheUnitSwitch() {
        CloudServer.Account account = accountWithRecords();
        // 50 inches, so the profile keeps the same height in either unit.
        account.height = "127";
        // The controller is kept so the dashboard can be stopped and resumed around the settings
        // screen.
        Intent intent = logIn(account);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        Object distance = field(main, "distanView");
        // A height of 127 gives a step of 127 * 0.415 = 52.705 cm. 3000 steps make 158115 cm,
        // truncated to 1581 m, 1.581 km.
        await(() -> (Float) field(distance, "curval") > 0);
        // 3000 steps of 52.705 cm.
        assertEquals(1.581f, (Float) field(distance, "curval"), 0.0005f);
        assertEquals("KM", field(distance, "buttomDesc"));

        ((ListView) main.findViewById(R.id.menulist)).performItemClick(null, 3, 3);
        // Drawer item 3 opens AdvancedActivity. Robolectric records started activities without
        // launching them, so the settings screen is built from the recorded intent.
        Intent settings = shadowOf(main).getNextStartedActivity();
        // The dashboard is stopped first and restarted after settings is destroyed, so the new
        // unit must be picked up on the way back through restart, start and resume.
        controller.pause().stop();
        ActivityController<AdvancedActivity> advanced = Robolectric.buildActivity(AdvancedActivity.class, settings).setup();
        advanced.get().findViewById(R.id.layout_unitmile).performClick();
        advanced.get().finish();
        advanced.pause().stop().destroy();
        controller.restart().start().resume();

        // The expected value converts the km reading with CommonUtil.KM2Mile. The 0.0005 tolerance
        // covers float rounding on both sides.
        assertEquals((float) CommonUtil.KM2Mile(1.581), (Float) field(distance, "curval"), 0.0005f);
        assertEquals("MILES", field(distance, "buttomDesc"));
        DetailDataViewActivity detail = openTile(main, R.id.llview03);
        Object page = awaitBars(detail, SearchActivity.CATEGORY_DISTANCE);
        // Each bar is converted the same way, truncated metres and then miles, e.g. yesterday
        // gives (int) (1100 * 52.705 / 100) = 579 m.
        float[] miles = week(Calendar.getInstance(),
                d -> (float) CommonUtil.KM2Mile((int) ((d == 0 ? 3000 : 1000 + 100 * d) * 52.705 / 100) / 1000.0));
        assertArrayEquals(miles, bars(page), 0.0005f);
    }

    /**
     * With no watch bound: the drawer opens each of its items, the sync watchdog leaves the stored
     * sleep switch as it was, and back asks before it ends the app.
     */
    @Test
    public void drawerWatchdogAndBackWithoutAWatch() {
        CloudServer.Account account = accountWithRecords();
        // The sleep mode is stored as off, so the check after the idle shows that the watchdog
        // left it off.
        account.sleepStatus = "0";
        MainActivity main = openDashboard(account);

        ListView menu = (ListView) main.findViewById(R.id.menulist);
        // Expected screens for drawer items 0 to 4 in order. Item 5 opens a mail composer instead.
        Class<?>[] screens = {SetUpDeviceActivity1.class, RemindsActivity1.class, GoalsActivity.class,
                AdvancedActivity.class, BaseSettingActivity.class};
        assertEquals(6, menu.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            // getView with a null convertView must build each row itself.
            assertNotNull(menu.getAdapter().getView(i, null, menu));
            // A null view with position and id i reaches the item-click listener.
            // getNextStartedActivity consumes the intent, so each round sees only its own.
            menu.performItemClick(null, i, i);
            Intent opened = shadowOf(main).getNextStartedActivity();
            if (i < 5) {
                assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            } else {
                assertEquals(Intent.ACTION_SENDTO, opened.getAction());
                assertEquals("mailto:support@vendor.example", opened.getDataString());
            }
        }

        assertEquals(false, ConfigHelper.getSharePref(app, "setting", "AUTOSLEEP_SW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN));
        // Idling the main looper for 31 s of fake time runs the main-thread tasks due within that
        // time without waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(false, ConfigHelper.getSharePref(app, "setting", "AUTOSLEEP_SW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN));

        // The first back must only show the confirm dialog, so the activity is not finishing yet.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        Dialog question = ShadowDialog.getLatestDialog();
        ((View) field(question, "confirm_positiveButton")).performClick();
        // Idling lets any posted follow-up run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        // shadowOf(app) records stopService calls, and the first one recorded must be for the
        // push-message service.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(MyPushMsgService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void sleepSwitchOpensShowingTheStoredSleepMode() {
        // the account's sleep mode is on in the cloud; the login stores it
        MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn(newAccount())).setup().get();
        assertTrue(((ToggleButton) main.findViewById(R.id.sleep_tgbutton)).isChecked());
    }

    @Test
    public void sleepSwitchIsSentOnceTheLinkIsUpWhenItWasDownAtConfirm() {
        // The sleep mode starts off in the cloud, so tapping the toggle asks to turn it on.
        CloudServer.Account account = newAccount();
        account.sleepStatus = "0";
        Intent dashboard = logIn(account);
        bindWatch(account);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, dashboard).setup().get();
        // a sync closes the link when it ends
        await(() -> BluetoothLeService.isConnected);
        main.findViewById(R.id.btn_sync).performClick();
        await(() -> SynBlueToothDataService.isInAutoSynMode);
        await(() -> !BluetoothLeService.isConnected);
        main.findViewById(R.id.sleep_tgbutton).performClick();
        // ScreenHelp.press clicks the control showing the confirm text.
        ScreenHelp.press(app.getString(R.string.text_confirm));

        // The change must reach the account as "1", and the last frame the watch recorded for that
        // command key must equal the expected bytes.
        await(() -> "1".equals(account.sleepStatus));
        assertArrayEquals(new byte[] {0x6e, 0x01, 0x20, 0x20, 0, 0, 0, (byte) 0x8f}, watch.getLastFrame(0x20));
        // The success message arrives in a dialog whose message field is read by reflection.
        await(() -> main.getString(R.string.setting_success).equals(field(ShadowDialog.getLatestDialog(), "message")));
    }

    /**
     * The model with heart rate: each tile opens its own category, and the day's heart-rate
     * records are drawn once however often they are fetched.
     */
    @Test
    public void pulseTilesOpenTheirPagesAndHeartRateOnce() {
        CloudServer.Account account = accountWithRecords();
        // Adds three records today, at 00:10, 00:11 and 00:12, with 70, 71 and 72 bpm. The list is
        // filled under the same lock accountWithRecords takes.
        for (int i = 0; i < 3; i++) {
            CloudServer.HeartRecord heart = new CloudServer.HeartRecord();
            heart.timestamp = at(0, 0, 10 + i);
            heart.value = 70 + i;
            synchronized (cloud) {
                account.heartRecords.add(heart);
            }
        }
        // With this model selected the tile ids map to other categories, e.g. llview03 is steps
        // here but distance in distanceFollowsTheUnitSwitch.
        PublicData.selectDeviceName = "ZeFit2 Pulse";
        MainActivity main = openDashboard(account);

        int[] tiles = {R.id.llview02, R.id.llview03, R.id.llview04, R.id.llview06, R.id.llview09};
        int[] kinds = {SearchActivity.CATEGORY_CALORIE, SearchActivity.CATEGORY_STEP, SearchActivity.CATEGORY_MOVINGTIME,
                SearchActivity.CATEGORY_SLEEP, SearchActivity.CATEGORY_DISTANCE};
        // The moving-time title is not checked, hence null.
        String[] titles = {"Calories", "Steps", null, "Sleep", "Distance"};
        for (int i = 0; i < tiles.length; i++) {
            DetailDataViewActivity detail = openTile(main, tiles[i]);
            Object page = awaitBars(detail, kinds[i]);
            if (titles[i] != null) {
                assertEquals(titles[i], text(detail, R.id.tv_title));
            }
            // Day d back has 600 + 60 d seconds, 10 + d minutes, e.g. 11 yesterday.
            if (kinds[i] == SearchActivity.CATEGORY_MOVINGTIME) {
                // Seconds in the cloud, minutes on the chart: 600 + 1500 s today.
                assertArrayEquals(week(Calendar.getInstance(), d -> d == 0 ? 35 : 10 + d), bars(page), 0f);
            }
        }

        // On this model the llview01 page carries today's heart-rate list, three records.
        DetailDataViewActivity detail = openTile(main, R.id.llview01);
        await(() -> field(page(detail), "heartRateDatas") != null);
        assertEquals(3, ((List<?>) field(page(detail), "heartRateDatas")).size());
        // Previous starts a new cloud fetch. Once respondBody is non-empty, settle lets its
        // handlers run, and the list must still hold 3 entries, first 70 bpm, not 6.
        detail.findViewById(R.id.iv_datePre).performClick();
        await(() -> field(detail, "cloudDataService") != null && ((String) field(field(detail, "cloudDataService"), "respondBody")).length() > 0);
        settle();
        List<?> drawn = (List<?>) field(page(detail), "heartRateDatas");
        assertEquals(3, drawn.size());
        assertEquals(70, ((HeartRateData) drawn.get(0)).heartRate_value);
    }

    /** A watch's refusal of a sleep switch change puts the switch back and keeps the stored mode. */
    @Test
    public void sleepSwitchRefusedByTheWatchKeepsTheStoredSleepMode() {
        CloudServer.Account account = newAccount();
        account.sleepStatus = "0";
        Intent dashboard = logIn(account);
        bindWatch(account);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, dashboard).setup().get();
        // The watch does not answer by itself, so the broadcast below is the only reply the
        // dashboard sees.
        watch.setAnswering(false);
        main.findViewById(R.id.sleep_tgbutton).performClick();
        ScreenHelp.press(app.getString(R.string.text_confirm));
        // Injects a frame as if BluetoothLeService had received it. The test treats it as the
        // watch's refusal.
        app.sendBroadcast(new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE)
                .putExtra(BluetoothLeService.EXTRA_DATA, new byte[] {0x6e, 0x01, 0x01, 0x20, 0x01, (byte) 0x8f}));

        // needResponse turns false once the reply is handled. After that the toggle must be
        // unchecked and the stored switch still false.
        await(() -> !(Boolean) field(main, "needResponse"));
        assertFalse(((ToggleButton) main.findViewById(R.id.sleep_tgbutton)).isChecked());
        assertEquals(false, ConfigHelper.getSharePref(app, "setting", "AUTOSLEEP_SW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN));
    }

    /** A month of another length than this one shows its own days' sleep, no more, no fewer. */
    @Test
    public void sleepMonthOfAnotherLengthShowsItsOwnDays() {
        CloudServer.Account account = accountWithRecords();
        Calendar today = Calendar.getInstance();
        Calendar shown = (Calendar) today.clone();
        shown.set(Calendar.DAY_OF_MONTH, 1);
        // back counts the months stepped. Going back at least two keeps the shown month clear of
        // the 14 seeded days. The loop continues while the month's length equals this month's,
        // e.g. from a 31-day month it stops at the first earlier shorter month.
        int back = 0;
        do {
            shown.add(Calendar.MONTH, -1);
            back++;
        } while (back < 2 || shown.getActualMaximum(Calendar.DAY_OF_MONTH) == today.getActualMaximum(Calendar.DAY_OF_MONTH));
        int days = shown.getActualMaximum(Calendar.DAY_OF_MONTH);
        // a nap at noon on the month's last day and on the next month's first
        Calendar noon = (Calendar) shown.clone();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.DAY_OF_MONTH, days);
        synchronized (cloud) {
            for (int i = 0; i < 2; i++, noon.add(Calendar.DAY_OF_MONTH, 1)) {
                // Each nap mirrors the daily seed: light from t + 600 to t + 4200 (60 min), then
                // deep until t + 6000 (30 min), 90 min in all.
                long t = noon.getTimeInMillis() / 1000;
                addSleep(account, t, 16);
                addSleep(account, t + 600, 1);
                addSleep(account, t + 4200, 0);
                addSleep(account, t + 6000, 17);
            }
        }
        DetailDataViewActivity detail = openTile(openDashboard(account), R.id.llview04);
        awaitBars(detail, SearchActivity.CATEGORY_SLEEP);
        chooseInDateMenu(detail, R.id.datamenu_month);
        for (int i = 0; i < back; i++) {
            detail.findViewById(R.id.iv_datePre).performClick();
        }
        await(() -> text(detail, R.id.tv_dateTime).equals(new SimpleDateFormat("yyyy/MM").format(shown.getTime())));
        // Only the last slot is 90. The next month's nap must not spill in, and the length must be
        // the shown month's own, not today's month's.
        float[] expected = new float[days];
        expected[days - 1] = 90;
        awaitBarsEqual(detail, expected);
    }

    /** A history page closed before the cloud answers drops the late answer. */
    @Test
    public void historyPageClosedBeforeTheCloudAnswers() throws Exception {
        DetailDataViewActivity detail = openTile(openDashboard(accountWithRecords()), R.id.llview04);
        awaitBars(detail, SearchActivity.CATEGORY_SLEEP);
        chooseInDateMenu(detail, R.id.datamenu_month);
        // A real two-second wait lets the month fetch started by the menu click answer on its
        // background thread before the page is destroyed.
        Thread.sleep(2000);
        // Destroying and then idling delivers the late answer to a destroyed page. The test passes
        // when that throws nothing.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(detail);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rings built without a category (as a layout builds them) draw too. */
    @Test
    public void ringWithoutACategoryDraws() {
        // WelcomeActivity only supplies a context, and the ring is built from that context alone
        // with no category.
        CircleDataView ring = new CircleDataView(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        ring.setCurval(3000);
        ring.layout(0, 0, 400, 400);
        List<String> texts = new ArrayList<>();
        // The Canvas subclass records each drawText string instead of drawing it.
        ring.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        // texts.toString() is the failure message, listing what was drawn.
        assertTrue(texts.toString(), texts.contains("3000"));
    }

    /**
     * The heart-rate chart puts its points on the bpm grid above the time band, keeps its 3-hour
     * span when dragged past the start of the day, and pans when zoomed in below a second a pixel.
     */
    @Test
    public void heartRateChartLinesUpWithItsGridAndPans() {
        CloudServer.Account account = accountWithRecords();
        for (int i = 0; i < 3; i++) {
            CloudServer.HeartRecord heart = new CloudServer.HeartRecord();
            heart.timestamp = at(0, 0, 10 + i);
            // Values of 40, 80 and 120 bpm put each point on a different grid row.
            heart.value = 40 + 40 * i;
            synchronized (cloud) {
                account.heartRecords.add(heart);
            }
        }
        PublicData.selectDeviceName = "ZeFit2 Pulse";
        DetailDataViewActivity detail = openTile(openDashboard(account), R.id.llview01);
        await(() -> field(page(detail), "heartRateDatas") != null);
        // The chart is the first child of the page's layout. isFirstDraw turning false marks its
        // first draw.
        View chart = ((ViewGroup) field(page(detail), "layout")).getChildAt(0);
        await(() -> !(Boolean) field(chart, "isFirstDraw"));

        // points: the grid line of a bpm lies at (height - band) / 210 * (230 - bpm)
        int plot = chart.getHeight() - (int) (40 * chart.getResources().getDisplayMetrics().density + 0.5f);
        List<?> points = (List<?>) field(chart, "pointList");
        List<?> samples = (List<?>) field(chart, "heartRateDatas");
        assertEquals(3, points.size());
        for (int i = 0; i < points.size(); i++) {
            assertEquals(plot / 210f * (230 - ((HeartRateData) samples.get(i)).heartRate_value), ((Point) points.get(i)).py, 1f);
        }

        // dragged a day and more back: stops at the start of the day with its span
        int w = chart.getWidth();
        // Each drag moves almost a full width to the right. Nine of them pass the start of the
        // day, where min_time must clamp to MIN_TIME and keep 3 * 3600 s.
        for (int i = 0; i < 9; i++) {
            chart.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
            chart.onTouchEvent(touch(MotionEvent.ACTION_MOVE, w - 10));
            chart.onTouchEvent(touch(MotionEvent.ACTION_UP, w - 10));
        }
        assertEquals(field(chart, "MIN_TIME"), field(chart, "min_time"));
        assertEquals(3 * 3600L, (Long) field(chart, "max_time") - (Long) field(chart, "min_time"));

        // two pinches to a tenth each: 108 s over the width; a drag of a third of it pans 36 s
        for (int i = 0; i < 2; i++) {
            // Each pinch spreads two fingers from 20 px apart at the middle to 0 and w. The test
            // expects the span to fall to a tenth each time, 10800 s to 1080 s to 108 s, below one
            // second a pixel.
            chart.onTouchEvent(touch(MotionEvent.ACTION_DOWN, w / 2f - 10));
            // POINTER_DOWN with index 1 shifted into the action bits adds the second finger.
            chart.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w / 2f - 10, w / 2f + 10));
            chart.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, w));
            chart.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, w));
            chart.onTouchEvent(touch(MotionEvent.ACTION_UP, 0));
        }
        long from = (Long) field(chart, "min_time");
        long span = (Long) field(chart, "max_time") - from;
        assertTrue(span + " s", span > 0 && span < w);
        // A leftward drag of w/3 moves the window later by a third of 108 s, so min_time grows by
        // 36 s, within 1 s.
        chart.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 2 * w / 3f));
        chart.onTouchEvent(touch(MotionEvent.ACTION_MOVE, w / 3f));
        assertEquals(36, (Long) field(chart, "min_time") - from, 1.0);
    }

    // ------------------------------------------------------------------ helpers

    /** A touch event with a finger at each x, 50 px down. */
    private static MotionEvent touch(int action, float... xs) {
        // Pointer ids run 0 to n-1 in argument order, all as fingers. The remaining obtain
        // arguments are zero, and the precisions are 1.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 50;
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Epoch seconds of hour:minute local time, daysAgo days before today. */
    private static long at(int daysAgo, int hour, int minute) {
        // Days are added before the clock is set, so the result stays on the intended day. Zeroed
        // seconds make values exact, e.g. at(0, 13, 10) is the expected deep start.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    /** A new account, 200 cm, with non-default goals and the records named in the class comment. */
    private CloudServer.Account accountWithRecords() {
        // Goals: steps 9000, distance 6 km, calories 400, active 45 min and sleep 7 h, the values
        // the ring checks expect.
        CloudServer.Account account = newAccount();
        account.height = "200";
        account.goals.put("steps_target", 9000);
        account.goals.put("distance_target", 6);
        account.goals.put("calories_target", 400);
        account.goals.put("active_target", 45);
        account.goals.put("sleep_target", 7);
        // The lists are filled under cloud's monitor, the lock the other tests also take when they
        // add records.
        synchronized (cloud) {
            for (int d = 0; d < DAYS; d++) {
                // Day d has one record at 10:00 with 1000 + 100 d steps, 50 + d kcal and 600 + 60
                // d s, e.g. d = 13 gives 2300 steps, 63 kcal and 1380 s.
                addSport(account, at(d, 10, 0), 1000 + 100 * d, 50 + d, 600 + 60 * d);
                long noon = at(d, 12, 0);
                // A type 16 record at noon and a type 17 record after deep ends frame each nap.
                // For example, d = 2 has deep from 15:10 to 15:40.
                addSleep(account, noon, 16);
                addSleep(account, noon + 600, 1);
                addSleep(account, noon + 600 + 3600 * (d + 1), 0);
                addSleep(account, noon + 600 + 3600 * (d + 1) + 1800, 17);
            }
            // The extra record at 11:00 makes today 3000 steps, 120 kcal and 2100 s.
            addSport(account, at(0, 11, 0), 2000, 70, 1500);
        }
        return account;
    }

    /**
     * Appends without locking, so callers hold cloud's monitor.
     */
    private static void addSport(CloudServer.Account account, long time, int steps, int cal, int seconds) {
        CloudServer.SportRecord r = new CloudServer.SportRecord();
        r.timestamp = time;
        r.steps = steps;
        r.cal = cal;
        r.duration = seconds;
        account.sportRecords.add(r);
    }

    /**
     * Appends without locking, so callers hold cloud's monitor.
     */
    private static void addSleep(CloudServer.Account account, long time, int type) {
        CloudServer.SleepRecord r = new CloudServer.SleepRecord();
        r.timestamp = time;
        r.type = type;
        account.sleepRecords.add(r);
    }

    /** Logs in and opens the dashboard; returns once today's steps and sleep are shown. */
    private MainActivity openDashboard(CloudServer.Account account) {
        // Both rings must be positive, because each is filled from its own records.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn(account)).setup().get();
        await(() -> (Float) field(field(main, "stepView"), "curval") > 0
                && (Float) field(field(main, "bedView"), "curval") > 0);
        return main;
    }

    /**
     * The click's intent is only recorded. The test checks its target and builds the page from it,
     * so extras set by the tile reach the page.
     */
    private DetailDataViewActivity openTile(MainActivity main, int tile) {
        main.findViewById(tile).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailDataViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DetailDataViewActivity.class, intent).setup().get();
    }

    /**
     * The page is replaced when the view or the category changes, so callers read it afresh.
     */
    private static Object page(DetailDataViewActivity detail) {
        return field(detail, "dataViewFragment");
    }

    /** Waits for the shown page to be of the category and to have its bars; returns the page. */
    private Object awaitBars(DetailDataViewActivity detail, int kind) {
        // The page is checked first, so a missing page short-circuits before field is called on
        // null.
        await(() -> page(detail) != null && (Integer) field(page(detail), "viewKindType") == kind
                && field(page(detail), "datas") != null);
        return page(detail);
    }

    private void awaitBarsEqual(DetailDataViewActivity detail, float[] expected) {
        // Arrays.equals compares floats exactly, so it is used only for whole-number bars.
        await(() -> field(page(detail), "datas") != null
                && Arrays.equals(expected, bars(page(detail))));
    }

    /** The bars the page draws: 7 for a week (slot 0 = Sunday), a month's days for a month. */
    private static float[] bars(Object page) {
        // dataDays cuts datas to 7 or to the month's length, and copyOf pads with zeros if it is
        // longer.
        float[] datas = (float[]) field(page, "datas");
        return Arrays.copyOf(datas, (Integer) field(page, "dataDays"));
    }

    /** Slots of the Monday-to-Sunday week of day: value(days ago) for days of the records. */
    private static float[] week(Calendar day, IntFunction<Number> value) {
        // Slots are indexed by DAY_OF_WEEK - 1, with Calendar.SUNDAY being 1, so Sunday is slot 0
        // whatever day the walk starts on.
        float[] slots = new float[7];
        Calendar c = Calendar.getInstance();
        c.setTime(CommonUtil.getFirstDayOfWeek(day.getTime()));
        for (int i = 0; i < 7; i++, c.add(Calendar.DAY_OF_MONTH, 1)) {
            // Days after today or older than 13 days give -1 and leave their slot at 0.
            int ago = daysAgo(c);
            if (ago >= 0) {
                slots[c.get(Calendar.DAY_OF_WEEK) - 1] = value.apply(ago).floatValue();
            }
        }
        return slots;
    }

    /** Days of day's month: value(days ago) for days of the records. */
    private static float[] month(Calendar day, IntFunction<Number> value) {
        // One slot per day of the month, 28 to 31. c keeps day's year and month while its day of
        // month is set to 1..n.
        float[] slots = new float[day.getActualMaximum(Calendar.DAY_OF_MONTH)];
        Calendar c = (Calendar) day.clone();
        for (int i = 0; i < slots.length; i++) {
            c.set(Calendar.DAY_OF_MONTH, i + 1);
            int ago = daysAgo(c);
            if (ago >= 0) {
                slots[i] = value.apply(ago).floatValue();
            }
        }
        return slots;
    }

    /** How many days before today the day is, or -1 when it is not one of the records' days. */
    private static int daysAgo(Calendar day) {
        // Dates are compared as yyyyMMdd against noon of each seeded day, so the time of day does
        // not matter. The result is -1 for anything outside 0..13.
        SimpleDateFormat ymd = new SimpleDateFormat("yyyyMMdd");
        for (int ago = 0; ago < DAYS; ago++) {
            if (ymd.format(day.getTime()).equals(ymd.format(at(ago, 12, 0) * 1000L))) {
                return ago;
            }
        }
        return -1;
    }

    private static String weekLabel(Calendar day) {
        // The label has the form MM/dd-MM/dd, from CommonUtil's first and last days of the week.
        SimpleDateFormat md = new SimpleDateFormat("MM/dd");
        return md.format(CommonUtil.getFirstDayOfWeek(day.getTime())) + "-"
                + md.format(CommonUtil.getLastDayOfWeek(day.getTime()));
    }

    private void refusedNext(DetailDataViewActivity detail) {
        // Resetting first means the toast checked comes from this click.
        ShadowToast.reset();
        detail.findViewById(R.id.iv_dateNext).performClick();
        assertEquals("No more data", ShadowToast.getTextOfLatestToast());
    }

    private void chooseInDateMenu(DetailDataViewActivity detail, int item) {
        // The menu items live in the PopupWindow's content view, not in the activity's views.
        detail.findViewById(R.id.datamenu).performClick();
        ((PopupWindow) field(detail, "popupDataMenu")).getContentView().findViewById(item).performClick();
    }

    /** A finger drag from right to left across the pager. */
    private void swipeToNextPage(DetailDataViewActivity detail) {
        // The drag starts at 90% of the width and moves 10% every 10 ms for 8 steps, releasing at
        // 10% after 90 ms, a fast 80% drag.
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pageView1);
        int from = pager.getCurrentItem();
        float y = pager.getHeight() / 2f;
        float x = pager.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * pager.getWidth() * 0.1f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x - 8 * pager.getWidth() * 0.1f, y, 0));
        // The page change settles later, so the test polls until the current item has advanced by
        // one.
        await(() -> pager.getCurrentItem() == from + 1);
    }

    private void settle() {
        // The condition is false for its first ten evaluations, so await polls at least ten
        // rounds, letting queued work finish when no state marks its end.
        int[] steps = {0};
        await(() -> ++steps[0] > 10);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The ring name is the assertion message. Values allow 0.001, and goals must match exactly.
     */
    private static void assertRing(MainActivity main, String ring, float value, float goal) {
        assertEquals(ring, value, (Float) field(field(main, ring), "curval"), 0.001f);
        assertEquals(ring, goal, (Float) field(field(main, ring), "goalval"), 0f);
    }

    /** A private field of the app's object (the values a view or page draws). */
    private static Object field(Object target, String name) {
        // Walks from the runtime class up through its superclasses. setAccessible allows private
        // fields, and a name missing at every level fails with an AssertionError.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
