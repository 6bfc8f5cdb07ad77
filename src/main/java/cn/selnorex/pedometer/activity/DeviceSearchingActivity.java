/*
 * Runs the screen that finds a nearby BLE pedometer, binds it to the user's account on a server
 * and pushes the user's settings to it. A scan fills up to four device rows. Tapping a row
 * connects through the bound BluetoothLeService, whose broadcasts reach mGattUpdateReceiver;
 * parseBytesArray reads each byte response and picks the next command, which sendOrderToDevice
 * writes. The bind-check, firmware-check and bind requests run on worker threads and report
 * through mHandler, which updates the UI and stores the binding. The shared orderType, the flag
 * fields and the randomCode timeout token tie these paths together, so they are reset before each
 * scan or bind attempt.
 */
package cn.selnorex.pedometer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.DialogUtilNew;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;

import cn.selnorex.pedometer.Contact.ConstantURL;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.DBService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;

import com.prilavik.w03.R;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * search device and binding
 */
@SuppressWarnings("unused")
public class DeviceSearchingActivity extends Activity
{

    private final static String TAG = "DeviceSearchingActivity";

    /**
     * Delay before the BINDTIMEOUT message fires after a device row is tapped; 60 * 1000 ms gives
     * the whole bind sequence 60 s.
     */
    private static final long BIND_PERIOD = 60 * 1000;// Bind Timeout 60S
    /**
     * Delay for the SCANLISTTIMEOUT message posted when a scan starts; after 10 s the scan stops
     * if no device has been picked.
     */
    private static final long SCAN_DEVLIST_PERIOD = 10 * 1000;// scan timeout

    /**
     * Source of the randomCode tokens; it is created in onCreate.
     */
    private Random rand;
    /**
     * Token copied into arg1 of each delayed timeout message. mHandler acts on a timeout only
     * while its arg1 still equals this value, so a new scan or bind, which draws a new token,
     * disarms any timeout left over from an earlier one.
     */
    private int randomCode;

    /**
     * Counts goal acknowledgements in parseBytesArray: 0 until the step goal is confirmed, then 1,
     * 2 and 3 as the step, calorie and distance goals are confirmed. A new bind resets it to 0.
     */
    private int setGoal = 0;
    /**
     * BluetoothAdapter
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True once binding has succeeded. btn_next_clicked then leaves the screen instead of
     * searching, and the bind timeout shows the failure page only while this is false.
     */
    private boolean IsFindDevice = false;
    /**
     * boolean
     */
    private boolean mScanning;
    /**
     * Handler
     */
    private Handler mHandler;
    /**
     * Request code for the system enable-Bluetooth prompt opened from btn_next_clicked.
     */
    private static final int REQUEST_ENABLE_BT = 2111;
    /**
     * deviceAddr，
     */
    private String mDeviceAddress;

    /**
     * Shared progress dialog, reassigned for each search or bind and closed through
     * closeProgressDiag, which checks for null.
     */
    private ProgressDialog mProgressDialog = null;

    private Button btn_next = null;
    /**
     * UI
     */
    private LinearLayout ll_pair, ll_l30d_call, ll_l30d_tap, ll_l30d_done;
    private ImageView iv_l30d_call;
    private TextView tv_l30d_call;
    private FrameLayout layout_devlist;
    private TextView tv_tip, tv_result, tv_info, tv_select;
    private TextView tv_dev1, tv_dev2, tv_dev3, tv_dev4;
    private ImageView img_result;
    private ImageView imageview_pedometer;

    /**
     * Message codes for mHandler, posted from the worker Runnables or as delayed timeouts. The
     * negative codes and the codes 2 and 3 that the Runnables send match no case here, so they
     * fall into the default branch of handleMessage.
     */
    private final static int BindingSuccess = 0x0B03;
    private final static int Alreadybinding_FAIL = 0x0B04;
    private final static int SameTypeBinding_FAIL = 0x0B05;
    private final static int NetWorkError = 0x0B06;
    private final static int BINDTIMEOUT = 0x0B07;
    private final static int SCANLISTTIMEOUT = 0x0B08;
    private final static int ContinueBinding = 0x0B17;
    /**
     * Request code for UpdateFirmware; onActivityResult resumes binding when that activity returns
     * RESULT_CANCELED.
     */
    private static final int SHOW_UPDATE_RETURN = 59876;

    /**
     * Set true when a bind outcome is handled and false when a new search starts.
     */
    private boolean DisMissH1 = false;
    /**
     * Sn
     */
    private String Sn = "";
    /**
     * Text decoded from bytes 3..22 of a 24-byte hardware-version response.
     */
    private String hardWareVersion = "";
    /**
     * Index of the command in flight, passed to sendOrderToDevice. parseBytesArray advances it on
     * each acknowledgement, and the reconnect and timeout paths resend it. Automatic reconnects
     * only happen while it is 8 or less, so orders 9, 16, 17 and 18 are not retried.
     */
    private int orderType = 0;
    /**
     * Reset to 0 on each reconnect and set to 1 when the serial number arrives; parseBytesArray
     * handles the value 100 separately on a general acknowledgement.
     */
    private int retValue = 0;
    /**
     * Number of automatic reconnects or resends in the current attempt. Retries stop once it
     * reaches 50, and it is reset when a scan or bind starts.
     */
    private int reconnectCount = 0;

    /**
     * True once a reconnect has happened; when services are discovered again, the current
     * orderType is kept instead of restarting at 0.
     */
    private boolean reconnectFlag = false;

    /**
     * True once a bind outcome or error has been handled, or after any resume except the first.
     * Neither timeout case does anything while it is true.
     */
    private boolean AlreadyReturn = false;
    /**
     * Gate for parseBytesArray: device responses are ignored unless a connect from this screen is
     * waiting for them.
     */
    private boolean Needresponse = false;

    /**
     * Devices found in the current scan, in discovery order. Index i maps to row tv_dev(i+1), and
     * a device after the fourth is kept in the list but never shown.
     */
    private List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();

    private int pair_l30d_step = 0;
    /**
     * Service instance obtained in mServiceConnection; null until the binding completes and again
     * after onDestroy.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * True between bindLeService and onDestroy. handleMessage drops every message while it is
     * false, and onDestroy unbinds only when it is true.
     */
    private boolean mIsBind = false;
    /**
     * Makes the first onResume start a search by itself.
     */
    private boolean isFirstCreate = false;
    private DBService dbService;
    /**
     * Allows the firmware update page to be offered once per screen instance.
     */
    public boolean is_showupdatefirm = true;
    /**
     * Firmware version from the device's version response. These fields are static, so they
     * outlive this screen instance. ContinueBinding compares them with the server version, and
     * UploadFwVerRunnable sends them to the server.
     */
    private static int firmWareSubVersion = 0;
    private static int firmWareMainVersion = 0;
    private static int firmWareExtraVersion = 0;
    /**
     * Follows the connected and disconnected broadcasts from the service.
     */
    private boolean mConnected = false;
    /**
     * Set when a connect is started. The next services-discovered broadcast sends a command only
     * while it is true, and clears it.
     */
    private boolean isNeedConnect = false;
    private BluetoothGattService mGattPedometerService;

    /**
     * Performs the HTTP calls. Each Runnable reads httpResponseResult right after its request,
     * from this one shared object.
     */
    private HttpUtil mHttpUtil = null;

    /**
     * Set when binding may go on after the firmware check. On the next services discovery it
     * forces orderType to 2 (person data) and is cleared.
     */
    private boolean CanContinueBind = false;
    /**
     * Blocks the automatic reconnect on disconnect or timeout. It is set after the serial number
     * is read, when the link is closed, and on bind timeout.
     */
    private boolean NotReConnect = false;
    /**
     * Version string from the server, such as "2.4", or empty when the reply could not be used.
     */
    private String serverFWVer = "";

    /**
     * Builds the 11-byte time command from the phone clock: a 0x6e, 0x01 header, then a command
     * byte of 21 for the three listed model names and 14 for the others. Next come the year as low
     * byte then high byte, month, day, hour, minute and second, then a 0x8f trailer. For the year
     * 2014 (0x07DE), bytes 3 and 4 are 0xDE and 0x07.
     */
    private byte[] SynTimeToZefit()
    {
        Calendar calendar = Calendar.getInstance();
        int current_year = calendar.get(Calendar.YEAR);
        byte[] order = new byte[11];
        order[0] = 0x6e;
        order[1] = 1;
        Log.i(TAG, "==>>SynTimeToZefit PublicData.selectDeviceName: " + PublicData.selectDeviceName);
        if (PublicData.selectDeviceName.equals("BASIC") || PublicData.selectDeviceName.equals("TIME") || PublicData.selectDeviceName.equals("ZeFit2 Pulse"))
        {
            order[2] = 21;
        } else
        {
            order[2] = 14;
        }
        order[3] = (byte) (current_year);
        order[4] = (byte) ((current_year) >> 8);
        // Calendar.MONTH counts from 0, so adding 1 sends January as 1.
        order[5] = (byte) (calendar.get(Calendar.MONTH) + 1);
        order[6] = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
        order[7] = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
        order[8] = (byte) (calendar.get(Calendar.MINUTE));
        order[9] = (byte) (calendar.get(Calendar.SECOND));
        order[10] = (byte) 0x8f;
        return order;
    }

