/*
 * Drives the login screens through Robolectric, from WelcomeActivity through LoginActivity and
 * ForgotPwdActivity to MainActivity, against the CloudServer accounts provided by the base class.
 * Each test seeds an account, clicks the real buttons, follows every started activity with next,
 * and checks what login wrote into the "setting" preferences. Activities are built from the intent
 * the previous one started, so the order of clicks, awaits and next calls mirrors the app's own
 * navigation. Error cases read the text of the latest CustomDialog instead of following an intent.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.PublicData;
import cn.selnorex.pedometer.AppTestBase;
import cn.selnorex.pedometer.Contact.ConstantURL;
import cn.selnorex.pedometer.UI.CircleDataView;
import cn.selnorex.pedometer.UI.CustomDialog;
import com.prilavik.w03.R;
import stubs.cloud.CloudServer;

/** Start, log in, auto-login and forgot password, from WelcomeActivity, against the cloud stand-in. */
public class LoginJobTest extends AppTestBase {

    /**
     * PublicData fields are static and outlive a single test, so each test resets them here and no
     * value written by an earlier login leaks into the next.
     */
    @Before
    public void resetStatics() {
        PublicData.selectDeviceName = "";
        PublicData.bindDeviceName = "";
        PublicData.BindingPedometer = false;
        PublicData.cloud_goal_step = 7000;
        PublicData.cloud_goal_dis = 5;
        PublicData.cloud_goal_cal = 350;
        PublicData.cloud_goal_activity = 60;
        PublicData.cloud_goal_sleep = 8;
    }

