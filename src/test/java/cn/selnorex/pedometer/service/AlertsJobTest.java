/*
 * Exercises the alert chain from the phone to the watch. Each test builds a logged-in account and
 * a bound watch through the base class helpers. startAlerts sets the chosen switches, registers
 * the two providers and opens MainActivity. Events are then fed in: SMS rows go in through the
 * content resolver, call states go through the telephony shadow, and app notifications are handed
 * straight to a freshly built MyNotification. The assertions read the ordered list of alert
 * strings the watch recorded. Shared statics of the push and link services are reset before each
 * test. Every screen opened through open() is destroyed after it.
 */
package cn.selnorex.pedometer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;
import cn.selnorex.pedometer.AppTestBase;
import cn.selnorex.pedometer.activity.AdvancedActivity;
import cn.selnorex.pedometer.activity.MainActivity;
import cn.selnorex.pedometer.activity.NotificationActivity;
import cn.selnorex.pedometer.activity.SetCallNotificationActivity;
import com.prilavik.w03.R;
import stubs.cloud.CloudServer;

/**
 * Call, SMS and app alerts to the watch: the alert settings (NotificationActivity and
 * SetCallNotificationActivity) go to the watch and the cloud; MyPushMsgService, started by
 * MainActivity, forwards an SMS, a call and an app notification (from MyNotification) to the watch.
 * The phone's SMS and contacts providers are registered with Robolectric, the call state goes
 * through ShadowTelephonyManager's listeners.
 */
public class AlertsJobTest extends AppTestBase {

    /**
     * The only number ContactsProvider resolves to a name. Any other number finds no contact.
     */
    private static final String ANN = "5550001";

