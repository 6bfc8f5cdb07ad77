/*
 * Drives the settings screen through its rows, popups and confirm dialogs, and checks where each
 * choice lands: bytes the watch received, fields of the cloud account, and keys in the "setting"
 * prefs. The open helpers log in, bind the watch, optionally store a watch model, and then build
 * the activity. linkUp then connects the Bluetooth service to the watch for tests that need frames
 * to arrive while the screen is open. Saved settings reach the watch and the cloud asynchronously,
 * so each test awaits one final effect before asserting the rest. The controller field is torn
 * down after every test, and tests that reopen the screen destroy the old one first.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

import apps.utils.ConfigHelper;
import cn.selnorex.pedometer.AppTestBase;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import com.prilavik.w03.R;
import kankan.wheel.widget.WheelView;
import stubs.cloud.CloudServer;

/**
 * The settings screen (drawer "settings") with the watch stand-in bound and the cloud stand-in:
 * each setting goes to the watch, to the cloud where the code sends it, and to the prefs.
 */
public class AdvancedActivityJobTest extends AppTestBase {

    private CloudServer.Account account;
    private ActivityController<AdvancedActivity> controller;
    private AdvancedActivity screen;

    @Before
    public void resetStatics() {
        // The flag is static and outlives a test, so it is cleared before each one to keep an
        // earlier test's auto sync from changing how the screen sends.
        SynBlueToothDataService.isInAutoSynMode = false;
    }

