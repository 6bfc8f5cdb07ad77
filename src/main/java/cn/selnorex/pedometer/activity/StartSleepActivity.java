/*
 * Drives a sleep screen that puts a paired pedometer into sleep mode when it opens, shows the time
 * slept and wakes the device when the awake button is pressed. onCreate sets the order to sleep,
 * binds BluetoothLeService and registers a broadcast receiver. Once the service connects, it
 * reconnects to the stored MAC address. The services-discovered broadcast sends the current order,
 * and the first data broadcast is parsed into a message for mhander. That handler updates the
 * dialog, the stored sleep start time and the elapsed-time timer. Every request starts a 15 s
 * timeout message that is tagged with a random code so that only the latest request can report
 * failure.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtilNew;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;

import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;

import com.prilavik.w03.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 开始睡眠activity
 */
public class StartSleepActivity extends Activity {

    /**
     * TAG
     */
    private final String TAG = getClass().getName();
    private TextView tv_title;
    private ImageButton btn_left;
    /**
     * 睡眠时间
     */
    private TextView sleep_hour,sleep_min;
    /**
     * Set in onServiceConnected and cleared on disconnect or in unBindLeService; null until the
     * binding completes.
     */
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;
    /**
     * Set before bindService is called; mhander drops every message while this is false, so
     * delayed messages that arrive after unBindLeService do nothing.
     */
    private boolean mIsBind = false;
    //计时器
    private long recLen = 0;
    /**
     * 1 means sleep and 2 means wake; it selects both the command bytes sent and how mhander
     * reacts to the device's reply.
     */
    private int orderType = 0;
    /**
     * Keeps the timer from touching the labels until the device has confirmed sleep mode and
     * lastSleepTimeStamp is valid.
     */
    private boolean isNeedAddTime = false;
    private ProgressDialog mProgressDialog = null;
    /**
     * Sleep start in epoch milliseconds, persisted under LAST_SLEEP_TIME_KEY so a later "already
     * in sleep" reply can resume the count.
     */
    private long lastSleepTimeStamp = 0L;

