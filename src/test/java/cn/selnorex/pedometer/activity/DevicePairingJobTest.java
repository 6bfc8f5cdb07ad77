package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.PublicData;
import cn.selnorex.pedometer.AppTestBase;
import cn.selnorex.pedometer.Contact.ConstantURL;
import cn.selnorex.pedometer.model.RemindNotesData;
import cn.selnorex.pedometer.service.DBService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import com.prilavik.w03.R;
import no.nordicsemi.android.nrftoolbox.dfu.DfuActivity;
import stubs.cloud.CloudServer;

/** Pairing a watch from the device menu, unpairing it, resetting it, and the pairing's refusals. */
public class DevicePairingJobTest extends AppTestBase {

    /**
     * Computed once, when the class loads, in the yyyy-MM-dd form that the bind date, the watch
     * clock's first ten characters and cloudCall's watchTime are compared in.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    /** The dashboard polls the link on a timer thread of its own: it is closed after each test. */
    private ActivityController<MainActivity> dashboard;

    /**
     * PublicData and SynBlueToothDataService hold static fields that outlive a test in the same
     * JVM. They are reset here so that no earlier test's selected or bound device, binding flag or
     * auto-sync mode carries over.
     */
    @Before
    public void clearDeviceState() {
        PublicData.selectDeviceName = "";
        PublicData.bindDeviceName = "";
        PublicData.BindingPedometer = false;
        SynBlueToothDataService.isInAutoSynMode = false;
        // Empty version and URL, so only a test that sets a newer cloud firmware (as
        // pairsTheWatchFromTheDeviceMenu does) meets the update offer.
        cloud.setLatestFirmwareVersion("", "");
        // The cloud outlives the test: each test's watch has an id of its own.
        watch.setSerialNumber(String.format("W03B16%014d", System.nanoTime() % 100000000000000L));
    }

    @After
    public void closeDashboard() {
        // Null when the test opened no dashboard through openDashboard. The calls go in Android's
        // lifecycle order, pause then stop then destroy.
        if (dashboard != null) {
            dashboard.pause().stop().destroy();
        }
    }

