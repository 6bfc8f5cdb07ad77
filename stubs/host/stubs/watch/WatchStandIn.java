/*
 * Stand-in for the watch: the skmei W03 Bluetooth LE pedometer watch the app pairs with and syncs
 * (found by name "skmei-..." in the LE scan, driven with frames 6E 01 CMD ... 8F over GATT). No
 * such device exists here. It is used only by this project's tests and start, never built into
 * the app.
 *
 * A plain device on Robolectric's Bluetooth shadows, not a rebuilt watch firmware. install()
 * puts it in range: the adapter is switched on, the device (ShadowBluetoothDevice, fixed address
 * and name) advertises to every LE scan the app starts, and each GATT connection the app opens to
 * it is accepted: the link offers one service of its own with a write characteristic (commands)
 * and a notify characteristic with the standard 0x2902 descriptor (replies). The UUIDs are this
 * stand-in's own; the app picks the characteristics by their properties.
 *
 * It sees each packet the app writes (it sits in front of the app's BluetoothGattCallback as
 * onCharacteristicWrite passes), puts the frames back together, keeps what it is sent, and
 * answers from its own state through onCharacteristicChanged, in packets of at most 20 bytes as
 * a real link carries them. Everything it does runs on the main looper, a little after the
 * write, so a test drives it by idling the main looper.
 *
 * Replies (command set of the skmei watch; acks are 6E 01 01 CMD status 8F, status 0 = done):
 *   02 03 serial query    firmware 6E 01 06 main sub 8F, then serial 6E 01 04 <20 ASCII> 8F
 *   03 01 version query   hardware version 6E 01 08 <20 ASCII> 8F
 *   08 01 day summary     6E 01 0A energy(4) calories(4) steps(4) step goal(4) 8F
 *   20 80 00 00 00        sleep mode 6E 01 1E M 00 00 00 8F (M 1 while in sleep mode)
 *   15 02 profile         6E 01 0B sex yLo yHi month day heightCm wLo wHi 8F
 *   15 01 battery         6E 01 00 LV 8F (LV: the level's decimal digits as hex digits)
 *   0D 01 sport count     6E 01 0D n(4) 8F
 *   04 01 sport records   23 B 6E 01 04 F time(4) steps(4) cal(4) seconds(4) 00 00 8F each
 *                         (F bit 7: more follow), then 6E 01 01 04 00 8F (04 04 when none)
 *   12 01 sleep count     6E 01 15 n(4) 8F
 *   16 01 sleep records   6E 01 13 K time(4) 8F each (K = type, bit 7: more follow),
 *                         then 6E 01 01 16 00 8F
 *   45 01 heart records   6E 01 30 K time(4) bpm index(2) 8F each (K = mode 0-3, bit 7: more
 *                         follow); with none, 6E 01 01 45 00 8F
 *   17 04 / 17 01 / 17 02 ack 17; 01 deletes the sport records, 02 the sleep records
 *   20 20 / 20 40         sleep now / wake: ack 20; sleep now while asleep: 6E 01 1B 01 8F
 *   05 04 (29 B) reminders 6E 01 0C type hh mm week 8F each, then ack 05
 *   22 inactivity         ack 22 and ack 43 (the settings screen reads 22, binding reads 43)
 *   33 brightness         ack 37
 *   any other frame       ack with its command byte (time 0E, person 0B / 07, goals 1E,
 *                         notifications 21, display 1A, reminders 05, step segments 17,
 *                         reset 0A, alerts 1D 2A 28 1C, call alert 50, ...)
 * Numbers are little-endian. Records are sent as the code that started the stand-in added them
 * (times in the watch's own seconds).
 */
