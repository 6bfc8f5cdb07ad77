package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;

import cn.selnorex.pedometer.Contact.ConstantURL;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import java.util.List;
import java.util.Random;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

/**
 * This screen edits the device's advanced settings (sleep window, inactivity reminder, heart rate,
 * units). It uploads them on background runnables and hears results from BLE broadcasts and
 * handler messages.
 */
public class AdvancedActivity extends Activity {

    /**
     * These are static, so they are shared by every instance of this screen. SetSleepTimeRunnable
     * reads them as hour and minute.
     */
    private static int sleep_awakeTimeH;
    private static int sleep_awakeTimeM;
    private static int sleep_bedTimeH;
    private static int sleep_bedTimeM;

    private final String TAG = "AdvancedActivity";

    private HttpUtil mHttpUtil;

    private BluetoothLeService mBluetoothLeService;

    private boolean mIsBind = false;

    private boolean Needresponse = true;

    private int setPageMode = 0;

    private int ringMode = 0;
    private int ringValue = 0;

    private boolean is_range_alert = false;
    private boolean is_auto_track = false;
    private boolean is_callpush = false;
    private boolean is_smspush = false;

    private CheckBox cbx_inactivitysw;

    private Spinner inActInterSpn = null;

    private List<String> inActInterList = null;

    private int inactivity_interval = 0;
    private int inactivity_start = 0;
    private int inactivity_end = 0;
    /**
     * Holds one character per weekday. It is sent as the repeat value of the inactivity upload.
     */
    private String inactivity_weeks = "0000000";

    private int showdateType = 0;

    private boolean skipSleepSw = false;
    private boolean skipAutoTrack = false;
    private boolean isSkip_inactivitysw = false;
    private boolean isSetPush = false;

    /** 记录当前attr= auto_sleep_SW, Inactivity, */
    private int orderType = 1;
    private int retValue = 0;

    private Random rand = null;
    private Handler mhander = null;

    private int Randomcode = 0;
    private Boolean isSynPushData = false;
    private Boolean isSynTimeFormatSuccess = false;
    private int setupType = 0;
    private boolean isInactivitySwON = false;
    private int synPushType = 1;
    // 当手机收到是否同步返回时，记录同步对象的键
    private int gpush_type = 1;
    /**
     * These are message codes for mhander and must stay distinct from each other.
     */
    final int SynTimeTypeOK = 4641;
    final int SYnTimeTypeError = 4642;
    final int SynTimeTIMEOUT = 4643;

    final int SynInactivityTIMEOUT = 4661;
    final int SynInactivityERROR = 4662;
    final int SynInactivityOK = 4663;

    final int SynPushTypeOK = 4644;
    final int SynPushTypeERROR = 4645;
    final int SynPushTypeTIMEOUT = 4646;

    final int SynBrightnessOK = 4648;
    final int SYNSleepTime_SUCCESS = 4649;

    final int SynAutoSleepTIMEOUT = 4657;
    final int SynAutoSleepFAIL = 4659;
    final int SynAutoSleepToDevOK = 4658;

    final int SynNotiSW_TIMEOUT = 4673;
    final int SynNotiSW_OK = 4674;

    private boolean isNeedConnect = false;
    private boolean isAlreadyReturn = false;
    private ProgressDialog mProgressDialog = null;
    private boolean isSynAutoSleepSW = false;
    private boolean mConnected = false;
    private Boolean IsSyning = false;

    private boolean needSynUnit = false;

    private int firmWareSubVersion = 0;
    private int firmWareMainVersion = 0;
    private boolean isNeedGetVersion = false;

    /**
     * This has one entry per brightness level and is kept in step with brightImgs by index.
     */
    private int[] brights = new int[5];

    private ImageView[] brightImgs = new ImageView[5];

    private int autoTrackOff = 1;
    private int trackFrequency = 15;
    private int rangeAlertOff = 1;
    private int lowHrLimit = 40;
    private int highHrLimit = 180;
    private int customZoneOff = 0;

