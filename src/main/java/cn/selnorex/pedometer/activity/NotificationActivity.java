/*
 * Lets the user switch seven notification types for a paired wrist device on or off, push the
 * choice to the device over Bluetooth LE, and then to a web server. Ticking a box updates the
 * matching is_*_on flag and curSynType, connects through the bound BluetoothLeService, and arms an
 * 18 s timeout message. When the device's services are discovered, a command frame carrying all
 * seven flags as a bit mask is written. A success reply starts a background HTTP upload of the
 * same flags. The main-thread Handler then saves the changed flag on success, or flips the box
 * back on failure or timeout. Randomcode and isAlreadyReturn make sure only one outcome is acted
 * on per toggle.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtilNew;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;

import cn.selnorex.pedometer.Contact.ConstantURL;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;

import com.prilavik.w03.R;

import java.util.List;
import java.util.Random;

/**
 * 设置通知
 */
public class NotificationActivity extends Activity
{
    /**
     * Request code checked in onActivityResult to show a hint when the user declines to turn
     * Bluetooth on.
     */
    private final static int REQUEST_ENABLE_BT = 1111;
    /**
     * Delay in milliseconds (18 s) before the timeout message armed in NotiSwitchListener is
     * delivered to mhander.
     */
    private final static long MAXSYNTIME = 18000;

    private final String TAG = "NotificationActivity";
    private TextView tv_title;
    private TextView top_title_time;
    private TextView top_title_battery;

    private ImageButton btn_left1;
    private ImageButton btn_left2;
    private CheckBox noti_missed_btn;
    private CheckBox noti_call_btn;
    private CheckBox noti_sms_btn;
    private CheckBox noti_email_btn;
    private CheckBox noti_soc_btn;//社交
    private CheckBox noti_cal_btn;
    private CheckBox noti_anti_btn;
    
    /**
     * In-memory switch states, loaded from preferences in init and changed by NotiSwitchListener
     * before any sync. They feed both getNotiSwBytes and getNotiSwStatus, and only the one picked
     * by curSynType is written back on success.
     */
    private boolean is_call_on = false;// 是否打开相应功能
    private boolean is_miscall_on = false;
    private boolean is_sms_on = false;
    private boolean is_email_on = false;
    private boolean is_soc_on = false;
    private boolean is_cal_on = false;
    private boolean is_antilost_on = false;

    private EditText reset_email;
    private ScrollView sv_dateformat;
    private ScrollView sv_timeformat;
    private ScrollView sv_lengthunits;
    private ScrollView sv_weightunits;
    private ScrollView sv_advanced;
    private ScrollView sv_scrollpushView;

    private boolean isSetPush = false;

    private BluetoothGattService mGattPedometerService;
    private BluetoothLeService mBluetoothLeService;

    /**
     * Handler message codes; of these only SynNotiSW_TIMEOUT and SynNotiSW_OK are handled by
     * mhander.
     */
    final int SynTimeTypeOK = 0x1221;
    final int SYnTimeTypeError = 0x1222;
    final int SYnTimeTIMEOUT = 0x1223;
    final int SynPushTypeOK = 0x1224;
    final int SynPushTypeERROR = 0x1225;
    final int SynNotiSW_TIMEOUT = 0x3226;// 设置通知的超时信息
    final int SynNotiSW_OK = 0x3227;// 设置通知的成功返回信息
    private RelativeLayout mCallRl;

    private TextView mCallShowTv;
    private int mCallTypeId;

    private String mDeviceAddress;
    /**
     * When false, a checkbox change only updates the flag and curSynType and starts no sync; the
     * timeout path clears it while reverting a box.
     */
    private boolean needHandler = true;
    private Boolean isSynTimeFormatSuccess = false;
    private Boolean isSynPushData = false;
    private Boolean IsSyning = false;

    /**
     * Command selector passed to sendOrderToDevice; 1 is the only value set and the only case
     * handled there.
     */
    private int orderType = 1;
    private int retValue = 0;
    private Handler mhander = null;
    /**
     * Built in onCreate with a fixed seed, so the sequence of Randomcode values is the same on
     * each creation of the activity.
     */
    private Random rand = null;
    /**
     * Token placed in arg1 of every result message; mhander acts only on a message whose arg1
     * equals the current value. Each new message redraws it, so the earlier delayed timeout no
     * longer matches and is ignored.
     */
    private int Randomcode = 0;