    /** 最大同步超时时间：15s **/
    final private static long MAXSYNTIME = 15000;
    /**
     * Message codes for mhander: the timeout is posted by showProgressDiag, and the other two are
     * posted by parseBytesArray.
     */
    final int SynSleepTIMEOUT = 37429;
    final int SynSleepOK = 37430;
    final int SynSleepAlreadyIN = 37431;
    private Timer timer = null;
    /**
     * Reset by each showProgressDiag and set by any recognised reply; it stops a pending timeout
     * from showing the failure dialog.
     */
    private boolean isAlreadyReturn = false;
    /**
     * While false, the receiver ignores all broadcasts. It is cleared on the first data packet, so
     * later packets are ignored until the next request sets it again.
     */
    private boolean isNeedRespond = true;
    private Random rand = null;
    /**
     * Tag of the newest timeout message. If the screen opens with code A and awake is pressed 10 s
     * later with code B, A's timeout at 15 s fails the arg1 check and is ignored.
     */
    private int randomcode = 0;
    /**
     * Static flag that other classes can read; it is true from onCreate until onDestroy.
     */
    public static boolean isInSleepMode = false;
    private Handler mhander = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startsleep_view);
        StartSleepActivity.isInSleepMode = true;
        findView();
        init();
        rand = new Random();
        // Runs on the main thread, so all dialog, preference and state changes from device replies
        // happen there.
        mhander = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (mIsBind) {
                    Log.d(TAG, "msg.what:" + msg.what);
                    switch (msg.what) {
                        case SynSleepTIMEOUT:
                            Log.d(TAG, "SynSleepTimeout");
                            // Both checks must pass: the timeout must belong to the latest
                            // request, and no reply can have arrived since that request.
                            if (msg.arg1 == randomcode && !isAlreadyReturn) {
                                // 同步失败，弹窗.关闭进度条
                                closeProgressDiag();
                                DialogUtilNew.displayConfirm(StartSleepActivity.this, getString(R.string.setting_failed),
                                        getString(R.string.ok), true, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // After a failed sleep request the screen closes;
                                                // after a failed wake request it stays so the user
                                                // can retry.
                                                if (orderType == 1) {
                                                    finish();
                                                }
                                            }
                                        });
                            }
                            break;
                        case SynSleepOK:
                            // 装备返回的设置成功
                            Log.d(TAG, "startsleepstatus:synokordertype:" + orderType);
                            isAlreadyReturn = true;
                            if (orderType == 1) {
                                closeProgressDiag();
                                // Marks the moment the device accepted sleep mode as the start,
                                // and saves it so a reopened screen can continue counting.
                                isNeedAddTime = true;
                                lastSleepTimeStamp = System.currentTimeMillis();
                                ConfigHelper.setSharePref(PublicData.appContext2, "setting",
                                        "LAST_SLEEP_TIME_KEY", lastSleepTimeStamp);
                            } else if (orderType == 2) {
                                // Clears the stored start time so the next session does not resume
                                // an old count; the screen closes 4 s later.
                                ConfigHelper.setSharePref(PublicData.appContext2, "setting",
                                        "LAST_SLEEP_TIME_KEY", 0);
                                mhander.postDelayed(new Runnable() {
                                    public void run() {
                                        finish();
                                    }
                                }, 4000);
                            }
                            break;
                        case SynSleepAlreadyIN:
                            Log.d(TAG, "startsleepstatus:synalreadyinordertype:" + orderType);
                            isAlreadyReturn = true;
                            if (orderType == 1) {
                                closeProgressDiag();
                                isNeedAddTime = true;
                                try {
                                    // The device was already asleep, so the count resumes from the
                                    // saved start. A missing or unreadable value falls back to
                                    // now, which restarts the count at 0.
                                    lastSleepTimeStamp = (Long) ConfigHelper.getSharePref(PublicData.appContext2,
                                            "setting", "LAST_SLEEP_TIME_KEY", ConfigHelper.DATA_LONG);
                                } catch (Exception e) {
                                    lastSleepTimeStamp = 0;
                                }
                                if (lastSleepTimeStamp <= 0) {
                                    lastSleepTimeStamp = System.currentTimeMillis();
                                }
                            } else if (orderType == 2) {
                                ConfigHelper.setSharePref(PublicData.appContext2, "setting",
                                        "LAST_SLEEP_TIME_KEY", 0);
                                mhander.postDelayed(new Runnable() {
                                    public void run() {
                                        finish();
                                    }
                                }, 4000);
                            }
                            break;
                    }
                }
            }
        };
        setListeners();
        bindLeService();
        timer = new Timer();
        // Every 2 s after an initial 2 s delay, the elapsed time is recomputed on the UI thread;
        // the timer thread itself never touches views.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isNeedAddTime) {
                    try {
                        StartSleepActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // Elapsed seconds since the start. For example, 3725 s gives hour
                                // 3725/3600 = 1 and min 3725/60 = 62, 62 % 60 = 2.
                                recLen = Math.abs(System.currentTimeMillis() - lastSleepTimeStamp) / 1000L;
                                int hour = (int) (recLen) / 3600;
                                int min = (int) (recLen) / 60 % 60;
                                sleep_hour.setText(hour + "");
                                sleep_min.setText(min + "");
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }
        }, 2000, 2000);
        // Arms the 15 s timeout and the spinner for the initial sleep order that bindLeService set
        // up.
        showProgressDiag();
    }

    private void showProgressDiag() {
        isAlreadyReturn = false;
        Message msg = Message.obtain();
        // A fresh random tag per request makes any earlier pending timeout stale.
        randomcode = rand.nextInt();
        msg.arg1 = randomcode;
        msg.what = SynSleepTIMEOUT;
        mhander.sendMessageDelayed(msg, MAXSYNTIME);
        if (mProgressDialog == null) {
            // The dialog is created once and reused. Back can cancel it, but a touch outside
            // cannot.
            mProgressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true, true);
        } else
            mProgressDialog.show();
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    private void closeProgressDiag() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    private void findView() {
        tv_title = (TextView) findViewById(R.id.title);
        btn_left = (ImageButton) findViewById(R.id.btn_left);
        sleep_hour = (TextView) findViewById(R.id.sleep_hour);
        sleep_min = (TextView) findViewById(R.id.sleep_min);
    }

    public void init() {
        tv_title.setText(getString(R.string.sleep));
    }

    private void bindLeService() {
        // The order must be set before binding, because the first services-discovered broadcast
        // sends whatever orderType holds.
        orderType = 1;
        mIsBind = true;
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
    }

    private void unBindLeService() {
        if (mIsBind) {
            // Releases the binding and the receiver, then closes the service's connection; the
            // mIsBind check stops a second call from unbinding twice.
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }
            mBluetoothLeService = null;
            mIsBind = false;
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // Clears the service's NeedSynTime flag before connecting; the connect call receives
            // this activity as its context.
            BluetoothLeService.NeedSynTime = false;
            mDeviceAddress = (String) ConfigHelper.getSharePref(StartSleepActivity.this,
                    "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
            // Automatically connects to the device upon successful start-up
            // initialization.
            isNeedRespond = true;
            // Sets isNeedRespond first, so the broadcasts from this connection are handled.
            mBluetoothLeService.connect(mDeviceAddress, StartSleepActivity.this, true);
            Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "<<===>>onServiceDisconnected");
            mBluetoothLeService = null;
        }
    };
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action + "isNeedRepond:" + isNeedRespond);
            // Broadcasts are also skipped while SynBlueToothDataService is in auto-sync mode, so
            // both users of the shared service do not act on the same data.
            if (!isNeedRespond || SynBlueToothDataService.isInAutoSynMode) {
                Log.d(TAG, "isNeedRespond ||  SynBlueToothDataService.isInAutoSynMode : True");
                return;
            }
            if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {

            } else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_TIMEOUT".equals(action)) {
            } else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
            } else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // A command is sent only after service discovery, because before that the device
                // cannot receive writes.
                BluetoothLeService.SendTimeOut = false;
                sendOrderToDevice(orderType);

            } else if ("cn.l28h.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
                // Only the first data packet after a request is parsed; every later one is dropped
                // until a new request sets the flag again.
                isNeedRespond = false;
                byte[] b = intent.getByteArrayExtra("cn.l28h.selnorex.pedometer.service.EXTRA_DATA");
                Logger.e(TAG, "获取到的数据：" + NumberUtils.bytes2HexString(b));
                Log.d(TAG, "<<==data length is " + b.length);
                parseBytesArray(b);

            }
        }
    };

    private void sendOrderToDevice(int orderType) {
        if (mBluetoothLeService != null) {
            byte[] b = null;
            switch (orderType) {
                case 1:// 睡觉
                    b = new byte[]{(byte) 0x6E, 0x01, 0x20, 0x20, 0x00, 0x00, 0x00, (byte) 0x8F};
                    break;
                case 2:// 唤醒
                    b = new byte[]{(byte) 0x6E, 0x01, 0x20, 0x40, 0x00, 0x00, 0x00, (byte) 0x8F};
                    break;
                default:
                    break;
            }
            // The command is written only when the service is bound; otherwise the request
            // silently waits for its timeout.
            mBluetoothLeService.sendDataToPedometer(b);
            Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(b));
        }
    }

    private void parseBytesArray(byte[] b) {
        // A six-byte reply that matches at positions 0, 1, 3 and 5 counts as accepted. A five-byte
        // reply that matches at positions 0, 1, 2 and 4 counts as already in sleep mode. Any other
        // reply is dropped, which leaves isAlreadyReturn false so the pending timeout can show the
        // failure dialog.
        if (b.length == 6 && b[0] == 0x6E && b[1] == 0x01 && b[3] == 0x20 && b[5] == (byte) 0x8F) {
            mhander.sendEmptyMessage(SynSleepOK);
            Log.d(TAG, "set sucessful");
        } else if (b.length == 5 && b[0] == 0x6E && b[1] == 0x01 && b[2] == (byte) 0x1B && b[4] == (byte) 0x8F) {
            Log.d(TAG, "set sucessful,already in sleep Mode");
            mhander.sendEmptyMessage(SynSleepAlreadyIN);

        }
    }

    @Override
    protected void onDestroy() {
        // The flag is cleared first. The timer is cancelled so no further runOnUiThread updates
        // are queued, and the service is unbound last.
        StartSleepActivity.isInSleepMode = false;
        super.onDestroy();
        timer.cancel();
        timer = null;
        isNeedRespond = false;

        unBindLeService();
    }

    /**
     * The progress dialog and a new timeout are started before any check, so even when Bluetooth
     * is off or unsupported, the failure dialog appears after 15 s.
     */
    public void btn_awake_clicked(View view) {
        showProgressDiag();
        System.out.println("onclick awake btn");
        orderType = 2;
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(StartSleepActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
        } else if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
        } else {
            // If already connected, the wake command is sent at once. Otherwise the device is
            // reconnected, and the services-discovered broadcast sends order 2.
            if (BluetoothLeService.isConnected) {
                isNeedRespond = true;
                sendOrderToDevice(orderType);
            } else {
                isNeedRespond = true;
                mDeviceAddress = (String) ConfigHelper.getSharePref(StartSleepActivity.this,
                        "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
                mBluetoothLeService.connect(mDeviceAddress, StartSleepActivity.this, true);
            }
        }
    }

    public void setListeners() {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void btn_return_clicked(View view) {
        finish();
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
        }
    };
    private Handler handler = new Handler();

    /**
     * Back closes the screen directly; onDestroy then unbinds and stops the timer.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            ret = false;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }


}
