package cn.selnorex.pedometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.PublicData;
import cn.selnorex.pedometer.Contact.ConstantURL;
import cn.selnorex.pedometer.activity.LoginActivity;
import cn.selnorex.pedometer.activity.MainActivity;
import cn.selnorex.pedometer.service.BluetoothLeService;
import com.prilavik.w03.R;
import stubs.cloud.CloudServer;
import stubs.cloud.SharedCloud;
import stubs.watch.WatchStandIn;

/**
 * What the app's tests share: the cloud stand-in, the watch stand-in in range, and a wait that
 * lets the app's threads run and does the host's part for started services, as Android would.
 */
@RunWith(AppRunner.class)
public abstract class AppTestBase {

    private static final AtomicInteger accounts = new AtomicInteger();

    protected Application app;
    protected CloudServer cloud;
    protected WatchStandIn watch;
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final List<Activity> open = new ArrayList<>();
    private final Application.ActivityLifecycleCallbacks tracker = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            open.add(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            open.remove(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };

    @Before
    public void startHosts() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = SharedCloud.get();
        watch = WatchStandIn.install(app);
        app.registerActivityLifecycleCallbacks(tracker);
    }

    @After
    public void stopHosts() {
        // the screens a test leaves open end, as Android ends them, so their timers stop
        for (Activity activity : new ArrayList<>(open)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        }
        app.unregisterActivityLifecycleCallbacks(tracker);
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        watch.uninstall();
        BluetoothLeService.isConnected = false;
        BluetoothLeService.mDeviceAddress = null;
        BluetoothLeService.SendTimeOut = false;
        BluetoothLeService.NeedSynTime = false;
    }

    /** A new account on the cloud stand-in; each test has its own. */
    protected CloudServer.Account newAccount() {
        return cloud.addAccount("user" + accounts.incrementAndGet() + "." + System.nanoTime() + "@example.com", "secret");
    }

    /**
     * Logs the account in through LoginActivity's form, as a user would, and waits for the login
     * chain to open MainActivity; returns the intent that opens it.
     */
    protected Intent logIn(CloudServer.Account account) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(account.email);
        ((EditText) login.findViewById(R.id.login_password)).setText(account.password);
        login.findViewById(R.id.btn_login).performClick();
        await(() -> login.isFinishing());
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    /**
     * The state that pairing leaves (DeviceSearchingActivity's bind): the watch stand-in bound to
     * the account in the cloud, and its address, serial number and model stored.
     */
    protected void bindWatch(CloudServer.Account account) {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        HttpUtil http = new HttpUtil();
        assertEquals(0, http.httpReq("post", ConstantURL.URL_BIND_BIND, "userId=" + account.userId
                + "&watchId=" + watch.getSerialNumber() + "&watchType=W03B&isDefault=1&watchTime=" + today));
        ConfigHelper.setSharePref(app, "setting", "MAC_KEY", watch.getAddress());
        ConfigHelper.setSharePref(app, "setting", PublicData.CURRENT_BIND_ID_ITEM, watch.getSerialNumber());
        ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_DEVICE_ITEM", "skmei");
        PublicData.BindingPedometer = true;
        PublicData.bindDeviceName = "skmei";
        PublicData.selectDeviceName = "skmei";
    }

    /**
     * Runs the main looper, its clock going on 100 ms a step, lets the worker threads work and
     * starts and stops the services the app asks for, until the condition holds; fails after 20 s.
     */
    protected void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runServices();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The host's part: services started with startService run, those stopped end. */
    @SuppressWarnings("unchecked")
    private void runServices() {
        ShadowApplication host = shadowOf(app);
        Intent intent;
        while ((intent = host.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            try {
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    running.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = host.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        for (String name : running.keySet().toArray(new String[0])) {
            if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                running.remove(name).destroy();
            }
        }
    }
}
