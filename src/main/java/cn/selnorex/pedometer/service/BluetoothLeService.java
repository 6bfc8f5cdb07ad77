package cn.selnorex.pedometer.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import apps.utils.Logger;
import apps.utils.NumberUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The app's link to the watch. Every screen and service binds it (BIND_AUTO_CREATE) and talks to
 * the watch through it: connect, write command frames, and hear back through broadcasts.
 *
 * One GATT link at a time. After the services are discovered, the first characteristic that can
 * be written is used for commands and the first one that notifies for replies; notifications are
 * switched on through the Client Characteristic Configuration descriptor when the watch has one.
 * Only then is the link ready (isConnected) and ACTION_GATT_SERVICES_DISCOVERED sent, which is the
 * signal the callers wait for before they write.
 *
 * Frames are 6E 01 CMD ... 8F. A frame goes out in packets of at most 20 bytes, one after the
 * other, each after the previous write completed. Like BluetoothGatt itself, the link carries one
 * write at a time: a frame asked for while another is still being written is refused. Replies
 * may come in several notifications; they are put back together from 6E to the notification that
 * ends with 8F and handed on whole, one ACTION_DATA_AVAILABLE per frame, bytes under EXTRA_DATA.
 * With SendTimeOut set, a frame that gets no reply within SEND_TIMEOUT gives ACTION_GATT_TIMEOUT.
 *
 * GATT callbacks arrive on a binder thread; their work is handed to the main thread, so the link
 * state, the write queue and the reply buffer are used from one place.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = "BluetoothLeService";

    public final static String ACTION_GATT_CONNECTED = "cn.l28h.selnorex.pedometer.service.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "cn.l28h.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "cn.l28h.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "cn.l28h.selnorex.pedometer.service.ACTION_DATA_AVAILABLE";
    public final static String ACTION_GATT_TIMEOUT = "cn.l28h.selnorex.pedometer.service.ACTION_GATT_TIMEOUT";
    /** Sent by SynBlueToothDataService with the last heart rate as an int under EXTRA_DATA. */
    public final static String ACTION_HEART_DATA_AVAILABLE = "cn.l28h.selnorex.pedometer.service.ACTION_HEART_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "cn.l28h.selnorex.pedometer.service.EXTRA_DATA";

    /** Client Characteristic Configuration, the standard descriptor that switches notifications on. */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final static int MAX_PACKET_SIZE = 20;
    /** How long a written frame may wait for its reply before ACTION_GATT_TIMEOUT (ms). */
    public final static long SEND_TIMEOUT = 5000;
    private final static byte FRAME_HEAD = (byte) 0x6e;
    private final static byte FRAME_END = (byte) 0x8f;

    private final static int STATE_DISCONNECTED = 0;
    private final static int STATE_CONNECTING = 1;
    private final static int STATE_CONNECTED = 2;

    /** True while the link is ready for writes: services discovered and notifications on. */
    public static boolean isConnected = false;
    /** When set, the time frame goes to the watch as soon as a link is ready. */
    public static boolean NeedSynTime = false;
    /** When set, a written frame that gets no reply in time gives ACTION_GATT_TIMEOUT. */
    public static boolean SendTimeOut = false;
    /** Time of the last frame written (ms). */
    public static long lastSendCommandTime = 0;
    /** Address of the watch of the current link. */
    public static String mDeviceAddress;
    /** The watch of the current link. */
    public static BluetoothDevice bluetoothdevice;
    /** The last watch a link came up with. */
    public static BluetoothDevice lastpairedble;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private int mConnectionState = STATE_DISCONNECTED;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mNotifyCharacteristic;

    private final LinkedList<byte[]> mPacketQueue = new LinkedList<byte[]>();
    private boolean mWriting = false;
    private final ByteArrayOutputStream mFrameBuffer = new ByteArrayOutputStream();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        intentFilter.addAction(ACTION_GATT_TIMEOUT);
        intentFilter.addAction(ACTION_HEART_DATA_AVAILABLE);
        return intentFilter;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (mBluetoothAdapter == null) {
            Logger.e(TAG, "Unable to obtain a BluetoothAdapter.");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastUpdate(final String action, final byte[] data) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (SendTimeOut) {
                Logger.w(TAG, "no reply from the watch in " + SEND_TIMEOUT + " ms");
                broadcastUpdate(ACTION_GATT_TIMEOUT);
            }
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleServicesDiscovered(gatt, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleDescriptorWrite(gatt, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleCharacteristicWrite(gatt, status);
                }
            });
        }

        // Android 13 and later deliver the value with the call; earlier versions only in the
        // characteristic, through the two-argument form.
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            postNotification(gatt, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            postNotification(gatt, characteristic.getValue());
        }

        private void postNotification(final BluetoothGatt gatt, byte[] value) {
            if (value == null) {
                return;
            }
            final byte[] data = value.clone();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleNotification(gatt, data);
                }
            });
        }
    };

    private synchronized void handleConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (gatt != mBluetoothGatt) {
            Logger.d(TAG, "state change of a released link ignored: " + newState);
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            mConnectionState = STATE_CONNECTED;
            lastpairedble = gatt.getDevice();
            Logger.i(TAG, "Connected to GATT server " + mDeviceAddress);
            broadcastUpdate(ACTION_GATT_CONNECTED);
            Logger.i(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Logger.i(TAG, "Disconnected from GATT server " + mDeviceAddress + ", status=" + status);
            releaseLink();
            gatt.close();
            broadcastUpdate(ACTION_GATT_DISCONNECTED);
        }
    }

    private synchronized void handleServicesDiscovered(BluetoothGatt gatt, int status) {
        if (gatt != mBluetoothGatt) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Logger.w(TAG, "onServicesDiscovered received: " + status);
            return;
        }
        mWriteCharacteristic = null;
        mNotifyCharacteristic = null;
        for (BluetoothGattService gattService : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                int properties = characteristic.getProperties();
                if (mWriteCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    mWriteCharacteristic = characteristic;
                }
                if (mNotifyCharacteristic == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    mNotifyCharacteristic = characteristic;
                }
            }
        }
        if (mWriteCharacteristic == null || mNotifyCharacteristic == null) {
            Logger.e(TAG, "the watch offers no write or no notify characteristic");
            return;
        }
        Logger.i(TAG, "write " + mWriteCharacteristic.getUuid() + ", notify " + mNotifyCharacteristic.getUuid());
        if (!gatt.setCharacteristicNotification(mNotifyCharacteristic, true)) {
            Logger.w(TAG, "setCharacteristicNotification failed");
        }
        BluetoothGattDescriptor descriptor = mNotifyCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null && writeDescriptor(gatt, descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            // onDescriptorWrite makes the link ready.
            return;
        }
        onLinkReady();
    }

    private synchronized void handleDescriptorWrite(BluetoothGatt gatt, int status) {
        if (gatt != mBluetoothGatt || mConnectionState != STATE_CONNECTED || isConnected) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Logger.w(TAG, "enabling notifications failed: " + status);
        }
        onLinkReady();
    }

    private void onLinkReady() {
        isConnected = true;
        Logger.i(TAG, "link ready: " + mDeviceAddress);
        if (NeedSynTime) {
            setDateTime();
        }
        broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
    }

    private synchronized void handleCharacteristicWrite(BluetoothGatt gatt, int status) {
        if (gatt != mBluetoothGatt) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Logger.e(TAG, "write failed: " + status + ", rest of the frame dropped");
            mPacketQueue.clear();
            mWriting = false;
            return;
        }
        writeNextPacket();
    }

    private synchronized void handleNotification(BluetoothGatt gatt, byte[] data) {
        if (gatt != mBluetoothGatt || data.length == 0) {
            return;
        }
        if (mFrameBuffer.size() == 0 && data[0] != FRAME_HEAD) {
            Logger.w(TAG, "bytes outside a frame dropped: " + NumberUtils.bytes2HexString(data));
            return;
        }
        mFrameBuffer.write(data, 0, data.length);
        if (data[data.length - 1] == FRAME_END) {
            byte[] frame = mFrameBuffer.toByteArray();
            mFrameBuffer.reset();
            mHandler.removeCallbacks(mTimeoutRunnable);
            Logger.d(TAG, "received: " + NumberUtils.bytes2HexString(frame));
            broadcastUpdate(ACTION_DATA_AVAILABLE, frame);
        }
    }

    /** Forgets the current link; the caller closes the BluetoothGatt. */
    private void releaseLink() {
        mBluetoothGatt = null;
        mConnectionState = STATE_DISCONNECTED;
        isConnected = false;
        mWriteCharacteristic = null;
        mNotifyCharacteristic = null;
        mPacketQueue.clear();
        mWriting = false;
        mFrameBuffer.reset();
        mHandler.removeCallbacks(mTimeoutRunnable);
    }

    /**
     * Connects to the watch at address. When the link to that watch is already ready,
     * ACTION_GATT_SERVICES_DISCOVERED is sent again, since the callers wait for it before they
     * write; while a connection to it is under way nothing more is done. A link to another watch
     * is closed first. context and flag are what the callers pass: the link belongs to this
     * service, and flag (true from screens, false from background jobs) is only logged.
     *
     * @return false when there is no adapter or the address is not a Bluetooth address
     */
    public synchronized boolean connect(final String address, Context context, boolean flag) {
        if (mBluetoothAdapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Logger.w(TAG, "BluetoothAdapter not initialized or unspecified address: " + address);
            return false;
        }
        if (address.equals(mDeviceAddress) && mBluetoothGatt != null) {
            if (isConnected) {
                Logger.d(TAG, "already connected to " + address);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (BluetoothLeService.this) {
                            if (isConnected && mBluetoothGatt != null) {
                                onLinkReady();
                            }
                        }
                    }
                });
            } else {
                Logger.d(TAG, "connection to " + address + " under way");
            }
            return true;
        }
        if (mBluetoothGatt != null) {
            close();
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        Logger.i(TAG, "Trying to create a new connection to " + address + ", flag=" + flag);
        mDeviceAddress = address;
        bluetoothdevice = device;
        mConnectionState = STATE_CONNECTING;
        if (Build.VERSION.SDK_INT >= 23) {
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        }
        if (mBluetoothGatt == null) {
            mConnectionState = STATE_DISCONNECTED;
            return false;
        }
        return true;
    }

    /**
     * Drops the link. A link that is up ends through ACTION_GATT_DISCONNECTED; a connection still
     * under way is given up.
     */
    public synchronized void disconnect() {
        if (mBluetoothGatt == null) {
            return;
        }
        if (mConnectionState == STATE_CONNECTED) {
            mBluetoothGatt.disconnect();
        } else {
            BluetoothGatt gatt = mBluetoothGatt;
            releaseLink();
            gatt.close();
        }
    }

    /**
     * Ends the link and releases the BluetoothGatt. A closed BluetoothGatt reports nothing more,
     * so ACTION_GATT_DISCONNECTED is sent here when the link was up.
     */
    public synchronized void close() {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null) {
            return;
        }
        boolean wasUp = mConnectionState == STATE_CONNECTED;
        releaseLink();
        gatt.disconnect();
        gatt.close();
        Logger.i(TAG, "link closed: " + mDeviceAddress);
        if (wasUp) {
            broadcastUpdate(ACTION_GATT_DISCONNECTED);
        }
    }

    /** Closes the link and forgets the watch. */
    public synchronized void real_close() {
        close();
        mDeviceAddress = null;
        bluetoothdevice = null;
    }

    /**
     * Releases the link before a firmware update, which makes its own connection to the watch.
     */
    public void prepareUpdate() {
        Logger.i(TAG, "prepareUpdate: releasing the link for the firmware update");
        close();
    }

    public synchronized BluetoothGattService getPedometerGattService() {
        return mWriteCharacteristic != null ? mWriteCharacteristic.getService() : null;
    }

    /** Writes one command frame, in packets of at most 20 bytes. Null or empty sends nothing. */
    public void sendDataToPedometer(byte[] data) {
        writeFrame(data);
    }

    /** Writes a frame longer than one packet in 20-byte packets. */
    public void sendPackets(byte[] data) {
        writeFrame(data);
    }

    /** Writes a frame to the command characteristic. */
    public void writeDataToCharateristic1(byte[] data) {
        writeFrame(data);
    }

    private synchronized boolean writeFrame(byte[] frame) {
        if (frame == null || frame.length == 0) {
            Logger.w(TAG, "nothing to send");
            return false;
        }
        if (!isConnected || mBluetoothGatt == null || mWriteCharacteristic == null) {
            Logger.w(TAG, "not connected, frame not sent: " + NumberUtils.bytes2HexString(frame));
            return false;
        }
        if (mWriting) {
            Logger.w(TAG, "a write is under way, frame not sent: " + NumberUtils.bytes2HexString(frame));
            return false;
        }
        for (int i = 0; i < frame.length; i += MAX_PACKET_SIZE) {
            mPacketQueue.add(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + MAX_PACKET_SIZE)));
        }
        Logger.d(TAG, "send: " + NumberUtils.bytes2HexString(frame));
        mWriting = true;
        lastSendCommandTime = System.currentTimeMillis();
        mHandler.removeCallbacks(mTimeoutRunnable);
        if (SendTimeOut) {
            mHandler.postDelayed(mTimeoutRunnable, SEND_TIMEOUT);
        }
        writeNextPacket();
        return true;
    }

    private void writeNextPacket() {
        byte[] packet = mPacketQueue.poll();
        if (packet == null) {
            mWriting = false;
            return;
        }
        if (!writeCharacteristic(packet)) {
            Logger.e(TAG, "writeCharacteristic failed, frame dropped");
            mPacketQueue.clear();
            mWriting = false;
        }
    }

    @SuppressWarnings("deprecation")
    private boolean writeCharacteristic(byte[] packet) {
        BluetoothGattCharacteristic characteristic = mWriteCharacteristic;
        int writeType = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        if (Build.VERSION.SDK_INT >= 33) {
            return mBluetoothGatt.writeCharacteristic(characteristic, packet, writeType) == BluetoothStatusCodes.SUCCESS;
        }
        characteristic.setWriteType(writeType);
        characteristic.setValue(packet);
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    @SuppressWarnings("deprecation")
    private boolean writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, byte[] value) {
        if (Build.VERSION.SDK_INT >= 33) {
            return gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
        }
        descriptor.setValue(value);
        return gatt.writeDescriptor(descriptor);
    }

    /** Sets the watch clock to the phone's time: 6E 01 0E yLo yHi month day hour min sec 8F. */
    public void setDateTime() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        byte[] order = new byte[11];
        order[0] = FRAME_HEAD;
        order[1] = 0x01;
        order[2] = 0x0e;
        order[3] = (byte) year;
        order[4] = (byte) (year >> 8);
        order[5] = (byte) (calendar.get(Calendar.MONTH) + 1);
        order[6] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        order[7] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        order[8] = (byte) calendar.get(Calendar.MINUTE);
        order[9] = (byte) calendar.get(Calendar.SECOND);
        order[10] = FRAME_END;
        sendDataToPedometer(order);
    }

    /** A frame 6E 01 code len text 8F, len being the number of text bytes. */
    private static byte[] textFrame(int code, byte[] text) {
        byte[] frame = new byte[text.length + 5];
        frame[0] = FRAME_HEAD;
        frame[1] = 0x01;
        frame[2] = (byte) code;
        frame[3] = (byte) text.length;
        System.arraycopy(text, 0, frame, 4, text.length);
        frame[frame.length - 1] = FRAME_END;
        return frame;
    }

    /**
     * An SMS goes to the watch in three frames of the SMS command 0x2A. The sender's name or
     * number first: 6E 01 2A len name 8F. Then the body after the separator 20 02 3A that
     * precedes it in the one-frame SMS of the other watches (MyPushMsgService), then the time of
     * receipt after 20 03 3A.
     */
    public void missSmsOrNameData(String nameOrNumber) {
        sendDataToPedometer(textFrame(0x2a, nameOrNumber.getBytes()));
    }

    /** SMS body, at most 95 bytes as in the one-frame SMS: 6E 01 2A len 20 02 3A body 8F. */
    public void sendMisSmsData(String body) {
        byte[] bodyBytes = body.getBytes();
        int length = Math.min(bodyBytes.length, 95);
        byte[] text = new byte[length + 3];
        text[0] = 0x20;
        text[1] = 0x02;
        text[2] = 0x3a;
        System.arraycopy(bodyBytes, 0, text, 3, length);
        sendDataToPedometer(textFrame(0x2a, text));
    }

    /** SMS receive time, laid out as in the time frame: 6E 01 2A 0A 20 03 3A yLo yHi month day hour min sec 8F. */
    public void sendMisTime(long recvTimeMs) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(recvTimeMs);
        int year = calendar.get(Calendar.YEAR);
        byte[] text = new byte[]{0x20, 0x03, 0x3a, (byte) year, (byte) (year >> 8),
                (byte) (calendar.get(Calendar.MONTH) + 1), (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND)};
        sendDataToPedometer(textFrame(0x2a, text));
    }

    /** Alert count: 6E 01 1D action category count 8F (action 1 show, 2 hide). */
    public void otherMsgRemind(int action, int category, int count) {
        sendDataToPedometer(new byte[]{FRAME_HEAD, 0x01, 0x1d, (byte) action, (byte) category, (byte) count, FRAME_END});
    }

    /** Missed-call name or number: 6E 01 28 len name 8F. */
    public void missCallOrNameData(String nameOrNumber) {
        sendDataToPedometer(textFrame(0x28, nameOrNumber.getBytes()));
    }

    /** Type 0, incoming call: 6E 01 1C len name 8F; any other type as a missed call (0x28). */
    public void inCallOrRecallData(int type, String name) {
        sendDataToPedometer(textFrame(type == 0 ? 0x1c : 0x28, name.getBytes()));
    }
}