    /**
     * Gate for mGattUpdateReceiver: set true when a sync starts and false in onPause, so
     * broadcasts arriving while paused are dropped.
     */
    private boolean Needresponse = false;
    private boolean mIsBind = false; // 服务是否绑定的标志

    private ProgressDialog mProgressDialog = null;
    private AlertDialog.Builder builder = null;
    /**
     * Set when a sync starts and cleared on the first services-discovered broadcast, so the
     * command frame is written once per toggle.
     */
    private boolean isNeedConnect = false;
    /**
     * True once a sync has an outcome; both result cases check it, so a late timeout after
     * success, or a second reply, is ignored. onResume also sets it, dropping any result still
     * pending.
     */
    private boolean isAlreadyReturn = false;
    private boolean isNeedGetVersion = true;
    private String deviceType;

    private HttpUtil httpUtil = null;
    /**
     * Static and therefore shared across instances; holds 1 to 7 for the box last toggled (call,
     * missed call, SMS, email, social, calendar, anti-lost), and 0 after onCreate.
     */
    private static int curSynType = 0;

    /**
     * Views are found and filled before listeners are set, the Handler is created before any
     * toggle can post to it, and the service binding starts here, so mBluetoothLeService stays
     * null until onServiceConnected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications);

        // 1. 取出蓝牙连接过的设备类型...
        deviceType = (String) ConfigHelper.getSharePref(this, "setting",
                "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);
        // Shared helper used by SetNotiSwRunnable; httpReq returns a status and leaves the body in
        // httpResponseResult.
        httpUtil = new HttpUtil(PublicData.appContext2);
        // Reset because the field is static and could still hold the type from an earlier
        // instance.
        curSynType = 0;
        findView();
        init();
        rand = new Random(25);

        bindLeService();

        // Opens the system notification-listener settings screen on every creation, but only when
        // some activity resolves the intent, so devices without that screen do not crash with an
        // unresolved startActivity.
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0)
        {
            startActivity(intent);
        }

        // Runs on the main thread, so result messages sent from the upload thread and the receiver
        // can touch views and dialogs here.
        mhander = new Handler() {
            public void handleMessage(Message msg)
            {
                // 如果服务没有绑定，则立即返回此次操作.
                if (!mIsBind)
                {
                    return;
                }
                // Both cases share a guard: arg1 must equal the current Randomcode and no outcome
                // may have been handled yet for this toggle.
                switch (msg.what)
                {

                    case SynNotiSW_TIMEOUT:
                        if (msg.arg1 == Randomcode && !isAlreadyReturn)
                        {
                            isAlreadyReturn = true;
                            IsSyning = false;
                            isSynTimeFormatSuccess = false;
                            closeProgressDiag();
                            // Flips back only the box named by curSynType; for example, after
                            // toggling SMS (type 3) and timing out, the SMS box returns to its old
                            // state and is_sms_on follows it.
                            switch (curSynType)
                            {
                                case 1:
                                    // Reverting the box fires NotiSwitchListener again. Clearing
                                    // needHandler stops that callback from starting another sync,
                                    // while it still flips the in-memory flag and curSynType back
                                    // to match the box.
                                    needHandler = false;
                                    noti_call_btn.setChecked(!noti_call_btn.isChecked());
                                    needHandler = true;
                                    break;
                                case 2:
                                    needHandler = false;
                                    noti_missed_btn.setChecked(!noti_missed_btn.isChecked());
                                    needHandler = true;
                                    break;
                                case 3:
                                    needHandler = false;
                                    noti_sms_btn.setChecked(!noti_sms_btn.isChecked());
                                    needHandler = true;
                                    break;
                                case 4:
                                    needHandler = false;
                                    noti_email_btn.setChecked(!noti_email_btn.isChecked());
                                    needHandler = true;
                                    break;
                                case 5:
                                    needHandler = false;
                                    noti_soc_btn.setChecked(!noti_soc_btn.isChecked());
                                    needHandler = true;
                                    break;
                                case 6:
                                    needHandler = false;
                                    noti_cal_btn.setChecked(!noti_cal_btn.isChecked());
                                    needHandler = true;
                                    break;
                                case 7:
                                    needHandler = false;
                                    noti_anti_btn.setChecked(!noti_anti_btn.isChecked());
                                    needHandler = true;
                                    break;

                            }

                            // Shown after the revert, so the box already shows the state that is
                            // still saved in preferences.
                            DialogUtilNew.displayConfirm(NotificationActivity.this,
                                    getString(R.string.setting_failed), getString(R.string.ok), true, null);

                        }
                        break;

                    // Reached after the device accepted the frame and the server returned result 0
                    // in SetNotiSwRunnable.
                    case SynNotiSW_OK:
                        if (msg.arg1 == Randomcode && !isAlreadyReturn)
                        {
                            // The Bluetooth link opened for this sync is closed before the saved
                            // state is updated.
                            if (mBluetoothLeService != null)
                            {
                                mBluetoothLeService.close();

                            }
                            isAlreadyReturn = true;
                            IsSyning = false;
                            isSynTimeFormatSuccess = true;
                            closeProgressDiag();
                            // Saves only the flag for curSynType, under the same key init reads,
                            // e.g. type 3 writes is_sms_on to NOTI_SMSSW_ITEM_KEY.
                            switch (curSynType)
                            {
                                case 1:
                                    ConfigHelper.setSharePref(NotificationActivity.this,
                                            "setting", "NOTI_CALLSW_ITEM_KEY",
                                            is_call_on);
                                    break;
                                case 2:
                                    ConfigHelper.setSharePref(NotificationActivity.this,
                                            "setting", "NOTI_MISCALLSW_ITEM_KEY",
                                            is_miscall_on);
                                    break;
                                case 3:
                                    ConfigHelper.setSharePref(NotificationActivity.this,
                                            "setting", "NOTI_SMSSW_ITEM_KEY",
                                            is_sms_on);
                                    break;
                                case 4:
                                    ConfigHelper.setSharePref(NotificationActivity.this,
                                            "setting", "NOTI_EMAILSW_ITEM_KEY",
                                            is_email_on);
                                    break;
                                case 5:
                                    ConfigHelper.setSharePref(NotificationActivity.this,
                                            "setting", "NOTI_SOCSW_ITEM_KEY",
                                            is_soc_on);
                                    break;
                                case 6:
                                    ConfigHelper.setSharePref(NotificationActivity.this,
                                            "setting", "NOTI_CALSW_ITEM_KEY",
                                            is_cal_on);
                                    break;
                                case 7:
                                    ConfigHelper.setSharePref(NotificationActivity.this,
                                            "setting", "NOTI_ANTILOST_SW_ITEM_KEY",
                                            is_antilost_on);
                                    break;
                            }
                            DialogUtilNew.displayConfirm(NotificationActivity.this,
                                    getString(R.string.success), getString(R.string.ok), true, null);
                        }

                        break;

                    default:
                        break;
                }
            }
        };

        // Preloaded here, but NotiSwitchListener re-reads the address before each connect, so a
        // newly bound device is picked up.
        mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting",
                "MAC_KEY", ConfigHelper.DATA_STRING);
        setListeners();
    }

    private void findView()
    {
        tv_title = (TextView) findViewById(R.id.title);
        top_title_time = (TextView) findViewById(R.id.top_title_time);
        top_title_battery = (TextView) findViewById(R.id.top_title_battery);

        btn_left1 = (ImageButton) findViewById(R.id.btn_left1);
        btn_left2 = (ImageButton) findViewById(R.id.btn_left2);

        noti_missed_btn = (CheckBox) findViewById(R.id.noti_missed_btn);
        noti_call_btn = (CheckBox) findViewById(R.id.noti_call_btn);
        // The SMS box uses the id btn_sleepsw. The matching case in NotiSwitchListener uses the same
        // id, so both must change together.
        noti_sms_btn = (CheckBox) findViewById(R.id.btn_sleepsw);
        noti_email_btn = (CheckBox) findViewById(R.id.noti_email_btn);
        noti_soc_btn = (CheckBox) findViewById(R.id.noti_social_btn);
        noti_cal_btn = (CheckBox) findViewById(R.id.noti_cal_btn);
        noti_anti_btn = (CheckBox) findViewById(R.id.noti_anti_btn);

        mCallRl = (RelativeLayout) findViewById(R.id.call_layout);
        mCallShowTv = (TextView) findViewById(R.id.tv_call_show);
    }

    /**
     * Loads the seven flags and the call type from the "setting" preferences and checks the boxes
     * to match. setListeners runs only after setChecked, so these initial changes start no sync.
     */
    private void init()
    {
        tv_title.setText(R.string.notice_title);
        btn_left1.setVisibility(View.VISIBLE);
        btn_left2.setVisibility(View.GONE);

        is_call_on = (Boolean) ConfigHelper.getSharePref(NotificationActivity.this,
                "setting", "NOTI_CALLSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        is_miscall_on = (Boolean) ConfigHelper.getSharePref(NotificationActivity.this,
                "setting", "NOTI_MISCALLSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        is_sms_on = (Boolean) ConfigHelper.getSharePref(NotificationActivity.this,
                "setting", "NOTI_SMSSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        is_email_on = (Boolean) ConfigHelper.getSharePref(NotificationActivity.this,
                "setting", "NOTI_EMAILSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        is_soc_on = (Boolean) ConfigHelper.getSharePref(NotificationActivity.this,
                "setting", "NOTI_SOCSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        is_cal_on = (Boolean) ConfigHelper.getSharePref(NotificationActivity.this,
                "setting", "NOTI_CALSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        is_antilost_on = (Boolean) ConfigHelper.getSharePref(NotificationActivity.this,
                "setting", "NOTI_ANTILOST_SW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        mCallTypeId = (Integer) ConfigHelper.getSharePref(this, "setting",
                "call_type_id_key", ConfigHelper.DATA_INT);

        // No listener is attached yet at this point, so these calls only set the visual state.
        noti_call_btn.setChecked(is_call_on);
        noti_missed_btn.setChecked(is_miscall_on);
        noti_sms_btn.setChecked(is_sms_on);
        noti_email_btn.setChecked(is_email_on);
        noti_soc_btn.setChecked(is_soc_on);
        noti_cal_btn.setChecked(is_cal_on);
        noti_anti_btn.setChecked(is_antilost_on);

        setListeners();
    }

