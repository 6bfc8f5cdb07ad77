package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.NumberUtils;
import apps.utils.PublicData;
import cn.selnorex.pedometer.AppTestBase;
import cn.selnorex.pedometer.Contact.ConstantURL;
import cn.selnorex.pedometer.UI.CircleDataView;
import cn.selnorex.pedometer.UI.CustomDialog;
import cn.selnorex.pedometer.model.RemindNotesData;
import cn.selnorex.pedometer.service.DBService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import com.prilavik.w03.R;
import kankan.wheel.widget.WheelView;
import stubs.cloud.CloudServer;

/**
 * Goals (GoalsActivity) and reminders (RemindsActivity1, RemindActivity) with a bound watch: what
 * the watch stand-in, the cloud stand-in, the prefs and the screens hold after each.
 */
public class GoalsRemindersJobTest extends AppTestBase {

    @Before
    public void resetStatics() {
        SynBlueToothDataService.isInAutoSynMode = false;
        PublicData.isSynningSportData = false;
    }

    @Test
    public void stepGoalGoesToTheWatchTheCloudAndTheDashboard() {
        CloudServer.Account account = newAccount();
        Intent toMain = logIn(account);
        bindWatch(account);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        // Drawer position 2 opens the goals screen. The dashboard is then paused and stopped, as
        // Android does while another screen is in front.
        Intent toGoals = drawer(main.get(), 2);
        main.pause().stop();
        ActivityController<GoalsActivity> screen = Robolectric.buildActivity(GoalsActivity.class, toGoals).setup();
        GoalsActivity goals = screen.get();

        goals.findViewById(R.id.rl_step).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // Item 11 of the steps wheel is read back as 12000 below. WheelGender is the popup's
        // button that takes the wheel's value.
        turn((WheelView) popup.getContentView().findViewById(R.id.wheel_select2), 11);
        popup.getContentView().findViewById(R.id.WheelGender).performClick();
        // The goal is sent only after the confirm dialog is answered.
        confirm();
        await(() -> "Success".equals(dialogText()));

        assertEquals(12000, watch.getStepGoal());
        assertEquals(Integer.valueOf(12000), account.goals.get("steps_target"));
        assertEquals(12000, ConfigHelper.getSharePref(app, "setting", "total_target_steps_key", ConfigHelper.DATA_INT));
        assertEquals("12000", text(goals, R.id.goal_bar_step_val));

        goals.findViewById(R.id.btn_left).performClick();
        assertTrue(goals.isFinishing());
        screen.pause().stop().destroy();
        // The restarted dashboard must show the new goal. Its circle view keeps the goal in a
        // private field, read through reflection.
        main.restart().resume();
        CircleDataView steps = find(main.get().findViewById(R.id.llview01), CircleDataView.class);
        assertEquals(12000f, (Float) ReflectionHelpers.getField(steps, "goalval"), 0f);
    }

