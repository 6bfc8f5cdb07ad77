/*
 * Tests the watch link service on its own, with the watch installed for the app. Each test
 * connects, writes a frame and advances the main looper clock by set amounts. It then reads the
 * ordered broadcasts that the registered receiver collected, along with what the watch recorded.
 * setUp sets the static flags the service reads, and tearDown closes the link and restores the
 * timeout flag.
 */
package cn.selnorex.pedometer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.watch.WatchStandIn;

/**
 * The link to the watch, against the watch stand-in: a written frame comes back as one
 * ACTION_DATA_AVAILABLE frame, a reply longer than one packet arrives whole, and a reply that
 * never comes gives ACTION_GATT_TIMEOUT.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    private Application app;
    private WatchStandIn watch;
    private BluetoothLeService service;
    /**
     * Every intent the receiver got, in arrival order. Tests clear it to count only what follows.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        watch = WatchStandIn.install(app);
        service = Robolectric.setupService(BluetoothLeService.class);
        // The service's own intent filter, so the list holds exactly the link broadcasts.
        app.registerReceiver(receiver, BluetoothLeService.makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        // No time sync on connect, so it adds no frame to the counts. The send timeout is switched
        // on for the timeout test.
        BluetoothLeService.NeedSynTime = false;
        BluetoothLeService.SendTimeOut = true;
    }

    @After
    public void tearDown() {
        // The link is closed before the watch is removed. SendTimeOut is a static, so it is turned
        // back off for other tests.
        service.real_close();
        app.unregisterReceiver(receiver);
        watch.uninstall();
        BluetoothLeService.SendTimeOut = false;
    }

    private void idle(long ms) {
        // Moves the paused main looper's clock forward and runs what falls due, so timeouts can be
        // reached without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Keeps the part after the last dot, e.g. "ACTION_GATT_CONNECTED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private List<byte[]> frames() {
        List<byte[]> frames = new ArrayList<byte[]>();
        for (Intent intent : broadcasts) {
            // Only data broadcasts carry a frame. All other actions are skipped.
            if ("cn.l28h.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(intent.getAction())) {
                frames.add(intent.getByteArrayExtra("cn.l28h.selnorex.pedometer.service.EXTRA_DATA"));
            }
        }
        return frames;
    }

    private void connect() {
        assertTrue(service.connect(watch.getAddress(), app, true));
        idle(500);
        // A first connect reports the connection and then the discovered services, and nothing
        // else.
        assertEquals(Arrays.asList("ACTION_GATT_CONNECTED", "ACTION_GATT_SERVICES_DISCOVERED"), actions());
        assertTrue(BluetoothLeService.isConnected);
        // Asked again while connected, the link is ready at once.
        broadcasts.clear();
        assertTrue(service.connect(watch.getAddress(), app, true));
        idle(10);
        // The repeat connect skips the connection broadcast and only reports the services.
        assertEquals(Arrays.asList("ACTION_GATT_SERVICES_DISCOVERED"), actions());
        broadcasts.clear();
    }

    @Test
    public void writtenFrameIsAnsweredWithOneFrame() {
        connect();
        byte[] time = {0x6e, 0x01, 0x0e, (byte) 0xe8, 0x07, 3, 14, 9, 26, 53, (byte) 0x8f};
        service.sendDataToPedometer(time);
        idle(500);

        assertEquals(Arrays.asList("ACTION_DATA_AVAILABLE"), actions());
        // The reply is a single short frame, checked byte for byte.
        assertArrayEquals(new byte[] {0x6e, 0x01, 0x01, 0x0e, 0x00, (byte) 0x8f}, frames().get(0));
        assertEquals("2024-03-14 09:26:53", watch.getClock());
        // The watch kept the exact bytes written, filed under command 0x0e.
        assertArrayEquals(time, watch.getLastFrame(0x0e));
    }

    @Test
    public void longFramesGoAndComeInPackets() {
        connect();
        // The serial number reply is 24 bytes: two notifications, one frame.
        service.sendDataToPedometer(new byte[] {0x6e, 0x01, 0x02, 0x03, (byte) 0x8f});
        idle(500);
        List<byte[]> frames = frames();
        // Two broadcasts: the short frame first, then the 24-byte reply reassembled from its
        // packets.
        assertEquals(2, frames.size());
        assertArrayEquals(new byte[] {0x6e, 0x01, 0x06, 0x02, 0x05, (byte) 0x8f}, frames.get(0));
        assertEquals(24, frames.get(1).length);
        assertEquals(watch.getSerialNumber(),
                new String(Arrays.copyOfRange(frames.get(1), 3, 23), StandardCharsets.US_ASCII));

        // A 29-byte reminder frame goes out as 20 + 9 bytes and reaches the watch whole.
        byte[] add = new byte[29];
        add[0] = 0x6e;
        add[1] = 0x01;
        add[2] = 0x05;
        add[3] = 0x00;
        add[4] = 0x03;
        add[5] = 7;
        add[6] = 30;
        add[7] = 0x7f;
        add[28] = (byte) 0x8f;
        broadcasts.clear();
        // sendPackets splits the frame at 20 bytes, so 29 bytes go out as 20 + 9.
        service.sendPackets(add);
        idle(500);
        List<byte[]> packets = watch.getReceivedPackets();
        // Only the last two packets are checked, since the earlier ones belong to the earlier
        // exchange.
        assertEquals(20, packets.get(packets.size() - 2).length);
        assertEquals(9, packets.get(packets.size() - 1).length);
        assertArrayEquals(add, watch.getLastFrame(0x05));
        assertEquals("3 7:30 1111111", watch.getReminders().get(0).toString());
        assertArrayEquals(new byte[] {0x6e, 0x01, 0x01, 0x05, 0x00, (byte) 0x8f}, frames().get(0));
    }

    @Test
    public void frameWithoutAnswerGivesTimeout() {
        connect();
        watch.setAnswering(false);
        service.sendDataToPedometer(new byte[] {0x6e, 0x01, 0x15, 0x01, (byte) 0x8f});
        // After SEND_TIMEOUT - 100 ms, no timeout has fired yet.
        idle(BluetoothLeService.SEND_TIMEOUT - 100);
        assertEquals(new ArrayList<String>(), actions());
        // 200 ms more gives SEND_TIMEOUT + 100 ms in total, which crosses the timeout exactly
        // once.
        idle(200);
        assertEquals(Arrays.asList("ACTION_GATT_TIMEOUT"), actions());
        // A timeout leaves the link connected.
        assertTrue(BluetoothLeService.isConnected);
    }
}