    /**
     * Runs on a worker thread once the serial number is read. It posts watchId to the bind-check
     * URL and lets HttpResDataService classify the reply with tag "18". It then forwards the
     * outcome to mHandler. Only result 7789 moves binding forward, by starting the firmware check.
     * Result 0 goes to Alreadybinding_FAIL with the e-mail stored under OTHER_BINDEMAIL_ITEM, and
     * every other value becomes an error message.
     */
    Runnable CheckBindRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Log.d(TAG, "---BindRunnable---");
            String requestUrl = ConstantURL.URL_BIND_CHECK;
            Log.d(TAG, "请求地址：" + requestUrl);
            String method = "post";
            String params = "watchId=" + Sn;
            int httpRespond;
            String strResult;
            // The status returned by httpReq and the body left in httpResponseResult are both
            // handed to commonParse, which reduces them to the single code switched on below.
            httpRespond = mHttpUtil.httpReq(method, requestUrl, params);
            strResult = mHttpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(DeviceSearchingActivity.this
                    .getApplicationContext());
            int result = httpResDataService.commonParse(httpRespond, strResult, "18");
            Log.i(TAG, "CheckBindRunnable: i=" + result);
            Log.i(TAG, "CheckBindRunnable: params=" + params);
            Log.i(TAG, "CheckBindRunnable: result=" + httpResDataService.getResultCode());
            switch (result)
            {
                // These error codes reach the default branch of handleMessage, which ends the
                // attempt and shows a network dialog only when the phone is offline.
                case -4:
                    mHandler.obtainMessage(-4, "IOException!").sendToTarget();
                    break;
                case -3:
                    mHandler.obtainMessage(-3, "ParseException!").sendToTarget();
                    break;
                case -2:
                    mHandler.obtainMessage(-2, "ClientProtocolException!").sendToTarget();
                    break;
                case -1:
                    mHandler.obtainMessage(-1, "SERVER IS NOT RESPOND!").sendToTarget();
                    break;
                case 0:
                    // The stored e-mail travels as msg.obj; the handler only logs it.
                    String mail = (String) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting",
                            "OTHER_BINDEMAIL_ITEM", ConfigHelper.DATA_STRING);
                    Log.e(TAG, "msg=>>" + mail);
                    mHandler.obtainMessage(Alreadybinding_FAIL, mail).sendToTarget();
                    break;
                case 2:
                    mHandler.obtainMessage(2, "ERROR RESPOND INFO!").sendToTarget();
                    break;
                case 3:
                    mHandler.obtainMessage(3, "JSONException!").sendToTarget();
                    break;
                // The firmware check runs on another worker thread, and its result continues the
                // bind through ContinueBinding.
                case 7789:
                    new Thread(CheckNewFirmWare).start();
                    break;
                default:
                    mHandler.obtainMessage(-4, "IOException!").sendToTarget();
                    break;
            }
        }
    };

    /**
     * Reports the device firmware version to the server after a successful bind. The version is
     * main.sub, with sub zero-padded to two digits, so main 2 and sub 5 give "2.05". Success is
     * only logged; failures go to the handler's default branch like those of the other requests.
     */
    Runnable UploadFwVerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Log.d(TAG, "---UploadFwVerRunnable---");
            String requestUrl = ConstantURL.URL_UPLOAD_FWVER;
            Log.d(TAG, "请求地址：" + requestUrl);
            String method = "post";
            // String.format("%02d") pads single-digit sub versions, so sub 5 is sent as "05" and
            // sub 12 as "12".
            String params = "watchId=" + Sn + "&firmwareVersion=" + firmWareMainVersion + "." + String.format("%02d",
                    firmWareSubVersion);
            Log.d(TAG, "UploadFwVerRunnable: params=" + params);
            int httpRespond;
            String strResult;
            httpRespond = mHttpUtil.httpReq(method, requestUrl, params);
            strResult = mHttpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(DeviceSearchingActivity.this
                    .getApplicationContext());
            int result = httpResDataService.commonParse(httpRespond, strResult, "100");
            Log.i(TAG, "------------->>>:" + result);
            switch (result)
            {
                case -4:
                    mHandler.obtainMessage(-4, "IOException!").sendToTarget();
                    break;
                case -3:
                    mHandler.obtainMessage(-3, "ParseException!").sendToTarget();
                    break;
                case -2:
                    mHandler.obtainMessage(-2, "ClientProtocolException!").sendToTarget();
                    break;
                case -1:
                    mHandler.obtainMessage(-1, "SERVER IS NOT RESPOND!").sendToTarget();
                    break;
                case 0:
                    Log.d(TAG, "upload FirmWare Version Sucessful!");
                    break;
                case 2:
                    mHandler.obtainMessage(2, "ERROR RESPOND INFO!").sendToTarget();
                    break;
                case 3:
                    mHandler.obtainMessage(3, "JSONException!").sendToTarget();
                    break;
                default:
                    mHandler.obtainMessage(-4, "IOException!").sendToTarget();
                    break;
            }
        }
    };

    /**
     * Fetches the latest firmware version with a GET and stores it in serverFWVer, which is empty
     * if the reply is unusable. It then posts ContinueBinding whether or not a version was found.
     */
    Runnable CheckNewFirmWare = new Runnable()
    {
        @Override
        public void run()
        {
            Log.d(TAG, "---CheckNewFireWare---");
            String requestUrl = ConstantURL.URL_FIREWARE_CHECK;
            Log.d(TAG, "请求地址：" + requestUrl);
            String strResult;
            mHttpUtil.httpGetReq(requestUrl);
            strResult = mHttpUtil.httpResponseResult;
            serverFWVer = parseServerNewFW(strResult);
            mHandler.obtainMessage(ContinueBinding, "ContinueBind!").sendToTarget();
        }
    };


    /**
     * Last server step, started from parseBytesArray once the final settings command is
     * acknowledged. It registers the serial number to the stored user ID with a fixed watch type,
     * isDefault=1 and today's date as yyyy-MM-dd. Result 0 posts BindingSuccess, 7782 posts
     * Alreadybinding_FAIL with the stored e-mail and 7795 posts SameTypeBinding_FAIL. Any other
     * value becomes an error.
     */
    Runnable BindRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Log.d(TAG, "---BindRunnable---");
            String requestUrl = ConstantURL.URL_BIND_BIND;
            String method = "post";
            String userid = (String) ConfigHelper.getCommonSharePref(DeviceSearchingActivity.this, "setting",
                    "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal = Calendar.getInstance();
            String watchTime = sdf.format(cal.getTime());
            String type = "W03B";

            // The watch type is the same fixed string whichever model name was selected.
            String params = "userId=" + userid + "&watchId=" + Sn + "&watchType=" + type
                    + "&isDefault=1&watchTime=" + watchTime;
            Log.d(TAG, "BindRunnable: 请求地址：url=" + requestUrl);
            Log.d(TAG, "BindRunnable: 请求参数：params=" + params);
            int httpRespond;
            String strResult;
            httpRespond = mHttpUtil.httpReq(method, requestUrl, params);
            strResult = mHttpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(DeviceSearchingActivity.this
                    .getApplicationContext());
            int result = httpResDataService.commonParse(httpRespond, strResult, "4");
            Log.i(TAG, "BindRunnable: httpRespond=" + result);
            Log.d(TAG, "BindRunnable: result=" + httpResDataService.getResultCode());
            switch (result)
            {
                case -4:
                    mHandler.obtainMessage(-4, "IOException!").sendToTarget();
                    break;
                case -3:
                    mHandler.obtainMessage(-3, "ParseException!").sendToTarget();
                    break;
                case -2:
                    mHandler.obtainMessage(-2, "ClientProtocolException!").sendToTarget();
                    break;
                case -1:
                    mHandler.obtainMessage(-1, "SERVER IS NOT RESPOND!").sendToTarget();
                    break;
                case 0:
                    mHandler.obtainMessage(BindingSuccess, "BingOK!").sendToTarget();
                    break;
                case 2:
                    mHandler.obtainMessage(2, "ERROR RESPOND INFO!").sendToTarget();
                    break;
                case 3:
                    mHandler.obtainMessage(3, "JSONException!").sendToTarget();
                    break;
                case 7782:
                    String mail = (String) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting",
                            "OTHER_BINDEMAIL_ITEM", ConfigHelper.DATA_STRING);
                    Log.e(TAG, "msg=>>" + mail);
                    mHandler.obtainMessage(Alreadybinding_FAIL, mail).sendToTarget();
                    break;
                case 7795:
                    mHandler.obtainMessage(SameTypeBinding_FAIL, "").sendToTarget();
                    break;

                default:
                    mHandler.obtainMessage(-4, "IOException!").sendToTarget();
                    break;
            }
        }
    };

    /**
     * Receives the service instance once bindService completes. Until then mBluetoothLeService is
     * null, and the connect calls that check for null are skipped.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            Log.i(TAG, "onServiceConnected()-->" + "mBluetoothLeService=" + mBluetoothLeService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
        }
    };

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Undoes bindLeService only if it ran: it unbinds, unregisters the receiver and closes the
     * service's connection before dropping the reference. Clearing mIsBind turns any handler
     * message still pending into a no-op.
     */
    @Override
    protected void onDestroy()
    {
        if (mIsBind)
        {
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
            if (null != mBluetoothLeService)
            {
                mBluetoothLeService.close();
            }
            mBluetoothLeService = null;
            mIsBind = false;
        }
        super.onDestroy();
    }

    /**
     * Handles the return from UpdateFirmware. When the user cancels it, binding resumes exactly as
     * in the ContinueBinding branch: it reconnects with CanContinueBind set, so services discovery
     * sends the person data command (order 2).
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        Logger.i(TAG, "requestCode=" + requestCode + " resultCode=" + resultCode);
        if (requestCode == SHOW_UPDATE_RETURN && resultCode == RESULT_CANCELED)
        {
            Log.d(TAG, "now show  Confirm Page..");
            CanContinueBind = true;
            orderType = 2;
            isNeedConnect = true;
            NotReConnect = false;
            if (mBluetoothLeService != null)
            {
                // Time sync on connect stays off here; the time command is sent later in the
                // settings sequence as order 3.
                mBluetoothLeService.NeedSynTime = false;
                Needresponse = true;
                mBluetoothLeService.SendTimeOut = true;
                mBluetoothLeService.connect(mDeviceAddress, DeviceSearchingActivity.this, true);

            }
        }

    }

    /**
     * Sets up the views, binds the BLE service, registers its receiver and creates mHandler, which
     * handles every result on the UI thread. The search starts from the first onResume, after all
     * of this is in place.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_searching_view);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dbService = new DBService(this);

        // Sets the service's static last-command timestamp 30 s into the future.
        BluetoothLeService.lastSendCommandTime = System.currentTimeMillis() + 30000;
        bindLeService();
        // Seeded with a constant, so every instance draws the same token sequence from
        // nextInt(20000), values 0..19999.
        rand = new Random(65);
        initView();
        mHttpUtil = new HttpUtil(this);
        isFirstCreate = true;
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        Needresponse = false;
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(final Message msg)
            {
                Log.i(TAG, "===>>msg.what = " + msg.what);
                // Messages that arrive after onDestroy are dropped.
                if (false == mIsBind)
                {
                    return;
                }
                switch (msg.what)
                {
                    // Bind timeout. It acts only if the token matches, no outcome has been handled
                    // yet and the screen is still in bind step 2. It then blocks reconnects, stops
                    // the scan and closes the dialog. It shows the failure page only if binding
                    // has not already succeeded.
                    case BINDTIMEOUT:
                        if (randomCode == msg.arg1 && !AlreadyReturn && curBindStep == 2)
                        {//not already return Bind Result Yet
                            Needresponse = false;
                            NotReConnect = true;
                            mScanning = false;
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                            closeProgressDiag();
                            if (!IsFindDevice)
                            {
                                Set_DisplayStatus(2);
                            }
                        }
                        break;

                    // Scan timeout. If no row was tapped within SCAN_DEVLIST_PERIOD (curBindStep
                    // still 1), the scan stops and the dialog closes, but the rows already found
                    // stay tappable.
                    case SCANLISTTIMEOUT:
                        if (randomCode == msg.arg1 && !AlreadyReturn && curBindStep == 1)
                        {
                            Needresponse = false;
                            mScanning = false;
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                            closeProgressDiag();
                        }
                        break;
                    // Server accepted the bind. The handler releases the BLE link, starts the
                    // firmware version upload and stores the MAC address, serial number and model
                    // name as the current binding. It then deletes today's cached sports data and
                    // the reminder notes, resets the five temporary daily totals to zero and shows
                    // the success page.
                    case BindingSuccess:
                        if (mBluetoothLeService != null)
                        {
                            mBluetoothLeService.close();
                        }

                        new Thread(UploadFwVerRunnable).start();
                        Needresponse = false;
                        AlreadyReturn = true;
                        mScanning = false;
                        Log.i(TAG, "bindok......................");
                        closeProgressDiag();
                        ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "MAC_KEY",
                                mDeviceAddress);
                        ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting",
                                PublicData.CURRENT_BIND_ID_ITEM, Sn);
                        PublicData.BindingPedometer = true;
                        PublicData.bindDeviceName = PublicData.selectDeviceName;
                        ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting",
                                "CURRENT_BIND_DEVICE_ITEM",
                                PublicData.bindDeviceName);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Calendar cal = Calendar.getInstance();
                        String curDay = sdf.format(cal.getTime());
                        // From and to are both today's date, so only today's cached entries are
                        // deleted.
                        dbService.delSportsCacheData(curDay, curDay);
                        Log.d(TAG, "bind  delete today data :" + curDay);
                        IsFindDevice = true;
                        dbService.deleteRemindNotesTableData();
                        ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "TEMP_DAYSTEP", 0);
                        ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "TEMP_DAYDIS", 0f);
                        ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "TEMP_DAYCAL", 0);
                        ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "TEMP_DAYMINS", 0);
                        ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "TEMP_DAYSLEEP", 0f);

                        DisMissH1 = true;
                        Set_DisplayStatus(1);

                        break;
                    // The serial number is already bound. The handler shows a dialog with the
                    // serial number and a button that opens an e-mail draft to support carrying
                    // that number, then shows the failure page.
                    case Alreadybinding_FAIL:
                        if (mBluetoothLeService != null)
                        {
                            mBluetoothLeService.close();
                        }
                        AlreadyReturn = true;
                        Needresponse = false;
                        Log.d(TAG, (String) msg.obj);
                        DisMissH1 = true;
                        closeProgressDiag();
                        AlertDialog.Builder ad = new AlertDialog.Builder(DeviceSearchingActivity.this);
                        ad.setMessage(getString(R.string.ZefitAlreadyBind) + Sn);
                        ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i)
                            {
                            }
                        });
                        ad.setPositiveButton(R.string.contactsupport, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i)
                            {
                                Uri uri = Uri.parse("mailto:support@vendor.example");
                                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                                it.putExtra(Intent.EXTRA_SUBJECT, "[" + getString(R.string.app_name) + " Android APP]Help request");
                                it.putExtra(Intent.EXTRA_TEXT, "DN:" + Sn);
                                Intent.createChooser(it, "Choose Email Client");
                                startActivity(it);
                            }
                        });
                        ad.setTitle(getString(R.string.app_name));
                        ad.setIcon(R.drawable.ic_launcher);
                        ad.show();
                        Set_DisplayStatus(2);
                        break;
                    // The server refused because a device of the same type is already bound; a
                    // confirm dialog and the failure page follow.
                    case SameTypeBinding_FAIL:
                        if (mBluetoothLeService != null)
                        {
                            mBluetoothLeService.close();
                        }
                        AlreadyReturn = true;
                        closeProgressDiag();
                        Needresponse = false;
                        DialogUtilNew.displayConfirm(DeviceSearchingActivity.this, getString(R.string.NotAllowSameTypeBind), getString(R.string.ok), true, null);
                        Set_DisplayStatus(2);
                        break;
                    // Compares the device firmware (main.sub) with the server version. Binding
                    // goes on when the device is not older or when the update page was already
                    // offered; otherwise UpdateFirmware opens once. Device 2.5 against server 2.4
                    // goes on, and so does 3.0 against 2.9 because its main is higher, but 2.3
                    // against 2.4 opens the update page. An empty server version splits into one
                    // element, leaving 0.0, so any non-negative device version goes on.
                    case ContinueBinding:
                        Log.i(TAG, "Continue Bind......................");
                        int serverFWMainVer = 0;
                        int serverFWsubVer = 0;
                        String[] verlist = serverFWVer.split("\\.");
                        if (verlist != null && verlist.length > 1)
                        {
                            serverFWMainVer = Integer.parseInt(verlist[0].trim());
                            serverFWsubVer = Integer.parseInt(verlist[1].trim());
                        }

                        Log.d(TAG, "handleMessage: firmWareMainVersion=" + firmWareMainVersion);
                        Log.d(TAG, "handleMessage: serverFWMainVer=" + serverFWMainVer);

                        if ((((firmWareMainVersion >= serverFWMainVer) && ((firmWareSubVersion >= serverFWsubVer) || firmWareMainVersion > serverFWMainVer)) || !is_showupdatefirm))
                        {
                            CanContinueBind = true;
                            orderType = 2;
                            isNeedConnect = true;
                            NotReConnect = false;
                            if (mBluetoothLeService != null)
                            {
                                mBluetoothLeService.NeedSynTime = false;
                                Needresponse = true;
                                mBluetoothLeService.SendTimeOut = true;
                                mBluetoothLeService.connect(mDeviceAddress, DeviceSearchingActivity.this, true);

                            }
                        } else
                        {
                            Log.d(TAG, "now show  update Page..");
                            // Cleared before launching, so a later ContinueBinding goes straight
                            // on to binding.
                            is_showupdatefirm = false;
                            Intent mIntent = new Intent(DeviceSearchingActivity.this,
                                    cn.selnorex.pedometer.activity.UpdateFirmware.class);
                            startActivityForResult(mIntent, SHOW_UPDATE_RETURN);
                        }
                        break;

                    // Error codes from the Runnables end the attempt. The network error dialog
                    // appears only when the phone has no connection; otherwise msg.obj is only
                    // logged.
                    default:
                        if (mBluetoothLeService != null)
                        {
                            mBluetoothLeService.close();
                        }
                        AlreadyReturn = true;
                        Needresponse = false;
                        closeProgressDiag();
                        Log.d(TAG, (String) msg.obj);
                        if (!mHttpUtil.isNetworkConnected())
                        {
                            DialogUtilNew.displayConfirm(DeviceSearchingActivity.this, getString(R.string
                                    .NetWorkError), getString(R.string.ok), true, null);
                        }
                        mBluetoothLeService.disconnect();
                }
            }
        };

    }

    /**
     * Stops any running scan whenever the screen leaves the foreground; a new scan starts only
     * from btn_next_clicked.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        scanLeDevice(false);
    }

    /**
     * Sets mIsBind before binding so handleMessage accepts messages. The receiver uses the
     * service's own filter, so its GATT broadcasts reach this screen.
     */
    public void bindLeService()
    {
        mIsBind = true;
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
    }

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED:GATT connected to GATT server.
    // ACTION_GATT_DISCONNECTED:GATT disconnected to GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED:GATT server connection, discover GATT service.
    // ACTION_DATA_AVAILABLE:GATT server receives data.
    // ACTION_GATT_TIMEOUT:GATT server disconnect the outtime.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Drives the bind sequence from service broadcasts. A disconnect reconnects, and a
            // timeout resends the current order without reconnecting. Both happen only while
            // orderType is 8 or less, fewer than 50 retries have been made and NotReConnect is
            // clear. Services discovery sends the next order after 1200 ms, and data broadcasts go
            // to parseBytesArray.
            final String action = intent.getAction();
            Logger.i(TAG, "mGattUpdateReceiver.action=" + action);
            if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action))
            {
                mConnected = true;
            } else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action))
            {
                mConnected = false;
                Log.d(TAG, "mGattUpdateReceiver: disconcted  ordertype:" + orderType + "reconnectcount:" +
                        reconnectCount + "  CanContinueBind:" + CanContinueBind);
                //Disconding Process
                if (orderType <= 8 && reconnectCount < 50)
                {
                    // Covers the link being closed after the serial number is read, and a bind
                    // timeout; in both cases no reconnect is attempted.
                    if (NotReConnect)
                    {
                        Log.d(TAG, "mGattUpdateReceiver: Not allow reconnect");
                        return;
                    } else
                    {
                        Log.d(TAG, "mGattUpdateReceiver: reconnect... ordertype:" + orderType);
                        reconnectFlag = true;
                        isNeedConnect = true;
                        retValue = 0;
                        reconnectCount++;
                        // Time sync on connect stays off for orders 1 or lower, the identity
                        // queries, and is turned on for the settings orders after them.
                        if (orderType <= 1)
                        {
                            mBluetoothLeService.NeedSynTime = false;
                        } else
                        {
                            mBluetoothLeService.NeedSynTime = true;
                        }
                        Needresponse = true;
                        mBluetoothLeService.SendTimeOut = true;
                        mBluetoothLeService.connect(mDeviceAddress, DeviceSearchingActivity.this, true);
                    }
                }

            } else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_TIMEOUT".equals(action))
            {
                Log.d(TAG, "Bluetooth TIMEOUT .....");
                // Counts toward the same 50-retry limit as reconnects, and resends the order that
                // was in flight.
                if (orderType <= 8 && reconnectCount < 50)
                {
                    if (NotReConnect)
                    {
                        Log.d(TAG, "Not allow reconnect");
                        return;
                    } else
                    {
                        Log.d(TAG, ">>reconnect... ordertype:" + orderType);
                        reconnectFlag = true;
                        isNeedConnect = true;
                        retValue = 0;
                        reconnectCount++;
                        Log.d(TAG, "mGattUpdateReceiver: orderType=" + orderType);
                        sendOrderToDevice(orderType);
                    }
                }
            } else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
            {
                if (mBluetoothLeService != null)
                {
                    mBluetoothLeService.SendTimeOut = true;
                }
                Log.d(TAG, "DISOVERD:" + reconnectFlag + "ordertype:" + orderType + " isNeedConnect:" + isNeedConnect);
                // Only a connect started by this screen sends a command; clearing the flag stops a
                // later rediscovery from sending again.
                if (isNeedConnect)
                {//if need reconnect ,then this code will make effect
                    isNeedConnect = false;
                    NotReConnect = false;
                    retValue = 0;
                    Log.d(TAG, "reflag:" + reconnectFlag + "ordertype:" + orderType);

                    // After the firmware check, the settings sequence starts at person data (2). A
                    // fresh connect starts at the serial-number query (0), and a reconnect keeps
                    // the order that was in progress.
                    if (CanContinueBind)
                    {
                        orderType = 2;
                        CanContinueBind = false;
                    } else if (!reconnectFlag)
                    {
                        orderType = 0;
                    }
                    // orderType is read when the delayed runnable runs, 1200 ms later, so a change
                    // made in between is what gets sent.
                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Log.d(TAG, "mGattUpdateReceiver: orderType=" + orderType);
                            sendOrderToDevice(orderType);
                        }
                    }, 1200);
                }
            } else if ("cn.l28h.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action))
            {
                // The raw response bytes go unchanged to parseBytesArray, which ignores null.
                byte[] respond = intent.getByteArrayExtra("cn.l28h.selnorex.pedometer.service.EXTRA_DATA");
                Logger.d(TAG, "mGattUpdateReceiver: respond=" + NumberUtils.bytes2HexString(respond));
                parseBytesArray(respond);
            }
        }
    };

    /**
     * @param order instruction
     */
    private void sendOrderToDevice(final int order)
    {
        // Maps an order index to a command frame and writes it through the service; nothing is
        // sent while the service reference is null. The three listed model names use different
        // command bytes from the other models. Order 2 also switches the page to the
        // accept-pairing prompt.
        if (mBluetoothLeService != null)
        {
            byte[] data = null;
            Log.i(TAG, "sendOrderToDevice: orderType = " + order);
            switch (order)
            {
                case -1:
                    if (PublicData.selectDeviceName.equals("BASIC") || PublicData.selectDeviceName.equals("TIME") || PublicData.selectDeviceName.equals("ZeFit2 Pulse"))
                    {
                        data = new byte[]{0x6e, 0x01, 0x03, 0x02, (byte) 0x8f};
                    } else
                    {
                        data = new byte[]{0x6e, 0x01, 0x02, 0x02, (byte) 0x8f};
                    }
                    break;
                case 0:// Query SN
                    if (PublicData.selectDeviceName.equals("BASIC") || PublicData.selectDeviceName.equals("TIME") || PublicData.selectDeviceName.equals("ZeFit2 Pulse"))
                    {
                        data = new byte[]{0x6e, 0x01, 0x03, 0x03, (byte) 0x8f};
                    } else
                    {
                        data = new byte[]{0x6e, 0x01, 0x02, 0x03, (byte) 0x8f};
                    }
                    break;
                case 1:// Query Version
                    if (PublicData.selectDeviceName.equals("BASIC") || PublicData.selectDeviceName.equals("TIME") || PublicData.selectDeviceName.equals("ZeFit2 Pulse"))
                    {
                        data = new byte[]{0x6e, 0x01, 0x04, 0x01, (byte) 0x8f};
                    } else
                    {
                        data = new byte[]{0x6e, 0x01, 0x03, 0x01, (byte) 0x8f};
                    }
                    break;
                case 2:// SynchroPersonData
                    data = GetSynPerSonData();
                    Set_DisplayStatus(3);
                    break;
                case 3:// SynchroTimeData
                    data = SynTimeToZefit();
                    break;

                case 4:// CleanReminds
                    data = CleanReminds();
                    break;
                case 5:// DisPlay unit
                    data = SetDisPlayUnit();
                    break;

                // Step goal, clamped: above 99000 becomes 99999 and 0 or less becomes 7000. So
                // 120000 is sent as 99999, and 8000 as is.
                case 6:
                    int steps = (int) ConfigHelper.getSharePref(this, "setting",
                            "total_target_steps_key", ConfigHelper.DATA_INT);
                    if (steps > 99000)
                    {
                        steps = 99999;
                    } else if (steps <= 0)
                    {
                        steps = 7000;
                    }
                    data = GoalsActivity.GetStepsBytes(steps);
                    break;
                case 7:
                    // Calorie goal: 0 or less becomes 350 and above 5000 becomes 5000, so 6000 is
                    // sent as 5000.
                    int calorie = (int) ConfigHelper.getSharePref(this, "setting",
                            "total_target_calories_key", ConfigHelper.DATA_INT);
                    if (calorie <= 0)
                    {
                        calorie = 350;
                    } else if (calorie > 5000)
                    {
                        calorie = 5000;
                    }
                    data = GoalsActivity.GetCalorieBytes(calorie);
                    break;
                case 8:
                    // Distance goal in whole units, defaulting to 5 and capped at 500, then
                    // converted to meters. When heightunit is "0" a unit is 1609.344 m; otherwise,
                    // including null, it is 1000 m. A goal of 10 gives 16093 m after truncation,
                    // or 10000 m.
                    int distance = (int) ConfigHelper.getSharePref(this,
                            "setting", "total_target_distance_key", ConfigHelper.DATA_INT);
                    if (distance <= 0)
                    {
                        distance = 5;
                    } else if (distance > 500)
                    {
                        distance = 500;
                    }
                    String KM_unit = (String) ConfigHelper.getSharePref(this,
                            "setting", "heightunit", ConfigHelper.DATA_STRING);
                    double meter = 1609.344 * distance;
                    if (KM_unit == null)
                    {
                        meter = 1000 * distance;
                        data = GoalsActivity.GetDistanceBytes((int) meter);
                    } else
                    {
                        if (KM_unit.equals("0"))
                        { //Set Mile to deivce
                            data = GoalsActivity.GetDistanceBytes((int) meter);
                        } else
                        {
                            meter = 1000 * distance;
                            data = GoalsActivity.GetDistanceBytes((int) meter);
                        }
                    }
                    break;

                case 9:

                    data = getNotificationBytes();
                    break;
                case 16:
                    data = getAutoSleepTimeBytes();
                    break;
                case 17:
                    data = getAntiActivityBytes();
                    break;
            }

            // The 29-byte reminder-clearing frame for models other than the three listed names
            // goes through sendPackets; every other frame goes through sendDataToPedometer.
            if (4 == order && !PublicData.selectDeviceName.equals("BASIC") && !PublicData.selectDeviceName.equals("TIME") && !PublicData.selectDeviceName.equals("ZeFit2 Pulse"))
            {
                mBluetoothLeService.sendPackets(data);
            } else
            {
                mBluetoothLeService.sendDataToPedometer(data);
            }
            Logger.d(TAG, "sendOrderToDevice: send=" + NumberUtils.bytes2HexString(data));
        }
    }

    /**
     * Builds the 13-byte inactivity reminder command. The interval is raised to at least 30. Start
     * and end are minutes of the day, defaulting to 600 and 1200, and are sent as hour and minute
     * bytes, so 600 gives 10 and 0. Byte 4 holds one bit per day: character i of the
     * seven-character weeks string maps to bit i, and bit 7 is set while the switch is on. With
     * the switch on, "1000001" sets bits 0, 6 and 7, giving 0xC1.
     */
    private byte[] getAntiActivityBytes()
    {
        byte[] orderAntiActivity;

        boolean isInactivitySwON;
        int inactivity_interval;
        int inactivity_start;
        int inactivity_end;
        String inactivity_weeks;

        isInactivitySwON = (Boolean) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "INACTIVITY_SW_KEY", ConfigHelper.DATA_BOOLEAN);

        inactivity_interval = (int) ConfigHelper.getSharePref(this, "setting", "INACTIVITY_INTERVAL_KEY", ConfigHelper.DATA_INT);
        if (inactivity_interval < 30)
        {
            inactivity_interval = 30;
        }
        inactivity_start = (int) ConfigHelper.getSharePref(this, "setting", "INACTIVITY_START_KEY", ConfigHelper.DATA_INT);
        if (inactivity_start < 1)
        {
            inactivity_start = 10 * 60;
        }
        inactivity_end = (int) ConfigHelper.getSharePref(this, "setting", "INACTIVITY_END_KEY", ConfigHelper.DATA_INT);
        if (inactivity_end < 1)
        {
            inactivity_end = 20 * 60;
        }
        inactivity_weeks = (String) ConfigHelper.getSharePref(this, "setting", "INACTIVITY_WEEKS_KEY", ConfigHelper.DATA_STRING);
        // A missing string, or one that is not exactly seven characters long, turns every day off.
        if (null == inactivity_weeks || inactivity_weeks.length() != 7)
        {
            inactivity_weeks = "0000000";
        }

        orderAntiActivity = new byte[]{0x6e, 0x01, 0x22, 0x01, 0x00
                , (byte) (inactivity_interval)
                , (byte) (inactivity_start / 60)
                , (byte) (inactivity_start % 60)
                , (byte) (inactivity_end / 60)
                , (byte) (inactivity_end % 60)
                , (byte) 100
                , 0
                , (byte) 0x8f};

        StringBuilder weeks = new StringBuilder();
        if (isInactivitySwON)
        {
            orderAntiActivity[4] |= (byte) (1 << 7);
        }
        if (inactivity_weeks.charAt(0) == '1')
        {
            orderAntiActivity[4] |= (byte) (1 << 0);
            weeks.append('1');
        } else
        {
            weeks.append('0');
        }
        if (inactivity_weeks.charAt(1) == '1')
        {
            weeks.append('1');
            orderAntiActivity[4] |= (byte) (1 << 1);
        } else
        {
            weeks.append('0');
        }
        if (inactivity_weeks.charAt(2) == '1')
        {
            weeks.append('1');
            orderAntiActivity[4] |= (byte) (1 << 2);
        } else
        {
            weeks.append('0');
        }
        if (inactivity_weeks.charAt(3) == '1')
        {
            weeks.append('1');
            orderAntiActivity[4] |= (byte) (1 << 3);
        } else
        {
            weeks.append('0');
        }
        if (inactivity_weeks.charAt(4) == '1')
        {
            weeks.append('1');
            orderAntiActivity[4] |= (byte) (1 << 4);
        } else
        {
            weeks.append('0');
        }
        if (inactivity_weeks.charAt(5) == '1')
        {
            weeks.append('1');
            orderAntiActivity[4] |= (byte) (1 << 5);
        } else
        {
            weeks.append('0');
        }
        if (inactivity_weeks.charAt(6) == '1')
        {
            weeks.append('1');
            orderAntiActivity[4] |= (byte) (1 << 6);
        } else
        {
            weeks.append('0');
        }

        return orderAntiActivity;
    }

    /**
     * Builds the 8-byte notification command, whose byte 3 is replaced by a mask of seven stored
     * switches. Call is bit 0, missed call 1, SMS 2, e-mail 3, social 4, calendar 5 and anti-loss
     * 6. With only call and SMS on, the mask is 0b101 = 0x05.
     */
    private byte[] getNotificationBytes()
    {
        byte[] orderNoti;
        if (PublicData.selectDeviceName.equals("BASIC") || PublicData.selectDeviceName.equals("TIME") || PublicData.selectDeviceName.equals("ZeFit2 Pulse"))
        {
            orderNoti = new byte[]{0x6e, 0x01, (byte) 0xb4, 0x41, 0x00, 0x00, 0x00, (byte) 0x8f};
        } else
        {
            orderNoti = new byte[]{0x6e, 0x01, (byte) 0x21, 0x41, 0x00, 0x00, 0x00, (byte) 0x8f};
        }
        byte noti = 0b00000000;
        boolean is_call_on = (Boolean) ConfigHelper.getSharePref(this, "setting",
                "NOTI_CALLSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        boolean is_miscall_on = (Boolean) ConfigHelper.getSharePref(this, "setting",
                "NOTI_MISCALLSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        boolean is_sms_on = (Boolean) ConfigHelper.getSharePref(this, "setting",
                "NOTI_SMSSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        boolean is_email_on = (Boolean) ConfigHelper.getSharePref(this, "setting",
                "NOTI_EMAILSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        boolean is_soc_on = (Boolean) ConfigHelper.getSharePref(this, "setting",
                "NOTI_SOCSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        boolean is_cal_on = (Boolean) ConfigHelper.getSharePref(this, "setting",
                "NOTI_CALSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        boolean is_antilost_on = (Boolean) ConfigHelper.getSharePref(this, "setting",
                "NOTI_ANTILOST_SW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        Log.d(TAG, "getNOtiBytes  original data :" + is_call_on + is_miscall_on + is_sms_on + is_email_on + is_soc_on + is_cal_on + is_antilost_on);
        if (is_call_on)
        {
            noti |= (byte) (0b1 << 0);
        }
        if (is_miscall_on)
        {
            noti |= (byte) (0b1 << 1);
        }
        if (is_sms_on)
        {
            noti |= (byte) (0b1 << 2);
        }
        if (is_email_on)
        {
            noti |= (byte) (0b1 << 3);
        }
        if (is_soc_on)
        {
            noti |= (byte) (0b1 << 4);
        }
        if (is_cal_on)
        {
            noti |= (byte) (0b1 << 5);
        }
        if (is_antilost_on)
        {
            noti |= (byte) (0b1 << 6);
        }
        orderNoti[3] = noti;
        return orderNoti;
    }

    /**
     * Builds the auto-sleep command: bed and wake hour and minute bytes when auto-sleep is on,
     * four zero bytes when it is off. If a settings read throws or any value is negative, the
     * times fall back to 23:00 bed and 07:00 wake.
     */
    private byte[] getAutoSleepTimeBytes()
    {
        byte[] orderTime;
        int sleep_bedTimeH;
        int sleep_bedTimeM;
        int sleep_awakeTimeH;
        int sleep_awakeTimeM;
        try
        {
            sleep_bedTimeH = (int) ConfigHelper.getSharePref(this, "setting",
                    "SLEEP_BEDTIMEH_KEY", ConfigHelper.DATA_INT);
            sleep_bedTimeM = (int) ConfigHelper.getSharePref(this, "setting",
                    "SLEEP_BEDTIMEM_KEY", ConfigHelper.DATA_INT);
            sleep_awakeTimeH = (int) ConfigHelper.getSharePref(
                    this,
                    "setting",
                    "SLEEP_AWAKETIMEH_KEY", ConfigHelper.DATA_INT);
            sleep_awakeTimeM = (int) ConfigHelper.getSharePref(
                    this,
                    "setting",
                    "SLEEP_AWAKETIMEM_KEY", ConfigHelper.DATA_INT);
        } catch (Exception e)
        {
            sleep_bedTimeH = 23;
            sleep_bedTimeM = 0;
            sleep_awakeTimeH = 7;
            sleep_awakeTimeM = 0;
        }

        if (sleep_bedTimeH < 0 || sleep_bedTimeM < 0 || sleep_awakeTimeH < 0
                || sleep_awakeTimeM < 0)
        {
            sleep_bedTimeH = 23;
            sleep_bedTimeM = 0;
            sleep_awakeTimeH = 7;
            sleep_awakeTimeM = 0;
        }

        boolean isAutoSleep = (Boolean) ConfigHelper.getSharePref(this, "setting", "AUTOSLEEP_SW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        if (isAutoSleep)
        {//if On then set time
            if (PublicData.selectDeviceName.equals("BASIC") || PublicData.selectDeviceName.equals("TIME") || PublicData.selectDeviceName.equals("ZeFit2 Pulse"))
            {
                orderTime = new byte[]{0x6e, 0x01, 0x36,
                        (byte) sleep_bedTimeH, (byte) sleep_bedTimeM,
                        (byte) sleep_awakeTimeH, (byte) sleep_awakeTimeM,
                        (byte) 0x8f};
            } else
            {
                orderTime = new byte[]{0x6e, 0x01, 0x20,
                        (byte) sleep_bedTimeH, (byte) sleep_bedTimeM,
                        (byte) sleep_awakeTimeH, (byte) sleep_awakeTimeM,
                        (byte) 0x8f};
            }
        } else
        {
            //if Off then send zero times
            if (PublicData.selectDeviceName.equals("BASIC") || PublicData.selectDeviceName.equals("TIME") || PublicData.selectDeviceName.equals("ZeFit2 Pulse"))
            {
                orderTime = new byte[]{0x6e, 0x01, 0x36,
                        0x00, 0x00,
                        0x00, 0x00,
                        (byte) 0x8f};
            } else
            {
                orderTime = new byte[]{0x6e, 0x01, 0x20,
                        0x00, 0x00,
                        0x00, 0x00,
                        (byte) 0x8f};
            }
        }
        return orderTime;
    }

    /**
     * Turns the stored time_format key into three display flags and lets AdvancedActivity build
     * the frame. A missing or empty key means 24-hour with dateType 0. "12_d_b" gives 12-hour with
     * date and battery, and an unknown key leaves all three flags false.
     */
    private byte[] SetDisPlayUnit()
    {
        byte[] orderDisPlay;
        boolean is24H = false;
        boolean isShowDate = false;
        boolean isShowBattery = false;
        String time_format = (String) ConfigHelper.getSharePref(this, "setting", "time_format_key", ConfigHelper.DATA_STRING);
        int dateType = (int) ConfigHelper.getSharePref(this, "setting", "DATE_TYPE_ITEM_KEY", ConfigHelper.DATA_INT);
        //now init data
        Log.d(TAG, "test 2 Time Type:" + dateType + "time_format:" + time_format);
        if (time_format == null || "".equals(time_format))
        {
            time_format = "24";
            dateType = 0;
        }
        if ("12".equals(time_format))
        {
            is24H = false;
            isShowDate = false;
            isShowBattery = false;
        } else if ("24".equals(time_format))
        {
            is24H = true;
            isShowDate = false;
            isShowBattery = false;
        } else if ("24_d".equals(time_format))
        {
            is24H = true;
            isShowDate = true;
            isShowBattery = false;
        } else if ("24_d_b".equals(time_format))
        {
            is24H = true;
            isShowDate = true;
            isShowBattery = true;
        } else if ("12_d".equals(time_format))
        {
            is24H = false;
            isShowDate = true;
            isShowBattery = false;
        } else if ("12_d_b".equals(time_format))
        {
            is24H = false;
            isShowDate = true;
            isShowBattery = true;
        }
        orderDisPlay = AdvancedActivity.getTimeorderBytes(this, is24H, isShowDate, isShowBattery, dateType);
        Log.d(TAG, "now set device Unit : data :" + NumberUtils.binaryToHexString(orderDisPlay));
        return orderDisPlay;
    }

    /**
     * Builds the 12-byte personal data command from stored sex, birth date, height and weight.
     * Byte 3 is 0 for male and 1 otherwise. Bytes 4-5 hold the year, 6 the month, 7 the day, 8 the
     * height in cm and 9-10 the weight in hundredths of a kg. Any exception, such as a missing or
     * non-numeric height, is swallowed, and the frame goes out with whatever bytes were already
     * set.
     */
    private byte[] GetSynPerSonData()
    {
        byte[] orderUser;
        if (PublicData.selectDeviceName.equals("BASIC") || PublicData.selectDeviceName.equals("TIME") || PublicData.selectDeviceName.equals("ZeFit2 Pulse"))
        {
            orderUser = new byte[]{0x6e, 0x01, 0x12, 0x00,
                    0x07, (byte) 0xba, 0x08, 0x02, (byte) 0xaa, 0x1b, 0x58, (byte) 0x8f};
        } else
        {
            orderUser = new byte[]{0x6e, 0x01, 0x0b, 0x00,
                    0x07, (byte) 0xba, 0x08, 0x02, (byte) 0xaa, 0x1b, 0x58, (byte) 0x8f};
        }
        try
        {
            boolean isMale = (boolean) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "SEX_ITEM", ConfigHelper.DATA_BOOLEAN);
            String S_height = (String) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "info_height", ConfigHelper.DATA_STRING);
            String S_weight = (String) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "info_weight", ConfigHelper.DATA_STRING);

            int current_year = (int) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "YEAR_ITEM", ConfigHelper.DATA_INT);
            int current_month = (int) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "MONTH_ITEM", ConfigHelper.DATA_INT);
            int current_day = (int) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "DAY_ITEM", ConfigHelper.DATA_INT);

            double d_height = Double.parseDouble(S_height);
            double d_weight = Double.parseDouble(S_weight);

            if (isMale == true)
            {
                orderUser[3] = 0;
            } else
            {
                orderUser[3] = 1;
            }
            String unit = (String) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "heightunit", ConfigHelper.DATA_STRING);
            // Unit "0" means inches and pounds: 70 in becomes (int)177.8 = 177 cm, and 150 lb
            // becomes (int)(0.4535924*150*100) = 6803. In any other unit, 68.5 becomes 6850.
            if (("0").equals(unit))
            {
                d_height = (int) (2.54 * d_height);
                d_weight = (int) (0.4535924 * d_weight * 100);
            } else
            {
                d_weight = (int) (100 * d_weight);
            }
            // Weight is clamped to 3000..27700 hundredths, so 25.0 kg is sent as 3000 and 300 kg
            // as 27700.
            if ((d_weight < 3000) || (d_weight > 27700))
            {
                if (d_weight < 3000)
                {
                    d_weight = 3000;
                } else if (d_weight > 27700)
                {
                    d_weight = 27700;
                }
            }
            Log.d(TAG, "height is " + d_height + "weight is " + d_weight);
            // The converted and clamped values are stored under the *_OLD_ITEM keys.
            ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "SEX_OLD_ITEM", isMale);
            ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "HEIGHT_OLD_ITEM", (int) d_height);
            ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "WEIGHT_OLD_ITEM", d_weight);
            // An out-of-range birth date part falls back separately: the year to 2014, the month
            // to 1 and the day to 1.
            if (current_year < 1900)
            {
                current_year = 2014;
            }
            if (current_month < 1 || current_month > 12)
            {
                current_month = 1;
            }
            if (current_day < 1 || current_day > 31)
            {
                current_day = 1;
            }
            // Year and weight are each split into two bytes, taking element 3 and then element 2
            // of NumberUtils.intToByteArray.
            orderUser[4] = NumberUtils.intToByteArray(current_year)[3];
            orderUser[5] = NumberUtils.intToByteArray(current_year)[2];
            orderUser[6] = (byte) current_month;
            orderUser[7] = (byte) current_day;
            orderUser[8] = (byte) d_height;
            orderUser[9] = NumberUtils.intToByteArray((int) d_weight)[3];
            orderUser[10] = NumberUtils.intToByteArray((int) d_weight)[2];
            Log.d(TAG, NumberUtils.binaryToHexString(orderUser));
        } catch (Exception e)
        {
        }
        return orderUser;
    }

    /**
     * Builds the reminder-clearing command. The three listed model names get a 5-byte frame; the
     * others get 29 bytes with 24 zero bytes of payload. The loop zeroes indices 4..28, and index
     * 28 is then overwritten with the 0x8f trailer.
     */
    private byte[] CleanReminds()
    {
        byte[] orderClean;
        if (PublicData.selectDeviceName.equals("BASIC") || PublicData.selectDeviceName.equals("TIME") || PublicData.selectDeviceName.equals("ZeFit2 Pulse"))
        {
            orderClean = new byte[]{0x6e, 0x01, 0x21
                    , 0x01, (byte) 0x8f};
        } else
        {
            orderClean = new byte[29];
            orderClean[0] = 0x6e;
            orderClean[1] = 0x01;
            orderClean[2] = 0x05;
            orderClean[3] = 0x03;
            for (int index = 0; index < 25; index++)
            {
                orderClean[index + 4] = 0x00;
            }
            orderClean[28] = (byte) 0x8f;
        }
        return orderClean;
    }

    /**
     * Reads each device response and picks the next order, so this method and sendOrderToDevice
     * form the settings state machine. Version replies lead to the hardware query, and the
     * hardware reply leads to the serial-number query. The serial number starts the server check.
     * After that come person data, time, reminder clearing, the step, calorie and distance goals,
     * notifications and auto-sleep. Depending on DialogUtil.checkFw204, inactivity reminders come
     * last, before BindRunnable runs. Responses are ignored unless Needresponse is set.
     */
    private void parseBytesArray(final byte[] respond)
    {

        if (respond == null)
        {
            return;
        }
        if (Needresponse == true)
        {
            // A running automatic sync service is stopped and its static flag cleared before the
            // response is handled.
            if (SynBlueToothDataService.isInAutoSynMode == true)
            {
                Intent startService = new Intent(this.getApplicationContext(), SynBlueToothDataService.class);
                Log.d(TAG, "parseBytesArray: Stop  SynBlueData Service");
                stopService(startService);
                SynBlueToothDataService.isInAutoSynMode = false;
            }

            // if response the serial number
            if ((respond.length == 24)
                    && (respond[0] == 0x6e)
                    && (respond[2] == 0x04 || respond[2] == 0x03)
                    && (respond[23] == (byte) 0x8f))
            {
                try
                {
                    // Serial-number reply: 24 bytes, 0x6e first and 0x8f last, with bytes 3..22
                    // decoded as US-ASCII. The BLE link is closed with reconnects blocked while
                    // the server check runs. Binding reconnects later through ContinueBinding or
                    // onActivityResult.
                    Sn = new String(Arrays.copyOfRange(respond, 3, 23), "US-ASCII");
                    Log.d(TAG, "SN :" + Sn);
                    Toast.makeText(this, "D/N:" + Sn, Toast.LENGTH_SHORT).show();
                    retValue = 1;
                    CanContinueBind = false;
                    Log.d(TAG, "SN get success ,now check bind....");
                    NotReConnect = true;
                    if (mBluetoothLeService != null)
                    {
                        mBluetoothLeService.close();
                    }
                    // The server check runs off the UI thread and reports through mHandler.
                    new Thread(CheckBindRunnable).start();
                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }//response hardware version
            else if ((respond.length == 24)
                    && (respond[0] == 0x6e)
                    && ((respond[2] == 0x08) || (respond[2] == 0x05))
                    && (respond[23] == (byte) 0x8f))
            {
                try
                {
                    // The hardware-version reply has the same 24-byte shape with a different type
                    // byte; the serial-number query follows it.
                    hardWareVersion = new String(Arrays.copyOfRange(respond, 3, 23), "US-ASCII");
                    Log.d(TAG, "hardWareVersion :" + hardWareVersion);
                    orderType = 0;
                    sendOrderToDevice(orderType);
                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            } else if ((respond.length == 7)
                    && (respond[0] == 0x6e)
                    && (respond[2] == 0x09))
            {
                // The 7-byte firmware reply carries main, sub and extra versions in bytes 3..5;
                // they are saved and the version query (order 1) follows. The 6-byte form below
                // carries only main and sub.
                firmWareMainVersion = respond[3];
                firmWareSubVersion = respond[4];
                firmWareExtraVersion = respond[5];
                ConfigHelper.setSharePref(this, "setting", "CURRENT_VER_MAJOR_ITEM", (int) respond[3]);
                ConfigHelper.setSharePref(this, "setting", "CURRENT_VER_MINOR_ITEM", (int) respond[4]);
                ConfigHelper.setSharePref(this, "setting", "CURRENT_VER_EXTRA_ITEM", (int) respond[5]);
                orderType = 1;
                sendOrderToDevice(orderType);
            } else if ((respond.length == 6)
                    && (respond[0] == 0x6e)
                    && ((respond[2] == 0x09) || (respond[2] == 0x06))
                    && (respond[5] == (byte) 0x8f))
            {
                firmWareMainVersion = respond[3];
                firmWareSubVersion = respond[4];
                ConfigHelper.setSharePref(this, "setting", "CURRENT_VER_MAJOR_ITEM", (int) respond[3]);
                ConfigHelper.setSharePref(this, "setting", "CURRENT_VER_MINOR_ITEM", (int) respond[4]);
                orderType = 1;
                sendOrderToDevice(orderType);
            } else if ((respond.length == 6)
                    && (respond[0] == 0x6e)
                    && (respond[2] == 0x01))
            {


                // General acknowledgement: byte 3 names the acknowledged command and byte 4 is 0
                // on success. The branches are tested in order, which matters where a byte value
                // is shared: 0x21 acknowledges reminder clearing on the three listed models but
                // notifications on the others.
                if (retValue == 100)
                {
                    if (!reconnectFlag)
                    {
                        orderType = 1;
                    }
                    retValue = 1;
                } else if ((respond[4] == 0) && ((respond[3] == 0x15) || (respond[3] == 0x0e)))
                {
                    // Time acknowledged: reminder clearing follows, but only when the time command
                    // is the one in flight.
                    if (orderType == 3)
                    {

                        orderType = 4;
                        sendOrderToDevice(orderType);
                    }

                } else if ((respond[4] == 1) && ((respond[3] == 0x12) || (respond[3] == 0x0b)))
                {
                    // Sync Person Data Fail
                    Set_DisplayStatus(2);

                } else if ((respond[4] == 0) && ((respond[3] == 0x12) || (respond[3] == 0x0b)))
                {
                    // Sync Person Data Sucess
                    if (mProgressDialog == null)
                    {
                        // Person data accepted: the dialog reappears after the accept-pairing page
                        // closed it, and the time command follows.
                        mProgressDialog = ProgressDialog.show(this, null,
                                getString(R.string.loading), true, true);
                    } else
                    {
                        mProgressDialog.show();
                    }
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    orderType = 3;
                    sendOrderToDevice(orderType);

                } else if ((respond[4] == 0) && (respond[3] == (byte) 0xb0))
                {
                    // This acknowledgement leads back to the version query (order 1).
                    orderType = 1;
                    sendOrderToDevice(orderType);

                } else if ((((PublicData.selectDeviceName.equals("BASIC") || PublicData.selectDeviceName.equals("TIME") || PublicData.selectDeviceName.equals("ZeFit2 Pulse"))) && (respond[3] == 0x21))
                        || (respond[3] == 0x05))
                {
                    // Reminders cleared, set step goal next
                    orderType = 6;
                    // Reminders cleared: the step goal follows. No success byte is checked in this
                    // branch.
                    sendOrderToDevice(orderType);

                } else if ((respond[4] == 0) && ((respond[3] == 0x34) || (respond[3] == 0x1a)))
                {
                    // Set dispaly unit Sucessful!
                    Log.d(TAG, "unit set successful");
                    // Display unit accepted: the step goal follows.
                    orderType = 6;
                    sendOrderToDevice(orderType);
                } else if ((respond[4] == 0) && ((respond[3] == 0x0d) || (respond[3] == 0x1e)))
                {
                    //Goal set Successful

                    if (setGoal == 0)
                    {
                        // setGoal tells which goal this shared acknowledgement belongs to. At 0
                        // the step goal is done and the calorie goal (7) is sent; at 1 the
                        // distance goal (8) follows; at 2 notifications (9) follow. At 3, further
                        // acknowledgements of this kind change nothing.
                        Log.d(TAG, "step goal set successful");
                        orderType = 7;
                        setGoal = 1;
                        sendOrderToDevice(orderType);
                    } else if (setGoal == 1)
                    {
                        Log.d(TAG, "cal goal set successful");
                        orderType = 8;
                        setGoal = 2;
                        sendOrderToDevice(orderType);
                    } else if (setGoal == 2)
                    {
                        Log.d(TAG, "Dis Goal set Successful");
                        orderType = 9;
                        setGoal = 3;
                        sendOrderToDevice(orderType);
                    }

                } else if ((respond[4] == 0) && (respond[3] == (byte) 0xa2))
                {// set cal or dis Goal Successful
                    // A second acknowledgement code for the goals. After calorie (order 7) the
                    // distance goal follows; otherwise the server bind starts at once, without the
                    // later settings.
                    if (orderType == 7)
                    {
                        Log.d(TAG, "cal goal set successful");
                        orderType++;
                        sendOrderToDevice(orderType);

                    } else
                    {
                        Log.d(TAG, "disgoal set successful");
                        orderType++;
                        new Thread(BindRunnable).start();
                    }

                } else if ((respond[4] == 0) && ((respond[3] == (byte) 0xb4) || (respond[3] == 0x21)))
                {// set Noti  Successful
                    Log.d(TAG, "Notification  set Successful");
                    orderType = 16;
                    sendOrderToDevice(orderType);

                } else if ((respond[4] == 0) && ((respond[3] == 0x36) || (respond[3] == 0x20)))
                {// set autoSleep Time Successful
                    Log.d(TAG, "AutoSleepTime set Successful");
                    Log.d(TAG, "now Proc ServerReg..");
                    // When DialogUtil.checkFw204 is true, the inactivity command is skipped and
                    // the server bind starts; otherwise that command is sent first.
                    if (DialogUtil.checkFw204(getApplicationContext(), true, false))
                    {
                        orderType = 18;
                        new Thread(BindRunnable).start();
                    } else
                    {
                        orderType = 17;
                        sendOrderToDevice(orderType);
                    }
                } else if ((respond[4] == 0) && (respond[3] == 0x43))
                {// set Anti-ActivitSreminder Successful
                    Log.d(TAG, "set AntiActivity Sucessful!");
                    // Inactivity reminders accepted: this is the last device setting, so the
                    // server bind starts.
                    orderType++;
                    new Thread(BindRunnable).start();
                }
            }
        }
    }

    /**
     * Looks up the views, shows the device-list page, which also empties the rows, and attaches
     * one shared listener to all four rows. Set_DisplayStatus uses these fields, so it runs only
     * after the lookups.
     */
    private void initView()
    {

        // get layout items
        ((TextView) findViewById(R.id.title)).setText(R.string.binddevice);
        IsFindDevice = false;
        btn_next = (Button) findViewById(R.id.btn_next);
        ll_pair = (LinearLayout) findViewById(R.id.ll_pair);
        ll_l30d_call = (LinearLayout) findViewById(R.id.ll_l30d_call);
        ll_l30d_tap = (LinearLayout) findViewById(R.id.ll_l30d_tap);
        ll_l30d_done = (LinearLayout) findViewById(R.id.ll_l30d_done);
        iv_l30d_call = (ImageView) findViewById(R.id.iv_l30d_call);
        tv_l30d_call = (TextView) findViewById(R.id.tv_l30d_call);
        layout_devlist = (FrameLayout) findViewById(R.id.layout_devlist);
        tv_tip = (TextView) findViewById(R.id.tv_tip);
        tv_result = (TextView) findViewById(R.id.tv_result);
        tv_info = (TextView) findViewById(R.id.tv_info);
        tv_select = (TextView) findViewById(R.id.tv_select);
        img_result = (ImageView) findViewById(R.id.imgResult);
        imageview_pedometer = (ImageView) findViewById(R.id.imageview_pedometer);
        tv_dev1 = (TextView) findViewById(R.id.tv_devlist_1);
        tv_dev2 = (TextView) findViewById(R.id.tv_devlist_2);
        tv_dev3 = (TextView) findViewById(R.id.tv_devlist_3);
        tv_dev4 = (TextView) findViewById(R.id.tv_devlist_4);
        Set_DisplayStatus(0);
        // OnlickListener
        tv_dev1.setOnClickListener(deviceRowClickListener);
        tv_dev2.setOnClickListener(deviceRowClickListener);
        tv_dev3.setOnClickListener(deviceRowClickListener);
        tv_dev4.setOnClickListener(deviceRowClickListener);
    }

    /**
     * Starts binding the device in the tapped row; a row with no device does nothing. Otherwise it
     * marks the row, enters bind step 2, stops the scan and shows a progress dialog. It then arms
     * a 60 s BINDTIMEOUT with a new token. After 1 s it resets every per-attempt field and
     * connects, and mGattUpdateReceiver carries the bind on from there.
     */
    private View.OnClickListener deviceRowClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            Log.d(TAG, "clicklisten1: onClick");
            BluetoothDevice device;
            int selectIndex = 0;
            switch (v.getId())
            {
                case R.id.tv_devlist_1:
                    if (deviceList.size() > 0)
                    {
                        device = deviceList.get(0);
                    } else
                    {
                        device = null;
                    }
                    selectIndex = 1;
                    break;
                case R.id.tv_devlist_2:
                    if (deviceList.size() > 1)
                    {
                        device = deviceList.get(1);
                    } else
                    {
                        device = null;
                    }
                    selectIndex = 2;
                    break;
                case R.id.tv_devlist_3:
                    if (deviceList.size() > 2)
                    {
                        device = deviceList.get(2);
                    } else
                    {
                        device = null;
                    }
                    selectIndex = 3;
                    break;
                case R.id.tv_devlist_4:
                    if (deviceList.size() > 3)
                    {
                        device = deviceList.get(3);
                    } else
                    {
                        device = null;
                    }
                    selectIndex = 4;
                    break;
                default:
                    device = null;

                    break;
            }
            if (device == null)
            {
                return;
            }
            // Only one row carries the check mark at a time.
            clean_selectState();
            Drawable selectedMark = getResources().getDrawable(R.drawable.select_device2);
            selectedMark.setBounds(0, 0, selectedMark.getMinimumWidth(), selectedMark.getMinimumHeight());

            switch (selectIndex)
            {
                case 1:
                    tv_dev1.setCompoundDrawables(null, null, selectedMark, null);
                    break;
                case 2:
                    tv_dev2.setCompoundDrawables(null, null, selectedMark, null);
                    break;
                case 3:
                    tv_dev3.setCompoundDrawables(null, null, selectedMark, null);
                    break;
                case 4:
                    tv_dev4.setCompoundDrawables(null, null, selectedMark, null);
                    break;
            }
            // Bind step 2 turns a pending scan timeout into a no-op and lets the bind timeout act.
            curBindStep = 2;
            mDeviceAddress = device.getAddress();
            scanLeDevice(false);
            //Send Command Here
            mProgressDialog = ProgressDialog.show(DeviceSearchingActivity.this, null,
                    getString(R.string.loading), true, true);
            mProgressDialog.show();
            if (null == mProgressDialog)
            {

            }
            mProgressDialog.setCanceledOnTouchOutside(false);
            // Any key on the dialog, including back, stops the screen from waiting for responses
            // or acting on the next discovery. Returning false leaves the key to the dialog's
            // normal handling.
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    if (mBluetoothLeService != null)
                    {
                        Needresponse = false;
                        isNeedConnect = false;
                    }
                    return false;
                }
            });
            // Drawing a new token also disarms the pending scan timeout, so only this bind timeout
            // can act.
            Message msgTimeOut = Message.obtain();
            randomCode = rand.nextInt(20000);
            msgTimeOut.arg1 = randomCode;
            msgTimeOut.what = BINDTIMEOUT;
            mHandler.sendMessageDelayed(msgTimeOut, BIND_PERIOD);
            if (mBluetoothLeService != null)
            {
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Clears what a previous attempt left: the order restarts at the
                        // serial-number query, the goal counter and retry count return to 0, and
                        // Sn and the hardware version are emptied.
                        AlreadyReturn = false;
                        isNeedConnect = true;
                        reconnectFlag = false;
                        NotReConnect = false;
                        CanContinueBind = false;
                        orderType = 0;
                        setGoal = 0;
                        mBluetoothLeService.NeedSynTime = false;
                        Sn = "";
                        hardWareVersion = "";
                        reconnectCount = 0;
                        Needresponse = true;
                        mBluetoothLeService.SendTimeOut = true;
                        mBluetoothLeService.connect(mDeviceAddress, DeviceSearchingActivity.this, true);
                    }
                }, 1000);

            }
        }
    };

    /**
     * Removes the check mark drawable from all four rows.
     */
    private void clean_selectState()
    {
        tv_dev1.setCompoundDrawables(null, null, null, null);
        tv_dev2.setCompoundDrawables(null, null, null, null);
        tv_dev3.setCompoundDrawables(null, null, null, null);
        tv_dev4.setCompoundDrawables(null, null, null, null);
    }

    /**
     * Switches the page: 0 is the device list, 1 success, 2 failure, 3 the accept-pairing prompt
     * and 4 the selection tip; any other value does nothing. The image shown depends on the
     * selected model name. Status 0 also empties the list, 0 and 1 set the service's static
     * NeedSynTime to false and true, 2 disconnects the BLE link and 3 closes the progress dialog.
     */
    private void Set_DisplayStatus(final int status)
    {

        Log.i(TAG, "==>>Set_DisplayStatus: " + status);
        switch (status)
        {
            case 0:
                BluetoothLeService.NeedSynTime = false;

                tv_result.setVisibility(View.GONE);
                tv_select.setVisibility(View.VISIBLE);
                img_result.setVisibility(View.GONE);
                img_result.setImageResource(R.drawable.bind_select_image);
                if (PublicData.selectDeviceName.equals("SWIPE"))
                {
                    img_result.setImageResource(R.drawable.all_binding_img);
                } else if (PublicData.selectDeviceName.equals("TIME"))
                {
                    img_result.setImageResource(R.drawable.img_light_w01);
                } else if (PublicData.selectDeviceName.equals("skmei"))
                {
                    img_result.setImageResource(R.drawable.logo_w03_device);
                } else if (PublicData.selectDeviceName.equals("BASIC"))
                {
                    img_result.setImageResource(R.drawable.img_light_l28t);
                } else if (PublicData.selectDeviceName.equals("ZeFit2 Pulse"))
                {
                }
                imageview_pedometer.setVisibility(View.GONE);
                tv_info.setVisibility(View.GONE);
                layout_devlist.setVisibility(View.VISIBLE);
                btn_next.setVisibility(View.VISIBLE);
                cleanDeviceList();

                break;
            case 1:
                BluetoothLeService.NeedSynTime = true;
                tv_select.setVisibility(View.GONE);
                tv_tip.setVisibility(View.GONE);
                tv_result.setVisibility(View.VISIBLE);
                tv_result.setText(R.string.SuccessfulSetUp);
                imageview_pedometer.setVisibility(View.GONE);

                img_result.setImageResource(R.drawable.pair_ok);
                if (PublicData.selectDeviceName.equals("SWIPE"))
                {
                    img_result.setImageResource(R.drawable.pair_ok);
                } else if (PublicData.selectDeviceName.equals("TIME"))
                {
                    img_result.setImageResource(R.drawable.logo_w03_device);
                } else if (PublicData.selectDeviceName.equals("skmei"))
                {
                    img_result.setImageResource(R.drawable.logo_w03_device);
                } else if (PublicData.selectDeviceName.equals("BASIC"))
                {
                    img_result.setImageResource(R.drawable.bind_success_l28t);
                } else if (PublicData.selectDeviceName.equals("ZeFit2 Pulse"))
                {
                }
                img_result.setVisibility(View.VISIBLE);
                tv_info.setVisibility(View.GONE);
                layout_devlist.setVisibility(View.GONE);
                btn_next.setVisibility(View.VISIBLE);
                break;
            case 2:
                mBluetoothLeService.disconnect();
                tv_select.setVisibility(View.GONE);
                tv_tip.setVisibility(View.GONE);
                tv_result.setVisibility(View.VISIBLE);
                tv_result.setText(R.string.SetUpFailed);
                imageview_pedometer.setVisibility(View.GONE);

                if (PublicData.selectDeviceName.equals("SWIPE"))
                {
                    img_result.setImageResource(R.drawable.pair_error);
                } else if (PublicData.selectDeviceName.equals("TIME"))
                {
                    img_result.setImageResource(R.drawable.img_light_w01);
                } else if (PublicData.selectDeviceName.equals("skmei"))
                {
                    img_result.setImageResource(R.drawable.logo_w03_device);
                } else if (PublicData.selectDeviceName.equals("BASIC"))
                {
                    img_result.setImageResource(R.drawable.img_light_l28t);
                } else if (PublicData.selectDeviceName.equals("ZeFit2 Pulse"))
                {
                    img_result.setImageResource(R.drawable.img_light_l39);
                } else
                {
                    img_result.setImageResource(R.drawable.logo_w03_device);
                }
                img_result.setVisibility(View.VISIBLE);
                tv_info.setVisibility(View.GONE);
                layout_devlist.setVisibility(View.GONE);
                btn_next.setVisibility(View.VISIBLE);
                break;

            case 3:
                closeProgressDiag();
                tv_select.setVisibility(View.GONE);
                tv_result.setText(R.string.binding_acceptpair);
                img_result.setImageResource(R.drawable.confirm_binding);
                if (PublicData.selectDeviceName.equals("SWIPE"))
                {
                    img_result.setImageResource(R.drawable.confirm_binding);
                } else if (PublicData.selectDeviceName.equals("TIME"))
                {
                    img_result.setImageResource(R.drawable.confirm_binding_w01);
                    tv_result.setText("Tap on display to accept pairing");
                } else if (PublicData.selectDeviceName.equals("skmei"))
                {
                    img_result.setImageResource(R.drawable.confirm_binding_l30d);
                    tv_result.setText(R.string.binding_acceptpair);
                } else if (PublicData.selectDeviceName.equals("BASIC"))
                {
                    img_result.setImageResource(R.drawable.confirm_binding_l28t);
                    tv_result.setText("Click on the button to accept pairing");
                } else if (PublicData.selectDeviceName.equals("ZeFit2 Pulse"))
                {
                }
                img_result.setVisibility(View.VISIBLE);
                tv_info.setText(R.string.binding_acceptpair);
                tv_info.setVisibility(View.GONE);
                tv_result.setVisibility(View.VISIBLE);
                layout_devlist.setVisibility(View.GONE);
                btn_next.setVisibility(View.VISIBLE);

                break;
            case 4:
                tv_select.setVisibility(View.GONE);
                tv_tip.setText(R.string.binding_select_devices);
                tv_result.setVisibility(View.GONE);
                img_result.setVisibility(View.GONE);
                img_result.setImageResource(R.drawable.bind_select_image);
                if (PublicData.selectDeviceName.equals("SWIPE"))
                {
                    img_result.setImageResource(R.drawable.all_binding_img);
                } else if (PublicData.selectDeviceName.equals("TIME"))
                {
                    img_result.setImageResource(R.drawable.img_light_w01);
                } else if (PublicData.selectDeviceName.equals("skmei"))
                {
                    img_result.setImageResource(R.drawable.img_light_l30d);
                } else if (PublicData.selectDeviceName.equals("BASIC"))
                {
                    img_result.setImageResource(R.drawable.img_light_l28t);
                } else if (PublicData.selectDeviceName.equals("ZeFit2 Pulse"))
                {
                }
                img_result.setVisibility(View.VISIBLE);


                tv_info.setVisibility(View.GONE);
                layout_devlist.setVisibility(View.GONE);
                img_result.setVisibility(View.GONE);
                btn_next.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // Back goes to btn_return_clicked and is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            btn_return_clicked(null);
            return (true);
        } else
        {
            return (super.onKeyDown(keyCode, event));
        }
    }

    /**
     * Return.
     */
    public void btn_return_clicked(final View view)
    {
        // While scanning, back only cancels the search and stays on the list page. Otherwise it
        // leaves with a slide-right animation: to the Bluetooth page when nothing is bound and to
        // the setup page when a device is bound.
        if (mScanning)
        {
            scanLeDevice(false);
            closeProgressDiag();
            Set_DisplayStatus(0);
            if (mBluetoothLeService != null)
            {
                Log.d(TAG, "return click, .Disconnect bluetooth connection...");
                Needresponse = false;
                isNeedConnect = false;
            }
        } else
        {
            Intent mIntent;
            if (!PublicData.BindingPedometer)
            {
                mIntent = new Intent(this, TurnOnBluetoothActivity.class);
            } else
            {
                mIntent = new Intent(this, SetUpDeviceActivity1.class);
            }
            startActivity(mIntent);
            finish();

            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        }
    }

    /**
     * Searching.
     */
    public void btn_searching_clicked(final View view)
    {
    }

    private void listBleDev(final Context context)
    {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET);
        List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
        for (BluetoothDevice device : devices)
        {
        }
    }

    /**
     * Holds the headset proxy in mBluetoothHeadset while that profile service is connected and
     * clears it on disconnect; other profiles are ignored.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener()
    {
        @Override
        public void onServiceConnected(final int profile, final BluetoothProfile proxy)
        {
            if (profile == BluetoothProfile.HEADSET)
            {
                mBluetoothHeadset = (BluetoothHeadset) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(final int profile)
        {
            if (profile == BluetoothProfile.HEADSET)
            {
                mBluetoothHeadset = null;
            }
        }
    };
    /**
     * 1 while scanning for the list and 2 after a row is tapped; each timeout acts only in its own
     * step.
     */
    private int curBindStep = 0;
    private BluetoothHeadset mBluetoothHeadset;

    /**
     * Lists each advertised device whose name is longer than 8 characters, begins (ignoring case)
     * with the five-letter prefix fixed in the code and contains a hyphen. The work runs on the UI
     * thread because it updates the rows. A device is added only once, and its name goes into the
     * row that matches the new list size.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @SuppressLint("NewApi")
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Logger.i(TAG, "device.getUuids=" + device.getUuids());
                    Logger.i(TAG, "device.getdevice=" + device.getName());
                    Logger.i(TAG, "select device=" + PublicData.selectDeviceName);

                    if (device.getName() != null && device.getName().length() > 8 && "skmei".toUpperCase().equals(device.getName().toUpperCase().subSequence(0, "skmei".length())) && device.getName().contains("-"))
                    {
                        Logger.d(TAG, ">>>>>>>>>>>>3333");
                        if (!deviceList.contains(device))
                        {
                            Log.d(TAG, "find a dev: " + device.getAddress());
                            deviceList.add(device);
                            switch (deviceList.size())
                            {
                                case 0:
                                    tv_dev1.setText("");
                                    tv_dev2.setText("");
                                    tv_dev3.setText("");
                                    tv_dev4.setText("");
                                    break;
                                case 1:
                                    tv_dev1.setText(device.getName());
                                    break;
                                case 2:
                                    tv_dev2.setText(device.getName());
                                    break;
                                case 3:
                                    tv_dev3.setText(device.getName());
                                    break;
                                case 4:
                                    tv_dev4.setText(device.getName());
                                    break;

                            }
                        }
                        Log.d(TAG, "find a device:" + mDeviceAddress);
                    }

                }

            });
        }
    };

    /**
     * Starts or stops the LE scan. Starting enters step 1 and empties the list. It pre-lists a
     * bonded device with a matching name only when the service reports being connected to it. It
     * then resets the per-attempt state, draws a new token and arms the 10 s scan timeout.
     * Stopping only clears mScanning and stops the callback.
     */
    private void scanLeDevice(final boolean enable)
    {
        Log.d(TAG, "Start scan le device");
        if (enable)
        {
            curBindStep = 1;
            cleanDeviceList();

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (BluetoothLeService.isConnected && BluetoothLeService.bluetoothdevice != null)
            {
                Log.i(TAG, "==>>scanLeDevice:bluetoothdevice " + BluetoothLeService.bluetoothdevice.getName());
            } else if (BluetoothLeService.lastpairedble != null)
            {
                Log.i(TAG, "==>>scanLeDevice:lastpairedble " + BluetoothLeService.lastpairedble.getName());
            }

            if (pairedDevices != null)
            {
                for (BluetoothDevice bledev : pairedDevices)
                {
                    Log.d(TAG, "deviceName: " + bledev.getName() + "\ndeviceAddress: " + bledev.getAddress());
                    if (bledev.getName() != null && bledev.getName().length() > 8 && "skmei".toUpperCase().equals(bledev.getName().toUpperCase().subSequence(0, "skmei".length())))
                    {
                        if (!deviceList.contains(bledev))
                        {
                            Log.d(TAG, "get addr:" + bledev.getAddress() + " 2 addr:" + BluetoothLeService.mDeviceAddress);
                            // A bonded device is listed here only when the service is connected to
                            // that same address; any other bonded device has to turn up in the
                            // scan.
                            if (BluetoothLeService.isConnected && bledev.getAddress().equals(BluetoothLeService.mDeviceAddress))
                            {
                                deviceList.add(bledev);
                                switch (deviceList.size())
                                {
                                    case 0:
                                        tv_dev1.setText("");
                                        tv_dev2.setText("");
                                        tv_dev3.setText("");
                                        tv_dev4.setText("");
                                        break;
                                    case 1:
                                        tv_dev1.setText(bledev.getName());
                                        break;
                                    case 2:
                                        tv_dev2.setText(bledev.getName());
                                        break;
                                    case 3:
                                        tv_dev3.setText(bledev.getName());
                                        break;
                                    case 4:
                                        tv_dev4.setText(bledev.getName());
                                        break;
                                }
                            }
                        }
                    }

                }
            }
            // A new token disarms timeouts left from an earlier scan or bind.
            randomCode = rand.nextInt(20000);
            AlreadyReturn = false;
            isNeedConnect = false;
            reconnectFlag = false;
            reconnectCount = 0;
            orderType = 0;
            NotReConnect = false;
            Needresponse = false;

            Message msg = Message.obtain();
            msg.arg1 = randomCode;
            msg.what = SCANLISTTIMEOUT;
            mHandler.sendMessageDelayed(msg, SCAN_DEVLIST_PERIOD);
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else
        {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Clears the list and the four row texts together, so row i and list index i-1 stay matched.
     */
    private void cleanDeviceList()
    {
        deviceList.clear();
        tv_dev1.setText("");
        tv_dev2.setText("");
        tv_dev3.setText("");
        tv_dev4.setText("");
    }

    /**
     * Extracts data.version from a reply with result, message and data fields. The reply must
     * contain all three quoted keys before it is parsed. A missing key, invalid JSON or a result
     * other than "0" gives an empty string, which ContinueBinding treats as version 0.0.
     */
    private String parseServerNewFW(final String rst)
    {
        String server_newver = "";
        try
        {
            if (rst.indexOf("\"result\"") == -1 || rst.indexOf("\"message\"") == -1 || rst.indexOf("\"data\"") == -1)
            {
                return server_newver;//invalid String
            }
            JSONObject jsonObj = new JSONObject(rst);
            String result = jsonObj.getString("result");
            if ("0".equals(result))
            {
                JSONObject data = jsonObj.getJSONObject("data");
                server_newver = data.getString("version");
                Log.d("TAG", "Check Server FW ver :" + server_newver);
            }
        } catch (JSONException e)
        {
            return server_newver;//invalid String
        }
        return server_newver;

    }

    /**
     * Does nothing while scanning. Before a device is bound, it starts a search once network
     * access, a Bluetooth adapter and an enabled adapter are all present; if Bluetooth is off, the
     * system prompt opens and the method returns. The search shows the dialog and resets the page.
     * After 1 s it disconnects the service and scans. After a successful bind, it opens
     * MainActivity for one model name and finishes otherwise.
     */
    public void btn_next_clicked(final View view)
    {
        if (!mScanning)
        {
            if (!IsFindDevice)
            {
                // Without a network connection the search does not start, because binding needs
                // the server; only a dialog is shown.
                if (!mHttpUtil.isNetworkConnected())
                {
                    DialogUtilNew.displayConfirm(this, getString(R.string.NetWorkError), getString(R.string.ok), true, null);
                    return;
                }
                final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                if (mBluetoothAdapter == null)
                {
                    Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!mBluetoothAdapter.isEnabled())
                {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    return;
                } else
                {
                    mProgressDialog = ProgressDialog.show(this, null,
                            getString(R.string.searching), true, true);
                    mProgressDialog.show();
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    // Any key on the searching dialog stops the scan.
                    mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                    {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                        {
                            scanLeDevice(false);
                            return false;
                        }
                    });


                    Set_DisplayStatus(0);
                    DisMissH1 = false;
                    clean_selectState();
                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mBluetoothLeService != null)
                            {
                                Log.d(TAG, "btn_next_clicked: before scan dev , disconnect...");
                                mBluetoothLeService.disconnect();
                            }
                            scanLeDevice(true);
                        }
                    }, 1000);
                }
            } else
            {
                if (PublicData.selectDeviceName.equals("skmei"))
                {
                    Intent mIntent = new Intent(this, MainActivity.class);
                    startActivity(mIntent);
                } else
                {
                    finish();
                }

            }
        }
    }

    /**
     * Dismisses the shared dialog when one exists.
     */
    private void closeProgressDiag()
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
    }

    /**
     * The first resume after onCreate starts the search on its own. Later resumes, such as after
     * UpdateFirmware or the Bluetooth prompt, close the dialog and mark the attempt as returned,
     * which disarms both pending timeouts.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (isFirstCreate)
        {
            isFirstCreate = false;
            btn_next_clicked(null);
        } else
        {
            closeProgressDiag();
            AlreadyReturn = true;
        }
    }

}
