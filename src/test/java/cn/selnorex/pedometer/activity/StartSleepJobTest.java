/*
 * Tests the manual sleep screen against the bound watch. Each test logs in with a bound watch and
 * opens StartSleepActivity through its controller. It then waits until the watch and the stored
 * sleep start agree. The first test starts a sleep and ends it with the awake button. The second
 * test has the watch already asleep and checks the elapsed time shown. The two static mode flags
 * are reset before each test, and the screen is destroyed after each test.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import apps.utils.ConfigHelper;
import cn.selnorex.pedometer.AppTestBase;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import com.prilavik.w03.R;
import stubs.cloud.CloudServer;

/** Manual sleep (StartSleepActivity, started by intent as a host would). */
public class StartSleepJobTest extends AppTestBase {

    private ActivityController<StartSleepActivity> controller;

    /**
     * Both flags are statics, so they would otherwise keep whatever value the previous test left
     * in them.
     */
    @Before
    public void resetStatics() {
        SynBlueToothDataService.isInAutoSynMode = false;
        StartSleepActivity.isInSleepMode = false;
    }

    @After
    public void closeScreen() {
        // The controller is null when a test fails before start() runs. In that case there is no
        // screen to close.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void logInWithWatch() {
        CloudServer.Account account = newAccount();
        logIn(account);
        bindWatch(account);
    }

    private StartSleepActivity start() {
        // setup() takes the screen through create, start and resume, so it begins its work as soon
        // as it is shown.
        controller = Robolectric.buildActivity(StartSleepActivity.class, new Intent(app, StartSleepActivity.class)).setup();
        return controller.get();
    }

    private long sleepStart() {
        // Reads the stored sleep start with type code 3 and casts it to Long. This only works
        // while the stored value is a long; after the screen clears it, it is an int (see the last
        // assertion below).
        return (Long) ConfigHelper.getSharePref(app, "setting", "LAST_SLEEP_TIME_KEY", 3);
    }

    @Test
    public void sleepOnCountsAndAwakeEnds() {
        logInWithWatch();
        // Taken before the screen opens, so a start stamped by the screen can be no earlier than
        // this.
        long before = System.currentTimeMillis();
        StartSleepActivity screen = start();
        await(() -> watch.isSleeping() && sleepStart() > 0);
        assertTrue(sleepStart() >= before);
        assertTrue(StartSleepActivity.isInSleepMode);

        screen.findViewById(R.id.btn_awake).performClick();
        await(() -> screen.isFinishing());
        assertFalse(watch.isSleeping());
        // no sleep running: the start is cleared (the screen stores it as an int 0)
        assertEquals(0, ConfigHelper.getSharePref(app, "setting", "LAST_SLEEP_TIME_KEY", ConfigHelper.DATA_INT));
    }

    @Test
    public void aWatchAlreadyAsleepCountsFromTheStoredStart() {
        logInWithWatch();
        watch.setSleeping(true);
        // (95 * 60 + 10) * 1000 = 5,710,000 ms, which is 95 min 10 s, or 1 h 35 min. The extra 10
        // s keep the elapsed time inside minute 35 rather than on its edge.
        ConfigHelper.setSharePref(app, "setting", "LAST_SLEEP_TIME_KEY", System.currentTimeMillis() - (95 * 60 + 10) * 1000L);
        StartSleepActivity screen = start();
        TextView hours = (TextView) screen.findViewById(R.id.sleep_hour);
        TextView minutes = (TextView) screen.findViewById(R.id.sleep_min);
        // The minutes text fills in after the screen opens, so the test waits on it before it
        // reads the hours.
        await(() -> "35".equals(minutes.getText().toString()));
        assertEquals("1", hours.getText().toString());
        assertTrue(watch.isSleeping());
    }
}