package stubs.watch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class WatchStandIn {

    public static final String DEFAULT_NAME = "skmei-W03";
    public static final String DEFAULT_ADDRESS = "E0:7D:EA:03:10:01";

    /** The watch's own GATT layout. */
    public static final UUID SERVICE_UUID = UUID.fromString("7e570001-5a4b-4c03-9e57-000000000000");
    public static final UUID WRITE_UUID = UUID.fromString("7e570002-5a4b-4c03-9e57-000000000000");
    public static final UUID NOTIFY_UUID = UUID.fromString("7e570003-5a4b-4c03-9e57-000000000000");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final long CONNECT_DELAY_MS = 50;
    private static final long REPLY_DELAY_MS = 20;
    private static final long NOTIFY_INTERVAL_MS = 5;
    private static final long ADVERTISE_INTERVAL_MS = 200;
    private static final int PACKET_SIZE = 20;
    private static final byte HEAD = 0x6e;
    private static final byte END = (byte) 0x8f;

    /** One sport record: unix seconds, steps, calories, active seconds. */
    public static class SportRecord {
        public final long time;
        public final int steps;
        public final int calories;
        public final int seconds;

        public SportRecord(long time, int steps, int calories, int seconds) {
            this.time = time;
            this.steps = steps;
            this.calories = calories;
            this.seconds = seconds;
        }
    }

    /** One sleep record: type (0 deep, 1 light, 2/3 awake, 16 start, 17 end, 0x12 set-up) and seconds. */
    public static class SleepRecord {
        public final int type;
        public final long time;

        public SleepRecord(int type, long time) {
            this.type = type;
            this.time = time;
        }
    }

    /** One heart-rate record: mode 0-3, seconds, beats per minute, index. */
    public static class HeartRecord {
        public final int mode;
        public final long time;
        public final int bpm;
        public final int index;

        public HeartRecord(int mode, long time, int bpm, int index) {
            this.mode = mode;
            this.time = time;
            this.bpm = bpm;
            this.index = index;
        }
    }

    /** One reminder as the watch stores it: type code, hour, minute, week bits. */
    public static class Reminder {
        public final int type;
        public final int hour;
        public final int minute;
        public final int week;

        public Reminder(int type, int hour, int minute, int week) {
            this.type = type;
            this.hour = hour;
            this.minute = minute;
            this.week = week;
        }

        boolean same(Reminder other) {
            return type == other.type && hour == other.hour && minute == other.minute && week == other.week;
        }

        @Override
        public String toString() {
            return type + " " + hour + ":" + minute + " " + Integer.toBinaryString(week);
        }
    }

    /** One GATT connection of the app to this watch. */
    private class Link {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadowGatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic write;
        final BluetoothGattCharacteristic notify;
        final ByteArrayOutputStream rx = new ByteArrayOutputStream();
        boolean notifying;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic write,
                BluetoothGattCharacteristic notify) {
            this.gatt = gatt;
            this.shadowGatt = Shadow.extract(gatt);
            this.app = app;
            this.write = write;
            this.notify = notify;
        }

        boolean isUp() {
            return this == link && !shadowGatt.isClosed() && shadowGatt.isConnected();
        }
    }

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final String name;
    private final String address;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean installed;
    private boolean answering = true;
    private Link link;
    private final LinkedList<byte[]> outgoing = new LinkedList<byte[]>();
    private boolean pumping;

    // what the watch is and holds
    private String serialNumber = "W03B1601000000000001";
    private String hardwareVersion = "W03B-HW-V1.0        ";
    private int firmwareMain = 2;
    private int firmwareSub = 5;
    private int batteryLevel = 20;
    private int daySteps;
    private int dayCalories;
    private int dayEnergy;
    private final List<SportRecord> sportRecords = new ArrayList<SportRecord>();
    private final List<SleepRecord> sleepRecords = new ArrayList<SleepRecord>();
    private final List<HeartRecord> heartRecords = new ArrayList<HeartRecord>();

    // what it was sent
    private final List<byte[]> receivedPackets = new ArrayList<byte[]>();
    private final List<byte[]> receivedFrames = new ArrayList<byte[]>();
    private String clock;
    private int sex = 0;
    private int birthYear = 1990;
    private int birthMonth = 1;
    private int birthDay = 1;
    private int heightCm = 170;
    private int weight = 7000;
    private int stepGoal;
    private int calorieGoal;
    private int distanceGoal;
    private int activeMinutesGoal;
    private final List<Reminder> reminders = new ArrayList<Reminder>();
    private int notificationMask;
    private int callAlertMode;
    private int displayFlags;
    private int brightness;
    private int vibration;
    private int volume;
    private int heartRateTrackFrequency;
    private final int[] sleepWindow = new int[4];
    private boolean sleeping;
    private int[] inactivity;
    private final List<String> alerts = new ArrayList<String>();
    private int resetCount;

    private WatchStandIn(BluetoothAdapter adapter, BluetoothDevice device, String name, String address) {
        this.adapter = adapter;
        this.device = device;
        this.name = name;
        this.address = address;
    }

    /** Puts a watch named "skmei-W03" in range of the app. */
    public static WatchStandIn install(Context context) {
        return install(context, DEFAULT_NAME, DEFAULT_ADDRESS);
    }

    /**
     * Puts a watch in range: Bluetooth on, the device registered with the shadow adapter under
     * address and name, advertising to LE scans and accepting GATT connections.
     */
    public static WatchStandIn install(Context context, String name, String address) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        final WatchStandIn watch = new WatchStandIn(adapter, device, name, address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                watch.onNewGattConnection(gatt);
            }
        });
        watch.installed = true;
        watch.handler.post(watch.advertiser);
        return watch;
    }

    /** Takes the watch out of range: no more advertising or connections; a link is dropped. */
    public void uninstall() {
        installed = false;
        handler.removeCallbacks(advertiser);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(null);
        if (link != null && link.isUp()) {
            Link down = link;
            linkDown();
            down.shadowGatt.notifyDisconnection(address);
        }
        linkDown();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /** Whether a GATT link of the app to the watch is up. */
    public boolean isConnected() {
        return link != null && link.isUp();
    }

    /** With false the watch still takes the frames (they are logged) but neither acts nor answers. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    public boolean isAnswering() {
        return answering;
    }

    /** The watch id the serial query returns; exactly 20 ASCII characters. */
    public void setSerialNumber(String serialNumber) {
        if (serialNumber.length() != 20) {
            throw new IllegalArgumentException("serial number must have 20 characters");
        }
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /** The hardware version the version query returns; 20 ASCII characters at most. */
    public void setHardwareVersion(String hardwareVersion) {
        StringBuilder sb = new StringBuilder(hardwareVersion);
        while (sb.length() < 20) {
            sb.append(' ');
        }
        this.hardwareVersion = sb.substring(0, 20);
    }

    public void setFirmwareVersion(int main, int sub) {
        this.firmwareMain = main;
        this.firmwareSub = sub;
    }

    /** Battery as the app reads it: 20 = full, 1-7 = partial (sent as the same digits in hex). */
    public void setBatteryLevel(int level) {
        this.batteryLevel = level;
    }

    /** Today's totals the day summary reports; addSportRecord adds to steps and calories. */
    public void setDayTotals(int steps, int calories, int energy) {
        this.daySteps = steps;
        this.dayCalories = calories;
        this.dayEnergy = energy;
    }

    public int getDaySteps() {
        return daySteps;
    }

    public int getDayCalories() {
        return dayCalories;
    }

    /** A sport record the watch holds until the app deletes its records (17 01). */
    public void addSportRecord(long time, int steps, int calories, int seconds) {
        sportRecords.add(new SportRecord(time, steps, calories, seconds));
        daySteps += steps;
        dayCalories += calories;
    }

    /** A sleep record the watch holds until the app deletes its records (17 02). */
    public void addSleepRecord(int type, long time) {
        sleepRecords.add(new SleepRecord(type, time));
    }

    /** A heart-rate record the watch holds. */
    public void addHeartRecord(int mode, long time, int bpm, int index) {
        heartRecords.add(new HeartRecord(mode, time, bpm, index));
    }

    public List<SportRecord> getSportRecords() {
        return new ArrayList<SportRecord>(sportRecords);
    }

    public List<SleepRecord> getSleepRecords() {
        return new ArrayList<SleepRecord>(sleepRecords);
    }

    public List<HeartRecord> getHeartRecords() {
        return new ArrayList<HeartRecord>(heartRecords);
    }

    /** Every packet the app wrote, as written (at most 20 bytes each). */
    public List<byte[]> getReceivedPackets() {
        List<byte[]> copy = new ArrayList<byte[]>();
        for (byte[] packet : receivedPackets) {
            copy.add(packet.clone());
        }
        return copy;
    }

    /** Every whole frame the app wrote, in order. */
    public List<byte[]> getReceivedFrames() {
        List<byte[]> copy = new ArrayList<byte[]>();
        for (byte[] frame : receivedFrames) {
            copy.add(frame.clone());
        }
        return copy;
    }

    /** The last frame received with this command byte (frame[2]), or null. */
    public byte[] getLastFrame(int command) {
        for (int i = receivedFrames.size() - 1; i >= 0; i--) {
            byte[] frame = receivedFrames.get(i);
            if (frame.length > 2 && (frame[2] & 0xff) == command) {
                return frame.clone();
            }
        }
        return null;
    }

    /** The clock as last set, "yyyy-MM-dd HH:mm:ss", or null when never set. */
    public String getClock() {
        return clock;
    }

    /** 0 male, 1 female. */
    public int getSex() {
        return sex;
    }

    /** "yyyy-MM-dd". */
    public String getBirthDate() {
        return String.format("%04d-%02d-%02d", birthYear, birthMonth, birthDay);
    }

    public int getHeightCm() {
        return heightCm;
    }

    /** Weight in kg × 100. */
    public int getWeight() {
        return weight;
    }

    public int getStepGoal() {
        return stepGoal;
    }

    public int getCalorieGoal() {
        return calorieGoal;
    }

    /** Distance goal in metres. */
    public int getDistanceGoal() {
        return distanceGoal;
    }

    public int getActiveMinutesGoal() {
        return activeMinutesGoal;
    }

    public List<Reminder> getReminders() {
        return new ArrayList<Reminder>(reminders);
    }

    /** Bits: 0 call, 1 missed call, 2 SMS, 3 email, 4 social, 5 calendar, 6 anti-lost. */
    public int getNotificationMask() {
        return notificationMask;
    }

    /** 0 off, 1 flash, 2 vibrate. */
    public int getCallAlertMode() {
        return callAlertMode;
    }

    /** Bits: 0 12-hour, 1 miles, 2 date, 3 date type 1, 4 date type 2, 5 battery. */
    public int getDisplayFlags() {
        return displayFlags;
    }

    public int getBrightness() {
        return brightness;
    }

    public int getVibration() {
        return vibration;
    }

    public int getVolume() {
        return volume;
    }

    /** Heart-rate auto-track frequency, 0 = off. */
    public int getHeartRateTrackFrequency() {
        return heartRateTrackFrequency;
    }

    /** Automatic sleep window {bedHour, bedMinute, wakeHour, wakeMinute}, all 0 = off. */
    public int[] getSleepWindow() {
        return sleepWindow.clone();
    }

    /** Whether the watch is in sleep mode (sleep now / wake). */
    public boolean isSleeping() {
        return sleeping;
    }

    public void setSleeping(boolean sleeping) {
        this.sleeping = sleeping;
    }

    /** {flags (bit 7 on, bits 0-6 days), interval, startHour, startMinute, endHour, endMinute}, or null. */
    public int[] getInactivity() {
        return inactivity == null ? null : inactivity.clone();
    }

    /**
     * Alerts pushed to the watch, in order: "count:action:category:n", "sms-name:...",
     * "sms-body:...", "sms-time:yyyy-MM-dd HH:mm:ss", "missed-call:...", "incoming-call:...".
     */
    public List<String> getAlerts() {
        return new ArrayList<String>(alerts);
    }

    /** How many reset frames the watch obeyed. */
    public int getResetCount() {
        return resetCount;
    }

    // ------------------------------------------------------------------ radio

    private final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            if (!installed) {
                return;
            }
            if (link != null && !link.isUp()) {
                // The app closed its BluetoothGatt; the watch is free again.
                linkDown();
            }
            if (link == null) {
                ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
                for (BluetoothAdapter.LeScanCallback callback
                        : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowAdapter.getLeScanCallbacks())) {
                    callback.onLeScan(device, -60, advertisement());
                }
            }
            handler.postDelayed(this, ADVERTISE_INTERVAL_MS);
        }
    };

    /** Advertising data: flags, then the complete local name. */
    private byte[] advertisement() {
        byte[] nameBytes = name.getBytes(Charset.forName("US-ASCII"));
        byte[] record = new byte[5 + nameBytes.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (nameBytes.length + 1);
        record[4] = 0x09;
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        return record;
    }

    /** Called inside the app's connectGatt: sets up the watch's side of the new link. */
    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        final Link newLink = new Link(gatt, shadowGatt.getGattCallback(), write, notify);
        shadowGatt.setGattCallback(new Tap(newLink));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                accept(newLink);
            }
        }, CONNECT_DELAY_MS);
    }

    private void accept(Link newLink) {
        if (!installed || newLink.shadowGatt.isClosed()) {
            return;
        }
        if (link != null) {
            linkDown();
        }
        link = newLink;
        newLink.shadowGatt.notifyConnection(address);
    }

    private void linkDown() {
        link = null;
        outgoing.clear();
        pumping = false;
        handler.removeCallbacks(pump);
    }

    /**
     * Sits in front of the app's callback on one link: passes every event on, and takes the
     * packets written to the command characteristic and the notification switch.
     */
    private class Tap extends BluetoothGattCallback {
        private final Link tapLink;
        private final BluetoothGattCallback app;

        Tap(Link tapLink) {
            this.tapLink = tapLink;
            this.app = tapLink.app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (link == tapLink) {
                            linkDown();
                        }
                    }
                });
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            byte[] value = characteristic.getValue();
            if (characteristic == tapLink.write && value != null) {
                final byte[] packet = value.clone();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        receivePacket(tapLink, packet);
                    }
                });
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
            byte[] value = descriptor.getValue();
            if (CLIENT_CONFIG_UUID.equals(descriptor.getUuid()) && descriptor.getCharacteristic() == tapLink.notify) {
                tapLink.notifying = value != null && value.length > 0 && (value[0] & 0x01) != 0;
            }
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            app.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value,
                int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            app.onCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            app.onDescriptorRead(gatt, descriptor, status, value);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            app.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            app.onServiceChanged(gatt);
        }
    }

    private void receivePacket(Link from, byte[] packet) {
        if (from != link || packet.length == 0) {
            return;
        }
        receivedPackets.add(packet);
        if (from.rx.size() == 0 && packet[0] != HEAD) {
            // Not the start of a frame: nothing the watch understands.
            return;
        }
        from.rx.write(packet, 0, packet.length);
        if (packet[packet.length - 1] == END) {
            byte[] frame = from.rx.toByteArray();
            from.rx.reset();
            receivedFrames.add(frame);
            if (answering && frame.length >= 3) {
                List<byte[]> replies = new ArrayList<byte[]>();
                obey(frame, replies);
                for (byte[] reply : replies) {
                    for (int i = 0; i < reply.length; i += PACKET_SIZE) {
                        outgoing.add(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + PACKET_SIZE)));
                    }
                }
                if (!outgoing.isEmpty() && !pumping) {
                    pumping = true;
                    handler.postDelayed(pump, REPLY_DELAY_MS);
                }
            }
        }
    }

    /** Sends the queued reply packets one notification at a time. */
    private final Runnable pump = new Runnable() {
        @Override
        public void run() {
            byte[] packet = outgoing.poll();
            if (packet != null) {
                notifyApp(packet);
            }
            if (outgoing.isEmpty()) {
                pumping = false;
            } else {
                handler.postDelayed(this, NOTIFY_INTERVAL_MS);
            }
        }
    };

    @SuppressWarnings("deprecation")
    private void notifyApp(byte[] packet) {
        Link to = link;
        if (to == null || !to.isUp() || !to.notifying) {
            return;
        }
        // As Android does: the value goes into the characteristic and, from Android 13, with the call.
        to.notify.setValue(packet);
        if (Build.VERSION.SDK_INT >= 33) {
            to.app.onCharacteristicChanged(to.gatt, to.notify, packet.clone());
        } else {
            to.app.onCharacteristicChanged(to.gatt, to.notify);
        }
    }

    // ------------------------------------------------------------------ protocol

    private static byte[] ack(int command, int status) {
        return new byte[]{HEAD, 0x01, 0x01, (byte) command, (byte) status, END};
    }

    private static void putInt(byte[] frame, int offset, long value) {
        frame[offset] = (byte) value;
        frame[offset + 1] = (byte) (value >> 8);
        frame[offset + 2] = (byte) (value >> 16);
        frame[offset + 3] = (byte) (value >> 24);
    }

    private static int u8(byte b) {
        return b & 0xff;
    }

    private static int u16(byte[] frame, int offset) {
        return u8(frame[offset]) | u8(frame[offset + 1]) << 8;
    }

    private static int u32(byte[] frame, int offset) {
        return u16(frame, offset) | u16(frame, offset + 2) << 16;
    }

    private static byte[] textFrame(int code, String text) {
        byte[] bytes = text.getBytes(Charset.forName("US-ASCII"));
        byte[] frame = new byte[bytes.length + 4];
        frame[0] = HEAD;
        frame[1] = 0x01;
        frame[2] = (byte) code;
        System.arraycopy(bytes, 0, frame, 3, bytes.length);
        frame[frame.length - 1] = END;
        return frame;
    }

    /** Carries out one frame and adds the watch's replies. */
    private void obey(byte[] f, List<byte[]> replies) {
        int command = u8(f[2]);
        int length = f.length;
        int sub = length > 4 ? u8(f[3]) : -1;
        switch (command) {
            case 0x02:
                if (length == 5 && sub == 0x03) {
                    replies.add(new byte[]{HEAD, 0x01, 0x06, (byte) firmwareMain, (byte) firmwareSub, END});
                    replies.add(textFrame(0x04, serialNumber));
                    return;
                }
                break;
            case 0x03:
                if (length == 5 && sub == 0x01) {
                    replies.add(textFrame(0x08, hardwareVersion));
                    return;
                }
                break;
            case 0x08:
                if (length == 5) {
                    byte[] summary = new byte[20];
                    summary[0] = HEAD;
                    summary[1] = 0x01;
                    summary[2] = 0x0a;
                    putInt(summary, 3, dayEnergy);
                    putInt(summary, 7, dayCalories);
                    putInt(summary, 11, daySteps);
                    putInt(summary, 15, stepGoal);
                    summary[19] = END;
                    replies.add(summary);
                    return;
                }
                break;
            case 0x15:
                if (length == 5 && sub == 0x01) {
                    replies.add(new byte[]{HEAD, 0x01, 0x00, (byte) Integer.parseInt(Integer.toString(batteryLevel), 16), END});
                    return;
                }
                if (length == 5 && sub == 0x02) {
                    replies.add(new byte[]{HEAD, 0x01, 0x0b, (byte) sex, (byte) birthYear, (byte) (birthYear >> 8),
                            (byte) birthMonth, (byte) birthDay, (byte) heightCm, (byte) weight, (byte) (weight >> 8), END});
                    return;
                }
                break;
            case 0x0d:
                if (length == 5) {
                    byte[] count = new byte[]{HEAD, 0x01, 0x0d, 0, 0, 0, 0, END};
                    putInt(count, 3, sportRecords.size());
                    replies.add(count);
                    return;
                }
                break;
            case 0x12:
                if (length == 5) {
                    byte[] count = new byte[]{HEAD, 0x01, 0x15, 0, 0, 0, 0, END};
                    putInt(count, 3, sleepRecords.size());
                    replies.add(count);
                    return;
                }
                break;
            case 0x04:
                if (length == 5) {
                    for (int i = 0; i < sportRecords.size(); i++) {
                        SportRecord r = sportRecords.get(i);
                        byte[] record = new byte[23];
                        record[0] = HEAD;
                        record[1] = 0x01;
                        record[2] = 0x04;
                        record[3] = (byte) (i < sportRecords.size() - 1 ? 0x80 : 0x00);
                        putInt(record, 4, r.time);
                        putInt(record, 8, r.steps);
                        putInt(record, 12, r.calories);
                        putInt(record, 16, r.seconds);
                        record[22] = END;
                        replies.add(record);
                    }
                    replies.add(ack(0x04, sportRecords.isEmpty() ? 0x04 : 0x00));
                    return;
                }
                break;
            case 0x16:
                if (length == 5) {
                    for (int i = 0; i < sleepRecords.size(); i++) {
                        SleepRecord r = sleepRecords.get(i);
                        byte[] record = new byte[]{HEAD, 0x01, 0x13, 0, 0, 0, 0, 0, END};
                        record[3] = (byte) (r.type | (i < sleepRecords.size() - 1 ? 0x80 : 0x00));
                        putInt(record, 4, r.time);
                        replies.add(record);
                    }
                    replies.add(ack(0x16, 0x00));
                    return;
                }
                break;
            case 0x45:
                if (length == 5) {
                    for (int i = 0; i < heartRecords.size(); i++) {
                        HeartRecord r = heartRecords.get(i);
                        byte[] record = new byte[]{HEAD, 0x01, 0x30, 0, 0, 0, 0, 0, 0, 0, 0, END};
                        record[3] = (byte) (r.mode | (i < heartRecords.size() - 1 ? 0x80 : 0x00));
                        putInt(record, 4, r.time);
                        record[8] = (byte) r.bpm;
                        record[9] = (byte) r.index;
                        record[10] = (byte) (r.index >> 8);
                        replies.add(record);
                    }
                    if (heartRecords.isEmpty()) {
                        replies.add(ack(0x45, 0x00));
                    }
                    return;
                }
                break;
            case 0x17:
                if (length == 5) {
                    if (sub == 0x01) {
                        sportRecords.clear();
                    } else if (sub == 0x02) {
                        sleepRecords.clear();
                    }
                }
                // the 20-byte form carries the step-target segments (kept in the frame log)
                break;
            case 0x20:
                if (length == 8) {
                    if (sub == 0x80) {
                        replies.add(new byte[]{HEAD, 0x01, 0x1e, (byte) (sleeping ? 1 : 0), 0, 0, 0, END});
                        return;
                    } else if (sub == 0x20) {
                        if (sleeping) {
                            replies.add(new byte[]{HEAD, 0x01, 0x1b, 0x01, END});
                            return;
                        }
                        sleeping = true;
                    } else if (sub == 0x40) {
                        sleeping = false;
                    } else {
                        for (int i = 0; i < 4; i++) {
                            sleepWindow[i] = u8(f[3 + i]);
                        }
                    }
                }
                break;
            case 0x0e:
                if (length == 11) {
                    clock = String.format("%04d-%02d-%02d %02d:%02d:%02d", u16(f, 3), u8(f[5]), u8(f[6]), u8(f[7]),
                            u8(f[8]), u8(f[9]));
                }
                break;
            case 0x07: // person data as SynBaseInfoActivity sends it
            case 0x0b:
                if (length == 12) {
                    sex = u8(f[3]);
                    birthYear = u16(f, 4);
                    birthMonth = u8(f[6]);
                    birthDay = u8(f[7]);
                    heightCm = u8(f[8]);
                    weight = u16(f, 9);
                }
                break;
            case 0x1e:
                if (length == 9) {
                    int value = u32(f, 4);
                    if (sub == 0) {
                        stepGoal = value;
                    } else if (sub == 1) {
                        calorieGoal = value;
                    } else if (sub == 2) {
                        distanceGoal = value;
                    } else if (sub == 3) {
                        activeMinutesGoal = value;
                    }
                }
                break;
            case 0x21:
                if (length == 8) {
                    notificationMask = sub;
                }
                break;
            case 0x22:
                if (length == 13) {
                    inactivity = new int[]{u8(f[4]), u8(f[5]), u8(f[6]), u8(f[7]), u8(f[8]), u8(f[9])};
                    replies.add(ack(0x22, 0x00));
                    replies.add(ack(0x43, 0x00));
                    return;
                }
                break;
            case 0x33:
                brightness = sub;
                replies.add(ack(0x37, 0x00));
                return;
            case 0x1a:
                displayFlags = sub;
                break;
            case 0x32:
                vibration = sub;
                break;
            case 0x2e:
                volume = sub;
                break;
            case 0x44:
                heartRateTrackFrequency = sub;
                break;
            case 0x50:
                callAlertMode = sub;
                break;
            case 0x05:
                if (length == 29) {
                    obeyReminders(f, sub, replies);
                }
                break;
            case 0x0a:
                resetCount++;
                sportRecords.clear();
                sleepRecords.clear();
                heartRecords.clear();
                reminders.clear();
                daySteps = 0;
                dayCalories = 0;
                dayEnergy = 0;
                break;
            case 0x1d:
                if (length == 7) {
                    alerts.add("count:" + u8(f[3]) + ":" + u8(f[4]) + ":" + u8(f[5]));
                }
                break;
            case 0x2a:
                takeSms(Arrays.copyOfRange(f, 4, length - 1));
                break;
            case 0x28:
                alerts.add("missed-call:" + new String(f, 4, length - 5, Charset.defaultCharset()));
                break;
            case 0x1c:
                alerts.add("incoming-call:" + new String(f, 4, length - 5, Charset.defaultCharset()));
                break;
            default:
                break;
        }
        replies.add(ack(command, 0x00));
    }

    /** 29-byte reminder frames: 05 sub, reminder at 4-7 (type hh mm week), new one at 24-27 for modify. */
    private void obeyReminders(byte[] f, int sub, List<byte[]> replies) {
        Reminder first = new Reminder(u8(f[4]), u8(f[5]), u8(f[6]), u8(f[7]));
        if (sub == 0x00) {
            reminders.add(first);
        } else if (sub == 0x01) {
            Reminder second = new Reminder(u8(f[24]), u8(f[25]), u8(f[26]), u8(f[27]));
            for (int i = 0; i < reminders.size(); i++) {
                if (reminders.get(i).same(first)) {
                    reminders.set(i, second);
                    return;
                }
            }
            reminders.add(second);
        } else if (sub == 0x02) {
            for (int i = 0; i < reminders.size(); i++) {
                if (reminders.get(i).same(first)) {
                    reminders.remove(i);
                    break;
                }
            }
        } else if (sub == 0x03) {
            reminders.clear();
        } else if (sub == 0x04) {
            for (Reminder r : reminders) {
                replies.add(new byte[]{HEAD, 0x01, 0x0c, (byte) r.type, (byte) r.hour, (byte) r.minute, (byte) r.week, END});
            }
        }
    }

    /**
     * SMS frames (2A): the name, the body after 20 02 3A, the time after 20 03 3A; a watch of
     * another family gets name and body in one frame, split at 20 02 3A.
     */
    private void takeSms(byte[] payload) {
        if (payload.length >= 3 && payload[0] == 0x20 && payload[1] == 0x03 && payload[2] == 0x3a) {
            if (payload.length >= 10) {
                alerts.add(String.format("sms-time:%04d-%02d-%02d %02d:%02d:%02d", u16(payload, 3), u8(payload[5]),
                        u8(payload[6]), u8(payload[7]), u8(payload[8]), u8(payload[9])));
            }
            return;
        }
        int split = -1;
        for (int i = 0; i + 2 < payload.length; i++) {
            if (payload[i] == 0x20 && payload[i + 1] == 0x02 && payload[i + 2] == 0x3a) {
                split = i;
                break;
            }
        }
        if (split < 0) {
            alerts.add("sms-name:" + new String(payload, Charset.defaultCharset()));
            return;
        }
        if (split > 0) {
            alerts.add("sms-name:" + new String(payload, 0, split, Charset.defaultCharset()));
        }
        alerts.add("sms-body:" + new String(payload, split + 3, payload.length - split - 3, Charset.defaultCharset()));
    }
}