    private int[] timeform = new int[3];

    int bedtimeH, bedTimeM;
    int wakeupH, wakeupM;
    /**
     * 1 means metric here. The conversion in mRunnable compares this with preUnit.
     */
    int heightUnit = 1; // --> CM
    int weightUnit = 1; // --> KG
    String preUnit = "";

    /**
     * Uploads the user profile, converting the stored height and weight when the unit system changed.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "---mRunnable---");
            String url = "https://api-service.example/sport/api/set_user_info";
            Log.d(TAG, "请求地址：" + url);
            String method = "post";

            String uid = ((String) ConfigHelper.getCommonSharePref(AdvancedActivity.this,
                    "setting", "CURRENT_USERID_ITEM",
                    1));

            String mail = (String) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "CURRENT_EMAIL_ITEM1",
                    1);

            int y = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "YEAR_ITEM", 2);
            int m = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "MONTH_ITEM", 2);
            int d2 = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "DAY_ITEM", 2);

            String year = y + "-";
            String monthandday = m + "-" + d2;

            String countryCode = "" + (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "country_code_key", 2);

            String current_name = (String) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "CURRENT_NAME_ITEM",
                    1);

            String sheight = "" + (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "HEIGHT_ITEM", 2);

            String sweight = "" + (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "WEIGHT_ITEM", 2);

            // The uploaded height and weight come from these string prefs and replace the integer
            // reads above. Both must hold numeric text, because they are parsed with
            // Float.valueOf.
            sheight = (String) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "info_height", 1);
            sweight = (String) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "info_weight", 1);

            // When preUnit is null, nothing is converted, saved or uploaded.
            if (preUnit == null) {
                Log.d(TAG, "--->mRunnable: preUnit is null");
            } else {
                // A conversion happens only when the stored unit ("0" imperial, "1" metric)
                // differs from heightUnit. Otherwise the values are written back and uploaded
                // unchanged.
                if (preUnit.equals("0") && heightUnit == 1) {
                    // 英制 ==> 公制
                    int tmp = (int) Float.valueOf(sheight).floatValue();
                    tmp = (int)(tmp * 2.54);
                    sheight = "" + tmp;
                    // Weight goes from pounds to kilograms with two decimals in the default
                    // locale. For example, 150 lb gives 68.04, so "68.04".
                    double tmp2 = Float.valueOf(sweight).floatValue();
                    tmp2 = tmp2 * 0.4535924;

                    sweight = String.format("%.2f", tmp2);
                    // This flag follows the new unit system: true after switching to metric, false
                    // after switching to imperial.
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting",
                            "is_cent_kilometers_key", true);
                } else if (preUnit.equals("1") && heightUnit == 0) {
                    // 公制 ==> 英制 ---> inch
                    int tmp = (int) Float.valueOf(sheight).floatValue();
                    // Metric to imperial: centimetres become whole inches, then feet are clamped
                    // to 3..7 while the leftover inches are kept, so the result stays within
                    // 36..95. For example, 178 cm gives 70.08, so 70 inches (5 ft 10); 250 cm
                    // gives 98 inches (8 ft 2), which is clamped to 7 ft 2, so 86.
                    tmp = (int)(tmp * 0.3937008);
                    int a1 = tmp / 12;
                    int a2 = tmp % 12;
                    if (a1 > 7)
                        a1 = 7;
                    else if (a1 < 3)
                        a1 = 3;
                    tmp = a1 * 12 + a2;
                    sheight = "" + tmp;

                    double tmp2 = Float.valueOf(sweight).floatValue();
                    // Weight goes from kilograms to pounds with two decimals in the default
                    // locale. For example, 70 kg gives 154.32, so "154.32".
                    tmp2 = tmp2 * 2.2046226;

                    sweight = String.format("%.2f", tmp2);
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting",
                            "is_cent_kilometers_key", false);
                }

                ConfigHelper.setSharePref(AdvancedActivity.this, "setting",
                        "info_height",
                        sheight);
                ConfigHelper.setSharePref(AdvancedActivity.this, "setting",
                        "info_weight",
                        sweight);

                boolean isMale = (Boolean) ConfigHelper.getSharePref(AdvancedActivity.this,
                        "setting", "SEX_ITEM",
                        4);

                String regImgUrl = (String)ConfigHelper.getSharePref(AdvancedActivity.this,
                        "setting", "img_face_key",
                        1);

                // Gender is sent as "0" for male and "1" otherwise. birthDay is not zero-padded,
                // so 1990/5/3 becomes "1990-5-3".
                String params = "userInfo=" + "{\"userId\":\"" + uid + "\"" + ",\"userName\":\""
                        + current_name + "\"" + ",\"gender\":\"" + (isMale ? "0" : "1") + "\"" + ",\"countryCode\":\""
                        + countryCode + "\"" + ",\"imgUrl\":\"" + regImgUrl + "\"" + ",\"email\":\""
                        + mail + "\"" + // email
                        ",\"height\":\"" + sheight + "\"" + ",\"heightUnit\":\"" + heightUnit + "\"" + ",\"weight\":\"" + sweight
                        + "\"" + ",\"weightUnit\":\"" + weightUnit + "\"" + ",\"birthDay\":\"" + year + monthandday + "\""
                        + ",\"nickName\":\"" + current_name + "\"" + ",\"telephone\":\"\"" + ",\"city\":\"\"" + ",\"QQ\":\"\"" + ",\"weibo\":\"\"" + "}";

                Log.d(TAG, "update params: " + params);

                HttpUtil mHttpUtil = new HttpUtil(AdvancedActivity.this);
                int respondStatus = mHttpUtil.httpReq(method, url, params);
                String respondBody = mHttpUtil.httpResponseResult;

                HttpResDataService hrds = new HttpResDataService(getApplicationContext());
                // Only a result of 0 counts as success. Any other result is only logged, and the
                // prefs above have already been overwritten.
                int i = hrds.commonParse(respondStatus, respondBody, "3");

                Log.i(TAG, "------------->>>:" + i);
                switch (i) {
                    case 0:
                        Log.d(TAG, "operation success!");
                        break;

                }
            }

        }

    };

    /**
     * Uploads the heart rate settings and reports success to the handler.
     */
    Runnable SetHeartRateSwRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "--SetHeartRateSwRunnable---");
            String url = ConstantURL.URL_SET_HEARTRATE_CONFIG;

            Log.d(TAG, "请求地址：" + url);

            String uid = ((String) ConfigHelper.getCommonSharePref(AdvancedActivity.this,
                    "setting", "CURRENT_USERID_ITEM",
                    1));
            String watchId = ConfigHelper.GetBind_DN(AdvancedActivity.this);

            // personId is inserted without quotes, so uid must be numeric text for the body to
            // stay valid JSON.
            String params = "{\"personId\":" + uid + "," +
                    "\"deviceId\":\"" + watchId + "\"," +
                    "\"autoTrackOff\":" + autoTrackOff + "," +
                    "\"trackFrequency\":" + trackFrequency + "," +
                    "\"rangeAlertOff\":" + rangeAlertOff + "," +
                    "\"lowHrLimit\":" + lowHrLimit + "," +
                    "\"highHrLimit\":" + highHrLimit + "," +
                    "\"customZoneOff\":" + customZoneOff + "}";

            Log.d(TAG, "请求Params：" + params);
            HttpUtil mHttpUtil = new HttpUtil(AdvancedActivity.this);
            int respondStatus = mHttpUtil.httpPostWithJSON(url, params);
            String respondBody = mHttpUtil.httpResponseResult;

            HttpResDataService hrds = new HttpResDataService(AdvancedActivity.this);
            // A parse exception is swallowed. Like any non-zero result, it sends no message, so
            // the handler hears only about success.
            try {
                int i = hrds.commonParse(respondStatus, respondBody,
                        "200");
                Log.i(TAG, "------------->>>:" + i);
                switch (i) {
                    case 0:
                        Log.d(TAG, "upload setnoti successful  !  " + respondBody);
                        Message msg = Message.obtain();
                        // Each success draws a new code in 0..9999 and stores it in Randomcode as
                        // well as arg1. rand and mhander must be set before this runnable runs.
                        Randomcode = rand.nextInt(10000);
                        msg.what = SynNotiSW_OK;
                        msg.arg1 = Randomcode;
                        mhander.sendMessage(msg);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentname, IBinder iBinder) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            Log.i(TAG,
                    "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentname) {
            // After a disconnect this is null, so every use must check for null first.
            mBluetoothLeService = null;
            Log.i(TAG, "DISCONNECT...");
        }

    };

    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // All GATT broadcasts are dropped while responses are not wanted or an automatic sync
            // is running. This includes connect and disconnect, so mConnected can go stale.
            if (!Needresponse || SynBlueToothDataService.isInAutoSynMode) {
                Log.d(TAG, "--Not Need Response");
                return;
            }

            String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);

            if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {

                Log.d(TAG, "Connected......................");
                mConnected = true;

            } else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "DisConnected......................");
                mConnected = false;
            } else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d(TAG, "DISCOVERD......................");
                Log.d(TAG, "<<<==isNeedConnect:" + isNeedConnect);
                // A command goes out on service discovery only when a connect was requested.
                // retValue is cleared first so a reply from an earlier command is not counted.
                if (isNeedConnect) {
                    // 发特定的命令
                    retValue = 0;
                    Log.d(TAG, "<<<==orderType:" + orderType);
                    // Order type 2 is sent as command 1. Every other type is sent as it is.
                    if (orderType == 2) {
                        sendOrderToDevice(1);
                    } else {
                        sendOrderToDevice(orderType);
                    }
                }
            } else if ("cn.l28h.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
                byte[] result = intent.getByteArrayExtra("cn.l28h.selnorex.pedometer.service.EXTRA_DATA");
                Logger.e(TAG,
                        "获取到的数据2：" + NumberUtils.bytes2HexString(result));
                parseBytesArray(result);
            }

        }
    };

    /**
     * Uploads the sleep time window and reports the result to the handler.
     */
    Runnable SetSleepTimeRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "--SetSleepTimeRunable---");
            String url = ConstantURL.URL_SET_SLEEP_TIME;
            String method = "post";

            String uid = ((String) ConfigHelper.getCommonSharePref(AdvancedActivity.this,
                    "setting", "CURRENT_USERID_ITEM",
                    1));
            String watchId = ConfigHelper.GetBind_DN(AdvancedActivity.this);

            Log.d(TAG, "请求地址：" + url);

            String status;
            boolean autoSleep = (Boolean) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "AUTOSLEEP_SW_ITEM_KEY",
                    4);
            if (autoSleep) {
                status = "1";
            } else {
                status = "0";
            }
            // Times are zero-padded to HH:MM. For example, bedtime 22:05 gives "startTime=22:05".
            // The status comes from the stored auto-sleep switch, not from the screen.
            String params = "userId=" + uid + "&" + "watchId=" + watchId + "&startTime="
                    + String.format("%02d", sleep_bedTimeH) + ":"
                    + String.format("%02d", sleep_bedTimeM) + "&" + "endTime="
                    + String.format("%02d", sleep_awakeTimeH) + ":"
                    + String.format("%02d", sleep_awakeTimeM) + "&status="
                    + status;
            Log.d(TAG, "请求Params：" + params);
            // This uses the shared mHttpUtil field, so it must be created before the runnable is
            // posted.
            int respondStatus = mHttpUtil.httpReq(method, url, params);
            String respondBody = mHttpUtil.httpResponseResult;
            HttpResDataService hrds = new HttpResDataService(getApplicationContext());
            int i = hrds.commonParse(respondStatus, respondBody, "200");

            Log.i(TAG, "------------->>>:" + i);
            switch (i) {
                case 0:
                    mhander.obtainMessage(SYNSleepTime_SUCCESS, "BingOK!").sendToTarget();
                    break;

                default:
                    // Any non-zero parse result, including network failure, is reported as
                    // SynAutoSleepFAIL.
                    mhander.obtainMessage(SynAutoSleepFAIL, "BingNO!").sendToTarget();
                    break;

            }

        }

    };

    /**
     * Uploads the inactivity reminder settings and reports the result to the handler.
     */
    Runnable SetInactivityTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // This tag repeats the sleep-time label, so log lines from the two uploads cannot be
            // told apart.
            Log.d(TAG, "--SetSleepTimeRunable---");
            String url = ConstantURL.URL_SET_STAY_REMIND;
            String method = "post";

            String uid = ((String) ConfigHelper.getCommonSharePref(AdvancedActivity.this,
                    "setting", "CURRENT_USERID_ITEM",
                    1));

            String watchId = ConfigHelper.GetBind_DN(AdvancedActivity.this);
            Log.d(TAG, "请求地址：" + url);

            String status;
            // The switch state is read from the checkbox at send time, so cbx_inactivitysw must
            // already be bound.
            boolean inactivity = cbx_inactivitysw.isChecked();
            if (inactivity) {
                status = "1";
            } else {
                status = "0";
            }
            // The start and end are minutes since midnight. For example, 540 gives "09:00" and
            // 1050 gives "17:30". repeat sends the seven-character week string as it is.
            String params = "userId=" + uid + "&"
                    + "watchId=" + watchId + "&"
                    + "startTime="
                    + String.format("%02d", inactivity_start / 60) + ":"
                    + String.format("%02d", (inactivity_start % 60)) + "&"
                    + "endTime="
                    + String.format("%02d", inactivity_end / 60) + ":"
                    + String.format("%02d", (inactivity_end % 60)) + "&"
                    + "interval=" + inactivity_interval + "&"
                    + "repeat=" + inactivity_weeks + "&"
                    + "status=" + status;

            Log.d(TAG, "请求Params：" + params);
            int respondStatus = mHttpUtil.httpReq(method, url, params);
            String respondBody = mHttpUtil.httpResponseResult;
            HttpResDataService hrds = new HttpResDataService(getApplicationContext());
            int i = hrds.commonParse(respondStatus, respondBody, "200");
            Log.i(TAG, "------------->>>:" + i);
            switch (i) {
                case 0:
                    mhander.obtainMessage(SynInactivityOK, "BingOK!").sendToTarget();
                    break;
                default:
                    mhander.obtainMessage(SynInactivityERROR, "BingNO!").sendToTarget();
                    break;
            }

        }

    };

    private TimeClickListener1 clickls1 = new TimeClickListener1();
    private TimeClickListener2 clickls2 = new TimeClickListener2();

    // Wheel scrolled listener
    OnWheelScrollListener scrollListener1 = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {

        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Wheel id 1 is the hour and id 2 the minute. Other ids are ignored. This listener
            // sets the wake-up time only.
            if (wheel.getId() == 1) {
                wakeupH = wheel.getCurrentItem();
            } else if (wheel.getId() == 2) {
                wakeupM = wheel.getCurrentItem();
            }
        }
    };

    OnWheelScrollListener scrollListener2 = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {

        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Same id scheme as scrollListener1, but it sets the bedtime. Neither listener touches
            // the static sleep_* fields that the sleep upload sends.
            if (wheel.getId() == 1) {
                bedtimeH = wheel.getCurrentItem();
            } else if (wheel.getId() == 2) {
                bedTimeM = wheel.getCurrentItem();
            }
        }
    };

}