    @Test
    public void logsInFromWelcomeToTheDashboardWithTheCloudSettings() {
        CloudServer.Account account = newAccount();
        account.goals.put("steps_target", 12345);
        account.goals.put("distance_target", 9);
        account.goals.put("calories_target", 555);
        account.goals.put("active_target", 45);
        account.goals.put("sleep_target", 7);
        account.sleepStartTime = "22:30";
        account.sleepEndTime = "06:15";
        account.sleepStatus = "0";
        account.notifyStatus = "1010011";
        account.stayStatus = 1;
        account.stayInterval = 45;
        account.stayStartTime = "09:00";
        account.stayEndTime = "18:30";
        account.stayRepeat = "1111100";
        account.syncStatus = "1";
        // The eleven zeros make the string at least 20 characters long, so substring(0, 20) cannot
        // throw, while nanoTime keeps each watch id unique across runs.
        String watchId = ("W03BLOGIN" + System.nanoTime() + "00000000000").substring(0, 20);
        HttpUtil http = new HttpUtil();
        // The body is plain concatenation, and the test requires 0 from both requests before any
        // screen is opened, so the binding and firmware version already exist on the server when
        // login fetches them.
        assertEquals(0, http.httpReq("post", ConstantURL.URL_BIND_BIND, "userId=" + account.userId
                + "&watchId=" + watchId + "&watchType=W03B&isDefault=1&watchTime=2024-01-01"));
        assertEquals(0, http.httpReq("post", ConstantURL.URL_UPLOAD_FWVER, "watchId=" + watchId + "&firmwareVersion=2.7"));

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Without a stored login, WelcomeActivity starts nothing by itself; only the button click
        // below moves on.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        welcome.findViewById(R.id.btn_login).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(welcome, LoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(account.email);
        ((EditText) login.findViewById(R.id.login_password)).setText(account.password);
        login.findViewById(R.id.btn_login).performClick();
        // next would find no intent until the login has completed, so the test waits until the
        // activity is finishing.
        await(login::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next(login, MainActivity.class)).setup().get();

        assertEquals(account.email, pref("login_username_key", ConfigHelper.DATA_STRING));
        assertEquals(account.password, pref("login_password_key", ConfigHelper.DATA_STRING));
        assertEquals(account.userId, ConfigHelper.getCommonSharePref(app, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING));
        // The bound watch id comes back from the binding made through HttpUtil above, not from
        // anything typed on the form.
        assertEquals(watchId, pref(PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING));
        assertEquals(0, pref("logout_key", ConfigHelper.DATA_INT));
        // goals
        assertEquals(12345, pref("total_target_steps_key", ConfigHelper.DATA_INT));
        assertEquals(9, pref("total_target_distance_key", ConfigHelper.DATA_INT));
        assertEquals(555, pref("total_target_calories_key", ConfigHelper.DATA_INT));
        assertEquals(45, pref("total_target_active_minutes_key", ConfigHelper.DATA_INT));
        assertEquals(7, pref("total_target_sleep_key", ConfigHelper.DATA_INT));
        // sleep window
        assertEquals(false, pref("AUTOSLEEP_SW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN));
        // The sleep start "22:30" splits into hour 22 and minute 30, and the end "06:15" into 6
        // and 15.
        assertEquals(22, pref("SLEEP_BEDTIMEH_KEY", ConfigHelper.DATA_INT));
        assertEquals(30, pref("SLEEP_BEDTIMEM_KEY", ConfigHelper.DATA_INT));
        assertEquals(6, pref("SLEEP_AWAKETIMEH_KEY", ConfigHelper.DATA_INT));
        assertEquals(15, pref("SLEEP_AWAKETIMEM_KEY", ConfigHelper.DATA_INT));
        // alert switches: call, missed call, SMS, e-mail, social, calendar, anti-lost
        String[] alerts = {"NOTI_CALLSW_ITEM_KEY", "NOTI_MISCALLSW_ITEM_KEY", "NOTI_SMSSW_ITEM_KEY",
                "NOTI_EMAILSW_ITEM_KEY", "NOTI_SOCSW_ITEM_KEY", "NOTI_CALSW_ITEM_KEY", "NOTI_ANTILOST_SW_ITEM_KEY"};
        for (int i = 0; i < alerts.length; i++) {
            // Character i of notifyStatus drives alert i, so "1010011" expects call on, missed
            // call off, SMS on, e-mail off, social off, calendar on and anti-lost on.
            assertEquals(alerts[i], account.notifyStatus.charAt(i) == '1', pref(alerts[i], ConfigHelper.DATA_BOOLEAN));
        }
        // inactivity
        assertEquals(true, pref("INACTIVITY_SW_KEY", ConfigHelper.DATA_BOOLEAN));
        assertEquals(45, pref("INACTIVITY_INTERVAL_KEY", ConfigHelper.DATA_INT));
        // Times are stored as minutes since midnight: "09:00" is 9*60 = 540 and "18:30" is
        // 18*60+30 = 1110.
        assertEquals(9 * 60, pref("INACTIVITY_START_KEY", ConfigHelper.DATA_INT));
        assertEquals(18 * 60 + 30, pref("INACTIVITY_END_KEY", ConfigHelper.DATA_INT));
        assertEquals("1111100", pref("INACTIVITY_WEEKS_KEY", ConfigHelper.DATA_STRING));
        // sync switch and the watch's firmware version
        assertEquals(true, pref("ALWAYS_ON_KEY", ConfigHelper.DATA_BOOLEAN));
        // The firmware string "2.7" uploaded earlier splits into major 2 and minor 7.
        assertEquals(2, pref("CURRENT_VER_MAJOR_ITEM", ConfigHelper.DATA_INT));
        assertEquals(7, pref("CURRENT_VER_MINOR_ITEM", ConfigHelper.DATA_INT));

        // the dashboard's rings show the account's goals
        List<String> texts = drawnTexts(main.findViewById(R.id.llview01));
        // Passing the list as the message prints every drawn text when the goal ring is missing.
        assertTrue(texts.toString(), texts.contains("Goal: 12345"));
    }

    /** A profile whose height and weight were never set logs in; they read as 0. */
    @Test
    public void logsInWithAProfileWithoutHeightOrWeight() {
        CloudServer.Account account = newAccount();
        account.height = "";
        account.weight = "";
        logIn(account);
        // An empty height or weight string must not break login, and both are stored as 0.
        assertEquals(0, pref("HEIGHT_ITEM", ConfigHelper.DATA_INT));
        assertEquals(0, pref("WEIGHT_ITEM", ConfigHelper.DATA_INT));
    }

    @Test
    public void startsAgainWithTheStoredLoginAndReturnsToWelcomeWithoutIt() {
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The return button both finishes the form and starts WelcomeActivity; that intent is kept
        // to replay the return path later.
        form.findViewById(R.id.btn_return).performClick();
        assertTrue(form.isFinishing());
        Intent back = next(form, WelcomeActivity.class);
        CloudServer.Account account = newAccount();
        logIn(account);

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // With the login now stored, WelcomeActivity starts LoginActivity without any click, and
        // the form comes up already filled with the stored e-mail.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(welcome, LoginActivity.class)).setup().get();
        assertEquals(account.email, ((EditText) login.findViewById(R.id.login_email)).getText().toString());
        // The stored credentials log in on their own, so the test only waits and then checks that
        // MainActivity follows.
        await(login::isFinishing);
        next(login, MainActivity.class);

        // Opened from the return intent, WelcomeActivity neither finishes nor forwards, even
        // though a login is stored.
        WelcomeActivity stays = Robolectric.buildActivity(WelcomeActivity.class, back).setup().get();
        assertFalse(stays.isFinishing());
        assertNull(shadowOf(stays).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordSendsTheResetForAKnownEmail() {
        CloudServer.Account account = newAccount();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_forgot_password).performClick();
        ForgotPwdActivity forgot = Robolectric.buildActivity(ForgotPwdActivity.class, next(login, ForgotPwdActivity.class)).setup().get();

        assertEquals(app.getString(R.string.get_pwd_success), askReset(forgot, account.email));
        assertTrue(cloud.getPasswordResets().contains(account.email));
    }

    @Test
    public void errorPathsShowTheirMessageAndStay() {
        CloudServer.Account account = newAccount();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.login_email);
        EditText password = login.findViewById(R.id.login_password);

        // wrong password: the server's 1101
        email.setText(account.email);
        password.setText("not" + account.password);
        login.findViewById(R.id.btn_login).performClick();
        // The error arrives as a dialog once the server answers, so the test waits for it before
        // reading its text.
        await(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        assertEquals(app.getString(R.string.login_username_wrong), message());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed login leaves the stored user name untouched.
        assertEquals("", pref("login_username_key", ConfigHelper.DATA_STRING));

        // empty and malformed e-mail: the form's check, nothing sent
        String[][] badEmails = {{"", app.getString(R.string.reg_email_null)}, {"no-at-sign", app.getString(R.string.reg_email_wrong)}};
        for (String[] bad : badEmails) {
            email.setText(bad[0]);
            password.setText(account.password);
            login.findViewById(R.id.btn_login).performClick();
            // No await here, because the form rejects these inputs before any request is made.
            assertEquals(bad[1], message());
            assertFalse(login.isFinishing());
            assertNull(shadowOf(login).getNextStartedActivity());
        }

        // forgot password: an unknown e-mail (1102) and an empty one
        ForgotPwdActivity forgot = Robolectric.buildActivity(ForgotPwdActivity.class).setup().get();
        // The nanoTime suffix gives an address that no account uses.
        String unknown = "nobody." + System.nanoTime() + "@example.com";
        assertEquals(app.getString(R.string.account_name_not_exist), askReset(forgot, unknown));
        ((EditText) forgot.findViewById(R.id.reset_email)).setText("");
        forgot.findViewById(R.id.btn_reset_pwd).performClick();
        assertEquals(app.getString(R.string.reg_email_null), message());
        // Neither the unknown nor the empty address may reach the server's reset list.
        assertFalse(cloud.getPasswordResets().contains(unknown));
    }

    @Test
    public void anotherUserClearsTheDaysTotalsTheSameUserAgainKeepsThem() {
        CloudServer.Account account = newAccount();
        // The day's step total is seeded before the first login, so the test can see whether login
        // clears it.
        ConfigHelper.setSharePref(app, "setting", "TEMP_DAYSTEP", 4321);
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) first.findViewById(R.id.login_email)).setText(account.email + " ");
        ((EditText) first.findViewById(R.id.login_password)).setText(account.password);
        first.findViewById(R.id.btn_login).performClick();
        await(first::isFinishing);
        // The first login is by a user other than the one stored (none yet), so the day's total is
        // reset to 0.
        assertEquals(0, pref("TEMP_DAYSTEP", ConfigHelper.DATA_INT));

        // a sync stores the day; the password is changed elsewhere, so the next start's auto-login
        // fails and the same user types the new one
        ConfigHelper.setSharePref(app, "setting", "TEMP_DAYSTEP", 4321);
        // Changing the password on the server account makes the stored one stale.
        account.password = "changed";
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The new LoginActivity tries the stored credentials on its own and fails, which shows the
        // error dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        ((EditText) again.findViewById(R.id.login_password)).setText("changed");
        again.findViewById(R.id.btn_login).performClick();
        await(again::isFinishing);
        // The same user logged in again, so the day's total seeded before this login is kept.
        assertEquals(4321, pref("TEMP_DAYSTEP", ConfigHelper.DATA_INT));
    }

    @Test
    public void logsInWithFormCharactersInTheEmailAndPassword() {
        // '+', '&', '%' and '=' have meaning in form-encoded bodies, so this checks that login and
        // reset still reach the server with the exact values.
        CloudServer.Account account = cloud.addAccount("user+tag." + System.nanoTime() + "@example.com", "p&ss+w%rd=1");
        logIn(account);
        assertEquals(account.email, pref("login_username_key", ConfigHelper.DATA_STRING));
        ForgotPwdActivity forgot = Robolectric.buildActivity(ForgotPwdActivity.class).setup().get();
        assertEquals(app.getString(R.string.get_pwd_success), askReset(forgot, account.email));
        assertTrue(cloud.getPasswordResets().contains(account.email));
    }

    /** Types the e-mail on the forgot-password screen, asks, and returns the message of the answer. */
    private String askReset(ForgotPwdActivity forgot, String email) {
        ((EditText) forgot.findViewById(R.id.reset_email)).setText(email);
        forgot.findViewById(R.id.btn_reset_pwd).performClick();
        // The reset answer comes from the server, so the test waits for the dialog before
        // returning its text.
        await(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        return message();
    }

    private static String message() {
        // The casts assume the latest dialog is a CustomDialog whose view is a TextView; any other
        // dialog makes this throw a ClassCastException.
        return ((TextView) ((CustomDialog) ShadowDialog.getLatestDialog()).getView()).getText().toString();
    }

    private Object pref(String key, int type) {
        // The result is boxed, so assertEquals compares it with the expected Integer, Boolean or
        // String by equality.
        return ConfigHelper.getSharePref(app, "setting", key, type);
    }

    private static Intent next(Activity from, Class<?> to) {
        // Robolectric removes the intent from its queue when it is read, so each started activity
        // can be taken only once; if nothing was started the intent is null and the next line
        // throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The texts the CircleDataViews under the view draw. */
    private static List<String> drawnTexts(View view) {
        List<String> texts = new ArrayList<>();
        // Walks the tree depth first, so texts come out in child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(drawnTexts(((ViewGroup) view).getChildAt(i)));
            }
        } else if (view instanceof CircleDataView) {
            // The layout gives the view a 400 by 400 size, so its drawing code has real bounds to
            // work with.
            view.layout(0, 0, 400, 400);
            view.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    texts.add(text);
                }
            });
        }
        return texts;
    }
}
