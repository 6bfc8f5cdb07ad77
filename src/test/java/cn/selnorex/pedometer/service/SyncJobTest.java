/*
 * Runs the watch sync end to end under Robolectric, using the app, watch and cloud objects
 * inherited from AppTestBase. Each test starts either the dashboard or SynBlueToothDataService (or
 * DownloadSleepDataService). It then either lets the watch answer by itself, or silences it and
 * plays its replies as broadcasts, checking the frames the app sends. Results are read back from
 * DBService, the cloud account, and the dashboard rings through reflection. expectSent and
 * framesSeen share a cursor over the frames the watch has received, so expectSent calls must
 * follow the app's send order.
 */
package cn.selnorex.pedometer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;
import cn.selnorex.pedometer.AppTestBase;
import cn.selnorex.pedometer.UI.CircleDataView;
import cn.selnorex.pedometer.activity.MainActivity;
import cn.selnorex.pedometer.model.HeartRateData;
import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SleepTime;
import cn.selnorex.pedometer.model.SportsData;
import com.prilavik.w03.R;
import stubs.cloud.CloudServer;

/**
 * The sync of the watch's records: from the dashboard's button through SynBlueToothDataService,
 * DBService and UploadDataService to the cloud and back onto the dashboard; the record frames the
 * sync parses; the 60 s end of a sync that stalls; and DownloadSleepDataService's sleep cache.
 */
public class SyncJobTest extends AppTestBase {

    /**
     * Start of the current day in the seconds the record timestamps use; the tests add 3600 for an
     * hour and 86400 for a day.
     */
    private long midnight;
    /**
     * How many of the watch's received frames expectSent has already matched; a later expectSent
     * searches only past it, so a frame sent twice must be expected twice.
     */
    private int framesSeen;
    /**
     * Kept so closeDashboard can destroy the activity after the test.
     */
    private ActivityController<MainActivity> dashboardScreen;

    @Before
    public void resetStatics() {
        // These statics outlive a single test, so each test resets them to false whatever the test
        // before it left.
        PublicData.isSynningSportData = false;
        SynBlueToothDataService.isInAutoSynMode = false;
        MyPushMsgService.isPushingMsg = false;
        // Recomputed per test so every record built from it falls on the day the test runs.
        midnight = TimesrUtils.getTimesMorning(Calendar.getInstance());
    }

    /** Its status timer would otherwise go on linking its BLE service to the next test's watch. */
    @After
    public void closeDashboard() {
        // Only tests that opened a dashboard have set the controller.
        if (dashboardScreen != null) {
            dashboardScreen.destroy();
        }
    }

    @Test
    public void syncButtonBringsTheWatchRecordsToTheCloudAndTheDashboard() {
        CloudServer.Account account = newAccount();
        Intent main = logIn(account);
        bindWatch(account);
        // The first record lies an hour after the previous midnight, so only the two records after
        // today's midnight reach today's rings.
        watch.addSportRecord(midnight - 86400 + 3600, 3000, 120, 1800);
        watch.addSportRecord(midnight + 3600, 1200, 50, 600);
        watch.addSportRecord(midnight + 7200, 800, 30, 400);
        watch.addSleepRecord(16, midnight + 600);
        watch.addSleepRecord(1, midnight + 1200);
        watch.addSleepRecord(0, midnight + 3000);
        watch.addSleepRecord(17, midnight + 4800);

        MainActivity dashboard = openDashboard(main);
        await(() -> BluetoothLeService.isConnected);
        dashboard.findViewById(R.id.btn_sync).performClick();
        await(() -> cloud.getAccount(account.email).sleepRecords.size() == 4);
        // The 2000 steps come from today's records, 1200 + 800; the 3000 steps of the day before
        // are not counted.
        await(() -> ring(dashboard, R.id.llview01) == 2000f && ring(dashboard, R.id.llview04) == 60f);

        assertEquals(3, cloud.getAccount(account.email).sportRecords.size());
        // 80 is 50 + 30, today's calories.
        assertEquals(80f, ring(dashboard, R.id.llview02), 0f);
        // A finished sync leaves no sport or sleep records on the watch.
        assertTrue(watch.getSportRecords().isEmpty());
        assertTrue(watch.getSleepRecords().isEmpty());
        // The frame must have gone out exactly once in the whole sync.
        assertEquals(1, sent(0x6e, 1, 0x17, 1, 0x8f));
        assertNotNull(watch.getClock());
    }