    @Test
    public void addedReminderGoesToTheWatchAndTheCloud() {
        CloudServer.Account account = newAccount();
        ActivityController<RemindsActivity1> screen = openReminds(account);
        RemindsActivity1 reminds = screen.get();

        // The add button starts the editor for a result; the list is stopped while the editor is
        // in front.
        reminds.findViewById(R.id.btn_addReminder).performClick();
        ShadowActivity.IntentForResult toEdit = shadowOf(reminds).getNextStartedActivityForResult();
        screen.pause().stop();
        RemindActivity edit = Robolectric.buildActivity(RemindActivity.class, toEdit.intent).setup().get();
        edit.findViewById(R.id.layout_remind_type).performClick();
        PopupWindow types = shadowOf(app).getLatestPopupWindow();
        turn((WheelView) types.getContentView().findViewById(R.id.wheel_select), 3); // medicine
        types.getContentView().findViewById(R.id.WheelGender).performClick();
        pickTime(edit, 7, 45);
        ((EditText) edit.findViewById(R.id.et_remind_text)).setText("Pills");
        ((CheckBox) edit.findViewById(R.id.cb_remind_sat)).setChecked(false);
        ((CheckBox) edit.findViewById(R.id.cb_remind_sun)).setChecked(false);
        edit.findViewById(R.id.btn_remind_save).performClick();
        // Saving finishes the editor; returnTo then hands its result to the list.
        await(() -> edit.isFinishing());
        returnTo(screen, toEdit, edit);
        // The list asks before sending the reminder; Confirm sends it.
        confirm();
        await(() -> "Setting saved".equals(dialogText()));

        // medicine is 02 on the watch; Monday to Friday are bits 0 to 4
        assertEquals("[2 7:45 11111]", watch.getReminders().toString());
        assertEquals(1, account.reminders.size());
        CloudServer.Reminder cloudReminder = account.reminders.get(0);
        // The cloud keeps seven repeat characters with the weekend last, its own type code and the
        // status "1" for on.
        assertEquals("7:45 1111100 00000001 Pills 1", cloudReminder.time + " " + cloudReminder.repeat + " "
                + cloudReminder.type + " " + cloudReminder.text + " " + cloudReminder.status);
        View row = rows(reminds).get(0);
        // The list shows the hour zero-padded, "07:45", where the cloud holds "7:45".
        assertEquals("07:45", text(row, R.id.textview_remind_time));
        assertTrue(((ToggleButton) row.findViewById(R.id.togglebutton)).isChecked());
    }

    @Test
    public void deletedReminderLeavesTheWatchTheCloudAndTheList() {
        CloudServer.Account account = newAccount();
        // Both reminders are on the cloud before logIn, so the list loads them when it opens.
        addCloudReminder(account, "6:30", "1100000", "00000101", "Up", "1");
        addCloudReminder(account, "21:05", "0000011", "00000011", "Bed", "1");
        RemindsActivity1 reminds = openReminds(account).get();

        // Edit mode shows each row's delete icon. The row is found by its shown time "06:30"; the
        // cloud holds "6:30".
        reminds.findViewById(R.id.btn_notes_edit).performClick();
        row(reminds, "06:30").findViewById(R.id.ib_del_remind_item).performClick();
        confirm();
        await(() -> "Setting saved".equals(dialogText()));

        // the watch is told to clear wake-up (06) at 06:30 on Monday and Tuesday
        assertEquals("6E0105020606" + "1E03" + zeros(20) + "8F", hex(watch.getLastFrame(0x05)));
        // The deletion reaches all four places: the cloud, the list, the local database, and the
        // watch's last clear frame checked above.
        assertEquals(1, account.reminders.size());
        assertEquals("Bed", account.reminders.get(0).text);
        assertEquals(1, rows(reminds).size());
        assertEquals("21:05", text(rows(reminds).get(0), R.id.textview_remind_time));
        List<RemindNotesData> stored = new DBService(app).getRemindNotesList();
        assertEquals(1, stored.size());
        assertEquals("Bed", stored.get(0).remind_text);
    }

    @Test
    public void aRowsDeleteIconInAScrolledListOpensThatRow() {
        CloudServer.Account account = newAccount();
        // Fifteen reminders, 6:10 to 6:24, more than fit on the screen, so the list can scroll.
        for (int minute = 10; minute < 25; minute++) {
            addCloudReminder(account, "6:" + minute, "1100000", "00000101", "Up", "1");
        }
        RemindsActivity1 reminds = openReminds(account).get();
        ListView list = reminds.findViewById(R.id.listview_remind_notes);
        // Selecting the last position and idling the main looper lays the list out scrolled; a
        // first visible position above 0 proves the scroll.
        list.setSelection(14);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getFirstVisiblePosition() > 0);