    @After
    public void closeScreen() {
        // The controller stays null in tests that never open the screen, such as the flag-rule
        // test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Logs in, binds the watch and opens the settings screen as the drawer does. */
    private void open() {
        open(newAccount());
    }

    private void open(CloudServer.Account account) {
        this.account = account;
        logIn(account);
        bindWatch(account);
        // setup runs the activity through create, start and resume, so the rows can be clicked
        // right away.
        controller = Robolectric.buildActivity(AdvancedActivity.class).setup();
        screen = controller.get();
    }

    /** Opens the screen as open() does, for a SWIPE watch: the heart-rate row shows for it. */
    private void openForAHeartRateWatch() {
        openFor("SWIPE");
    }

    /** Opens the screen as open() does, for a watch of this model. */
    private void openFor(String model) {
        account = newAccount();
        logIn(account);
        bindWatch(account);
        // The model is written after bindWatch and before the screen is built, so the screen is
        // created with this model.
        ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_DEVICE_ITEM", model);
        controller = Robolectric.buildActivity(AdvancedActivity.class).setup();
        screen = controller.get();
    }

    /** The link MainActivity keeps to the bound watch while the screen is open. */
    private void linkUp() {
        // bindService hands back a one-element array that the binding fills later, hence the wait
        // until its slot is set.
        final BluetoothLeService[] service = ScreenHelp.bindService(app);
        await(() -> service[0] != null);
        service[0].connect(watch.getAddress(), app, true);
        // isConnected is a static flag on the service; it is the only sign here that the link is
        // up.
        await(() -> BluetoothLeService.isConnected);
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so a row with no handler fails
        // here.
        assertTrue(screen.findViewById(id).performClick());
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Object pref(String key, int type) {
        return ConfigHelper.getSharePref(app, "setting", key, type);
    }

    private static boolean shows(View view, String text) {
        // contentEquals compares against getText's CharSequence whether or not it carries spans.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // The search goes depth first through the children and stops at the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private long displayFrames() {
        // 0x1a is the third byte of every display-format frame, as the expected arrays in the
        // flag-rule test show, so this counts the display settings sent.
        return watch.getReceivedFrames().stream().filter(f -> f[2] == 0x1a).count();
    }

    private Integer rangeAlertOff() {
        Object off = account.heartRateConfig.get("rangeAlertOff");
        // The result is null until the cloud has received the key; any Number the config holds is
        // read as an int.
        return off == null ? null : ((Number) off).intValue();
    }

    /** Opens the heart-rate page, ticks auto-track and says yes to the sync. */
    private void confirmAutoTrack() {
        click(R.id.layout_heartrate);
        // Clicking the box shows a confirm dialog, and pressing its positive button next starts
        // sending the setting.
        screen.findViewById(R.id.btn_auto_heartrate).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void confirmSync() {
        // press finds the button that shows the confirm text, which is how the sync dialog is
        // answered.
        ScreenHelp.press(app.getString(R.string.text_confirm));
    }

    /** Sets the hour and minute wheels of the time popup shown last and presses its Save. */
    private void pickTime(int hour, int minute) {
        // Asserting the popup is showing makes a row that opened nothing fail here rather than at
        // the wheels.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((WheelView) popup.getContentView().findViewById(1)).setCurrentItem(hour);
        ((WheelView) popup.getContentView().findViewById(2)).setCurrentItem(minute);
        // Save applies the wheels' current items; hour and minute are given as wheel indexes
        // counted from 0.
        popup.getContentView().findViewById(R.id.timeWheelSave).performClick();
    }

    private void pickTimeInDialog(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time goes through updateTime and the positive button, so the screen receives it
        // through the dialog's own listener.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void timeFormatWithDateAndBatteryGoesToTheWatch() {
        open();
        click(R.id.layout_dateform);
        assertTrue(shown(R.id.sv_timeformat));
        click(R.id.layout_timeformat_24_date_battery);
        assertTrue(shown(R.id.sv_DateForm));
        click(R.id.layout_date_yy);
        confirmSync();

        // The stored format text is the last thing written, so waiting for it means the frame has
        // already reached the watch.
        await(() -> "24_d_b".equals(pref("time_format_key", ConfigHelper.DATA_STRING)));
        // 24 h, km, date shown (4), year-first date (16), battery (32)
        assertEquals(0x34, watch.getDisplayFlags());
        assertTrue(watch.getClock() != null);
        // The year-first choice is stored as date type 2, which matches bit 4 (16) in the flags
        // above.
        assertEquals(2, pref("DATE_TYPE_ITEM_KEY", ConfigHelper.DATA_INT));
    }

    @Test
    public void lengthUnitChangeGoesToTheWatchTheCloudAndThePrefs() {
        // a phone set to a language that writes a decimal comma
        Locale.setDefault(Locale.GERMANY);
        open();
        linkUp();
        // In the prefs "1" means metric and, after the mile click, "0" means imperial, the reverse
        // of the cloud's "1" for imperial.
        assertEquals("1", pref("heightunit", ConfigHelper.DATA_STRING));
        click(R.id.layout_lengthunits);
        assertTrue(shown(R.id.sv_lengthunits));
        click(R.id.layout_unitmile);

        // The cloud update and the 0x23 frame arrive separately, so the wait needs both.
        await(() -> "1".equals(account.heightUnit) && watch.getLastFrame(0x23) != null);
        // 170 cm is 66 inches, 65 kg is 143.30 lb; the cloud's code for imperial is "1"
        assertEquals("66", account.height);
        assertEquals("1", account.weightUnit);
        assertEquals("143.30", account.weight);
        assertArrayEquals(new byte[] {0x6e, 0x01, 0x23, 0x00, 0x01, 0x01, (byte) 0x8f}, watch.getLastFrame(0x23));
        assertEquals("0", pref("heightunit", ConfigHelper.DATA_STRING));
        assertEquals("0", pref("UNIT_KEY", ConfigHelper.DATA_STRING));
        assertEquals("66", pref("info_height", ConfigHelper.DATA_STRING));
        assertEquals("143.30", pref("info_weight", ConfigHelper.DATA_STRING));
        // Back returns to the list, where the unit row now reads pound_miles.
        click(R.id.btn_left2);
        assertEquals(app.getString(R.string.pound_miles), ((TextView) screen.findViewById(R.id.tv_unit)).getText().toString());
    }

    @Test
    public void aTimeWatchGetsOnlyTheUnitChosenLast() {
        openFor("TIME");
        linkUp();
        click(R.id.layout_lengthunits);
        click(R.id.layout_unitmile);
        await(() -> "1".equals(account.heightUnit) && watch.getLastFrame(0x34) != null);
        // On the TIME model the unit travels alone on command 0x34, with 0x01 for miles.
        assertArrayEquals(new byte[] {0x6e, 0x01, 0x34, 0x01, (byte) 0x8f}, watch.getLastFrame(0x34));
        // back to km: the miles bit goes
        click(R.id.layout_unitkm);
        // Waiting for a second 0x34 frame makes the next assert read the km frame and not the
        // earlier miles one.
        await(() -> watch.getReceivedFrames().stream().filter(f -> f[2] == 0x34).count() == 2);
        assertArrayEquals(new byte[] {0x6e, 0x01, 0x34, 0x00, (byte) 0x8f}, watch.getLastFrame(0x34));
    }

    @Test
    public void sleepWindowGoesToTheWatchTheCloudAndThePrefs() {
        // auto sleep was off
        CloudServer.Account account = newAccount();
        // With status "0" stored, the one click on btn_sleepsw turns auto sleep on, which is why
        // "1" is expected below.
        account.sleepStatus = "0";
        open(account);
        click(R.id.layout_presetsleep);
        assertTrue(shown(R.id.sv_sleepSet));
        screen.findViewById(R.id.btn_sleepsw).performClick();
        click(R.id.layout_sleep_bedtime);
        pickTime(22, 30);
        click(R.id.layout_sleep_wakeuptime);
        pickTime(6, 45);
        click(R.id.tv_save);
        confirmSync();

        // The bedtime hour in the prefs is the await signal; the watch window, the cloud and the
        // other prefs are then checked as already written.
        await(() -> Integer.valueOf(22).equals(pref("SLEEP_BEDTIMEH_KEY", ConfigHelper.DATA_INT)));
        assertArrayEquals(new int[] {22, 30, 6, 45}, watch.getSleepWindow());
        assertEquals("22:30", account.sleepStartTime);
        assertEquals("06:45", account.sleepEndTime);
        assertEquals("1", account.sleepStatus);
        assertEquals(45, pref("SLEEP_AWAKETIMEM_KEY", ConfigHelper.DATA_INT));
        assertEquals(true, pref("AUTOSLEEP_SW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN));
        // The wake-up time is shown back zero-padded, as "06:45".
        assertEquals("06:45", ((TextView) screen.findViewById(R.id.tv_awakeTime)).getText().toString());
    }

    @Test
    public void inactivityReminderGoesToTheWatchTheCloudAndThePrefs() {
        open();
        click(R.id.layout_inactivity);
        assertTrue(shown(R.id.sv_inactivity));
        screen.findViewById(R.id.cbx_inactivitysw).performClick();
        ((Spinner) screen.findViewById(R.id.intervalSpn)).setSelection(3);
        click(R.id.layout_inactivity_start);
        pickTimeInDialog(9, 0);
        click(R.id.layout_inactivity_end);
        pickTimeInDialog(17, 30);
        // Toggles 1 and 3 set the first and third characters of the repeat text "1010000".
        screen.findViewById(R.id.togglebutton_time1).performClick();
        screen.findViewById(R.id.togglebutton_time3).performClick();
        click(R.id.tv_save);
        confirmSync();

        // The save button goes back to the edit text once saving has finished, which marks the end
        // of the sync.
        await(() -> app.getString(R.string.edit).equals(((TextView) screen.findViewById(R.id.tv_save)).getText().toString()));
        // switch on (bit 7), days 1 and 3; 60 min from 9:00 to 17:30
        assertArrayEquals(new int[] {0x85, 60, 9, 0, 17, 30}, watch.getInactivity());
        // The watch's 0x85 is 0x80 plus 0x01 and 0x04 for days 1 and 3; the cloud keeps the switch
        // as 1, the interval in minutes and the times as zero-padded text.
        assertEquals(1, account.stayStatus);
        assertEquals(60, account.stayInterval);
        assertEquals("09:00", account.stayStartTime);
        assertEquals("17:30", account.stayEndTime);
        assertEquals("1010000", account.stayRepeat);
        assertEquals(true, pref("INACTIVITY_SW_KEY", ConfigHelper.DATA_BOOLEAN));
        assertEquals(60, pref("INACTIVITY_INTERVAL_KEY", ConfigHelper.DATA_INT));
        // The end time is stored as minutes after midnight: 17 * 60 + 30 = 1050.
        assertEquals(17 * 60 + 30, pref("INACTIVITY_END_KEY", ConfigHelper.DATA_INT));
        assertEquals("1010000", pref("INACTIVITY_WEEKS_KEY", ConfigHelper.DATA_STRING));
    }

    @Test
    public void callPushGoesToTheWatchAndThePrefs() {
        open();
        click(R.id.layout_pushset);
        assertTrue(shown(R.id.scroll_pushView));
        click(R.id.togCall);
        confirmSync();

        // The pref is written once the watch has the frame, so the frame can be asserted right
        // after.
        await(() -> Boolean.TRUE.equals(pref("is_call_push", ConfigHelper.DATA_BOOLEAN)));
        assertArrayEquals(new byte[] {0x6e, 0x01, (byte) 0xb0, 0x09, (byte) 0x8f}, watch.getLastFrame(0xb0));
        assertTrue(((ToggleButton) screen.findViewById(R.id.togCall)).isChecked());
    }

    @Test
    public void rowsOpenTheirScreensAndTheUpdateCheckAsksTheCloud() {
        open();
        click(R.id.layout_notification);
        // Each getNextStartedActivity removes the intent it returns, so every row is checked
        // against its own start.
        assertEquals(NotificationActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        click(R.id.layout_reset_device);
        assertEquals(ReSetDeviceActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        click(R.id.layout_about_app);
        assertEquals(AboutAppActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        try {
            // the cloud has a newer app: the update dialog offers it, and Update opens its address
            String download = cloud.getUrl() + "/download/app-9.0.apk";
            // The app's own version is 1.1, as the about test shows, so 9.0 is newer and the
            // update dialog opens.
            cloud.setAppVersion("9.0", download);
            click(R.id.layout_version);
            // The version check answers asynchronously, so the wait holds until the dialog is
            // showing with its commit view.
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.commit) != null);
            ShadowDialog.getLatestDialog().findViewById(R.id.commit).performClick();
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(download, view.getDataString());
            // the same version: the app is up to date
            cloud.setAppVersion("1.1", download);
            click(R.id.layout_version);
            // A version equal to the app's own gives only the latest-version toast.
            await(() -> app.getString(R.string.text_toast_latest_version).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The version is reset in finally so that later tests, which share the cloud, are not
            // offered an update.
            cloud.setAppVersion("", "");
        }
    }

    @Test
    public void settingsPagesShowAndHideAsTheRowsSay() {
        open();
        // back from the date type page goes to the skmei display format page, then to the list
        click(R.id.layout_dateform);
        // The 12-hour-with-date choice leaves the eight-choice page for the date type page.
        click(R.id.layout_timeformat_12_date);
        assertFalse(shown(R.id.sv_timeformat));
        click(R.id.btn_left2);
        assertTrue(shown(R.id.sv_display_format));
        assertFalse(shown(R.id.sv_DateForm));
        assertFalse(shown(R.id.sv_time_format));
        click(R.id.btn_left2);
        assertTrue(shown(R.id.sv_advanced));
        assertFalse(shown(R.id.sv_display_format));
        // back from the eight-choice page leaves the list alone on screen
        click(R.id.layout_dateform);
        click(R.id.btn_left2);
        assertTrue(shown(R.id.sv_advanced));
        assertFalse(shown(R.id.sv_timeformat));
        // The first screen is destroyed here, because the after hook tears down only the
        // controller it holds last.
        controller.pause().stop().destroy();

        // a SWIPE watch shows the heart-rate row; it opens its page and back closes it
        ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_DEVICE_ITEM", "SWIPE");
        controller = Robolectric.buildActivity(AdvancedActivity.class).setup();
        screen = controller.get();
        click(R.id.layout_heartrate);
        assertTrue(shown(R.id.sv_heartrateSet));
        assertFalse(shown(R.id.sv_advanced));
        click(R.id.btn_left2);
        assertFalse(shown(R.id.sv_heartrateSet));
        assertTrue(shown(R.id.sv_advanced));
    }

    @Test
    public void kilogramsFromImperialAreStoredAsTextConvertedAndSentAsKm() {
        CloudServer.Account account = newAccount();
        account.heightUnit = "1";
        account.weightUnit = "1";
        account.height = "67";
        account.weight = "150";
        // a decimal comma phone again
        Locale.setDefault(Locale.FRANCE);
        open(account);
        linkUp();
        // The prefs start at "0", imperial, because the account was created in inches and pounds.
        assertEquals("0", pref("heightunit", ConfigHelper.DATA_STRING));
        screen.findViewById(R.id.layout_weightunits).performClick();
        assertTrue(shown(R.id.sv_weightunits));
        // The weightunits1 row is the kilogram choice, as is_kilograms_key being true shows.
        screen.findViewById(R.id.layout_weightunits1).performClick();

        // The wait needs both the cloud unit and a display frame, since they arrive separately.
        await(() -> "0".equals(account.heightUnit) && watch.getLastFrame(0x1a) != null);
        // 67 in is 170 cm, 150 lb is 68.04 kg; with no time format stored the watch stays at 24 h
        // as the screen shows it, without the miles bit
        assertEquals("170", account.height);
        assertEquals("68.04", account.weight);
        assertEquals("0", account.weightUnit);
        assertEquals(0x00, watch.getDisplayFlags());
        assertEquals("1", pref("heightunit", ConfigHelper.DATA_STRING));
        assertEquals("1", pref("weightunit", ConfigHelper.DATA_STRING));
        assertEquals(true, pref("is_kilograms_key", ConfigHelper.DATA_BOOLEAN));
    }

    @Test
    public void displayFormatFramesFollowTheFlagRules() {
        // getTimeorderBytesWithUnit: bit 0 12 h, bit 1 miles, bit 2 date, bit 3/4 date type 1/2, bit 5 battery
        assertArrayEquals(new byte[] {0x6e, 0x01, 0x1a, 0x00, (byte) 0x8f},
                AdvancedActivity.getTimeorderBytesWithUnit(app, true, false, false, 0, true));
        // The expected bytes show what each argument does: first false sets bit 0, second true the
        // date bit, third true the battery bit, date type 2 bit 4, last false the miles bit, so
        // 0x37 is 1 + 2 + 4 + 16 + 32.
        assertArrayEquals(new byte[] {0x6e, 0x01, 0x1a, 0x37, (byte) 0x8f},
                AdvancedActivity.getTimeorderBytesWithUnit(app, false, true, true, 2, false));
        // 0x0c is 4 + 8: date shown with date type 1, on a 24-hour clock in km.
        assertArrayEquals(new byte[] {0x6e, 0x01, 0x1a, 0x0c, (byte) 0x8f},
                AdvancedActivity.getTimeorderBytesWithUnit(app, true, true, false, 1, true));
        // Date type 5 sets neither bit 3 nor bit 4, leaving only bit 0.
        assertArrayEquals(new byte[] {0x6e, 0x01, 0x1a, 0x01, (byte) 0x8f},
                AdvancedActivity.getTimeorderBytesWithUnit(app, false, false, false, 5, true));
        // getTimeorderBytes: miles only when the stored height unit is "0"; 0x34 for BASIC and TIME
        String device = apps.utils.PublicData.selectDeviceName;
        try {
            apps.utils.PublicData.selectDeviceName = "skmei";
            // 0x05 is bits 0 and 2, a 12-hour clock with the date; no miles bit, since the stored
            // height unit is not yet "0".
            assertArrayEquals(new byte[] {0x6e, 0x01, 0x1a, 0x05, (byte) 0x8f},
                    AdvancedActivity.getTimeorderBytes(app, false, true, false, 0));
            ConfigHelper.setSharePref(app, "setting", "heightunit", "0");
            // With "0" stored as the height unit, the miles bit joins the date bit: 0x06.
            assertArrayEquals(new byte[] {0x6e, 0x01, 0x1a, 0x06, (byte) 0x8f},
                    AdvancedActivity.getTimeorderBytes(app, true, true, false, 0));
            apps.utils.PublicData.selectDeviceName = "TIME";
            // The TIME model uses command 0x34, and 0x12 is the miles bit (the "0" stored above is
            // still set) plus 16 for date type 2.
            assertArrayEquals(new byte[] {0x6e, 0x01, 0x34, 0x12, (byte) 0x8f},
                    AdvancedActivity.getTimeorderBytes(app, true, false, false, 2));
        } finally {
            apps.utils.PublicData.selectDeviceName = device;
        }
    }

    @Test
    public void timeDateAndWeekdayDisplayFormatIsStoredSentAndShownAgain() {
        openForAHeartRateWatch();
        linkUp();
        click(R.id.layout_dateformat);
        assertTrue(shown(R.id.sv_display_format));
        click(R.id.layout_display_format_timeDateWeek);
        await(() -> watch.getLastFrame(0x23) != null);
        assertArrayEquals(new byte[] {0x6e, 0x01, 0x23, 0x03, 0x01, 0x00, (byte) 0x8f}, watch.getLastFrame(0x23));
        // The time-date-weekday choice is stored as 3.
        assertEquals(3, pref("DATE_FORMAT", ConfigHelper.DATA_INT));

        // The screen is rebuilt to show that it reads the stored choice back and marks it.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(AdvancedActivity.class).setup();
        screen = controller.get();
        click(R.id.layout_dateformat);
        assertTrue(shown(R.id.iv_display_format_timeDateWeek));
    }

    @Test
    public void heartRateAutoTrackGoesToTheWatchTheCloudAndThePrefs() {
        openForAHeartRateWatch();
        linkUp();
        confirmAutoTrack();

        // The cloud config fills only after the watch has answered, so it marks the end of the
        // sync.
        await(() -> !account.heartRateConfig.isEmpty());
        assertEquals(15, watch.getHeartRateTrackFrequency());
        assertEquals(0, ((Number) account.heartRateConfig.get("autoTrackOff")).intValue());
        assertEquals(15, ((Number) account.heartRateConfig.get("trackFrequency")).intValue());
        assertEquals(watch.getSerialNumber(), account.heartRateConfig.get("deviceId"));
        assertEquals(true, pref("HEART_RATE_AUTO_TRACKSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN));
        // the answer ends the wait: its timeout shows nothing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // The success dialog is still showing after the 15 seconds, so the timeout did not replace
        // it.
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.success)));
    }

    @Test
    public void heartRateAutoTrackWithNoAnswerFailsAfterFifteenSeconds() {
        openForAHeartRateWatch();
        linkUp();
        // With answering off, the watch takes frames but sends no reply, so only the timeout can
        // end the wait.
        watch.setAnswering(false);
        confirmAutoTrack();
        // Waiting for the 0x44 frame ensures the timeout is running before the clock is moved on.
        await(() -> watch.getLastFrame(0x44) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.setting_failed)));
    }

    @Test
    public void heartRateAutoTrackRefusedByTheWatchGoesBackWithoutAskingAgain() {
        openForAHeartRateWatch();
        linkUp();
        watch.setAnswering(false);
        confirmAutoTrack();
        CheckBox box = screen.findViewById(R.id.btn_auto_heartrate);
        await(() -> watch.getLastFrame(0x44) != null);
        // The refusal reply is broadcast on the service's data action, as the service would
        // deliver it.
        app.sendBroadcast(new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE)
                .putExtra(BluetoothLeService.EXTRA_DATA, new byte[] {0x6e, 0x01, 0x01, 0x44, 0x01, (byte) 0x8f}));
        await(() -> !box.isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // getClass() == AlertDialog.class leaves out subclasses such as ProgressDialog, so this
        // counts only the first confirm: the refusal asks nothing again.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.getClass() == AlertDialog.class).count());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        // One failure dialog only: the refusal shows it, and the timeout that follows adds no
        // second one.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> shows(d.getWindow().getDecorView(), app.getString(R.string.setting_failed))).count());
    }

    @Test
    public void aSettingThatConnectsFirstReachesTheWatchOnceWithTheDashboardBehind() {
        account = newAccount();
        // logIn returns the dashboard intent, which is used to build MainActivity behind the
        // settings screen.
        Intent dashboard = logIn(account);
        bindWatch(account);
        Robolectric.buildActivity(MainActivity.class, dashboard).setup();
        controller = Robolectric.buildActivity(AdvancedActivity.class).setup();
        screen = controller.get();
        click(R.id.layout_dateform);
        click(R.id.layout_timeformat_24);
        confirmSync();
        await(() -> "24".equals(pref("time_format_key", ConfigHelper.DATA_STRING)));

        // the success closes the link; the dashboard's status timer brings it up again
        await(() -> !BluetoothLeService.isConnected);
        // This wait ends when the dashboard reconnects or when a second display frame appears,
        // whichever comes first.
        await(() -> BluetoothLeService.isConnected || displayFrames() > 1);
        // The counter lives in an array because the lambda can only change an effectively final
        // variable; it lets 20 more polls pass, giving a repeated send time to show.
        int[] steps = {0};
        await(() -> ++steps[0] > 20);
        // Exactly one display frame means the reconnect did not send the setting again.
        assertEquals(1, displayFrames());
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> shows(d.getWindow().getDecorView(), app.getString(R.string.success))).count());
    }

    @Test
    public void heartRateRangeAlertIsStoredAndGoesToTheCloud() {
        openForAHeartRateWatch();
        click(R.id.layout_heartrate);
        screen.findViewById(R.id.btn_heartrate_alert).performClick();
        // Turning the alert on sends rangeAlertOff 0 to the cloud.
        await(() -> Integer.valueOf(0).equals(rangeAlertOff()));
        assertEquals(true, pref("HEART_RATE_RANGE_ALERTSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN));

        controller.pause().stop().destroy();
        // The screen is rebuilt to show the box is restored checked from the prefs.
        controller = Robolectric.buildActivity(AdvancedActivity.class).setup();
        screen = controller.get();
        CheckBox alert = (CheckBox) screen.findViewById(R.id.btn_heartrate_alert);
        assertTrue(alert.isChecked());
        alert.performClick();
        // Unticking sends 1 and stores false.
        await(() -> Integer.valueOf(1).equals(rangeAlertOff()));
        assertEquals(false, pref("HEART_RATE_RANGE_ALERTSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN));
    }
}