    /**
     * A skmei watch's replies, fed as the link hands them on: sport records (one within 1 s of the
     * one before, so the watch's count is not met), then two sleep sessions back to back (the end
     * marker of one and the start of the next in the same second) after a set-up frame.
     */
    @Test
    public void recordFramesAreParsedCountedAndStored() {
        // The model name picks the command set the frames below follow; with the watch silent,
        // every reply comes from the test.
        startSilentSync("skmei");
        expectSent(0x6e, 1, 0x17, 4, 0x8f);
        // Each reply answers the frame just expected, so the order of expectSent and reply mirrors
        // the exchange.
        reply(0x6e, 1, 1, 0x17, 0, 0x8f);
        expectSent(0x6e, 1, 0x08, 1, 0x8f);
        reply(0x6e, 1, 0x0d, 3, 0, 0, 0, 0x8f);
        expectSent(0x6e, 1, 0x04, 1, 0x8f);
        long t = midnight + 3600;
        reply(sportRecord(0x80, t, 1234, 56, 600));
        // This record is 1 s after the one before and is not stored, so three records arrive but
        // only two are in the database.
        reply(sportRecord(0x80, t + 1, 100, 5, 10));
        reply(sportRecord(0x00, t + 600, 200, 9, 60));
        reply(0x6e, 1, 1, 0x04, 0, 0x8f);
        expectSent(0x6e, 1, 0x17, 1, 0x8f);
        List<SportsData> sports = new DBService(app).getAllSportsDataList();
        assertEquals(2, sports.size());
        assertEquals(t, sports.get(0).sport_time_stamp);
        assertEquals(1234, sports.get(0).sport_steps);
        assertEquals(56, sports.get(0).sport_cal);
        assertEquals(600, sports.get(0).sport_timeTotal);
        assertEquals(t + 600, sports.get(1).sport_time_stamp);

        reply(0x6e, 1, 1, 0x17, 0, 0x8f);
        expectSent(0x6e, 1, 0x12, 1, 0x8f);
        // Seven sleep records are announced and seven follow, but the first is the set-up frame
        // and is not stored, which leaves six.
        reply(0x6e, 1, 0x15, 7, 0, 0, 0, 0x8f);
        expectSent(0x6e, 1, 0x16, 1, 0x8f);
        long s = midnight + 600;
        reply(sleepRecord(0x12, s - 60));
        reply(sleepRecord(0x90, s));
        reply(sleepRecord(0x81, s + 600));
        reply(sleepRecord(0x91, s + 2400));
        // The end of the first session and the start of the second share the second s + 2400,
        // which splits them into two sessions.
        reply(sleepRecord(0x90, s + 2400));
        reply(sleepRecord(0x80, s + 3000));
        reply(sleepRecord(0x11, s + 4800));
        reply(0x6e, 1, 1, 0x16, 0, 0x8f);
        expectSent(0x6e, 1, 0x17, 2, 0x8f);
        List<SleepData> sleep = new DBService(app).getNotUploadedSleepDataList();
        // Stored sleep times are moved by 28800 s less the default zone's raw offset. In a zone at
        // UTC+1 (3600000 ms) the shift is 28800 - 3600 = 25200 s; at UTC+8 it is 0.
        long shift = 28800 - TimeZone.getDefault().getRawOffset() / 1000;
        assertEquals(6, sleep.size());
        // Kind 0x90 comes back as type 16 and kind 0x11 as type 17.
        assertEquals(16, sleep.get(0).sleep_type);
        assertEquals(s + shift, sleep.get(0).sleep_time_stamp);
        assertEquals(17, sleep.get(5).sleep_type);
        assertEquals(s + 4800 + shift, sleep.get(5).sleep_time_stamp);

        List<HashMap<String, List<SleepTime>>> sessions = DataService.getOneDaySleepTimeListByDate(sleep);
        assertEquals(2, sessions.size());
        // The light span runs from the 0x81 record at s + 600 to the 0x91 record at s + 2400, both
        // shifted.
        assertSpan(s + 600 + shift, s + 2400 + shift, sessions.get(0).get("LIGHT").get(0));
        assertEquals(0, DataService.awakeTimes(sessions.get(0)));
        assertSpan(s + 3000 + shift, s + 4800 + shift, sessions.get(1).get("DEEP").get(0));

        // The last acknowledgement ends the sync, which clears isSynningSportData.
        reply(0x6e, 1, 1, 0x17, 0, 0x8f);
        await(() -> !PublicData.isSynningSportData);
    }