        // The last visible child is not at position 0. The delete icon must open the delete button
        // of the row it sits in, not the row at the same index from the top.
        View last = list.getChildAt(list.getChildCount() - 1);
        last.findViewById(R.id.imagebutton_del).performClick();
        assertEquals(View.VISIBLE, last.findViewById(R.id.btn_del).getVisibility());
    }

    /**
     * The goal frames of both watch families, and the sync button: steps, calories and distance
     * (in metres; the account counts in miles) each sent once the watch has acknowledged the one
     * before, then all goals to the cloud.
     */
    @Test
    public void goalFramesGoOneAtATimeEachAfterTheAck() {
        PublicData.selectDeviceName = "BASIC";
        // The same goal values give different frames for the two device names, so each family's
        // builder is checked on its own.
        assertEquals("6E010DE02E00008F", hex(GoalsActivity.GetStepsBytes(12000)));
        assertEquals("6E01A2015E0100008F", hex(GoalsActivity.GetCalorieBytes(350)));
        assertEquals("6E01A2026E1F00008F", hex(GoalsActivity.GetDistanceBytes(8046)));
        PublicData.selectDeviceName = "skmei";
        assertEquals("6E011E00E02E00008F", hex(GoalsActivity.GetStepsBytes(12000)));
        assertEquals("6E011E015E0100008F", hex(GoalsActivity.GetCalorieBytes(350)));
        assertEquals("6E011E026E1F00008F", hex(GoalsActivity.GetDistanceBytes(8046)));

        CloudServer.Account account = newAccount();
        // heightUnit "1" makes the account count distance in miles, so the stored 6 is converted
        // before it goes to the watch.
        account.heightUnit = "1";
        logIn(account);
        bindWatch(account);
        ConfigHelper.setSharePref(app, "setting", "total_target_steps_key", 9000);
        ConfigHelper.setSharePref(app, "setting", "total_target_calories_key", 400);
        ConfigHelper.setSharePref(app, "setting", "total_target_distance_key", 6);
        GoalsActivity goals = Robolectric.buildActivity(GoalsActivity.class).setup().get();

        goals.findViewById(R.id.btn_right_bluetooth).performClick();
        confirm();
        await(() -> "Success".equals(dialogText()));

        // The three frames arrive in this order; each is sent only after the one before it is
        // acknowledged.
        assertEquals(Arrays.asList("6E011E00282300008F", "6E011E01900100008F", "6E011E02B82500008F"),
                hexes(watch.getReceivedFrames()));
        assertEquals(9000, watch.getStepGoal());
        assertEquals(400, watch.getCalorieGoal());
        // 6 miles × 1609.34 m ≈ 9656 m.
        assertEquals(9656, watch.getDistanceGoal()); // 6 miles
        assertEquals(Integer.valueOf(9000), account.goals.get("steps_target"));
        assertEquals(Integer.valueOf(400), account.goals.get("calories_target"));
        // The cloud keeps the distance as stored, 6, not the metres sent to the watch.
        assertEquals(Integer.valueOf(6), account.goals.get("distance_target"));
    }

    /** The sleep goal goes to the cloud only; typed goals (Edit, OK) are only stored. */
    @Test
    public void sleepGoalGoesToTheCloudOnlyAndTypedGoalsAreStored() {
        CloudServer.Account account = newAccount();
        logIn(account);
        bindWatch(account);
        GoalsActivity goals = Robolectric.buildActivity(GoalsActivity.class).setup().get();

        goals.findViewById(R.id.rl_sleep).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // Item 6 of the sleep wheel is stored as 7; the sleep goal needs no confirm dialog before
        // it is sent.
        turn((WheelView) popup.getContentView().findViewById(R.id.wheel_select2), 6);
        popup.getContentView().findViewById(R.id.WheelGender).performClick();
        await(() -> "Success".equals(dialogText()));
        assertEquals(Integer.valueOf(7), account.goals.get("sleep_target"));
        assertEquals(7, ConfigHelper.getSharePref(app, "setting", "total_target_sleep_key", ConfigHelper.DATA_INT));

        // Edit mode makes the goal fields typeable, and OK stores them.
        goals.findViewById(R.id.btn_notes_edit).performClick();
        ((EditText) goals.findViewById(R.id.et_goal_bar_step_val)).setText("15000");
        ((EditText) goals.findViewById(R.id.et_goal_bar_calories_val)).setText("450");
        goals.findViewById(R.id.btn_notes_edit_ok).performClick();
        assertEquals("15000", text(goals, R.id.goal_bar_step_val));
        assertEquals(15000, ConfigHelper.getSharePref(app, "setting", "total_target_steps_key", ConfigHelper.DATA_INT));
        assertEquals(450, ConfigHelper.getSharePref(app, "setting", "total_target_calories_key", ConfigHelper.DATA_INT));

        // After a second of fake time, no frame has reached the watch and the cloud still holds
        // the step goal of 7000, so typed goals were not sent.
        pass(1000);
        assertEquals(0, watch.getReceivedFrames().size());
        assertEquals(Integer.valueOf(7000), account.goals.get("steps_target"));
    }

    /**
     * Typed goals: an emptied field keeps the stored goals; goals beyond the wheels (500 steps,
     * 6000 calories) are synced as the wheels' ends.
     */
    @Test
    public void typedGoalsEmptyOrBeyondTheWheels() {
        CloudServer.Account account = newAccount();
        logIn(account);
        bindWatch(account);
        ActivityController<GoalsActivity> screen = Robolectric.buildActivity(GoalsActivity.class).setup();
        GoalsActivity goals = screen.get();

        goals.findViewById(R.id.btn_notes_edit).performClick();
        ((EditText) goals.findViewById(R.id.et_goal_bar_step_val)).setText("");
        goals.findViewById(R.id.btn_notes_edit_ok).performClick();
        assertEquals(7000, ConfigHelper.getSharePref(app, "setting", "total_target_steps_key", ConfigHelper.DATA_INT));
        assertEquals("7000", text(goals, R.id.goal_bar_step_val));

        goals.findViewById(R.id.btn_notes_edit).performClick();
        ((EditText) goals.findViewById(R.id.et_goal_bar_step_val)).setText("500");
        ((EditText) goals.findViewById(R.id.et_goal_bar_calories_val)).setText("6000");
        goals.findViewById(R.id.btn_notes_edit_ok).performClick();
        // The screen is paused and resumed before the sync, and the sync then sends the typed 500
        // and 6000.
        screen.pause().resume();
        goals.findViewById(R.id.btn_right_bluetooth).performClick();
        confirm();
        await(() -> "Success".equals(dialogText()));
        // 500 steps go out as 1000, the low end of the steps wheel, and 6000 calories as 5000, the
        // high end of the calories wheel; the cloud gets the clamped step goal too.
        assertEquals(1000, watch.getStepGoal());
        assertEquals(5000, watch.getCalorieGoal());
        assertEquals(Integer.valueOf(1000), account.goals.get("steps_target"));
    }

    /**
     * Switching a reminder on sends clear-then-add with its type and weekday byte, an edit clears
     * the reminder as it was and adds it as it is, off clears it; the cloud follows each.
     */
    @Test
    public void reminderFramesOnEditOff() {
        CloudServer.Account account = newAccount();
        // Status "0" makes the reminder start switched off.
        addCloudReminder(account, "21:05", "0000011", "00000011", "Bed", "0");
        logIn(account);
        bindWatch(account);
        ActivityController<RemindsActivity1> screen = Robolectric.buildActivity(RemindsActivity1.class).setup();
        RemindsActivity1 reminds = screen.get();
        CloudServer.Reminder cloudReminder = account.reminders.get(0);

        // on: sleep is 04 on the watch; Saturday and Sunday are bits 5 and 6
        rows(reminds).get(0).findViewById(R.id.togglebutton).performClick();
        confirm();
        // The saved message and all three frames are awaited together, since the frames can still
        // be arriving when the message shows.
        await(() -> "Setting saved".equals(dialogText()) && watch.getReceivedFrames().size() == 3);
        assertEquals("[4 21:5 1100000]", watch.getReminders().toString());
        assertEquals(Arrays.asList("6E0105020415056" + "0" + zeros(20) + "8F", "6E0105000415056" + "0" + zeros(20) + "8F",
                "6E010504" + zeros(24) + "8F"), hexes(watch.getReceivedFrames()));
        assertEquals("1", cloudReminder.status);
        // The saved dialog is dismissed before the next action, which needs its own dialog on top.
        press("OK");

        // edit to 22:30
        reminds.findViewById(R.id.btn_notes_edit).performClick();
        ListView list = (ListView) reminds.findViewById(R.id.listview_remind_notes);
        // In edit mode a tap on the row opens the editor for that reminder; the rows must be laid
        // out first.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        ShadowActivity.IntentForResult toEdit = shadowOf(reminds).getNextStartedActivityForResult();
        screen.pause().stop();
        RemindActivity edit = Robolectric.buildActivity(RemindActivity.class, toEdit.intent).setup().get();
        pickTime(edit, 22, 30);
        edit.findViewById(R.id.btn_remind_save).performClick();
        await(() -> edit.isFinishing());
        returnTo(screen, toEdit, edit);
        await(() -> "Setting saved".equals(dialogText()));
        assertEquals("[4 22:30 1100000]", watch.getReminders().toString());
        // The edit keeps the reminder on: the cloud's time changes and its status stays "1".
        assertEquals("22:30 1", cloudReminder.time + " " + cloudReminder.status);
        press("OK");

        // off
        rows(reminds).get(0).findViewById(R.id.togglebutton).performClick();
        confirm();
        await(() -> "Setting saved".equals(dialogText()));
        assertEquals("[]", watch.getReminders().toString());
        assertEquals("0", cloudReminder.status);
        // After switching off, the local record keeps 2 in remind_set_ok.
        assertEquals(2, new DBService(app).getRemindNotesList().get(0).remind_set_ok);
    }

    /** The step-goal tab: the 0x17 frame of the ticked periods, stored once the watch acks it. */
    @Test
    public void stepGoalTabSendsThePeriods() {
        CloudServer.Account account = newAccount();
        logIn(account);
        bindWatch(account);
        RemindsActivity1 reminds = Robolectric.buildActivity(RemindsActivity1.class).setup().get();

        ((RadioButton) reminds.findViewById(R.id.radiobutton_steps_remind)).setChecked(true);
        // Both period wheels come from the same popup object, which the second tap reuses after
        // dismiss. Index 4 for period 2 and 2 for period 3 give the shown total of 8000.
        reminds.findViewById(R.id.textview_steps2).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        turn((WheelView) popup.getContentView().findViewById(R.id.wheel_select), 4);
        popup.dismiss();
        reminds.findViewById(R.id.textview_steps3).performClick();
        turn((WheelView) popup.getContentView().findViewById(R.id.wheel_select), 2);
        popup.dismiss();
        ((ToggleButton) reminds.findViewById(R.id.togglebutton_time2)).setChecked(true);
        ((ToggleButton) reminds.findViewById(R.id.togglebutton_time3)).setChecked(true);
        assertEquals("8000", text(reminds, R.id.textview_target_steps));
        reminds.findViewById(R.id.btn_steps_commit).performClick();
        // This tab reports success in a toast, not in a dialog.
        await(() -> "Setting saved".equals(ShadowToast.getTextOfLatestToast()));

        // period 2 ends at 5000 * 100 / 8000 = 62 %, period 3 at 100 %; 8000 steps in all
        assertEquals("6E0117" + "0000" + "3E00" + "6400" + "0000" + "401F0000" + "00010100" + "8F",
                hex(watch.getLastFrame(0x17)));
        // The preference keeps the wheel index, 4, not a step count.
        assertEquals(4, ConfigHelper.getSharePref(app, "setting", "steps_item2", ConfigHelper.DATA_INT));
        assertEquals(true, ConfigHelper.getSharePref(app, "setting", "current_togglebutton_time3", ConfigHelper.DATA_BOOLEAN));
        // 21 s pass without "Setting failed", so the watch's acknowledgement was taken.
        pass(21000);
        assertFalse("Setting failed".equals(dialogText()));
    }

    /** A watch that does not answer, and Bluetooth off. */
    @Test
    public void noAnswerEndsInSettingFailedAndBluetoothOffAsksToTurnItOn() {
        CloudServer.Account account = newAccount();
        addCloudReminder(account, "21:05", "0000011", "00000011", "Bed", "0");
        logIn(account);
        bindWatch(account);
        // A silent watch acknowledges nothing, so only the first frame of a goal goes out.
        watch.setAnswering(false);

        GoalsActivity goals = Robolectric.buildActivity(GoalsActivity.class).setup().get();
        goals.findViewById(R.id.rl_calories).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // Item 7 of the calories wheel is stored as 350.
        turn((WheelView) popup.getContentView().findViewById(R.id.wheel_select2), 7);
        popup.getContentView().findViewById(R.id.WheelGender).performClick();
        confirm();
        await(() -> "Setting failed".equals(dialogText()));
        press("OK");
        // The watch's calorie goal stays at 0, while the cloud and the preferences still take 350.
        assertEquals(1, watch.getReceivedFrames().size());
        assertEquals(0, watch.getCalorieGoal());
        assertEquals(Integer.valueOf(350), account.goals.get("calories_target"));
        assertEquals(350, ConfigHelper.getSharePref(app, "setting", "total_target_calories_key", ConfigHelper.DATA_INT));

        RemindsActivity1 reminds = Robolectric.buildActivity(RemindsActivity1.class).setup().get();
        // Switching a reminder on with a silent watch fails: the cloud status stays "0" and the
        // toggle goes back off.
        rows(reminds).get(0).findViewById(R.id.togglebutton).performClick();
        confirm();
        await(() -> "Setting failed".equals(dialogText()));
        assertEquals("0", account.reminders.get(0).status);
        assertFalse(((ToggleButton) rows(reminds).get(0).findViewById(R.id.togglebutton)).isChecked());

        // With the adapter disabled, the sync asks Android to turn Bluetooth on, with a request
        // started for a result.
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        goals.findViewById(R.id.btn_right_bluetooth).performClick();
        confirm();
        ShadowActivity.IntentForResult asked = shadowOf(goals).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
    }

    // ------------------------------------------------------------------ what a user does

    /** Opens the drawer item at the position and returns the intent it starts. */
    /** Logs in, pairs, and opens the reminders from the dashboard's drawer, as a user does. */
    private ActivityController<RemindsActivity1> openReminds(CloudServer.Account account) {
        // Logs in and binds first, so the dashboard and the list see a bound watch. Position 1 of
        // the drawer opens the list, and the dashboard is stopped while the list is in front.
        Intent toMain = logIn(account);
        bindWatch(account);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        Intent toReminds = drawer(main.get(), 1);
        main.pause().stop();
        return Robolectric.buildActivity(RemindsActivity1.class, toReminds).setup();
    }

    private static Intent drawer(MainActivity main, int position) {
        ListView menu = (ListView) main.findViewById(R.id.menulist);
        // getChildAt relies on the drawer already being laid out by setup. The returned intent is
        // the screen the item started.
        menu.performItemClick(menu.getChildAt(position), position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Drags the wheel slowly with a finger until the item is in the middle, and lets go. */
    private static void turn(WheelView wheel, int item) {
        // The touch starts at y 5000. Moves of 2 pixels every 100 ms go up when the wheel is
        // before the item and down otherwise, until the wheel reports the item, so the item must
        // be reachable.
        long t = SystemClock.uptimeMillis();
        float y = 5000;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        int step = wheel.getCurrentItem() < item ? -2 : 2;
        while (wheel.getCurrentItem() != item) {
            y += step;
            t += 100;
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // A further second passes before lifting, so the finger is held still when it lets go.
        t += 1000;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, y, 0));
    }

    /** The time popup of RemindActivity: hour and minute wheels, then Save. */
    private static void pickTime(RemindActivity edit, int hour, int minute) {
        edit.findViewById(R.id.layout_remind_time).performClick();
        PopupWindow popup = shadowOf(edit.getApplication()).getLatestPopupWindow();
        ((WheelView) popup.getContentView().findViewById(1)).setCurrentItem(hour);
        ((WheelView) popup.getContentView().findViewById(2)).setCurrentItem(minute);
        popup.getContentView().findViewById(R.id.timeWheelSave).performClick();
    }

    /** Back from RemindActivity to the list, as Android returns: restart, result, resume. */
    private static void returnTo(ActivityController<RemindsActivity1> screen, ShadowActivity.IntentForResult request,
            RemindActivity edit) {
        // Android's order on return: restart, then the result, then resume, so the list handles
        // the result before it is resumed.
        screen.restart();
        shadowOf(screen.get()).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        screen.resume();
    }

    /** Clicks the Confirm button of the dialog on top. */
    private static void confirm() {
        press("Confirm");
    }

    private static void press(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the dialog on top is showing. The label must match a button's text exactly;
        // "Confirm" and "OK" are the ones used.
        assertTrue(dialog.isShowing());
        Button button = find(dialog.getWindow().getDecorView(), Button.class, label);
        assertNotNull(button);
        button.performClick();
    }

    /** The message of the CustomDialog on top, or "" while another dialog or none is on top. */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads only a showing CustomDialog with a view set, so an await on a message keeps
        // polling while a confirm dialog is on top.
        if (!(dialog instanceof CustomDialog) || !dialog.isShowing() || ((CustomDialog) dialog).getView() == null) {
            return "";
        }
        return ((TextView) ((CustomDialog) dialog).getView()).getText().toString();
    }

    private static List<View> rows(RemindsActivity1 reminds) {
        ListView list = (ListView) reminds.findViewById(R.id.listview_remind_notes);
        // populateItems lays out the rows, but only the children laid out are returned, so a long
        // list yields the visible rows only.
        shadowOf(list).populateItems();
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static View row(RemindsActivity1 reminds, String time) {
        for (View row : rows(reminds)) {
            if (text(row, R.id.textview_remind_time).equals(time)) {
                return row;
            }
        }
        // A time missing from the list fails the test with that time in the message.
        throw new AssertionError("no row at " + time);
    }

    private void addCloudReminder(CloudServer.Account account, String time, String repeat, String type, String text,
            String status) {
        // Posted before logIn, with an empty watchId. doType 1 and id 0 go with the add call, and
        // httpReq must return 0.
        assertEquals(0, new HttpUtil().httpReq("post", ConstantURL.URL_REMIND_ADD, "userId=" + account.userId
                + "&watchId=&repeat=" + repeat + "&time=" + time + "&type=" + type + "&text=" + text + "&detail=" + text
                + "&status=" + status + "&doType=1&id=0"));
    }

    /** Lets the app and the stand-ins run for ms of the fake clock. */
    private void pass(long ms) {
        // The counter makes the lambda true on its ms/100 + 1st check; for 1000 ms that is the
        // 11th. The divisor ties one check of await to 100 ms.
        int[] steps = {0};
        await(() -> steps[0]++ >= ms / 100);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type, String... label) {
        // With no label, the first view of the type wins. With a label, the type must be a
        // TextView, since the view is cast to read its text.
        if (type.isInstance(view) && (label.length == 0 || ((TextView) view).getText().toString().equals(label[0]))) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String hex(byte[] frame) {
        // Uppercase, so frames compare with the expected strings written in capitals.
        return NumberUtils.bytes2HexString(frame).toUpperCase();
    }

    private static List<String> hexes(List<byte[]> frames) {
        List<String> out = new ArrayList<String>();
        for (byte[] f : frames) {
            out.add(hex(f));
        }
        return out;
    }

    /**
     * Two hex digits per byte, so zeros(20) is 40 characters of "0".
     */
    private static String zeros(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append("00");
        }
        return sb.toString();
    }
}
