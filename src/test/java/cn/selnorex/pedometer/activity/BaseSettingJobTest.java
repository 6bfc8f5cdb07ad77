/*
 * Drives the profile screen: the name is edited in EditNameActivity and its result is fed back,
 * while gender, height and weight are picked by dragging a wheel in a popup and the birth date by
 * wheels in a dialog. Saving writes the prefs and the cloud account, then starts
 * SynBaseInfoActivity for a result. The test builds that activity itself; it sends the person data
 * and display flags to the watch and finishes. Its result is then handed back to the profile,
 * which shows a success toast. Robolectric records started activities without running them, so
 * each hand-over between screens is done by hand through the shadows.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apps.utils.ConfigHelper;
import cn.selnorex.pedometer.AppTestBase;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import com.prilavik.w03.R;
import kankan.wheel.widget.WheelView;
import stubs.cloud.CloudServer;

/**
 * The profile (drawer "user settings"): name, gender, birth date, height and weight go to the
 * prefs, the cloud and, through SynBaseInfoActivity, the watch's person data.
 */
public class BaseSettingJobTest extends AppTestBase {

    private BaseSettingActivity screen;

    @Before
    public void resetStatics() {
        // The auto-sync flag is static, so it is cleared before each test.
        SynBlueToothDataService.isInAutoSynMode = false;
    }

    private void open(CloudServer.Account account) {
        logIn(account);
        bindWatch(account);
        screen = Robolectric.buildActivity(BaseSettingActivity.class).setup().get();
    }

    /** Drags the wheel of the popup shown last by whole items, as a finger would, then presses OK. */
    private void pickInWheel(int items) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        WheelView wheel = (WheelView) popup.getContentView().findViewById(R.id.wheel_select);
        // The target is counted from the wheel's current item, so items is relative to the value
        // already shown.
        int target = wheel.getCurrentItem() + items;
        long t = SystemClock.uptimeMillis();
        float x = 10, y = 500;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        int step = 0;
        while (wheel.getCurrentItem() != target) {
            // Each move goes 4 pixels, up for a positive count, until the wheel reports the
            // target; the 5000-step cap fails the test if it never gets there.
            y += items > 0 ? -4 : 4;
            // The moves share one down time and come 100 ms apart.
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * (step + 1), MotionEvent.ACTION_MOVE, x, y, 0));
            assertTrue("wheel does not move", ++step < 5000);
        }
        // slowly, so that it stops where the finger leaves it
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * (step + 1), MotionEvent.ACTION_UP, x, y, 0));
        // One idle second lets the wheel finish settling before its value is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The WheelGender button is the OK of every wheel popup here, not only the gender one.
        popup.getContentView().findViewById(R.id.WheelGender).performClick();
    }

    /** The intent of the next screen the profile started for its result, as the given screen. */
    private Intent startedForResult(Class<?> screenClass) {
        Intent intent;
        do {
            // Starts can happen asynchronously, so each one is awaited; intents for other screens
            // are removed and skipped.
            await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
            intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        } while (!screenClass.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private Object pref(String key, int type) {
        return ConfigHelper.getSharePref(app, "setting", key, type);
    }

    @Test
    public void profileChangeGoesToThePrefsTheCloudAndTheWatch() {
        CloudServer.Account account = newAccount();
        open(account);
        // the name, typed in EditNameActivity
        screen.findViewById(R.id.layout_base_name).performClick();
        Intent edit = startedForResult(EditNameActivity.class);
        EditNameActivity name = Robolectric.buildActivity(EditNameActivity.class, edit).setup().get();
        ((EditText) name.findViewById(R.id.et_edit_name)).setText("Ann Lee");
        name.findViewById(R.id.bt_edit_name).performClick();
        ShadowActivity shadowName = shadowOf(name);
        // The name screen's result code and intent are handed to the profile as the framework
        // would.
        shadowOf(screen).receiveResult(edit, shadowName.getResultCode(), shadowName.getResultIntent());
        // female, born 1985-06-15, 180 cm, 72 kg
        screen.findViewById(R.id.layout_base_gender).performClick();
        // One item past the current gender gives female, stored as "1" in the cloud and as false
        // in SEX_ITEM.
        pickInWheel(1);
        screen.findViewById(R.id.layout_base_birthday).performClick();
        AlertDialog birth = (AlertDialog) ShadowDialog.getLatestDialog();
        ((WheelView) birth.findViewById(R.id.wheel_base_year)).setCurrentItem(1985 - 1900);
        ((WheelView) birth.findViewById(R.id.wheel_base_month)).setCurrentItem(5);
        ((WheelView) birth.findViewById(R.id.wheel_base_day)).setCurrentItem(14);
        // The year wheel starts at 1900, so its index is the year minus 1900; month and day start
        // at index 0, so 5 and 14 give 06 and 15.
        birth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.layout_base_height).performClick();
        // A new account starts at 170 cm, so 10 items more gives 180.
        pickInWheel(10);
        screen.findViewById(R.id.layout_base_weight).performClick();
        // The weight starts at 65 kg, so 7 items more gives 72.
        pickInWheel(7);
        assertEquals("1985-06-15", ((TextView) screen.findViewById(R.id.tv_base_birthday)).getText().toString());
        screen.findViewById(R.id.btn_base_save).performClick();

        // The cloud height is the await signal; the other fields are checked as already written.
        await(() -> "180".equals(account.height));
        assertEquals("Ann Lee", account.userName);
        assertEquals("1", account.gender);
        assertEquals("1985-06-15", account.birthDate);
        assertEquals("180", account.height);
        assertEquals("72", account.weight);
        assertEquals("0", account.heightUnit);
        assertEquals("0", account.weightUnit);
        assertEquals("Ann Lee", pref("CURRENT_NAME_ITEM", ConfigHelper.DATA_STRING));
        assertEquals(false, pref("SEX_ITEM", ConfigHelper.DATA_BOOLEAN));
        assertEquals("180", pref("info_height", ConfigHelper.DATA_STRING));
        assertEquals(72, pref("WEIGHT_ITEM", ConfigHelper.DATA_INT));

        // SynBaseInfoActivity sends the person data, then the display units
        Intent syn = startedForResult(SynBaseInfoActivity.class);
        ActivityController<SynBaseInfoActivity> sync = Robolectric.buildActivity(SynBaseInfoActivity.class, syn).setup();
        // The sync screen finishes by itself once it has sent everything.
        await(() -> sync.get().isFinishing());
        assertEquals(1, watch.getSex());
        assertEquals("1985-06-15", watch.getBirthDate());
        assertEquals(180, watch.getHeightCm());
        // The watch holds the weight in hundredths: 72 * 100 = 7200.
        assertEquals(7200, watch.getWeight());
        // no time format stored yet: the watch gets the 24-hour clock (bit 0 clear)
        assertEquals(0x00, watch.getDisplayFlags());
        ShadowActivity shadowSync = shadowOf(sync.get());
        // Handing the sync result back is what makes the profile show the success toast.
        shadowOf(screen).receiveResult(syn, shadowSync.getResultCode(), shadowSync.getResultIntent());
        assertEquals(app.getString(R.string.setting_success), ShadowToast.getTextOfLatestToast());
        // Nothing else tears this controller down, so the test destroys it here.
        sync.destroy();
    }
}