    /**
     * The heart-rate model (ZeFit2 Pulse, the second command set) with a sleep count of 0: the last
     * sleep record ends the sleep records, heart-rate records follow, and the last heart rate goes
     * to the dashboard's heart-rate ring.
     */
    @Test
    public void heartRateModelStoresSleepWithoutCountAndShowsTheHeartRate() {
        // The watch is bound through preferences alone, with no cloud login.
        ConfigHelper.setSharePref(app, "setting", "MAC_KEY", watch.getAddress());
        ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_DEVICE_ITEM", "ZeFit2 Pulse");
        ConfigHelper.setSharePref(app, "setting", PublicData.CURRENT_BIND_ID_ITEM, watch.getSerialNumber());
        watch.setAnswering(false);
        MainActivity dashboard = openDashboard(new Intent(app, MainActivity.class));
        await(() -> BluetoothLeService.isConnected);
        dashboard.findViewById(R.id.btn_sync).performClick();
        expectSent(0x6e, 1, 0x32, 4, 0x8f);
        reply(0x6e, 1, 1, 0x32, 0, 0x8f);
        expectSent(0x6e, 1, 0x0f, 1, 0x8f);
        reply(0x6e, 1, 0x10, 0, 0, 0, 0, 0x8f);
        expectSent(0x6e, 1, 0x31, 1, 0x8f);
        long s = midnight + 600;
        reply(sleepRecord(0x90, s));
        // With a count of 0, this record without the 0x80 bit ends the sleep stage, and the next
        // request goes out without any end frame from the watch.
        reply(sleepRecord(0x01, s + 1800));
        expectSent(0x6e, 1, 0x45, 1, 0x8f);
        assertEquals(2, new DBService(app).getNotUploadedSleepDataList().size());

        long h = midnight + 7200;
        reply(heartRecord(0x81, h, 72, 1));
        // The index 0x0102 is written low byte first and must read back as 258.
        reply(heartRecord(0x01, h + 600, 160, 0x0102));
        DBService db = new DBService(app);
        // The sync flag must clear too, so the dashboard has taken the last heart rate before the
        // ring is read.
        await(() -> db.getNotUploadedHeartRateDataList().size() == 2 && !PublicData.isSynningSportData);
        assertEquals(160f, ring(dashboard, R.id.llview01), 0f);
        List<HeartRateData> hearts = db.getNotUploadedHeartRateDataList();
        assertEquals(2, hearts.size());
        assertEquals(1, hearts.get(1).heartRate_mode);
        assertEquals(h + 600, hearts.get(1).heartRate_time_stamp);
        assertEquals(160, hearts.get(1).heartRate_value);
        assertEquals(258, hearts.get(1).heartRate_index);
    }

    /** A watch that stops answering halfway: the sync ends at 60 s and still uploads what it stored. */
    @Test
    public void syncCutOffAtSixtySecondsStillUploads() {
        CloudServer.Account account = newAccount();
        logIn(account);
        bindWatch(account);
        watch.addSportRecord(midnight + 3600, 900, 40, 300);
        watch.addSleepRecord(16, midnight + 600);
        watch.addSleepRecord(17, midnight + 1200);
        app.startService(new Intent(app, SynBlueToothDataService.class));
        // The watch goes quiet only once this frame has gone out, so the sport record it already
        // gave is stored.
        await(() -> Arrays.equals(watch.getLastFrame(0x17), new byte[]{0x6e, 1, 0x17, 1, (byte) 0x8f}));
        watch.setAnswering(false);
        // Advances the main looper 60 s so the stall timeout fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        await(() -> cloud.getAccount(account.email).sportRecords.size() == 1);
        assertEquals(900, cloud.getAccount(account.email).sportRecords.get(0).steps);
        await(() -> !PublicData.isSynningSportData);
    }