    @Test
    public void pairsTheWatchFromTheDeviceMenu() {
        // The profile values below come back on the watch after pairing: gender "1" as sex 1,
        // weight 80 as 8000, height 182 as 182 cm.
        CloudServer.Account account = newAccount();
        account.gender = "1";
        account.birthDate = "1985-06-15";
        account.height = "182";
        account.weight = "80";
        logIn(account);
        // logIn leaves its own started screens queued; draining them makes the first read below
        // meet the device menu's start.
        forgetStartedScreens();
        // Goals and notification switches the pairing pushes to the watch: distance 8 arrives as
        // 8000, and calls plus SMS switched on arrive as the mask 0b101.
        ConfigHelper.setSharePref(app, "setting", "total_target_steps_key", 12000);
        ConfigHelper.setSharePref(app, "setting", "total_target_calories_key", 420);
        ConfigHelper.setSharePref(app, "setting", "total_target_distance_key", 8);
        ConfigHelper.setSharePref(app, "setting", "NOTI_CALLSW_ITEM_KEY", true);
        ConfigHelper.setSharePref(app, "setting", "NOTI_SMSSW_ITEM_KEY", true);
        // Version 2 and 5 reads back as "2.05" in the cloud's record and in the device info.
        watch.setFirmwareVersion(2, 5);
        cloud.setLatestFirmwareVersion("2.07", cloud.getUrl() + "/download/W03B-2.07.bin");

        // The device menu is built on its own, not reached from the dashboard; the rest of the
        // walk follows the intents each screen starts.
        SetUpDeviceActivity1 menu = Robolectric.buildActivity(SetUpDeviceActivity1.class).setup().get();
        menu.findViewById(R.id.layout_setup_new).performClick();
        TurnOnZefit turnOn = open(menu, TurnOnZefit.class);
        turnOn.findViewById(R.id.btn_next).performClick();
        SelectDeviceActivity select = open(turnOn, SelectDeviceActivity.class);
        select.findViewById(R.id.layout_l30d).performClick();
        TurnOnBluetoothActivity bluetooth = open(select, TurnOnBluetoothActivity.class);
        bluetooth.findViewById(R.id.btn_next).performClick();
        DeviceSearchingActivity search = open(bluetooth, DeviceSearchingActivity.class);
        pickTheWatch(search);

        // The cloud has 2.07, the watch 2.05: the update page is offered, and Later goes on.
        await(() -> shadowOf(search).peekNextStartedActivityForResult() != null);
        // The update page is started for a result, so it is read from the for-result list rather
        // than with open.
        Intent update = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(UpdateFirmware.class.getName(), update.getComponent().getClassName());
        UpdateFirmware offer = Robolectric.buildActivity(UpdateFirmware.class, update).setup().get();
        offer.findViewById(R.id.btn_later).performClick();
        // Hands the update page's result back to the searching screen, as Android does on return,
        // so the pairing can go on to its end.
        shadowOf(search).receiveResult(update, shadowOf(offer).getResultCode(), shadowOf(offer).getResultIntent());

        TextView result = (TextView) search.findViewById(R.id.tv_result);
        // Both conditions are awaited because the assertions below read both the screen's text and
        // the cloud's recorded firmware version.
        await(() -> search.getString(R.string.SuccessfulSetUp).equals(result.getText().toString())
                && "2.05".equals(cloud.getWatches().get(watch.getSerialNumber()).firmwareVersion));
        CloudServer.Watch bound = cloud.getWatches().get(watch.getSerialNumber());
        assertEquals(watch.getSerialNumber(), cloud.getBoundWatchId(account.userId));
        assertEquals("W03B", bound.watchType);
        assertEquals(TODAY, bound.bindDate);
        assertEquals(1, watch.getSex());
        assertEquals("1985-06-15", watch.getBirthDate());
        assertEquals(182, watch.getHeightCm());
        assertEquals(8000, watch.getWeight());
        assertEquals(TODAY, watch.getClock().substring(0, 10));
        assertEquals(12000, watch.getStepGoal());
        assertEquals(420, watch.getCalorieGoal());
        assertEquals(8000, watch.getDistanceGoal());
        assertEquals(0b101, watch.getNotificationMask());
        assertEquals(23, watch.getSleepWindow()[0]);
        assertNotNull(watch.getInactivity());
        assertEquals(watch.getAddress(), pref("MAC_KEY"));
        assertEquals(watch.getSerialNumber(), pref(PublicData.CURRENT_BIND_ID_ITEM));
        // The stored device name for the watch picked through layout_l30d.
        assertEquals("skmei", pref("CURRENT_BIND_DEVICE_ITEM"));
        assertTrue(PublicData.BindingPedometer);

        // Next opens the dashboard, which shows the watch paired and connected.
        search.findViewById(R.id.btn_next).performClick();
        // openDashboard checks that Next started the dashboard and keeps its controller for
        // closeDashboard.
        MainActivity main = openDashboard(shadowOf(search).getNextStartedActivity());
        TextView status = (TextView) main.findViewById(R.id.tv_boundstatus);
        await(() -> main.getString(R.string.bound_connnected).equals(status.getText().toString()));

        // The drawer's first item opens the device menu, whose device info shows the watch.
        ListView drawer = (ListView) main.findViewById(R.id.menulist);
        // performItemClick needs a row view, so the adapter builds the one for item 0 and the
        // click goes to position 0.
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        SetUpDeviceActivity1 manage = open(main, SetUpDeviceActivity1.class);
        // The debug row shows the device info read below; tapping the firmware version row then
        // starts DfuActivity.
        manage.findViewById(R.id.layout_debug).performClick();
        assertEquals(watch.getSerialNumber(), text(manage, R.id.tv_imi_id));
        assertEquals("2.05", text(manage, R.id.tv_fireware_ver));
        manage.findViewById(R.id.rl_firmware_version).performClick();
        assertEquals(DfuActivity.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unpairsTheWatch() {
        CloudServer.Account account = newAccount();
        // logIn returns the intent for the dashboard. The local variable below hides the field,
        // but openDashboard still stores the controller in the field, so the dashboard is closed
        // after the test.
        Intent main = logIn(account);
        bindWatch(account);
        forgetStartedScreens();
        MainActivity dashboard = openDashboard(main);
        // The watch must be connected first, so the test can check below that unpairing drops the
        // link.
        await(() -> watch.isConnected());

        ListView drawer = (ListView) dashboard.findViewById(R.id.menulist);
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        SetUpDeviceActivity1 menu = open(dashboard, SetUpDeviceActivity1.class);
        menu.findViewById(R.id.layout_remove).performClick();
        SetUpDeviceActivity unpair = open(menu, SetUpDeviceActivity.class);
        unpair.findViewById(R.id.bt_remove).performClick();
        clickDialogButton(unpair.getString(R.string.text_confirm));

        // The cloud's binding and the stored MAC are awaited together; the remaining prefs and the
        // flag are read only after both have changed.
        await(() -> cloud.getBoundWatchId(account.userId) == null && "".equals(pref("MAC_KEY")));
        assertNull(cloud.getWatches().get(watch.getSerialNumber()).ownerUserId);
        assertEquals("", pref(PublicData.CURRENT_BIND_ID_ITEM));
        assertEquals("", pref("CURRENT_BIND_DEVICE_ITEM"));
        assertFalse(PublicData.BindingPedometer);
        assertEquals(View.VISIBLE, unpair.findViewById(R.id.bt_bind).getVisibility());
        assertEquals(View.GONE, unpair.findViewById(R.id.bt_remove).getVisibility());
        // After unpairing, the screen starts the device menu again.
        assertEquals(SetUpDeviceActivity1.class.getName(), shadowOf(unpair).getNextStartedActivity().getComponent().getClassName());
        // The disconnect is awaited before the dashboard's status, and then checked once more
        // after the status text changes.
        await(() -> !watch.isConnected());
        TextView status = (TextView) dashboard.findViewById(R.id.tv_boundstatus);
        await(() -> dashboard.getString(R.string.bound_unbound).equals(status.getText().toString()));
        assertFalse(watch.isConnected());
    }

    @Test
    public void resetsTheWatch() {
        CloudServer.Account account = newAccount();
        logIn(account);
        bindWatch(account);
        forgetStartedScreens();
        // A sport record stamped one hour ago in epoch seconds; after the reset the watch must
        // hold none.
        watch.addSportRecord(System.currentTimeMillis() / 1000 - 3600, 1200, 50, 600);
        DBService db = new DBService(app);
        // One reminder stored locally, so the reset's clearing of the local reminders can be seen
        // as the count going from 1 to 0.
        db.saveRemindNotesData(new RemindNotesData(1, "pill", 8, 30, "1111111", 1));
        assertEquals(1, db.getRemindNotesCount());

        AdvancedActivity settings = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
        settings.findViewById(R.id.layout_reset_device).performClick();
        ReSetDeviceActivity reset = open(settings, ReSetDeviceActivity.class);
        reset.findViewById(R.id.bt_rest).performClick();
        clickDialogButton(reset.getString(R.string.text_confirm));

        // The success message is shown in a dialog, so the test waits for its text among the
        // dialog's views.
        await(() -> dialogTexts().contains(reset.getString(R.string.success)));
        assertEquals(1, watch.getResetCount());
        assertEquals(0, watch.getSportRecords().size());
        assertEquals(0, db.getRemindNotesCount());
        // Confirming the success dialog closes the reset screen.
        clickDialogButton(reset.getString(R.string.ok));
        assertTrue(reset.isFinishing());
    }

    /** The cloud refuses the unbind (the watch is no longer on the account): the failure shows. */
    @Test
    public void aRefusedUnpairShowsTheFailure() {
        CloudServer.Account account = newAccount();
        logIn(account);
        bindWatch(account);
        // The unbind is made on the cloud directly, so the app still holds the MAC and shows its
        // remove button when the cloud refuses.
        assertEquals(0, cloudCall(ConstantURL.URL_BIND_UNBIND, account, watch.getSerialNumber()));
        SetUpDeviceActivity unpair = Robolectric.buildActivity(SetUpDeviceActivity.class).setup().get();
        unpair.findViewById(R.id.bt_remove).performClick();
        clickDialogButton(unpair.getString(R.string.text_confirm));

        await(() -> dialogTexts().contains(unpair.getString(R.string.setting_failed)));
        // on the screen's window: Android refuses a dialog window without the screen's token
        assertNotNull(ShadowDialog.getLatestDialog().getWindow().getAttributes().token);
        // After the refusal the local pairing stays: the MAC is kept and the remove button stays
        // visible.
        assertEquals(watch.getAddress(), pref("MAC_KEY"));
        assertEquals(View.VISIBLE, unpair.findViewById(R.id.bt_remove).getVisibility());
    }

    /** The user leaves the reset screen while a reset waits for the watch, and tries again later. */
    @Test
    public void aResetLeftHalfwayCanBeTriedAgain() {
        CloudServer.Account account = newAccount();
        logIn(account);
        bindWatch(account);
        ActivityController<ReSetDeviceActivity> screen = Robolectric.buildActivity(ReSetDeviceActivity.class).setup();
        ReSetDeviceActivity reset = screen.get();
        // A silent watch keeps the first reset waiting for an answer that never comes.
        watch.setAnswering(false);
        reset.findViewById(R.id.bt_rest).performClick();
        clickDialogButton(reset.getString(R.string.text_confirm));
        // Once a frame for 0x0a reaches the watch, the reset is known to be under way before the
        // screen is left.
        await(() -> watch.getLastFrame(0x0a) != null);
        // The screen goes to the background, 31 s of the main looper's fake clock pass, and then
        // the screen comes back with the watch answering again.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        watch.setAnswering(true);
        screen.restart().resume();
        // One more second lets the resumed screen settle before the second attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        reset.findViewById(R.id.bt_rest).performClick();
        clickDialogButton(reset.getString(R.string.text_confirm));
        await(() -> dialogTexts().contains(reset.getString(R.string.success)));
        // One reset only, because the first request was never answered.
        assertEquals(1, watch.getResetCount());
    }

    @Test
    public void refusesWhatItCannotPair() {
        // The other account only owns the watch on the cloud; the logged-in account is the second
        // one.
        CloudServer.Account other = newAccount();
        CloudServer.Account account = newAccount();
        logIn(account);
        forgetStartedScreens();
        String sn = watch.getSerialNumber();
        // An id that differs from the watch's only in its first character, used as the account's
        // other watch of the same W03B type.
        String second = "X" + sn.substring(1);
        assertEquals(0, cloudCall(ConstantURL.URL_BIND_BIND, other, sn));
        // Set as the device menu would set it, since the searching screen is built directly here.
        PublicData.selectDeviceName = "skmei";
        DeviceSearchingActivity search = Robolectric.buildActivity(DeviceSearchingActivity.class).setup().get();
        TextView result = (TextView) search.findViewById(R.id.tv_result);
        String failed = search.getString(R.string.SetUpFailed);

        // A watch that does not answer: the bind gives up after its 60 s on the failure screen.
        watch.setAnswering(false);
        pickTheWatch(search);
        // 61 s moves the fake clock past the bind's 60 s limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(failed, result.getText().toString());
        // That attempt is over: the watch answering again gets nothing more from it.
        int frames = watch.getReceivedFrames().size();
        watch.setAnswering(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(frames, watch.getReceivedFrames().size());
        assertEquals(failed, result.getText().toString());

        // A watch bound to another account: the cloud's refusal, with its id.
        search.findViewById(R.id.btn_next).performClick();
        pickTheWatch(search);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && (search.getString(R.string.ZefitAlreadyBind) + sn).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals(failed, result.getText().toString());
        assertEquals(other.userId, cloud.getWatches().get(sn).ownerUserId);
        // The clock stays unset, so the refused bind never configured the watch.
        assertNull(watch.getClock());

        // The account has a watch of the same type: the cloud refuses the bind at the end.
        assertEquals(0, cloudCall(ConstantURL.URL_BIND_UNBIND, other, sn));
        assertEquals(0, cloudCall(ConstantURL.URL_BIND_BIND, account, second));
        search.findViewById(R.id.btn_next).performClick();
        pickTheWatch(search);
        await(() -> dialogTexts().contains(search.getString(R.string.NotAllowSameTypeBind)));
        assertEquals(failed, result.getText().toString());
        assertEquals(second, cloud.getBoundWatchId(account.userId));
        // Dismisses the refusal dialog before the last attempt.
        clickDialogButton(search.getString(R.string.ok));

        // That one unbound, the next try on the same screen pairs.
        assertEquals(0, cloudCall(ConstantURL.URL_BIND_UNBIND, account, second));
        search.findViewById(R.id.btn_next).performClick();
        pickTheWatch(search);
        await(() -> search.getString(R.string.SuccessfulSetUp).equals(result.getText().toString()));
        assertEquals(sn, cloud.getBoundWatchId(account.userId));
    }

    /** Update on the firmware page with the network down: the wait ends with the network error. */
    @Test
    public void firmwareCheckWithoutTheNetworkEndsTheWait() throws Exception {
        UpdateFirmware offer = Robolectric.buildActivity(UpdateFirmware.class).setup().get();
        // The port is kept so the cloud comes back on the same address the app uses. The finally
        // block restarts it even if an assertion fails, so later tests still reach it.
        int port = cloud.getPort();
        cloud.stop();
        try {
            offer.findViewById(R.id.btn_update).performClick();
            // The wait dialog is the latest dialog right after the click, and must be showing
            // before the test waits for it to close.
            Dialog wait = ShadowDialog.getLatestDialog();
            assertTrue(wait.isShowing());
            await(() -> !wait.isShowing());
        } finally {
            cloud.start(port);
        }
        // The end of the wait is marked by the network error toast.
        assertEquals(offer.getString(R.string.NetWorkError), ShadowToast.getTextOfLatestToast());
    }

    private MainActivity openDashboard(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        dashboard = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return dashboard.get();
    }

    /** Waits for the scan to list the watch and taps its row. */
    private void pickTheWatch(DeviceSearchingActivity search) {
        TextView row = (TextView) search.findViewById(R.id.tv_devlist_1);
        await(() -> watch.getName().equals(row.getText().toString()));
        row.performClick();
    }

    /** The screens started so far are listed until read; the tests start reading from here. */
    private void forgetStartedScreens() {
        while (shadowOf(app).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** The screen the last one started, built and shown. */
    private <T extends Activity> T open(Activity from, Class<T> screen) {
        // Reads the next start. Robolectric keeps its list of started activities across screens,
        // which is why forgetStartedScreens drains the list before the walk begins.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // A start for a result also appears in the for-result list. Draining it keeps a later peek
        // of that list, such as the update offer's await, from meeting this stale entry.
        while (shadowOf(from).getNextStartedActivityForResult() != null) {
            // the same start, listed once more
        }
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private String pref(String key) {
        // Reads a string from the "setting" preferences, where the tests compare the MAC and the
        // bound id.
        return (String) ConfigHelper.getSharePref(app, "setting", key, ConfigHelper.DATA_STRING);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A bind or unbind asked of the cloud for the account, as the app asks it. */
    private static int cloudCall(String url, CloudServer.Account account, String watchId) {
        // The form body carries the user, the watch, the fixed type W03B, isDefault 1 and today's
        // date. The result is 0 when the response contains "result":"0" and 1 otherwise, so
        // assertEquals(0, …) means the cloud accepted the call.
        HttpUtil http = new HttpUtil();
        http.httpReq("post", url, "userId=" + account.userId + "&watchId=" + watchId
                + "&watchType=W03B&isDefault=1&watchTime=" + TODAY);
        return http.httpResponseResult.contains("\"result\":\"0\"") ? 0 : 1;
    }

    private static List<String> dialogTexts() {
        // When no dialog is showing, the list stays empty, so a contains check is false and an
        // await keeps polling.
        List<String> texts = new ArrayList<String>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Depth-first through the view tree. Buttons are TextViews, so their labels are collected
        // as well as the message.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void clickDialogButton(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The first button whose text equals the label in a depth-first walk is the one clicked;
        // no match fails with the label in the message.
        Button button = findButton(dialog.getWindow().getDecorView(), label);
        assertNotNull("no button " + label, button);
        button.performClick();
    }

    private static Button findButton(View view, String label) {
        // Matches on the exact label text, checking the view before its children, so the first
        // match in tree order wins.
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