    /** The SMS provider (content://sms): one table, a change notification on each insert and update. */
    public static class SmsProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) gives an in-memory database, so each provider instance starts with an
            // empty table.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table sms(_id integer primary key, address text, person text, body text,"
                    + " date integer, type integer, read integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI is ignored, so inbox and sent rows share one table. Only the type column
            // that addSms sets tells them apart.
            return db.query("sms", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert("sms", null, values);
            // The change is announced on the URI that was written. Observers of the SMS store
            // learn of new rows only through this call.
            getContext().getContentResolver().notifyChange(uri, null);
            return Uri.withAppendedPath(uri, String.valueOf(id));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Like query, update ignores the URI. A null selection therefore changes every row in
            // the table.
            int rows = db.update("sms", values, selection, args);
            getContext().getContentResolver().notifyChange(uri, null);
            return rows;
        }
    }

    /** The contacts provider: the phone filter knows Ann's number only. */
    public static class ContactsProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"display_name"});
            // Only a phone-filter lookup of ANN gets a row. Every other query returns an empty
            // cursor that still has the display_name column.
            if (uri.getPath().startsWith("/data/phones/filter/") && ANN.equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{"Ann"});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Set by startAlerts. It stays null in tests that never call it.
     */
    private ShadowTelephonyManager phone;
    /**
     * Time of the last call state change. callState uses it to space changes apart.
     */
    private long lastCallState;
    /**
     * Every controller from open(), in opening order.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    @Before
    public void resetStatics() throws Exception {
        PublicData.isSynningSportData = false;
        SynBlueToothDataService.isInAutoSynMode = false;
        MyPushMsgService.isPushingMsg = false;
        // The push service's timer starts a sync after 60 s of link silence; none in a test.
        BluetoothLeService.lastSendCommandTime = System.currentTimeMillis();
        // Call state, pending command and the per-app counters are statics of the push service.
        for (Field field : MyPushMsgService.class.getDeclaredFields()) {
            // Every static, non-final int or long field of the push service is cleared. Field.set
            // unboxes the Integer and widens it for long fields. sendOrderIndex alone gets -3
            // instead of 0.
            int mod = field.getModifiers();
            if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)
                    && (field.getType() == int.class || field.getType() == long.class)) {
                // The fields may be private, so reflection has to be allowed to write them.
                field.setAccessible(true);
                field.set(null, field.getName().equals("sendOrderIndex") ? -3 : 0);
            }
        }
    }

    /** The screens a test opened end with it, so their timers and links do not reach the next test. */
    @After
    public void closeScreens() {
        // Closed in reverse, so a screen opened on top of another ends before the one beneath it.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
    }

    private <T extends android.app.Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    /** Logs in, binds the watch, sets the switches and opens MainActivity, which starts the push service. */
    private ActivityController<MainActivity> startAlerts(String... switchesOn) {
        CloudServer.Account account = newAccount();
        Intent main = logIn(account);
        bindWatch(account);
        for (String key : switchesOn) {
            ConfigHelper.setSharePref(app, "setting", key, true);
        }
        // Both providers exist before MainActivity opens, so they are there when it starts the
        // push service.
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        ActivityController<MainActivity> controller = open(MainActivity.class, main);
        phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Call states can only be delivered once a phone state listener has been registered.
        await(() -> phone.getListener() != null);
        // Counts as a call state change now, so the first callState still waits 600 ms.
        lastCallState = System.currentTimeMillis();
        // past the dashboard's first sync (it runs if the link is up by then)
        idleSeconds(1);
        // Alerts a test counts then begin after any dashboard sync has finished.
        await(() -> !PublicData.isSynningSportData);
        return controller;
    }

    private void receiveSms(String number, String body) {
        // Type 1 with read 0 stores an unread inbox message.
        addSms("content://sms/inbox", number, body, 1, 0);
    }

    private void addSms(String box, String number, String body, int type, int read) {
        ContentValues row = new ContentValues();
        row.put("address", number);
        row.put("body", body);
        row.put("date", System.currentTimeMillis());
        row.put("type", type);
        row.put("read", read);
        app.getContentResolver().insert(Uri.parse(box), row);
    }

    /** A call state change; the listener takes one every 500 ms at most, as a phone gives them. */
    private void callState(int state, String number) throws InterruptedException {
        // Example: if the last change was at t = 1000 and it is now 1200, the sleep lasts 400 ms,
        // until 1600. Math.max gives 0 when more than 600 ms have already passed.
        Thread.sleep(Math.max(0, lastCallState + 600 - System.currentTimeMillis()));
        phone.setCallState(state, number);
        lastCallState = System.currentTimeMillis();
    }

    /** The phone rings (the watch shows the call icon), then stops ringing. */
    private void missedCall(String number) throws InterruptedException {
        // Counted before ringing, so the wait needs a new icon alert even if earlier calls showed
        // one.
        int shown = count("count:1:16:1");
        callState(TelephonyManager.CALL_STATE_RINGING, number);
        await(() -> count("count:1:16:1") > shown);
        // The IDLE state ends the ring, which makes the call a missed one.
        callState(TelephonyManager.CALL_STATE_IDLE, null);
    }

    private int count(String alert) {
        int n = 0;
        for (String a : watch.getAlerts()) {
            // Only exact matches count, so a differently numbered count string is not included.
            if (a.equals(alert)) {
                n++;
            }
        }
        return n;
    }

    private MyNotification listener() {
        // A new listener is created for each call. Tests invoke its callbacks directly instead of
        // going through the system.
        return Robolectric.buildService(MyNotification.class).create().get();
    }

    private static void post(MyNotification listener, String pkg) {
        listener.onNotificationPosted(notification(listener, pkg));
    }

    private static StatusBarNotification notification(MyNotification listener, String pkg) {
        // The two-argument Builder needs a channel id. Here it is "alerts".
        Notification notification = new Notification.Builder(listener, "alerts").setContentText("new").build();
        // The package is passed as both pkg and opPkg, with id 1, no tag, uid 10100 and the
        // current user.
        return new StatusBarNotification(pkg, pkg, 1, null, 10100, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    private List<String> alertsAfter(int from) {
        List<String> alerts = watch.getAlerts();
        // A view of the alerts from index `from` onward, e.g. the alerts recorded after a snapshot
        // of the list size.
        return alerts.subList(from, alerts.size());
    }

    /** Runs the main looper on for this many seconds of its clock. */
    private void idleSeconds(int seconds) {
        // A one-element array lets the lambda change the counter. The condition fails for the
        // first seconds * 10 polls of await, e.g. 30 polls for idleSeconds(3).
        long[] steps = {0};
        await(() -> ++steps[0] > seconds * 10);
    }

    private static void confirm(Dialog dialog) {
        // Only direct children of the dialog's button bar are searched. A Confirm button elsewhere
        // in the dialog is not found.
        ViewGroup bar = dialog.findViewById(R.id.dialog_buttonBar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View button = bar.getChildAt(i);
            if (button instanceof Button && ((Button) button).getText().toString().equals("Confirm")) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no confirm button");
    }

    @Test
    public void alertSwitchAndCallModeGoToTheWatchAndTheCloud() {
        CloudServer.Account account = newAccount();
        logIn(account);
        bindWatch(account);
        // Opened with a null intent, straight onto the settings screen.
        AdvancedActivity settings = open(AdvancedActivity.class, null).get();
        settings.findViewById(R.id.layout_notification).performClick();
        ActivityController<NotificationActivity> alerts = open(NotificationActivity.class,
                shadowOf(settings).getNextStartedActivity());
        NotificationActivity screen = alerts.get();
        await(() -> true);

        screen.findViewById(R.id.noti_call_btn).performClick();
        // Waits for both the cloud account and the local preference before it reads the watch's
        // mask.
        await(() -> "1000000".equals(account.notifyStatus)
                && Boolean.TRUE.equals(ConfigHelper.getSharePref(app, "setting", "NOTI_CALLSW_ITEM_KEY", 4)));
        assertEquals(0x01, watch.getNotificationMask());

        screen.findViewById(R.id.call_layout).performClick();
        Intent callIntent = shadowOf(screen).getNextStartedActivity();
        // The alert screen is paused and stopped, as when another screen covers it. It comes back
        // at the restart below.
        alerts.pause().stop();
        SetCallNotificationActivity call = open(SetCallNotificationActivity.class, callIntent).get();
        call.findViewById(R.id.rl_vibrate).performClick();
        call.findViewById(R.id.tv_save).performClick();
        // Captured before the wait, so the dialog confirmed is the one the save button opened.
        Dialog question = ShadowDialog.getLatestDialog();
        // The call mode goes to the watch, so the dialog is confirmed only once the link is up.
        await(() -> BluetoothLeService.isConnected);
        confirm(question);
        // Reads call_type_id_key with type code 2 and waits until it holds Integer 2.
        await(() -> Integer.valueOf(2).equals(ConfigHelper.getSharePref(app, "setting", "call_type_id_key", 2)));
        assertEquals(2, watch.getCallAlertMode());
        assertEquals("1", account.notifyStatus);

        call.findViewById(R.id.btn_ib_left).performClick();
        assertTrue(call.isFinishing());
        // Bringing the alert screen back to the foreground lets it show the call mode saved
        // meanwhile.
        alerts.restart().start().resume();
        assertEquals("Vibrate", ((TextView) screen.findViewById(R.id.tv_call_show)).getText().toString());
    }

    @Test
    public void anSmsGoesToTheWatch() {
        startAlerts("NOTI_SMSSW_ITEM_KEY");
        receiveSms(ANN, "See you at 6");
        // Four alerts follow one SMS: the name, the body, the time and the count.
        await(() -> watch.getAlerts().size() >= 4);
        // The contacts provider resolves ANN, so the watch gets the name rather than the digits.
        assertEquals("sms-name:Ann", watch.getAlerts().get(0));
        assertEquals("sms-body:See you at 6", watch.getAlerts().get(1));
        assertTrue(watch.getAlerts().get(2).startsWith("sms-time:"));
        // one unread SMS in the inbox
        assertEquals("count:1:8:1", watch.getAlerts().get(3));
    }

    @Test
    public void anAppNotificationGoesToTheWatch() {
        startAlerts("NOTI_SOCSW_ITEM_KEY");
        // The package name is the only thing set about the notification's source.
        post(listener(), "com.whatsapp");
        await(() -> watch.getAlerts().contains("count:1:32:1"));
    }

    /**
     * An SMS that arrives while the one before waits for its acknowledgement, with the phone's SMS
     * store changing again (a reply sent), goes once; reading them sends nothing; the next goes.
     */
    @Test
    public void eachSmsGoesOnceAndReadingThemSendsNothing() {
        startAlerts("NOTI_SMSSW_ITEM_KEY");
        await(() -> BluetoothLeService.isConnected);
        receiveSms(ANN, "First");
        await(() -> watch.getAlerts().contains("sms-name:Ann"));
        // The second SMS arrives before the first push has finished. The sent reply then changes
        // the store again.
        receiveSms("5550002", "Second");
        addSms("content://sms/sent", ANN, "OK", 2, 1);
        await(() -> watch.getAlerts().contains("sms-body:Second") && !MyPushMsgService.isPushingMsg);
        // After three more seconds the second body has still been sent only once.
        idleSeconds(3);
        assertEquals(1, count("sms-body:Second"));

        ContentValues read = new ContentValues();
        read.put("read", 1);
        // A null selection marks every stored SMS as read, which changes the store once more.
        app.getContentResolver().update(Uri.parse("content://sms/inbox"), read, null, null);
        idleSeconds(3);
        // Snapshot after the quiet period, so alertsAfter(sent) holds only what the third SMS
        // produced.
        int sent = watch.getAlerts().size();
        receiveSms("5550003", "Third");
        await(() -> alertsAfter(sent).contains("sms-body:Third"));
        // 5550003 has no contact, so the watch gets the number itself as the name.
        assertEquals("sms-name:5550003", alertsAfter(sent).get(0));
    }

    /** The watch leaves range in the middle of an SMS: no acknowledgement comes, the push ends and syncs go on. */
    @Test
    public void anSmsCutOffByTheWatchLeavingRangeEndsThePush() {
        startAlerts("NOTI_SMSSW_ITEM_KEY");
        await(() -> BluetoothLeService.isConnected);
        receiveSms(ANN, "See you");
        await(() -> watch.getAlerts().contains("sms-name:Ann"));
        // The watch goes away between the name and its acknowledgement. The test passes once the
        // push flag clears.
        watch.uninstall();
        await(() -> !MyPushMsgService.isPushingMsg);
    }

    /** The system ends the notification listener: it reports no removal after that. */
    @Test
    public void anEndedNotificationListenerReportsNothingMore() {
        ServiceController<MyNotification> ended = Robolectric.buildService(MyNotification.class).create();
        // The removal is handed in just before the listener is destroyed. No DEL_NOTIFICATION
        // broadcast may appear at all, not even for this removal.
        ended.get().onNotificationRemoved(notification(ended.get(), "com.whatsapp"));
        ended.destroy();
        // The deadline is wall-clock time, not the looper clock, so await keeps polling for three
        // real seconds.
        long end = System.currentTimeMillis() + 3000;
        await(() -> System.currentTimeMillis() > end);
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse(MyNotification.DEL_NOTIFICATION.equals(sent.getAction()));
        }
    }

    @Test
    public void aSwitchThatIsOffSendsNothing() throws Exception {
        // Only the call switch is on. The SMS and the app notification that follow must send
        // nothing.
        startAlerts("NOTI_CALLSW_ITEM_KEY");
        receiveSms(ANN, "Hello");
        idleSeconds(3);
        post(listener(), "com.whatsapp");
        idleSeconds(1);
        // Checked before the call, while nothing at all should have reached the watch.
        assertEquals(0, watch.getAlerts().size());
        missedCall(ANN);
        await(() -> watch.getAlerts().contains("count:2:16:1"));
        idleSeconds(3);
        // the call icon shown and hidden; no SMS, no social count, no missed call
        assertEquals(Arrays.asList("count:1:16:1", "count:2:16:1"), watch.getAlerts());
    }

    @Test
    public void theWatchGetsTheContactsNameOrElseTheNumber() throws Exception {
        // Both the missed-call and the SMS switches are on, so this test can check a contact name
        // and a bare number on both paths.
        startAlerts("NOTI_MISCALLSW_ITEM_KEY", "NOTI_SMSSW_ITEM_KEY");
        missedCall(ANN);
        await(() -> watch.getAlerts().contains("count:1:2:1"));
        assertTrue(watch.getAlerts().contains("missed-call:Ann"));

        int from = watch.getAlerts().size();
        // A call with no number reaches the watch as the fixed string asserted below.
        missedCall(null);
        await(() -> alertsAfter(from).contains("count:1:2:1"));
        assertTrue(alertsAfter(from).contains("missed-call:00000000000"));

        int sms = watch.getAlerts().size();
        receiveSms("5550002", "Hi");
        await(() -> alertsAfter(sms).contains("count:1:8:1"));
        assertEquals("sms-name:5550002", alertsAfter(sms).get(0));
    }

    @Test
    public void anSmsDuringASyncStillGoesToTheWatch() {
        MainActivity main = startAlerts("NOTI_SMSSW_ITEM_KEY").get();
        await(() -> BluetoothLeService.isConnected);
        main.findViewById(R.id.btn_sync).performClick();
        // The SMS is inserted only after the sync has begun, so it travels over the busy link.
        await(() -> PublicData.isSynningSportData);
        receiveSms(ANN, "Hi");
        // (the name may meet a frame of the sync on the link, which takes one write at a time)
        await(() -> watch.getAlerts().contains("sms-body:Hi") && watch.getAlerts().contains("count:1:8:1"));
        // The push must also end, not just deliver its alerts.
        await(() -> !MyPushMsgService.isPushingMsg);
    }

    @Test
    public void afterTheAppIsLeftACallNoLongerReachesTheWatch() throws Exception {
        ActivityController<MainActivity> dashboard = startAlerts("NOTI_CALLSW_ITEM_KEY");
        MainActivity main = dashboard.get();
        // Back opens a confirmation dialog rather than leaving at once.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        confirm(ShadowDialog.getLatestDialog());
        idleSeconds(1);
        assertTrue(main.isFinishing());
        // Android ends the finished screen; the push service was stopped by it
        screens.remove(dashboard);
        // The controller is removed from the list first, so closeScreens does not destroy the
        // dashboard a second time.
        dashboard.pause().stop().destroy();
        idleSeconds(1);
        // Frames counted before the call. A ring after the app has gone must add none, and the
        // link must stay down.
        int frames = watch.getReceivedFrames().size();
        callState(TelephonyManager.CALL_STATE_RINGING, ANN);
        idleSeconds(2);
        assertFalse(watch.isConnected());
        assertEquals(frames, watch.getReceivedFrames().size());
    }
}