    /** Started by intent as a host would start it: the day's sleep sessions from the cloud. */
    @Test
    public void downloadSleepServiceFillsTheSleepCacheFromTheCloud() {
        CloudServer.Account account = newAccount();
        logIn(account);
        bindWatch(account);
        // Cloud sleep times are offsets from s, 8 h 10 min after midnight.
        long s = midnight + 28800 + 600;
        // Each pair is a sleep type and seconds after s.
        int[][] records = {{16, 0}, {1, 600}, {17, 1800}, {1, 3600}, {17, 4200}};
        // The cloud's account lists change under the cloud object's own monitor.
        synchronized (cloud) {
            for (int i = 0; i < records.length; i++) {
                CloudServer.SleepRecord r = new CloudServer.SleepRecord();
                r.id = 700 + i;
                r.type = records[i][0];
                r.timestamp = s + records[i][1];
                account.sleepRecords.add(r);
            }
        }
        DBService db = new DBService(app);
        app.startService(new Intent(app, DownloadSleepDataService.class));
        // Five cloud records give six cache rows. Record 703 (type 1 at s + 3600) follows a type
        // 17, so the cache puts a type 16 row with id -1 at the same time before it.
        await(() -> db.getAllSleepCacheDataList().size() == 6);
        List<SleepData> cache = db.getAllSleepCacheDataList();
        assertEquals(700, cache.get(0).sleep_id);
        assertEquals(16, cache.get(0).sleep_type);
        assertEquals(s, cache.get(0).sleep_time_stamp);
        assertEquals(-1, cache.get(3).sleep_id);
        assertEquals(16, cache.get(3).sleep_type);
        assertEquals(s + 3600, cache.get(3).sleep_time_stamp);
        assertEquals(703, cache.get(4).sleep_id);
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity openDashboard(Intent intent) {
        // setup runs the activity through create, start and resume; the controller is kept for
        // closeDashboard.
        dashboardScreen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return dashboardScreen.get();
    }

    /** The value a dashboard tile's ring shows. */
    private static float ring(MainActivity dashboard, int tile) {
        try {
            // The ring is the tile layout's first child; its curval field is private, hence the
            // reflection.
            CircleDataView view = (CircleDataView) ((LinearLayout) dashboard.findViewById(tile)).getChildAt(0);
            Field curval = CircleDataView.class.getDeclaredField("curval");
            curval.setAccessible(true);
            return curval.getFloat(view);
        } catch (ReflectiveOperationException e) {
            // A missing field or view type fails the test rather than returning a value.
            throw new AssertionError(e);
        }
    }

    /** A sync started as the app starts it, with the watch linked but leaving the replies to the test. */
    private void startSilentSync(String model) {
        ConfigHelper.setSharePref(app, "setting", "MAC_KEY", watch.getAddress());
        ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_DEVICE_ITEM", model);
        // From here the test supplies every reply itself.
        watch.setAnswering(false);
        app.startService(new Intent(app, SynBlueToothDataService.class));
    }

    /** A reply frame from the watch, handed on as BluetoothLeService hands it on. */
    private void reply(int... frame) {
        byte[] bytes = toBytes(frame);
        // The app receives the bytes as it receives BluetoothLeService's data broadcast.
        app.sendBroadcast(new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE).putExtra(BluetoothLeService.EXTRA_DATA, bytes));
    }

    /** Waits until the watch has been sent this frame after the frames already matched. */
    private void expectSent(int... frame) {
        byte[] bytes = toBytes(frame);
        // Succeeds on the first match past framesSeen and moves the cursor just beyond it, so
        // earlier copies of the frame are never matched again.
        await(() -> {
            List<byte[]> sent = watch.getReceivedFrames();
            for (int i = framesSeen; i < sent.size(); i++) {
                if (Arrays.equals(bytes, sent.get(i))) {
                    framesSeen = i + 1;
                    return true;
                }
            }
            return false;
        });
    }

    /** How many times the watch has been sent this frame. */
    private int sent(int... frame) {
        int times = 0;
        // Counts over all frames sent in the test, regardless of framesSeen.
        for (byte[] f : watch.getReceivedFrames()) {
            if (Arrays.equals(toBytes(frame), f)) {
                times++;
            }
        }
        return times;
    }

    private static byte[] toBytes(int[] frame) {
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            // The cast keeps the low 8 bits, so 0x8f becomes the byte -113 that the app sends.
            bytes[i] = (byte) frame[i];
        }
        return bytes;
    }

    private static int[] sportRecord(int flag, long time, int steps, int cal, int seconds) {
        // A 23-byte frame with four little-endian fields from byte 4; bytes 20 and 21 stay 0.
        int[] f = new int[23];
        f[0] = 0x6e;
        f[1] = 1;
        f[2] = 0x04;
        f[3] = flag;
        putInt(f, 4, time);
        putInt(f, 8, steps);
        putInt(f, 12, cal);
        putInt(f, 16, seconds);
        f[22] = 0x8f;
        return f;
    }

    private static int[] sleepRecord(int kind, long time) {
        // A 9-byte frame with the time at bytes 4 to 7.
        int[] f = {0x6e, 1, 0x13, kind, 0, 0, 0, 0, 0x8f};
        putInt(f, 4, time);
        return f;
    }

    private static int[] heartRecord(int kind, long time, int bpm, int index) {
        // The index goes low byte first: 0x0102 gives 0x02, then 0x01.
        int[] f = {0x6e, 1, 0x30, kind, 0, 0, 0, 0, bpm, index & 0xff, index >> 8, 0x8f};
        putInt(f, 4, time);
        return f;
    }

    private static void putInt(int[] f, int at, long value) {
        for (int i = 0; i < 4; i++) {
            // Little-endian: 0x12345678 fills four cells with 0x78, 0x56, 0x34, 0x12.
            f[at + i] = (int) (value >> (8 * i)) & 0xff;
        }
    }

    private static void assertSpan(long start, long end, SleepTime span) {
        // Comparing both ends as one array reports start and end together when either differs.
        assertArrayEquals(new long[]{start, end}, new long[]{span.startTime, span.endTime});
    }
}