    /**
     * Public and called from both init and onCreate; each box gets the same shared
     * notiSwitchListener, which tells them apart by view id.
     */
    public void setListeners()
    {

        noti_call_btn.setOnCheckedChangeListener(notiSwitchListener);
        noti_missed_btn.setOnCheckedChangeListener(notiSwitchListener);
        noti_sms_btn.setOnCheckedChangeListener(notiSwitchListener);
        noti_email_btn.setOnCheckedChangeListener(notiSwitchListener);
        noti_soc_btn.setOnCheckedChangeListener(notiSwitchListener);
        noti_cal_btn.setOnCheckedChangeListener(notiSwitchListener);
        noti_anti_btn.setOnCheckedChangeListener(notiSwitchListener);

        // The call row opens a separate screen; on return, onResume refreshes mCallShowTv from the
        // stored call type.
        mCallRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent intentCall = new Intent(NotificationActivity.this, SetCallNotificationActivity.class);
                NotificationActivity.this.startActivity(intentCall);
            }
        });
    }

    /**
     * Handles only the btn_left1 id; it is never instantiated in the code shown here.
     */
    class ClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {

            int id = v.getId();
            switch (id)
            {
                case R.id.btn_left1:
                    NotificationActivity.this.finish();
                    break;
            }
        }
    }

    private NotiSwitchListener notiSwitchListener = new NotiSwitchListener();

    /**
     * Each change records which box moved in curSynType and updates its flag. If the service is
     * bound and needHandler is set, it shows the progress dialog, starts a connect, and arms the
     * timeout. The frame itself is sent later from mGattUpdateReceiver.
     */
    private class NotiSwitchListener implements CompoundButton.OnCheckedChangeListener
    {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            Log.d(TAG, "on checked.." + isChecked);
            // Ids not listed leave curSynType and the flags unchanged but still start a sync
            // below.
            switch (buttonView.getId())
            {

                case R.id.noti_call_btn:
                    curSynType = 1;
                    if (isChecked)
                    {
                        is_call_on = true;
                    } else
                    {
                        is_call_on = false;
                    }
                    break;
                case R.id.noti_missed_btn:
                    curSynType = 2;
                    if (isChecked)
                    {
                        is_miscall_on = true;
                    } else
                    {
                        is_miscall_on = false;
                    }
                    break;
                case R.id.btn_sleepsw:
                    curSynType = 3;
                    if (isChecked)
                    {
                        is_sms_on = true;
                    } else
                    {
                        is_sms_on = false;
                    }
                    break;
                case R.id.noti_email_btn:
                    curSynType = 4;
                    if (isChecked)
                    {
                        is_email_on = true;
                    } else
                    {
                        is_email_on = false;
                    }
                    break;
                case R.id.noti_social_btn:
                    curSynType = 5;
                    if (isChecked)
                    {
                        is_soc_on = true;
                    } else
                    {
                        is_soc_on = false;
                    }
                    break;
                case R.id.noti_cal_btn:
                    curSynType = 6;
                    if (isChecked)
                    {
                        is_cal_on = true;
                    } else
                    {
                        is_cal_on = false;
                    }
                    break;
                case R.id.noti_anti_btn:
                    curSynType = 7;
                    if (isChecked)
                    {
                        is_antilost_on = true;
                    } else
                    {
                        is_antilost_on = false;
                    }
                    break;
            }
            // While the service is not yet bound, the flag changes in memory only and no sync or
            // timeout starts.
            if (mBluetoothLeService != null)
            {
                if (!needHandler)
                {
                    Log.d(TAG, "No need deal with this..");
                } else
                {
                    // Shown before connecting; closed by either result case or in onResume.
                    showProgressDiag(getString(R.string.syndata));

                    orderType = 1;
                    // Together these arm one sync: broadcasts are accepted, the next
                    // services-discovered event sends the frame, and a result may be handled
                    // again.
                    Needresponse = true;
                    isNeedConnect = true;
                    isAlreadyReturn = false;
                    mDeviceAddress = (String) ConfigHelper.getSharePref(NotificationActivity.this,
                            "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
                    BluetoothLeService.NeedSynTime = false;// 连接时不同步时间
                    mBluetoothLeService.connect(mDeviceAddress, NotificationActivity.this, true);
                    // Drawn after connect and stored in the delayed message, so this timeout
                    // matches only until some later message redraws the token.
                    Randomcode = rand.nextInt(10000);
                    // 验证返回的超时信息.. more 18s
                    Message msg = Message.obtain();
                    msg.arg1 = Randomcode;
                    msg.what = SynNotiSW_TIMEOUT;
                    // If no result arrives within 18 s, this message reverts the box; if a result
                    // comes first, its fresh Randomcode makes this one stale.
                    mhander.sendMessageDelayed(msg, MAXSYNTIME);
                }
            }
        }

    }

    @Override
    public void onStart()
    {

        Log.d(TAG, "-------->Start");

        super.onStart();
    }

    /**
     * Broadcast handling stops while paused; a pending timeout can still fire because mhander only
     * checks mIsBind.
     */
    @Override
    public void onPause()
    {

        Log.d(TAG, "-------->Pause");
        Needresponse = false;
        Log.d(TAG, "--NeedResponse is false");
        super.onPause();
    }

    /**
     * Unbinds and unregisters only if bindLeService ran, then clears mIsBind so later handler
     * messages return at once.
     */
    @Override
    public void onDestroy()
    {
        if (mIsBind)
        {
            Log.d(TAG, "STOP bind servcie / unreg recver");
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
            if (mBluetoothLeService != null)
            {
                mBluetoothLeService.close();

            }
            mBluetoothLeService = null;
            mIsBind = false;
        }

        Log.d(TAG, "----------->Destroy");
        super.onDestroy();
    }

    /**
     * Any in-progress sync is dropped on return to the screen: the dialog closes and
     * isAlreadyReturn blocks its result or timeout.
     */
    @Override
    public void onResume()
    {

        Log.d(TAG, "-------->Resume");
        closeProgressDiag();
        isAlreadyReturn = true;
        IsSyning = false;
        super.onResume();
        // Read again on each resume so a value changed while the activity was hidden is shown. 0,
        // 1 and 2 pick a label; any other value shows the off label.
        mCallTypeId = (Integer) ConfigHelper.getSharePref(this, "setting",
                "call_type_id_key", ConfigHelper.DATA_INT);
        switch (mCallTypeId)
        {
            case 0:
                mCallShowTv.setText(R.string.call_off);
                break;

            case 1:
                mCallShowTv.setText(R.string.call_flash);
                break;

            case 2:
                mCallShowTv.setText(R.string.call_vibrate);
                break;

            default:
                mCallShowTv.setText(R.string.call_off);
                break;
        }
    }

    /**
     * Public methods taking a View, the form used for click handlers declared in a layout; the
     * first closes the screen.
     */
    public void btn_return1_clicked(View v)
    {
        Log.d(TAG, ">>>>>>>>>>>return1");
        finish();
    }

    /**
     * Restores the header buttons to the state init sets: btn_left1 shown, btn_left2 hidden.
     */
    public void btn_return2_clicked(View v)
    {
        btn_left1.setVisibility(View.VISIBLE);
        btn_left2.setVisibility(View.GONE);

    }

    @Override
    public void onStop()
    {
        Log.d(TAG, "STOP...................");
        super.onStop();
    }

    /**
     * 绑定蓝牙服务并注册广播接收器
     */
    public void bindLeService()
    {
        // Set before binding, because the Handler and onDestroy rely on it and the connection
        // callback arrives later.
        mIsBind = true;// 标志服务已绑定
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // Registered at the same time as the bind so that onDestroy can undo both together under
        // the single mIsBind check.
        registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
    }

    private ServiceConnection mServiceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // From here on a toggle can start a sync; before this, toggles change only the
            // in-memory flags.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            Log.i(TAG, "onServiceConnected()-->mBluetoothLeService="
                            + String.valueOf(mBluetoothLeService));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Clearing the reference makes later toggles skip the sync branch instead of calling a
            // dead service.
            mBluetoothLeService = null;
            Log.i(TAG, "DISCONNECT...");
        }
    };

    /**
     * Advances a sync only while Needresponse is true. Connected and disconnected events are just
     * logged; services-discovered sends the pending command; data-available passes the reply bytes
     * to parseBytesArray.
     */
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (!Needresponse)
            {
                Log.d(TAG, "--Not Need Response");
                return;
            } else
            {
                final String action = intent.getAction();
                Logger.i(TAG, "BroadcastReceiver.action=" + action);
                if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action))
                {
                    Log.d(TAG, "Connected......................");
                } else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action))
                {
                    Log.d(TAG, "DisConnected......................");
                } else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED"
                        .equals(action))
                {
                    Log.d(TAG, "DISCOVERD......................");
                    Log.d(TAG, "<<<==isNeedConnect:" + isNeedConnect);
                    // Guard against a second discovery broadcast for the same sync resending the
                    // frame.
                    if (isNeedConnect)
                    {
                        isNeedConnect = false;
                        retValue = 0;
                        Log.d(TAG, "<<<==orderType:" + orderType);
                        sendOrderToDevice(orderType);

                    }
                } else if ("cn.l28h.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action))
                {
                    // The raw reply from the device, logged as hex and then checked against the
                    // expected acknowledgement.
                    byte[] value = intent
                            .getByteArrayExtra("cn.l28h.selnorex.pedometer.service.EXTRA_DATA");
                    Logger.e(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(value));
                    parseBytesArray(value);
                }
            }

        }
    };

    /**
     * Runs on a new thread started by parseBytesArray after the device accepted the frame. It
     * posts userId, watchId and the seven-character status, and sends the outcome to mhander with
     * a freshly drawn Randomcode.
     */
    private Runnable SetNotiSwRunnable = new Runnable() {
        public void run()
        {
            Log.d(TAG, "--Set NotiSwRunable---");
            String url = ConstantURL.URL_SET_NOTISW;
            Log.d(TAG, "请求地址：" + url);
            // 2. 获取Userid和DeviceId
            String userId = (String) ConfigHelper.getCommonSharePref(NotificationActivity.this,
                    "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
            // The id sent as watchId comes from the bound-device record, not from mDeviceAddress.
            String watchId = ConfigHelper.GetBind_DN(NotificationActivity.this);

            // Reads the is_*_on fields from this thread while they were written on the main
            // thread.
            String status = getNotiSwStatus();
            String params = "userId=" + userId + "&" + "watchId=" + watchId + "&"
                    + "status=" + status;
            Log.d(TAG, "请求Params：" + params);
            String method = "POST";
            // Blocking network call, which is why this code runs off the main thread.
            int respondStatus = httpUtil.httpReq(method, url, params);
            String respondBody = httpUtil.httpResponseResult;

            HttpResDataService service = new HttpResDataService(
                    NotificationActivity.this);
            try
            {
                // Only result 0 counts as success; any other result, or an exception during
                // parsing, falls through to the failure message below.
                int result = service.commonParse(respondStatus, respondBody,
                        "200");
                Log.i(TAG, "------------->>>:" + result);
                switch (result)
                {
                    case 0:
                        Log.d(TAG, "upload setnoti successful  !  " + respondBody);
                        Message msg = Message.obtain();
                        // A new token makes the pending 18 s timeout stale, so only this message
                        // is acted on.
                        Randomcode = rand.nextInt(10000);
                        msg.what = SynNotiSW_OK;
                        msg.arg1 = Randomcode;
                        mhander.sendMessage(msg);

                        return;
                }
            } catch (Exception e)
            {
            }

           
            // 上传超时，或者其他服务器返回错误
            Message msg = Message.obtain();
            // Handled like a timeout: the box named by curSynType is reverted and the failure
            // dialog is shown.
            Randomcode = rand.nextInt(10000);
            msg.what = SynNotiSW_TIMEOUT;
            msg.arg1 = Randomcode;
            mhander.sendMessage(msg);
        }

       // Builds one '0' or '1' per switch in a fixed order: call, missed call, SMS, email, social,
       // calendar, anti-lost. For example, call and SMS on and the rest off gives "1010000".
       private String getNotiSwStatus(){
           StringBuilder notiSw = new StringBuilder();
           if(is_call_on){
               notiSw.append("1");
           }else{
               notiSw.append("0");
           }
           if(is_miscall_on){
               notiSw.append("1");
           }else{
               notiSw.append("0");
           }

           if(is_sms_on){
               notiSw.append("1");
           }else{
               notiSw.append("0");
           }
           if(is_email_on){
               notiSw.append("1");
           }else{
               notiSw.append("0");
           }
           if(is_soc_on){
               notiSw.append("1");
           }else{
               notiSw.append("0");
           }
           if(is_cal_on){
               notiSw.append("1");
           }else{
               notiSw.append("0");
           }
           if(is_antilost_on){
               notiSw.append("1");
           }else{
               notiSw.append("0");
           }

           return notiSw.toString();
       }
    };

    /**
     * @param notitype
     */
    private void sendCallNotiToDevice(int notitype)
    {
        // Five-byte frame whose index 3 is set from notitype; values other than 0, 1 or 2 leave it
        // at 0x00.
        byte[] mbyte = new byte[]{(byte) 0x6e, (byte) 0x1, (byte) 0x50, (byte) 0x00,
                (byte) 0x8f};
        if (notitype == 0)
        {
            mbyte[3] = 0x00;
        }
        if (notitype == 1)
        {
            mbyte[3] = 0x01;
        }
        if (notitype == 2)
        {
            mbyte[3] = 0x02;
        }

        mBluetoothLeService.sendDataToPedometer(mbyte);

        // After writing the frame, it reconnects to the stored address with time sync turned off,
        // as NotiSwitchListener does.
        if (mBluetoothLeService != null)
        {
            mDeviceAddress = (String) ConfigHelper.getSharePref(this,
                    "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
            BluetoothLeService.NeedSynTime = false;// 连接时不同步时间
            mBluetoothLeService.connect(mDeviceAddress, this, true);

        }
    }

    /**
     * 根据实际发送的类型，发送蓝牙指令
     *
     * @param orderType
     */
    private void sendOrderToDevice(int orderType)
    {

        // Called from the receiver once services are discovered. orderType 1 builds the
        // switch-mask frame; the bytes are written and then logged as hex.
        byte[] mbyte = null;
        if (mBluetoothLeService != null)
        {
            switch (orderType)
            {
                case 1:
                    mbyte = getNotiSwBytes();
                    break;
            }
            mBluetoothLeService.sendDataToPedometer(mbyte);
            Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(mbyte));

        }

    }

    /**
     * 获取通知开关的命令
     *
     * @return
     */
    private byte[] getNotiSwBytes()
    {
        // Default eight-byte frame; three device types listed below use a frame that differs only
        // at index 2. In both, index 3 is overwritten by the mask.
        byte[] mBytes = new byte[]{(byte) 0x6e, (byte) 0x1, (byte) 0x21,
                (byte) 0x41, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x8f};

        if (deviceType.equals("BASIC") || deviceType.equals("TIME") || deviceType.equals("ZeFit2 Pulse"))
        {
            mBytes = new byte[] { (byte) 0x6e, (byte) 0x01, (byte) 0xb4, (byte) 0x41, (byte) 0x0, (byte) 0x0, (byte) 0x00, (byte) 0x8f };
        }
        Log.d(TAG, "getNOtiBytes  original data :" + is_call_on + is_miscall_on
                + is_sms_on + is_email_on + is_soc_on + is_cal_on + is_antilost_on);
        // Worked example: call and SMS on, all others off, gives 0x01 | 0x04 = 0x05 at index 3,
        // matching the status string "1010000". All seven bits together give at most 0x7F, so the
        // byte stays positive.
        byte mask = 0x0;

        // The bit order matches the character order in getNotiSwStatus: is_call_on 0x01,
        // is_miscall_on 0x02, is_sms_on 0x04, is_email_on 0x08, is_soc_on 0x10, is_cal_on 0x20,
        // is_antilost_on 0x40.
        if (is_call_on)
        {
            mask |= 0x01;
        }

        if (is_miscall_on)
        {
            mask |= 0x02;
        }

        if (is_sms_on)
        {
            mask |= 0x04;
        }

        if (is_email_on)
        {
            mask |= 0x08;
        }

        if (is_soc_on)
        {
            mask |= 0x10;
        }

        if (is_cal_on)
        {
            mask |= 0x20;
        }

        if (is_antilost_on)
        {
            mask |= 0x40;
        }

        // Replaces the 0x41 placeholder at index 3 of whichever frame was chosen above.
        mBytes[3] = mask;

        return mBytes;
    }

    /**
     * 解析成功设置通知的返回数据
     *
     * @param value
     */
    private void parseBytesArray(byte[] value)
    {
        // Accepts only a six-byte reply whose index 3 equals one of the two values placed at index
        // 2 of the frames from getNotiSwBytes; any other reply is ignored and the sync waits for
        // its timeout.
        if (value.length == 6 && value[0] == (byte) 0x6e
                && value[1] == (byte) 0x01 && value[2] == (byte) 0x01
                && (value[3] == (byte) 0xB4 || value[3] == (byte) 0x21))
        {
            // A zero at index 4 means the device took the setting, and only then is the server
            // updated; any other value is reported as a failure at once.
            if (value[4] == (byte) 0x00)
            {
                // 如果成功，再上传服务器
                new Thread(SetNotiSwRunnable).start();


            } else
            {
                // 蓝牙操作失败
                Message msg = Message.obtain();
                // Fresh token so this failure is handled now and the armed 18 s timeout is ignored
                // later.
                Randomcode = rand.nextInt(10000);
                msg.what = SynNotiSW_TIMEOUT;
                msg.arg1 = Randomcode;
                mhander.sendMessage(msg);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "ONActivityReslutrequestcode:" + requestCode);
        // User chose not to enable Bluetooth..
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED)
        {
            // Shown only when the request came from REQUEST_ENABLE_BT and was cancelled; every
            // other result goes to the superclass.
            Toast.makeText(this, R.string.open_bluetooth_device, Toast.LENGTH_SHORT)
                    .show();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void closeProgressDiag()
    {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    /**
     * Creates the dialog once, then shows the same instance again on later syncs. It is
     * indeterminate and can be cancelled with Back, but not by touching outside.
     */
    private void showProgressDiag(String message)
    {

        if (mProgressDialog == null)
            mProgressDialog = ProgressDialog.show(this, null, message, true, true);
        else
            mProgressDialog.show();
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Direct test writes of fixed frames to the device, with no progress dialog, timeout or reply
     * handling; the two pairs below differ only at index 3.
     */
    public void on50Flash(View v)
    {
        byte[] mbyte = new byte[]{(byte) 0x6e, (byte) 0x1, (byte) 0x50, (byte) 0x01,
                (byte) 0x8f};
        mBluetoothLeService.sendDataToPedometer(mbyte);
    }


    public void on50Vibrate(View v)
    {
        byte[] mbyte = new byte[]{(byte) 0x6e, (byte) 0x1, (byte) 0x50, (byte) 0x2,
                (byte) 0x8f};
        mBluetoothLeService.sendDataToPedometer(mbyte);
    }

    /**
     * Seven-byte frames that differ from each other only at index 3.
     */
    public void on1DOn(View v)
    {
        byte[] mbyte = new byte[]{(byte) 0x6e, 0x1, 0x1d, 0x1, 0x10, 0x1, (byte) 0x8f};
        mBluetoothLeService.sendDataToPedometer(mbyte);
    }

    public void on1DOff(View v)
    {
        byte[] mbyte = new byte[]{(byte) 0x6e, 0x1, 0x1d, 0x2, 0x10, 0x1, (byte) 0x8f};
        mBluetoothLeService.sendDataToPedometer(mbyte);
    }

}
