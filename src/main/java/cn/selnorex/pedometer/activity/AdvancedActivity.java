/*
 * Lets the user change the paired watch's settings and sends each change to the watch over
 * Bluetooth LE and, for sleep, inactivity, heart-rate and profile data, to a cloud service over
 * HTTP. Clicks arrive in ClickListener and the checkbox listeners, which set fields such as is24H,
 * showdateType or the inactivity times. A change is then either written at once with
 * sendOrderToDevice or started with a connect, after which the services-discovered broadcast sends
 * the order held in orderType. Replies reach parseBytesArray, which posts result codes to mhander;
 * upload threads post there too, and the handler saves the setting, closes the connection and
 * shows a dialog. Every connect-based sync also posts a delayed timeout tagged with Randomcode,
 * and isAlreadyReturn decides whether a late reply or timeout still counts.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;
import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.DialogUtilNew;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;
import apps.utils.update.AppUpdateManage;
import cn.selnorex.pedometer.Contact.ConstantURL;
import cn.selnorex.pedometer.UI.SelectWheelPopupWindow;
import cn.selnorex.pedometer.UI.TimeWheelPopupWindow;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;

import com.prilavik.w03.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

/**
 * Advanced settings screen for the paired device: sleep window, inactivity reminder, heart rate,
 * units and the watch's display formats. Which setting rows are visible depends on the device
 * model stored under CURRENT_BIND_DEVICE_ITEM in the "setting" preferences.
 *
 * The view fields stay null until findView runs; init() then fills the views from the "setting"
 * preferences and setListeners() wires the controls. ClickListener routes view clicks to the
 * settings pages and to the orders sent to the device. Orders go through BluetoothLeService,
 * replies come back as GATT broadcasts, and mhander saves each setting to "setting" prefs only
 * when its result message arrives. Uploads to the cloud run on background runnables.
 */
public class AdvancedActivity extends Activity {

	/**
	 * Request code for the system enable-Bluetooth screen, started by synBrightness, synSleepTime
	 * and the time format confirm; onActivityResult matches on it to show the cancel toast.
	 */
	private static final int REQUEST_ENABLE_BT = 1111;

    private final String TAG = "AdvancedActivity";

	/**
	 * Set from the local binder in onServiceConnected and cleared on disconnect and in onDestroy,
	 * so it is null until the bind completes; sendOrderToDevice and the sync starters check it and
	 * skip their Bluetooth work while it is null.
	 */
	private BluetoothLeService mBluetoothLeService;
	private BluetoothGattService mGattPedometerService;
    /**
     * Follows the connected and disconnected broadcasts from the GATT receiver.
     */
    private boolean mConnected = false;

	/**
	 * Weekday toggles for the inactivity reminder. Toggle n sets bit n-1 of the week byte in order
	 * 10 and character n-1 of inactivity_weeks, and initInActivityStatus sets them back from that
	 * string.
	 */
	private ToggleButton togglebutton_time1, togglebutton_time2, togglebutton_time3, togglebutton_time4, togglebutton_time5, togglebutton_time6, togglebutton_time7;

	private TextView top_title_battery, top_title_time;

    // layout
	private ScrollView sv_advanced, sv_advanced_setting;

  /*大布局*/
	private RelativeLayout  layout_advanced_setting;
	/**
	 * Rows on the main settings page. findView hides some of them depending on the bound device
	 * model, and setListeners wires each to ClickListener.
	 */
	private RelativeLayout layout_dateform;
	private RelativeLayout layout_dateformat;
	private RelativeLayout layout_timeformat;
	private RelativeLayout layout_unitset;
	private RelativeLayout layout_country;
  /*notification*/
	private RelativeLayout layout_notification;
	private RelativeLayout layout_inactivity;
	private RelativeLayout layout_update;
	private RelativeLayout layout_heartrate;
	private RelativeLayout layout_aboutus;
	private RelativeLayout rl_help;
	private RelativeLayout rl_reset_device;
	/**
	 * tv_save is a two-state button on the inactivity and sleep pages. Showing the edit text it
	 * unlocks the controls; showing the save text it asks to sync. ClickListener tells the two
	 * states apart by comparing its text with R.string.edit.
	 */
	private TextView tv_save, tv_title;
	/**
	 * Check marks for the date order. initDateTypes and the three date-type clicks show one and
	 * hide the other two, matching showdateType: dd is 0, mm is 1, yy is 2.
	 */
	private ImageView iv_datetype_mm;
	private ImageView iv_datetype_dd;
	private ImageView iv_datetype_yy;
  /*sleep bedtime 和wakeup time*/
	private RelativeLayout layout_sleep_bedtime,layout_sleep_awakeTime;
  	/*时间和日期格式设置*/
	private RelativeLayout layout_date_mm, layout_date_yy, layout_date_dd;
	/**
	 * Rows of the 12/24-hour page used by the BASIC model; their clicks store TIME_FORMAT and send
	 * order 16 directly on the current connection.
	 */
	private RelativeLayout layout_time_format_12, layout_time_format_24;
    /*scrollview*/
	private ScrollView sv_dateformat, sv_timeformat;
	/**
	 * Sub-pages of the screen, with sv_advanced as the main page. Each click handler shows one
	 * page and hides the others it lists.
	 */
	private ScrollView sv_date_format;
	private ScrollView sv_sleepSet;
	private ScrollView sv_inactivity;
	private ScrollView sv_display_format;
  	/* others setting */
	private ScrollView sv_lengthunits, sv_weightunits;
	private RelativeLayout layout_pushset;
    /*display format*/
	private RelativeLayout layout_display_format_clock, layout_display_format_num, layout_display_format_timeDateWeek, layout_display_format_timeWeek;
	private ImageView iv_display_format_clock, iv_display_format_num, iv_display_format_timeDateWeek, iv_display_format_timeWeek;
    /*date format*/
	private RelativeLayout layout_date_format_date, layout_date_format_dateBat, layout_date_format_dateWeek, layout_date_format_dateWeekBat;
	private ImageView iv_date_format_date, iv_date_format_dateBat, iv_date_format_dateWeek, iv_date_format_dateWeekBat;
	/**
	 * Check marks for length (1 metric, 2 imperial) and weight (1 kilograms, 2 pounds); init picks
	 * them from UNIT_KEY and is_kilograms_key.
	 */
	private ImageView iv_lengthunits1, iv_lengthunits2;
	private ImageView iv_weightunits1, iv_weightunits2;
    /*Inactivity Alert*/
	private RelativeLayout layout_inactivity_start, layout_inactivity_end, layout_inactivity_interval, layout_frequency,layout_sleepsetup;
	/**
	 * cbx_inactivitysw is the reminder switch, whose listener may ask to sync; cbxSleepSW is the
	 * auto-sleep switch, whose listener writes AUTOSLEEP_KEY as it changes.
	 */
	private CheckBox cbx_inactivitysw, cbxSleepSW;//checkboxes
	private TextView tv_start, tv_end,tv_bedTime,tv_awakeTime, tv_interval, tv_frequency,tv_sleepsw;

	private ScrollView sv_time_format;
  /*功能列表*/
	private RelativeLayout layout_timeformat_12, layout_timeformat_24, layout_timeformat_24_date_battery, layout_timeformat_24_date,
			layout_timeformat_24_vertical, layout_timeformat_12_date, layout_timeformat_12_date_battery, layout_timeformat_12_vertical;
	/**
	 * Marks for the six values of time_format_key. initTimeFormat and the format clicks keep one
	 * of the plain and date marks visible; the two vertical marks are only set to GONE in this
	 * class.
	 */
	private ImageView iv_timeformat_24, iv_timeformat_12, iv_timeformat_24_date_battery, iv_timeformat_24_date,
			iv_timeformat_24_vertical, iv_timeformat_12_date, iv_timeformat_12_date_battery, iv_timeformat_12_vertical;
	/**
	 * Volume slider. Each progress change stores the value under VOLUE_KEY and sends it as order
	 * 15.
	 */
	private SeekBar sb_sound_unenable;
	private ScrollView sv_scrollpushView;
    /**
     * Holds the sixteen interval labels; spinner position p stands for (p + 1) * 15 minutes.
     */
    private List<String> inActInterList = null;
    private Spinner inActInterSpn = null;
	private ArrayAdapter<String> inActInterAdapter;
	private TimePickerDialog tmPicker;

	/**
	 * Shared HTTP client used by the sleep and inactivity uploads; the profile and heart-rate
	 * uploads create their own instance per run.
	 */
	private HttpUtil mHttpUtil;

	private EditText reset_email;
	/**
	 * btn_left1 shows on the main page and btn_left2 on sub-pages; every page switch flips the
	 * pair.
	 */
	private ImageButton btn_left1, btn_left2;
	/**
	 * Heart-rate switches. A change of auto_track_btn sends order 21 after confirmation; a change
	 * of range_alert_btn only saves the pref and uploads.
	 */
	private CheckBox auto_track_btn, range_alert_btn;
	/**
	 * ring_btn sends order 14 on each change; tog_callpush and tog_smspush go through
	 * set_callPush, which may connect and sync.
	 */
	private ToggleButton ring_btn, tog_callpush, tog_smspush;
	private boolean is_auto_track, is_range_alert;

    /*heart rate*/
	private RelativeLayout layout_low_limit, layout_high_limit;

	/**
	 * Heart-rate values sent to the device in order 21 and to the cloud by SetHeartRateSwRunnable;
	 * the three wheel popups replace the defaults of 15 minutes, 40 bpm and 180 bpm.
	 */
	private TextView tv_low_limit, tv_high_limit;
    private int trackFrequency = 15;
    private int lowHrLimit = 40;
    private int highHrLimit = 180;
	/**
	 * Five brightness segments, left to right, collected into brightImgs in findView.
	 */
	private ImageView iv_plan_img;
	private ImageView iv_plan1_img;
	private ImageView iv_plan2_img;
	private ImageView iv_plan3_img;
	private ImageView iv_plan4_img;

    /**
     * True from the start of a connect-based sync until a result, failure or matching timeout case
     * of the handler clears it. syn_pushtoDevice is the starter that checks it before starting.
     */
    private Boolean IsSyning = false;
	private static final long MAXSYNTIME = 15 * 1000; // 15s synchronization timeout
    /**
     * Handler message codes, each distinct so handleMessage can route them. Result codes come from
     * parseBytesArray or an upload thread; the TIMEOUT codes are posted with the 15 s delay and
     * carry Randomcode in arg1.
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

    /**
     * True once setAutoSleepToDevice starts; saving a time in either wheel popup clears it.
     * parseBytesArray reads it to choose between SynAutoSleepFAIL and SYnTimeTypeError when the
     * device rejects a sleep packet.
     */
    private boolean isSynAutoSleepSW = false;
	private static int curSynType = 0;
	/* Values about SLEEP */
    /**
     * These are static, so they are shared by every instance of this screen and survive when the
     * activity is recreated. Each call to init() overwrites them from preferences.
     * SetSleepTimeRunnable reads them as hour and minute.
     */
	private static int sleep_bedTimeH;
	private static int sleep_bedTimeM;
	private static int sleep_awakeTimeH;
	private static int sleep_awakeTimeM;

    /**
     * Armed just before each connect. The services-discovered broadcast clears it and sends the
     * pending order, so later discoveries on the same connection send nothing.
     */
    private boolean isNeedConnect = false;
	
    /**
     * Indexed in step with brights: changeBrightImg draws slot i from brights[i].
     */
    private ImageView[] brightImgs = new ImageView[5];
  	/*亮度*/
    private ImageView img_bri01, img_bri02, img_bri03;
    /**
     * Static like curSynType and the sleep times above, so the last brightness is shared by every
     * instance of this activity and outlives the instance that set it.
     */
    private static int brinessValue = 0;

    /** 记录当前attr= auto_sleep_SW, Inactivity, */
    private int orderType = 1;// current order type
    /**
     * Zero until the first reply with 0x0E in byte 3; parseBytesArray then sets it to 1 and sends
     * orderType, so later 0x0E replies take the other branch. The receiver clears it on each
     * services discovery.
     */
    private int retValue = 0;// response to commands
  	/*获取设备时间格式用到的设置返回值*/
	private int setupType = 0;
    /**
     * Tag of the latest request. Each sync starter draws a new value in 0..9999 and puts it in
     * arg1 of its delayed timeout; a timeout whose arg1 no longer matches is ignored.
     */
    private int Randomcode = 0;
    /**
     * Created in onCreate with a fixed seed, so each instance draws the same sequence of tags.
     */
    private Random rand = null;
    /**
     * While false the GATT receiver drops every broadcast. onDestroy clears it, and the sync
     * starters and confirm listeners set it again.
     */
    private boolean Needresponse = true;
	/**
	 * Model string read in onCreate; it picks packet variants and which format orders the unit and
	 * format clicks send.
	 */
	private String deviceType;
	private RelativeLayout mVersionRl;
	private TextView tvVersion;
    /**
     * Five 0/1 flags for the brightness segments. init sets the first BRIGHTNESS_KEY of them to 1,
     * and each plan click rewrites them before changeBrightImg redraws.
     */
    private int[] brights = new int[5];
    /**
     * Set when a push sync starts and cleared in the time format, push, brightness and sleep
     * result cases of the handler.
     */
    private Boolean isSynPushData = false;
    /**
     * Created in onCreate after findView, init and bindLeService, and before setListeners wires
     * the listeners that post to it.
     */
    private Handler mhander = null;
    /**
     * 0 while automatic tracking is on and 1 while off; parseBytesArray sets it from
     * auto_track_btn after the device accepts order 21.
     */
    private int autoTrackOff = 1;
	/**
	 * Built on the first click of their rows and then reused for every later click.
	 */
	TimeWheelPopupWindow wakeupWheelWindow, bedtimeWheelWindow;
	/**
	 * Built on the first click and reused; each scroll end writes its value straight into the
	 * matching heart-rate field and label.
	 */
	private SelectWheelPopupWindow lowlimit_wheel, highlimit_wheel, frequency_wheel;

    /**
     * customZoneOff is sent as 0 in every heart-rate upload; rangeAlertOff is 0 while range alert
     * is on and 1 while off.
     */
    private int customZoneOff = 0;
    private int rangeAlertOff = 1;

    /**
     * True once a request has its answer. Timeout cases and the late-result cases act only while
     * it is false, so whichever of reply and timeout arrives first decides the dialog.
     */
    private boolean isAlreadyReturn = false;

    /**
     * Format values sent with orders 16, 17 and 18. Slot 0 is written just before each of them;
     * slots 1 and 2 are used by order 18 only.
     */
    private int[] timeform = new int[3];
	/**
	 * setTimeFormat stores its argument here so the anonymous confirm listener can pass it on to
	 * Syn_TimeFormatToDevice.
	 */
	private static int ATimeType = 0;
    /**
     * ringMode is 0 or 1 from ring_btn and ringValue the slider progress; orders 14 and 15 store
     * and send them.
     */
    private int ringMode = 0;
    private int ringValue = 0;
    // 当手机收到是否同步返回时，记录同步对象的键
    private int gpush_type = 1;//1--- call push    2---sms push
	/* Values about push */
    private int synPushType = 1;           // result of IsNeedSynDevice_PushCall; above 0 means the device must be synced

	/**
	 * Marks of the 12/24-hour page for the BASIC model, kept apart from the iv_timeformat_* marks
	 * of the combined format page.
	 */
	private ImageView iv_time_format_24, iv_time_format_12;

	/* Values about sedentary time */
    private int inactivity_start, inactivity_end, setPageMode;
    /**
     * Reminder interval in minutes, a multiple of 15 set by the spinner.
     */
    private int inactivity_interval = 0;
    private Boolean isSynTimeFormatSuccess = false;
    /**
     * Set while setAutoSleepSw changes cbxSleepSW, so the switch listener does not rewrite
     * AUTOSLEEP_KEY.
     */
    private boolean skipSleepSw = false;
    /**
     * Cached switch state; initInActivityStatus loads it from prefs and order 10 refreshes it from
     * the checkbox.
     */
    private boolean isInactivitySwON = false;
    /**
     * Seven '0'/'1' characters, one per weekday toggle; order 10 rebuilds it and SynInactivityOK
     * stores it.
     */
    private String inactivity_weeks = "0000000";
	private boolean mIsFirst;
    /**
     * Cleared by setTimeFormat and only logged by sendOrderToDevice.
     */
    private boolean needSynUnit = false;
    /**
     * 1 means metric here. The conversion in uploadProfileRunnable compares this with preUnit.
     */
    int heightUnit = 1; // --> CM
    int weightUnit = 1; // --> KG
    /**
     * Signed byte values copied from the firmware version reply.
     */
    private int firmWareMainVersion = 0;
    private int firmWareSubVersion = 0;

	private String unit;
    /**
     * Value of the heightunit pref just before the latest unit click overwrote it.
     * uploadProfileRunnable converts only when it is "0" and the new unit is metric, or "1" and
     * the new unit is imperial.
     */
    String preUnit = "";
	private TextView tvUnit;

    /*添加是否显示日期和电池*/
	private boolean isSetPush, isShowDate, is_callpush, is_smspush, isShowBattery;
    /**
     * Set while set_inactivitysw changes the checkbox so the listener asks nothing.
     */
    private boolean isSkip_inactivitysw = false;
	/**
	 * Format flags of the time format page. initTimeFormat loads them from time_format_key and the
	 * format clicks overwrite them before a sync sends order 2.
	 */
	private boolean is24H;
    /**
     * Date order 0, 1 or 2 sent in the time format byte; SynTimeTypeOK saves it only when the date
     * is shown.
     */
    private int showdateType = 0;
    /**
     * Set while the code reverts auto_track_btn so its listener shows no dialog.
     */
    private boolean skipAutoTrack = false;
    // 声明ProgressDialog
    private ProgressDialog mProgressDialog = null;
    private boolean mIsBind = false; // 是否绑定蓝牙服务
    /**
     * While true, sendOrderToDevice sends the order-0 packet in place of whatever was asked. The
     * version reply and each sync starter clear it.
     */
    private boolean isNeedGetVersion = false;
    /**
     * Refreshed from MAC_KEY before each connect.
     */
    private String mDeviceAddress;
    /**
     * Scratch values from the wheel scroll listeners and the stored times read when a wheel row is
     * clicked; the save buttons read hour and minute from the wheels themselves.
     */
    int bedtimeH,bedTimeM,wakeupH,wakeupM;

    /**
     * Uploads the user profile, converting the stored height and weight when the unit system changed.
     */
    Runnable uploadProfileRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "---mRunnable---");
            String url = ConstantURL.URL_SET_USERINFO;
            Log.d(TAG, "请求地址：" + url);
            String method = "post";

            // Runs on a worker thread started by the unit clicks and reads preUnit, heightUnit and
            // weightUnit, which those clicks set just before starting it.
            String uid = ((String) ConfigHelper.getCommonSharePref(AdvancedActivity.this,
                    "setting", "CURRENT_USERID_ITEM",
                    ConfigHelper.DATA_STRING));

            String mail = (String) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "CURRENT_EMAIL_ITEM1",
                    ConfigHelper.DATA_STRING);

            int birthYear = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "YEAR_ITEM", ConfigHelper.DATA_INT);
            int birthMonth = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "MONTH_ITEM", ConfigHelper.DATA_INT);
            int birthDay = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "DAY_ITEM", ConfigHelper.DATA_INT);

            String year = birthYear + "-";
            String monthandday = birthMonth + "-" + birthDay;

            // Country code as its decimal string.
            String countryCode = "" + (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "country_code_key", ConfigHelper.DATA_INT);

            String current_name = (String) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "CURRENT_NAME_ITEM",
                    ConfigHelper.DATA_STRING);

            String sheight = "" + (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "HEIGHT_ITEM", ConfigHelper.DATA_INT);

            String sweight = "" + (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "WEIGHT_ITEM", ConfigHelper.DATA_INT);

            // These overwrite the HEIGHT_ITEM and WEIGHT_ITEM strings read just above; the
            // info_height and info_weight strings are what gets converted, saved and sent.
            sheight = (String) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "info_height", ConfigHelper.DATA_STRING);
            sweight = (String) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "info_weight", ConfigHelper.DATA_STRING);

            // With a null preUnit nothing is converted, saved or uploaded.
            if (preUnit == null) {
                Log.d(TAG, "--->mRunnable: preUnit is null");
            } else {
                // Imperial to metric. Height is read as inches, truncated, multiplied by 2.54 and
                // truncated again: "70" gives 177, since 70 * 2.54 = 177.8. Float.valueOf throws
                // on a string that is not a number, which ends the thread.
                if (preUnit.equals("0") && heightUnit == 1) {
                    // 英制 ==> 公制
                    int height = (int) Float.valueOf(sheight).floatValue();
                    height = (int)(height * 2.54);
                    sheight = "" + height;
                    // Weight goes from pounds to kilograms with two decimals and a decimal point
                    // in every locale. For example, 150 lb gives 68.04, so "68.04".
                    double weight = Float.valueOf(sweight).floatValue();
                    weight = weight * 0.4535924;

                    sweight = String.format(Locale.ENGLISH, "%.2f", weight);
                    // Kept in step with the new unit; the metric click has already written the
                    // same value.
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting",
                            "is_cent_kilometers_key", true);
                } else if (preUnit.equals("1") && heightUnit == 0) {
                    // 公制 ==> 英制 ---> inch
                    int height = (int) Float.valueOf(sheight).floatValue();
                    height = (int)(height * 0.3937008);
                    int feet = height / 12;
                    int inches = height % 12;
                    // Feet are clamped to 3..7 and the inch remainder kept: 250 cm gives 98 in, 8
                    // ft 2 in, clamped to 7 ft 2 in = 86; 80 cm gives 31 in, 2 ft 7 in, raised to
                    // 3 ft 7 in = 43.
                    if (feet > 7)
                        feet = 7;
                    else if (feet < 3)
                        feet = 3;
                    height = feet * 12 + inches;
                    sheight = "" + height;

                    double weight = Float.valueOf(sweight).floatValue();
                    // Weight goes from kilograms to pounds with two decimals and a decimal point
                    // in every locale. For example, 70 kg gives 154.32, so "154.32".
                    weight = weight * 2.2046226;

                    sweight = String.format(Locale.ENGLISH, "%.2f", weight);
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting",
                            "is_cent_kilometers_key", false);
                }

                // Saved even when neither branch ran, in which case the strings are written back
                // unchanged.
                ConfigHelper.setSharePref(AdvancedActivity.this, "setting",
                        "info_height",
                        sheight);
                ConfigHelper.setSharePref(AdvancedActivity.this, "setting",
                        "info_weight",
                        sweight);

                boolean isMale = (Boolean) ConfigHelper.getSharePref(AdvancedActivity.this,
                        "setting", "SEX_ITEM",
                        ConfigHelper.DATA_BOOLEAN);

                String regImgUrl = (String)ConfigHelper.getSharePref(AdvancedActivity.this,
                        "setting", "img_face_key",
                        ConfigHelper.DATA_STRING);

                // Gender is sent as "0" for male and "1" otherwise. Units go in the cloud's code,
                // the one login reads: "0" metric, "1" imperial. birthDay is not zero-padded,
                // so 1990/5/3 becomes "1990-5-3".
                String params = "userInfo=" + "{\"userId\":\"" + uid + "\"" + ",\"userName\":\""
                        + current_name + "\"" + ",\"gender\":\"" + (isMale ? "0" : "1") + "\"" + ",\"countryCode\":\""
                        + countryCode + "\"" + ",\"imgUrl\":\"" + regImgUrl + "\"" + ",\"email\":\""
                        + mail + "\"" + // email
                        ",\"height\":\"" + sheight + "\"" + ",\"heightUnit\":\"" + (1 - heightUnit) + "\"" + ",\"weight\":\"" + sweight
                        + "\"" + ",\"weightUnit\":\"" + (1 - weightUnit) + "\"" + ",\"birthDay\":\"" + year + monthandday + "\""
                        + ",\"nickName\":\"" + current_name + "\"" + ",\"telephone\":\"\"" + ",\"city\":\"\"" + ",\"QQ\":\"\"" + ",\"weibo\":\"\"" + "}";

                Log.d(TAG, "update params: " + params);

                // A fresh client per run, not the shared mHttpUtil.
                HttpUtil mHttpUtil = new HttpUtil(AdvancedActivity.this);
                int respondStatus = mHttpUtil.httpReq(method, url, params);
                String respondBody = mHttpUtil.httpResponseResult;

                HttpResDataService hrds = new HttpResDataService(getApplicationContext());
                // Parsed with the code "3". Result 0 is only logged, and other results post
                // nothing to the handler.
                int result = hrds.commonParse(respondStatus, respondBody, "3");

                Log.i(TAG, "------------->>>:" + result);
                switch (result) {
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
                    ConfigHelper.DATA_STRING));
            // watchId is the bound device name from ConfigHelper.GetBind_DN.
            String watchId = ConfigHelper.GetBind_DN(AdvancedActivity.this);

            // JSON built by concatenation, with personId inserted without quotes. With defaults
            // and both switches off it carries autoTrackOff 1, trackFrequency 15, rangeAlertOff 1,
            // lowHrLimit 40, highHrLimit 180 and customZoneOff 0.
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
            // Any exception in parsing or messaging is caught and dropped, so a failed upload
            // posts nothing to the handler.
            try {
                int result = hrds.commonParse(respondStatus, respondBody,
                        "200");
                Log.i(TAG, "------------->>>:" + result);
                switch (result) {
                    case 0:
                        Log.d(TAG, "upload setnoti successful  !  " + respondBody);
                        Message msg = Message.obtain();
                        // A new tag is drawn here, so the SynNotiSW_TIMEOUT still queued from the
                        // auto-track request no longer matches; only this message can then end the
                        // wait, and only while isAlreadyReturn is false.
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
            // Until this runs, sends are skipped by the null checks on mBluetoothLeService.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            Log.i(TAG,
                    "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentname) {
            mBluetoothLeService = null;
            Log.i(TAG, "DISCONNECT...");
        }

    };

    /**
     * Runs on the main thread for the actions in BluetoothLeService's GATT intent filter,
     * registered in bindLeService.
     */
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is handled while Needresponse is false or while the static isInAutoSynMode
            // flag of SynBlueToothDataService is set.
            if (!Needresponse || SynBlueToothDataService.isInAutoSynMode) {
                Log.d(TAG, "--Not Need Response");
                return;
            }

            String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);

            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {

                Log.d(TAG, "Connected......................");
                mConnected = true;

            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                Log.d(TAG, "DisConnected......................");
                mConnected = false;
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Log.d(TAG, "DISCOVERD......................");
                Log.d(TAG, "<<<==isNeedConnect:" + isNeedConnect);
                // A command goes out on service discovery only when a connect was requested, once.
                // retValue is cleared first so a reply from an earlier command is not counted.
                if (isNeedConnect) {
                    isNeedConnect = false;
                    // 发特定的命令
                    retValue = 0;
                    Log.d(TAG, "<<<==orderType:" + orderType);
                    // Time format syncs start with the clock packet of order 1; its reply, with
                    // 0x0E in byte 3, makes parseBytesArray send order 2. Every other pending
                    // order goes out at once.
                    if (orderType == 2) {
                        sendOrderToDevice(1);
                    } else {
                        sendOrderToDevice(orderType);
                    }
                }
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                // Reply bytes from the service's extra; parseBytesArray picks its branch by length
                // and fixed byte positions.
                byte[] result = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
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
                    ConfigHelper.DATA_STRING));
            String watchId = ConfigHelper.GetBind_DN(AdvancedActivity.this);

            Log.d(TAG, "请求地址：" + url);

            String status;
            boolean autoSleep = (Boolean) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "AUTOSLEEP_KEY",
                    ConfigHelper.DATA_BOOLEAN);
            if (autoSleep) {
                status = "1";
            } else {
                status = "0";
            }
            // Times are zero-padded to HH:MM. For example, bedtime 22:05 gives "startTime=22:05".
            // The status comes from the auto-sleep switch as stored when it changed, not from the
            // screen.
            String params = "userId=" + uid + "&" + "watchId=" + watchId + "&startTime="
                    + String.format("%02d", sleep_bedTimeH) + ":"
                    + String.format("%02d", sleep_bedTimeM) + "&" + "endTime="
                    + String.format("%02d", sleep_awakeTimeH) + ":"
                    + String.format("%02d", sleep_awakeTimeM) + "&status="
                    + status;
            Log.d(TAG, "请求Params：" + params);
            // Uses the shared mHttpUtil and reads its httpResponseResult straight after the call.
            int respondStatus = mHttpUtil.httpReq(method, url, params);
            String respondBody = mHttpUtil.httpResponseResult;
            HttpResDataService hrds = new HttpResDataService(getApplicationContext());
            int result = hrds.commonParse(respondStatus, respondBody, "200");

            Log.i(TAG, "------------->>>:" + result);
            // Started from the handler after the device accepted the sleep packet. Success
            // finishes the sync and saves the times; anything else takes the SynAutoSleepFAIL
            // case.
            switch (result) {
                case 0:
                    mhander.obtainMessage(SYNSleepTime_SUCCESS, "BingOK!").sendToTarget();
                    break;

                default:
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
            Log.d(TAG, "--SetSleepTimeRunable---");
            String url = ConstantURL.URL_SET_STAY_REMIND;
            String method = "post";

            String uid = ((String) ConfigHelper.getCommonSharePref(AdvancedActivity.this,
                    "setting", "CURRENT_USERID_ITEM",
                    ConfigHelper.DATA_STRING));

            String watchId = ConfigHelper.GetBind_DN(AdvancedActivity.this);
            Log.d(TAG, "请求地址：" + url);

            String status;
            // Status comes from the switch as it stands when the thread runs.
            boolean inactivity = cbx_inactivitysw.isChecked();
            if (inactivity) {
                status = "1";
            } else {
                status = "0";
            }
            // Minutes become HH:MM: start 600 and end 1230 give startTime=10:00 and endTime=20:30.
            // The interval is in minutes, e.g. 60, and repeat is the seven-character weekday
            // string.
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
            int result = hrds.commonParse(respondStatus, respondBody, "200");
            Log.i(TAG, "------------->>>:" + result);
            // Started after the device accepts order 10; SynInactivityOK then stores the values
            // and locks the page.
            switch (result) {
                case 0:
                    mhander.obtainMessage(SynInactivityOK, "BingOK!").sendToTarget();
                    break;
                default:
                    mhander.obtainMessage(SynInactivityERROR, "BingNO!").sendToTarget();
                    break;
            }

        }

    };

    /**
     * Shared by the wheel popups that ClickListener builds on first use.
     */
    private WakeupClickListener wakeupClickListener = new WakeupClickListener();
    private BedtimeClickListener bedtimeClickListener = new BedtimeClickListener();

    // Wheel scrolled listener
    OnWheelScrollListener wakeupScrollListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {

        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            if (wheel.getId() == 1) {
                wakeupH = wheel.getCurrentItem();
            } else if (wheel.getId() == 2) {
                wakeupM = wheel.getCurrentItem();
            }
        }
    };

    OnWheelScrollListener bedtimeScrollListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {

        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Same id scheme as wakeupScrollListener, but it sets the bedtime. Neither listener
            // touches the static sleep_* fields that the sleep upload sends.
            if (wheel.getId() == 1) {
                bedtimeH = wheel.getCurrentItem();
            } else if (wheel.getId() == 2) {
                bedTimeM = wheel.getCurrentItem();
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advanced_view);
		deviceType = (String) ConfigHelper.getSharePref(this, "setting",
				"CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);
		unit = (String) ConfigHelper.getSharePref(this, "setting",
				"UNIT_KEY", ConfigHelper.DATA_STRING);
		mHttpUtil = new HttpUtil(this);
		findView();
		init();
		setupType = 0;
		rand = new Random(25);
		Log.d("AdvancedActivity", "-------->Resume");
		// Binds the service and registers the GATT receiver; mIsBind turns true here, which lets
		// mhander handle messages.
		bindLeService();
		// Unboxing fails if the stored value is null.
		is_callpush = (Boolean) ConfigHelper.getSharePref(this, "setting",
				"is_call_push", ConfigHelper.DATA_BOOLEAN);
		is_smspush = (Boolean) ConfigHelper.getSharePref(this, "setting",
				"is_sms_push", ConfigHelper.DATA_BOOLEAN);
		Log.d("AdvancedActivity", "<<<==is_push:" + is_callpush);

		// The push toggles use click listeners, so setting them here sends nothing.
		tog_callpush.setChecked(is_callpush);
		tog_smspush.setChecked(is_smspush);

		closeProgressDiag();
		isAlreadyReturn = true;
		IsSyning = false;
		mhander = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// Every message is dropped once onDestroy has unbound the service and cleared
				// mIsBind.
				if (mIsBind) {
					Log.d("AdvancedActivity", "msg.what:" + msg.what);
					switch (msg.what) {
					case 666:
						mBluetoothLeService.disconnect();
						break;
					// Builds the time_format_key value that initTimeFormat and getTimeFormat
					// parse: "12" or "24", with "_d" when the date is shown and "_d_b" with date
					// and battery. For example, 24-hour with date and no battery saves "24_d".
					case SynTimeTypeOK:
						isSynPushData = false;
						if (!isShowDate) {
							if (is24H) {
								ConfigHelper.setSharePref(
										AdvancedActivity.this, "setting",
										"time_format_key", "24");
							} else {
								ConfigHelper.setSharePref(
										AdvancedActivity.this, "setting",
										"time_format_key", "12");
							}
						} else {
							if (is24H) {
								if (isShowBattery) {
									ConfigHelper
											.setSharePref(
													AdvancedActivity.this,
													"setting",
													"time_format_key",
													"24_d_b");
								} else {
									ConfigHelper
											.setSharePref(
													AdvancedActivity.this,
													"setting",
													"time_format_key",
													"24_d");
								}
							} else {
								if (isShowBattery) {
									ConfigHelper
											.setSharePref(
													AdvancedActivity.this,
													"setting",
													"time_format_key",
													"12_d_b");
								} else {
									ConfigHelper
											.setSharePref(
													AdvancedActivity.this,
													"setting",
													"time_format_key",
													"12_d");
								}
							}
							// The date type is saved only on the date branch.
							ConfigHelper.setSharePref(AdvancedActivity.this,
									"setting",
									"DATE_TYPE_ITEM_KEY",
									showdateType);
						}

						// Each result case closes the GATT connection opened for the sync.
						if (mBluetoothLeService != null) {
							mBluetoothLeService.close();
						}
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = true;
						closeProgressDiag();
						DialogUtilNew.displayConfirm(AdvancedActivity.this,
								getString(R.string.success),
								getString(R.string.ok), true, null);
						break;
					// initTimeFormat reloads marks and flags from the saved key, undoing the
					// choice that failed.
					case SYnTimeTypeError:
						isSynPushData = false;
						if (mBluetoothLeService != null) {
							mBluetoothLeService.close();
						}
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = false;
						closeProgressDiag();
						DialogUtilNew.displayConfirm(AdvancedActivity.this,
								getString(R.string.setting_failed),
								getString(R.string.ok), true, null);
						initTimeFormat();
						break;
					// Acts only if no result came first and the tag matches the latest request,
					// and it does not set isAlreadyReturn. Brightness syncs time out through this
					// case too.
					case SynTimeTIMEOUT:
						if (msg.arg1 == Randomcode && !isAlreadyReturn) {
							isSynPushData = false;
							if (mBluetoothLeService != null) {
								mBluetoothLeService.close();
							}
							IsSyning = false;
							isSynTimeFormatSuccess = false;
							closeProgressDiag();
							DialogUtilNew.displayConfirm(AdvancedActivity.this,
									getString(R.string.setting_failed),
									getString(R.string.ok), true, null);
							initTimeFormat();
						}
						break;
					// gpush_type tells which toggle the sync was for; only that toggle's state is
					// saved.
					case SynPushTypeOK:
						isSynPushData = false;
						if (gpush_type == 1) {
							is_callpush = tog_callpush.isChecked();
							ConfigHelper.setSharePref(AdvancedActivity.this,
									"setting", "is_call_push",
									is_callpush);
						} else {
							is_smspush = tog_smspush.isChecked();
							ConfigHelper.setSharePref(AdvancedActivity.this,
									"setting", "is_sms_push",
									is_smspush);
						}
						if (mBluetoothLeService != null) {
							mBluetoothLeService.close();
						}
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = true;
						closeProgressDiag();
						DialogUtilNew.displayConfirm(AdvancedActivity.this,
								getString(R.string.success),
								getString(R.string.ok), true, null);
						break;
					// The click has already flipped the toggle, so failure flips it back and saves
					// nothing.
					case SynPushTypeERROR:
						isSynPushData = false;
						if (gpush_type == 1) {
							tog_callpush
									.setChecked(!tog_callpush.isChecked());
						} else {
							tog_smspush
									.setChecked(!tog_smspush.isChecked());
						}
						if (mBluetoothLeService != null) {
							mBluetoothLeService.close();
						}
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = false;
						closeProgressDiag();
						DialogUtilNew.displayConfirm(AdvancedActivity.this,
								getString(R.string.setting_failed),
								getString(R.string.ok), true, null);

						break;
					case SynPushTypeTIMEOUT:
						if (msg.arg1 == Randomcode && !isAlreadyReturn) {
							isSynPushData = false;
							if (gpush_type == 1) {
								tog_callpush
										.setChecked(!tog_callpush.isChecked());
							} else {
								tog_smspush
										.setChecked(!tog_smspush.isChecked());
							}
							if (mBluetoothLeService != null) {
								mBluetoothLeService.close();
							}
							IsSyning = false;
							isSynTimeFormatSuccess = false;
							closeProgressDiag();
							DialogUtilNew.displayConfirm(AdvancedActivity.this,
									getString(R.string.setting_failed),
									getString(R.string.ok), true, null);
						}
						break;
					// BRIGHTNESS_ITEM_KEY is stored only now; init reads it to redraw the three
					// segments.
					case SynBrightnessOK:
						isSynPushData = false;
						if (mBluetoothLeService != null) {
							mBluetoothLeService.close();
						}
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = true;
						setBrightnessStaus(brinessValue);
						ConfigHelper.setSharePref(AdvancedActivity.this,
								"setting", "BRIGHTNESS_ITEM_KEY",
								brinessValue);
						closeProgressDiag();
						DialogUtilNew.displayConfirm(AdvancedActivity.this,
								getString(R.string.success),
								getString(R.string.ok), true, null);
						break;
					// Reached after both the device and the cloud accepted. The static times set
					// by the wheel save buttons are shown and saved together with the switch
					// state.
					case SYNSleepTime_SUCCESS:
						isSynPushData = false;
						if (mBluetoothLeService != null) {
							mBluetoothLeService.close();
						}
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = true;
						tv_awakeTime.setText(String.format("%02d",
								sleep_awakeTimeH)
								+ ":"
								+ String.format("%02d", sleep_awakeTimeM));
						tv_bedTime.setText(String.format("%02d", sleep_bedTimeH)
								+ ":"
								+ String.format("%02d", sleep_bedTimeM));
						ConfigHelper.setSharePref(AdvancedActivity.this,
								"setting", "SLEEP_AWAKETIMEH_KEY",
								sleep_awakeTimeH);
						ConfigHelper.setSharePref(AdvancedActivity.this,
								"setting", "SLEEP_AWAKETIMEM_KEY",
								sleep_awakeTimeM);
						ConfigHelper.setSharePref(AdvancedActivity.this,
								"setting", "SLEEP_BEDTIMEH_KEY",
								sleep_bedTimeH);
						ConfigHelper.setSharePref(AdvancedActivity.this,
								"setting", "SLEEP_BEDTIMEM_KEY",
								sleep_bedTimeM);
						ConfigHelper.setSharePref(AdvancedActivity.this,
								"setting", "AUTOSLEEP_SW_ITEM_KEY",
								cbxSleepSW.isChecked());

						closeProgressDiag();
						DialogUtilNew.displayConfirm(AdvancedActivity.this,
								getString(R.string.success),
								getString(R.string.ok), true, null);
						break;
					// AUTOSLEEP_SW_ITEM_KEY gets the inverse of the switch and setAutoSleepSw
					// redraws it from AUTOSLEEP_KEY without firing its listener. The dialog button
					// then flips the switch, which does fire the listener and rewrites
					// AUTOSLEEP_KEY.
					case SynAutoSleepTIMEOUT:
					case SynAutoSleepFAIL:
						if (msg.arg1 == Randomcode && !isAlreadyReturn) {
							if (mBluetoothLeService != null) {
								mBluetoothLeService.close();
							}
							IsSyning = false;
							isAlreadyReturn = true;
							ConfigHelper.setSharePref(
									AdvancedActivity.this,
									"setting",
									"AUTOSLEEP_SW_ITEM_KEY",
									!cbxSleepSW.isChecked());
							boolean autoSleep = (Boolean) ConfigHelper.getSharePref(
									AdvancedActivity.this, "setting",
									"AUTOSLEEP_KEY",
									ConfigHelper.DATA_BOOLEAN);
							setAutoSleepSw(autoSleep);
							closeProgressDiag();
							DialogUtilNew.displayConfirm(
									AdvancedActivity.this,
									getString(R.string.setting_failed),
									getString(R.string.ok), true,new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											cbxSleepSW.setChecked(!cbxSleepSW.isChecked());
										}
									});
						}
						break;
					// The device accepted the sleep packet; the cloud upload runs next and posts
					// SYNSleepTime_SUCCESS or SynAutoSleepFAIL.
					case SynAutoSleepToDevOK:
						new Thread(SetSleepTimeRunnable).start();
						break;
					// Same guard as the other timeouts; the values on screen are kept and nothing
					// is saved.
					case SynInactivityTIMEOUT:
					case SynInactivityERROR:
						if (msg.arg1 == Randomcode && !isAlreadyReturn) {
							if (mBluetoothLeService != null) {
								mBluetoothLeService.close();
							}
							IsSyning = false;
							isAlreadyReturn = true;
							closeProgressDiag();
							DialogUtilNew.displayConfirm(AdvancedActivity.this,
									getString(R.string.setting_failed),
									getString(R.string.ok), true, null);
						}
						break;
					// Stores all five reminder values, turns the button back to edit and locks the
					// controls.
					case SynInactivityOK:
						
						isAlreadyReturn = true;
						IsSyning = false;
						ConfigHelper.setSharePref(
								AdvancedActivity.this,
								"setting",
								"INACTIVITY_SW_KEY",
								cbx_inactivitysw.isChecked());
						ConfigHelper.setSharePref(
								AdvancedActivity.this,
								"setting",
								"INACTIVITY_INTERVAL_KEY", inactivity_interval);
						ConfigHelper.setSharePref(
								AdvancedActivity.this,
								"setting",
								"INACTIVITY_START_KEY", inactivity_start);
						ConfigHelper.setSharePref(
								AdvancedActivity.this,
								"setting",
								"INACTIVITY_END_KEY", inactivity_end);
						ConfigHelper.setSharePref(
								AdvancedActivity.this,
								"setting",
								"INACTIVITY_WEEKS_KEY", inactivity_weeks);
						
						closeProgressDiag();
						DialogUtilNew.displayConfirm(AdvancedActivity.this,
								getString(R.string.success),
								getString(R.string.ok), true, null);
						tv_save.setText(getResources().getString(R.string.edit));
						setClickAble(false);
						break;
					// Ends the auto-track wait with a failure dialog; the connection is left open.
					case SynNotiSW_TIMEOUT:
						if (msg.arg1 == Randomcode && !isAlreadyReturn) {
							
							isAlreadyReturn = true;
							isSynTimeFormatSuccess=false;
							closeProgressDiag();
							DialogUtilNew.displayConfirm(AdvancedActivity.this,
									getString(R.string.setting_failed),
									getString(R.string.ok), true, null);
						}
						break;
					// Success of the heart-rate upload that follows the device accepting order 21.
					case SynNotiSW_OK:
						if (msg.arg1 == Randomcode && !isAlreadyReturn) {
							if (mBluetoothLeService != null) {
								mBluetoothLeService.close();
							}
							isAlreadyReturn = true;
							isSynTimeFormatSuccess=true;
							
							closeProgressDiag();
							DialogUtilNew.displayConfirm(AdvancedActivity.this,
									getString(R.string.success),
									getString(R.string.ok), true, null);
						}
						break;						
					default:
						break;
					}
				}
			}
		};
		mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting",
				"MAC_KEY", ConfigHelper.DATA_STRING);
		// Wires the listeners last, once the views and mhander exist.
		setListeners();
	}

	private void initDateTypes() {
		// Opens the date-type page from a combined format row; setupType 1 makes btn_left2 go back
		// to the time format page.
		setupType = 1;
		btn_left2.setVisibility(View.VISIBLE);
		btn_left1.setVisibility(View.GONE);
		setTitleName(getString(R.string.advanced_setting1));
		sv_advanced.setVisibility(View.GONE);
		sv_time_format.setVisibility(View.GONE);
		sv_date_format.setVisibility(View.GONE);
		sv_display_format.setVisibility(View.GONE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.GONE);
		sv_scrollpushView.setVisibility(View.GONE);
		sv_timeformat.setVisibility(View.GONE);
		sv_dateformat.setVisibility(View.VISIBLE);

		// Reads through PublicData.appContext2 instead of this activity. Values 0, 1 and 2 mark
		// dd, mm and yy; any other value leaves the marks as they were.
		int showDateType = (Integer) ConfigHelper.getSharePref(
				PublicData.appContext2, "setting",
				"DATE_TYPE_ITEM_KEY", ConfigHelper.DATA_INT);
		switch (showDateType) {
		case 0:
			iv_datetype_dd.setVisibility(View.VISIBLE);
			iv_datetype_mm.setVisibility(View.INVISIBLE);
			iv_datetype_yy.setVisibility(View.INVISIBLE);
			break;
		case 1:
			iv_datetype_dd.setVisibility(View.INVISIBLE);
			iv_datetype_mm.setVisibility(View.VISIBLE);
			iv_datetype_yy.setVisibility(View.INVISIBLE);
			break;
		case 2:
			iv_datetype_dd.setVisibility(View.INVISIBLE);
			iv_datetype_mm.setVisibility(View.INVISIBLE);
			iv_datetype_yy.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}


    /**
     * Besides looking up views, it sets checkbox states from prefs and hides rows by model. The
     * states are set before setListeners runs, so no listener fires.
     */
    private void findView() {
        tv_title = (TextView) findViewById(R.id.title);

        tv_sleepsw = (TextView) findViewById(R.id.tv_sleepsw);
        cbxSleepSW = (CheckBox) findViewById(R.id.btn_sleepsw);
        auto_track_btn = (CheckBox) findViewById(R.id.btn_auto_heartrate);
        range_alert_btn = (CheckBox) findViewById(R.id.btn_heartrate_alert);


        //设置自动休眠开关状态
        boolean isAutoSleep = (Boolean) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "AUTOSLEEP_KEY", ConfigHelper.DATA_BOOLEAN);
        cbxSleepSW.setChecked(isAutoSleep);
        is_auto_track = (Boolean) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "HEART_RATE_AUTO_TRACKSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        is_range_alert = (Boolean) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "HEART_RATE_RANGE_ALERTSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);

        auto_track_btn.setChecked(is_auto_track);
        range_alert_btn.setChecked(is_range_alert);

        top_title_time = (TextView) findViewById(R.id.top_title_time);//屏幕时间
        top_title_battery = (TextView) findViewById(R.id.top_title_battery);

        img_bri01 = (ImageView) findViewById(R.id.img_bri01);//屏幕亮度o1
        img_bri02 = (ImageView) findViewById(R.id.img_bri02);//屏幕亮度o2
        img_bri03 = (ImageView) findViewById(R.id.img_bri03);//屏幕亮度o3

        tv_awakeTime = (TextView) findViewById(R.id.tv_awakeTime);//WakeupTime 时间选项
        tv_bedTime = (TextView) findViewById(R.id.tv_bedtime);//BedTime 时间选项

        tvUnit = (TextView) findViewById(R.id.tv_unit);

        layout_sleep_bedtime = (RelativeLayout) findViewById(R.id.layout_sleep_bedtime);
        layout_sleep_awakeTime = (RelativeLayout) findViewById(R.id.layout_sleep_wakeuptime);

        sv_sleepSet = (ScrollView) findViewById(R.id.sv_sleepSet);
        btn_left1 = (ImageButton) findViewById(R.id.btn_left1);
        btn_left2 = (ImageButton) findViewById(R.id.btn_left2);

        sv_advanced = (ScrollView) findViewById(R.id.sv_advanced);
        sv_lengthunits = (ScrollView) findViewById(R.id.sv_lengthunits);
        sv_weightunits = (ScrollView) findViewById(R.id.sv_weightunits);
        sv_scrollpushView = (ScrollView) findViewById(R.id.scroll_pushView);

        // Each cast here must match the view type declared for that id in the layout, or it throws
        // ClassCastException.
        layout_pushset = (RelativeLayout) findViewById(R.id.layout_pushset);

        layout_country = (RelativeLayout) findViewById(R.id.layout_country);
        tv_frequency = (TextView) findViewById(R.id.tv_frequency);
        tv_low_limit = (TextView) findViewById(R.id.tv_low_limit);
        tv_high_limit = (TextView) findViewById(R.id.tv_high_limit);
        sv_timeformat = (ScrollView) findViewById(R.id.sv_timeformat);
        sv_dateformat = (ScrollView) findViewById(R.id.sv_DateForm);
        layout_timeformat = (RelativeLayout) findViewById(R.id.layout_timeformat);//time format

        layout_dateformat = (RelativeLayout) findViewById(R.id.layout_dateformat);

        layout_dateform = (RelativeLayout) findViewById(R.id.layout_dateform);

        layout_timeformat_12 = (RelativeLayout) findViewById(R.id.layout_timeformat_12);
        layout_timeformat_24 = (RelativeLayout) findViewById(R.id.layout_timeformat_24);
        layout_timeformat_24_date = (RelativeLayout) findViewById(R.id.layout_timeformat_24_date);
        layout_timeformat_24_date_battery = (RelativeLayout) findViewById(R.id.layout_timeformat_24_date_battery);
        layout_timeformat_24_vertical = (RelativeLayout) findViewById(R.id.layout_timeformat_24_vertical);
        layout_timeformat_12_vertical = (RelativeLayout) findViewById(R.id.layout_timeformat_12_vertical);
        layout_notification = (RelativeLayout) findViewById(R.id.layout_notification);
        layout_unitset = (RelativeLayout) findViewById(R.id.layout_lengthunits);
        layout_aboutus = (RelativeLayout) findViewById(R.id.layout_about_app);
        layout_advanced_setting = (RelativeLayout) findViewById(R.id.layout_advanced_setting);

        layout_heartrate = (RelativeLayout) findViewById(R.id.layout_heartrate);

        layout_timeformat = (RelativeLayout) findViewById(R.id.layout_timeformat);

        // show or hide setting entries depending on the bound device model
        String deviceType = (String) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);
        // Row visibility by model string. The first model hides the advanced, date format,
        // heart-rate and time format rows but shows the advanced divider; "SWIPE" hides only time
        // format; the third shows heart rate; any other hides the four rows and three of their
        // dividers.
        if (deviceType.equals("skmei")) {
            layout_advanced_setting.setVisibility(View.GONE);
            findViewById(R.id.line_adv).setVisibility(View.VISIBLE);
            layout_dateformat.setVisibility(View.GONE);
            findViewById(R.id.line_date_format).setVisibility(View.GONE);
            layout_heartrate.setVisibility(View.GONE);
            findViewById(R.id.line_heart).setVisibility(View.GONE);
            layout_timeformat.setVisibility(View.GONE);
            findViewById(R.id.line_time_format).setVisibility(View.GONE);
        } else if (deviceType.equals("SWIPE")) {
            layout_timeformat.setVisibility(View.GONE);
            findViewById(R.id.line_time_format).setVisibility(View.GONE);
        } else if (deviceType.equals("ZeFit2 Pulse")) {
            layout_heartrate.setVisibility(View.VISIBLE);
            findViewById(R.id.line_heart).setVisibility(View.VISIBLE);
        } else {
            layout_advanced_setting.setVisibility(View.GONE);
            findViewById(R.id.line_adv).setVisibility(View.GONE);
            layout_dateformat.setVisibility(View.GONE);
            findViewById(R.id.line_date_format).setVisibility(View.GONE);
            layout_heartrate.setVisibility(View.GONE);
            findViewById(R.id.line_heart).setVisibility(View.GONE);
            layout_timeformat.setVisibility(View.GONE);
        }


        layout_timeformat_12_date = (RelativeLayout) findViewById(R.id.layout_timeformat_12_date);
        layout_timeformat_12_date_battery = (RelativeLayout) findViewById(R.id.layout_timeformat_12_date_battery);

        tog_callpush = (ToggleButton) findViewById(R.id.togCall);
        tog_smspush = (ToggleButton) findViewById(R.id.togSMS);

        iv_timeformat_12 = (ImageView) findViewById(R.id.iv_timeformat_12);
        iv_timeformat_24 = (ImageView) findViewById(R.id.iv_timeformat_24);

        iv_timeformat_24_date = (ImageView) findViewById(R.id.iv_timeformat_24_date);
        iv_timeformat_24_date_battery = (ImageView) findViewById(R.id.iv_timeformat_24_date_battery);
        iv_timeformat_24_vertical = (ImageView) findViewById(R.id.iv_timeformat_24_vertical);
        iv_timeformat_12_vertical = (ImageView) findViewById(R.id.iv_timeformat_12_vertical);
        iv_timeformat_12_date = (ImageView) findViewById(R.id.iv_timeformat_12_date);
        iv_timeformat_12_date_battery = (ImageView) findViewById(R.id.iv_timeformat_12_date_battery);

        iv_lengthunits1 = (ImageView) findViewById(R.id.iv_lengthunits1);
        iv_lengthunits2 = (ImageView) findViewById(R.id.iv_lengthunits2);
        iv_weightunits1 = (ImageView) findViewById(R.id.iv_weightunits1);
        iv_weightunits2 = (ImageView) findViewById(R.id.iv_weightunits2);

        iv_datetype_dd = (ImageView) findViewById(R.id.imgdd);
        iv_datetype_mm = (ImageView) findViewById(R.id.imgmm);
        iv_datetype_yy = (ImageView) findViewById(R.id.imgyy);

        layout_date_dd = (RelativeLayout) findViewById(R.id.layout_date_dd);
        layout_date_mm = (RelativeLayout) findViewById(R.id.layout_date_mm);
        layout_date_yy = (RelativeLayout) findViewById(R.id.layout_date_yy);

        layout_sleepsetup = (RelativeLayout) findViewById(R.id.layout_presetsleep);

        layout_inactivity = (RelativeLayout) findViewById(R.id.layout_inactivity);
        sv_inactivity = (ScrollView) findViewById(R.id.sv_inactivity);

        cbx_inactivitysw = (CheckBox) findViewById(R.id.cbx_inactivitysw);
        layout_inactivity_interval = (RelativeLayout) findViewById(R.id.layout_inactivity_interval);
        layout_inactivity_start = (RelativeLayout) findViewById(R.id.layout_inactivity_start);
        layout_inactivity_end = (RelativeLayout) findViewById(R.id.layout_inactivity_end);

        tv_interval = (TextView) findViewById(R.id.tv_interval);
        tv_start = (TextView) findViewById(R.id.tv_start);
        tv_end = (TextView) findViewById(R.id.tv_end);
        togglebutton_time1 = (ToggleButton) findViewById(R.id.togglebutton_time1);
        togglebutton_time2 = (ToggleButton) findViewById(R.id.togglebutton_time2);
        togglebutton_time3 = (ToggleButton) findViewById(R.id.togglebutton_time3);
        togglebutton_time4 = (ToggleButton) findViewById(R.id.togglebutton_time4);
        togglebutton_time5 = (ToggleButton) findViewById(R.id.togglebutton_time5);
        togglebutton_time6 = (ToggleButton) findViewById(R.id.togglebutton_time6);
        togglebutton_time7 = (ToggleButton) findViewById(R.id.togglebutton_time7);

        inActInterSpn = (Spinner) findViewById(R.id.intervalSpn);
        tv_save = (TextView) findViewById(R.id.tv_save);


        tvVersion = (TextView) findViewById(R.id.tv_version);

        sv_time_format = (ScrollView) findViewById(R.id.sv_time_format);
        sv_date_format = (ScrollView) findViewById(R.id.sv_date_format);
        sv_display_format = (ScrollView) findViewById(R.id.sv_display_format);
        sv_advanced_setting = (ScrollView) findViewById(R.id.sv_advanced_setting);

        iv_time_format_12 = (ImageView) findViewById(R.id.iv_time_format_12);
        iv_time_format_24 = (ImageView) findViewById(R.id.iv_time_format_24);

        iv_date_format_date = (ImageView) findViewById(R.id.iv_date_format_date);
        iv_date_format_dateBat = (ImageView) findViewById(R.id.iv_date_format_dateBat);
        iv_date_format_dateWeek = (ImageView) findViewById(R.id.iv_date_format_dateWeek);
        iv_date_format_dateWeekBat = (ImageView) findViewById(R.id.iv_date_format_dateWeekBat);

        iv_display_format_timeWeek = (ImageView) findViewById(R.id.iv_display_format_timeWeek);
        iv_display_format_clock = (ImageView) findViewById(R.id.iv_display_format_clock);
        iv_display_format_num = (ImageView) findViewById(R.id.iv_display_format_num);
        iv_display_format_timeDateWeek = (ImageView) findViewById(R.id.iv_display_format_timeDateWeek);

        layout_time_format_12 = (RelativeLayout) findViewById(R.id.layout_time_format_12);
        layout_time_format_24 = (RelativeLayout) findViewById(R.id.layout_time_format_24);
        layout_date_format_date = (RelativeLayout) findViewById(R.id.layout_date_format_date);
        layout_date_format_dateBat = (RelativeLayout) findViewById(R.id.layout_date_format_dateBat);
        layout_date_format_dateWeek = (RelativeLayout) findViewById(R.id.layout_date_format_dateWeek);
        layout_date_format_dateWeekBat = (RelativeLayout) findViewById(R.id.layout_date_format_dateWeekBat);
        layout_display_format_timeWeek = (RelativeLayout) findViewById(R.id.layout_display_format_timeWeek);
        layout_display_format_clock = (RelativeLayout) findViewById(R.id.layout_display_format_clock);
        layout_display_format_num = (RelativeLayout) findViewById(R.id.layout_display_format_num);
        layout_display_format_timeDateWeek = (RelativeLayout) findViewById(R.id.layout_display_format_timeDateWeek);

        iv_plan_img = (ImageView) findViewById(R.id.iv_plan_img);
        iv_plan1_img = (ImageView) findViewById(R.id.iv_plan1_img);
        iv_plan2_img = (ImageView) findViewById(R.id.iv_plan2_img);
        iv_plan3_img = (ImageView) findViewById(R.id.iv_plan3_img);
        iv_plan4_img = (ImageView) findViewById(R.id.iv_plan4_img);


        // Left-to-right order must match the brights indices that changeBrightImg pairs with them.
        brightImgs[0] = iv_plan_img;
        brightImgs[1] = iv_plan1_img;
        brightImgs[2] = iv_plan2_img;
        brightImgs[3] = iv_plan3_img;
        brightImgs[4] = iv_plan4_img;




            ring_btn = (ToggleButton) this.findViewById(R.id.ring_btn);
            sb_sound_unenable = (SeekBar) findViewById(R.id.sb_sound_unenable);


        layout_frequency = (RelativeLayout) findViewById(R.id.layout_frequency);
        layout_low_limit = (RelativeLayout) findViewById(R.id.layout_low_limit);
        layout_high_limit = (RelativeLayout) findViewById(R.id.layout_high_limit);

        // These three rows and the version row get their listeners here rather than in
        // setListeners.
        layout_frequency.setOnClickListener(new ClickListener());
        layout_low_limit.setOnClickListener(new ClickListener());
        layout_high_limit.setOnClickListener(new ClickListener());


        mVersionRl = (RelativeLayout)findViewById(R.id.layout_version);
        mVersionRl.setOnClickListener(new ClickListener());
        rl_reset_device = (RelativeLayout)findViewById(R.id.layout_reset_device);
        rl_help = (RelativeLayout) findViewById(R.id.layout_help);
    }


    /**
     * Shows brightness level, from 1 to 3, across three segment images. Each step switches one
     * more image, left to right, from its "e" drawable to its "f" drawable: level 1 gives lf, me,
     * re; level 2 gives lf, mf, re; level 3 gives lf, mf, rf. img_bri01 gets briness_lf at every
     * level. Any other value, such as 0 or 4, leaves all three images as they were. findView must
     * have run first, or the img_bri fields are still null.
     */
    private void setBrightnessStaus(int level) {
        switch (level) {
            case 1:
                img_bri01.setImageResource(R.drawable.briness_lf);
                img_bri02.setImageResource(R.drawable.briness_me);
                img_bri03.setImageResource(R.drawable.briness_re);
                break;
            case 2:
                img_bri01.setImageResource(R.drawable.briness_lf);
                img_bri02.setImageResource(R.drawable.briness_mf);
                img_bri03.setImageResource(R.drawable.briness_re);
                break;
            case 3:
                img_bri01.setImageResource(R.drawable.briness_lf);
                img_bri02.setImageResource(R.drawable.briness_mf);
                img_bri03.setImageResource(R.drawable.briness_rf);
        }
    }

    /**
     * Shows the main page and fills the controls from the "setting" prefs. It runs before
     * setListeners, so none of these changes trigger a listener.
     */
    private void init() {
        setTitleName(getString(R.string.advanced_setting1));
        btn_left1.setVisibility(View.VISIBLE);
        btn_left2.setVisibility(View.GONE);
        sv_advanced.setVisibility(View.VISIBLE);
        sv_timeformat.setVisibility(View.GONE);
        sv_lengthunits.setVisibility(View.GONE);
        sv_weightunits.setVisibility(View.GONE);
        sv_dateformat.setVisibility(View.GONE);
        sv_sleepSet.setVisibility(View.GONE);

        try {
            // A missing value that comes back as null throws on unboxing to int, and the catch
            // below handles that.
            sleep_bedTimeH = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "SLEEP_BEDTIMEH_KEY", ConfigHelper.DATA_INT);
            sleep_bedTimeM = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "SLEEP_BEDTIMEM_KEY", ConfigHelper.DATA_INT);
            sleep_awakeTimeH = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "SLEEP_AWAKETIMEH_KEY", ConfigHelper.DATA_INT);
            sleep_awakeTimeM = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "SLEEP_AWAKETIMEM_KEY", ConfigHelper.DATA_INT);
        } catch (Exception e) {
            sleep_bedTimeH = 23;
            sleep_bedTimeM = 0;
            sleep_awakeTimeH = 7;
            sleep_awakeTimeM = 0;
        }
        // Any negative part resets all four to a 23:00 bedtime and a 07:00 wake-up.
        if (sleep_bedTimeH < 0 || sleep_bedTimeM < 0 || sleep_awakeTimeH < 0 || sleep_awakeTimeM < 0) {


            sleep_bedTimeH = 23;
            sleep_bedTimeM = 0;
            sleep_awakeTimeH = 7;
            sleep_awakeTimeM = 0;
        }

        tv_awakeTime.setText(String.format("%02d", sleep_awakeTimeH) + ":"
                + String.format("%02d", sleep_awakeTimeM));
        tv_bedTime.setText(String.format("%02d", sleep_bedTimeH) + ":"
                + String.format("%02d", sleep_bedTimeM));


        // Level 0 or below leaves the three segment images as the layout draws them.
        brinessValue = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "BRIGHTNESS_ITEM_KEY", ConfigHelper.DATA_INT);
        if (brinessValue > 0x00)
            setBrightnessStaus(brinessValue);

        // Also rebuilds the interval spinner's adapter.
        initTimeFormat();
        boolean is_cent = (Boolean) ConfigHelper.getSharePref(this, "setting", "is_cent_kilometers_key", ConfigHelper.DATA_BOOLEAN);
        String storedUnit = (String) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "UNIT_KEY", ConfigHelper.DATA_STRING);
        // "0" marks imperial; any other stored value marks metric.
        if (storedUnit.equals("0")) {
            iv_lengthunits1.setVisibility(View.GONE);
            iv_lengthunits2.setVisibility(View.VISIBLE);
            tvUnit.setText(getString(R.string.pound_miles));
        } else {
            iv_lengthunits1.setVisibility(View.VISIBLE);
            iv_lengthunits2.setVisibility(View.GONE);
            tvUnit.setText(getString(R.string.cent_kilometers));
        }
        boolean is_kg = (Boolean) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "is_kilograms_key", ConfigHelper.DATA_BOOLEAN);
        if (is_kg) {
            iv_weightunits1.setVisibility(View.VISIBLE);
            iv_weightunits2.setVisibility(View.GONE);
        } else {
            iv_weightunits1.setVisibility(View.GONE);
            iv_weightunits2.setVisibility(View.VISIBLE);
        }
        try {
            String versionName = getVersionName();
            int versionCode = getVersionCode();
            // For example, versionName 2.0 with code 7 shows "2.0 (build 7) Test".
            versionName = versionName + " (build " + versionCode + ")" + " Test";
            tvVersion.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // BRIGHTNESS_KEY is read as a count of lit segments: 3 fills brights[0..2]. A count above
        // 5 would index past the five slots.
        int bright = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "BRIGHTNESS_KEY", ConfigHelper.DATA_INT);
        int ringMode = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "RINGMODE_KEY", ConfigHelper.DATA_INT);
        int volume = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "VOLUE_KEY", ConfigHelper.DATA_INT);

        for (int i = 0; i < bright; i++) {
            brights[i] = 1;
        }
        changeBrightImg();
        // These locals shadow the fields; the stored ring mode checks the box only when it is 1.
        if (ringMode == 1) {
            ring_btn.setChecked(true);
        }
        sb_sound_unenable.setProgress(volume);


    }




    private String getVersionName() throws PackageManager.NameNotFoundException {

        return this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;

    }


    private int getVersionCode() throws PackageManager.NameNotFoundException {

        return this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;

    }

    /** The stored time format; none stored is read as "24". */
    static String getTimeFormat(Context context) {
        String time_format = (String) ConfigHelper.getSharePref(context, "setting", "time_format_key", ConfigHelper.DATA_STRING);
        if (time_format == null || time_format.equals("")) {
            time_format = "24";
        }
        return time_format;
    }

    /**
     * Maps the stored key to one visible mark and the three flags, e.g. "12_d_b" gives 12-hour
     * with date and battery. An unknown key changes neither marks nor flags.
     */
    private void initTimeFormat() {
        String time_format = getTimeFormat(AdvancedActivity.this);
        Log.d("AdvancedActivity", "timeformat read :" + time_format);

        // showdateType is reloaded even for keys without a date.
        showdateType = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "DATE_TYPE_ITEM_KEY", ConfigHelper.DATA_INT);

        if ("12".equals(time_format)) {


            iv_timeformat_12.setVisibility(View.VISIBLE);
            iv_timeformat_24.setVisibility(View.GONE);

            iv_timeformat_12_vertical.setVisibility(View.GONE);
            iv_timeformat_24_vertical.setVisibility(View.GONE);

            iv_timeformat_24_date.setVisibility(View.GONE);
            iv_timeformat_24_date_battery.setVisibility(View.GONE);

            iv_timeformat_12_date.setVisibility(View.GONE);
            iv_timeformat_12_date_battery.setVisibility(View.GONE);

            is24H = false;
            isShowDate = false;
            isShowBattery = false;
        } else if ("24".equals(time_format)) {

            iv_timeformat_12.setVisibility(View.GONE);
            iv_timeformat_24.setVisibility(View.VISIBLE);

            iv_timeformat_12_vertical.setVisibility(View.GONE);
            iv_timeformat_24_vertical.setVisibility(View.GONE);

            iv_timeformat_24_date.setVisibility(View.GONE);
            iv_timeformat_24_date_battery.setVisibility(View.GONE);

            iv_timeformat_12_date.setVisibility(View.GONE);
            iv_timeformat_12_date_battery.setVisibility(View.GONE);

            is24H = true;
            isShowDate = false;
            isShowBattery = false;

        } else if ("24_d".equals(time_format)) {

            iv_timeformat_12.setVisibility(View.GONE);
            iv_timeformat_24.setVisibility(View.GONE);

            iv_timeformat_12_vertical.setVisibility(View.GONE);
            iv_timeformat_24_vertical.setVisibility(View.GONE);

            iv_timeformat_24_date.setVisibility(View.VISIBLE);
            iv_timeformat_24_date_battery.setVisibility(View.GONE);

            iv_timeformat_12_date.setVisibility(View.GONE);
            iv_timeformat_12_date_battery.setVisibility(View.GONE);

            is24H = true;
            isShowDate = true;
            isShowBattery = false;
        } else if ("24_d_b".equals(time_format)) {

            iv_timeformat_12.setVisibility(View.GONE);
            iv_timeformat_24.setVisibility(View.GONE);

            iv_timeformat_12_vertical.setVisibility(View.GONE);
            iv_timeformat_24_vertical.setVisibility(View.GONE);

            iv_timeformat_24_date.setVisibility(View.GONE);
            iv_timeformat_24_date_battery.setVisibility(View.VISIBLE);

            iv_timeformat_12_date.setVisibility(View.GONE);
            iv_timeformat_12_date_battery.setVisibility(View.GONE);

            is24H = true;
            isShowDate = true;
            isShowBattery = true;
        } else if ("12_d".equals(time_format)) {
            iv_timeformat_12.setVisibility(View.GONE);
            iv_timeformat_24.setVisibility(View.GONE);

            iv_timeformat_12_vertical.setVisibility(View.GONE);
            iv_timeformat_24_vertical.setVisibility(View.GONE);

            iv_timeformat_24_date.setVisibility(View.GONE);
            iv_timeformat_24_date_battery.setVisibility(View.GONE);

            iv_timeformat_12_date.setVisibility(View.VISIBLE);
            iv_timeformat_12_date_battery.setVisibility(View.GONE);

            is24H = false;
            isShowDate = true;
            isShowBattery = false;
        } else if ("12_d_b".equals(time_format)) {
            iv_timeformat_12.setVisibility(View.GONE);
            iv_timeformat_24.setVisibility(View.GONE);

            iv_timeformat_12_vertical.setVisibility(View.GONE);
            iv_timeformat_24_vertical.setVisibility(View.GONE);

            iv_timeformat_24_date.setVisibility(View.GONE);
            iv_timeformat_24_date_battery.setVisibility(View.GONE);

            iv_timeformat_12_date.setVisibility(View.GONE);
            iv_timeformat_12_date_battery.setVisibility(View.VISIBLE);

            is24H = false;
            isShowDate = true;
            isShowBattery = true;
        }

        inActInterList = getIntervalData();
        // A new adapter on every call, filled from getIntervalData.
        inActInterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, inActInterList);
        //设置spinner的下拉选择项的样式
        inActInterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inActInterSpn.setAdapter(inActInterAdapter);


    }

    /**
     * Sixteen labels from 15 minutes to 4 hours in 15-minute steps; index i is (i + 1) * 15
     * minutes, so index 3, "1 hour", is 60. initInActivityStatus maps back with interval / 15 - 1.
     */
    private List<String> getIntervalData() {
        List<String> list1 = new ArrayList<String>();

        list1.add("15 minutes");
        list1.add("30 minutes");
        list1.add("45 minutes");
        list1.add("1 hour");
        list1.add("1h 15 min");
        list1.add("1h 30 min");
        list1.add("1h 45 min");
        list1.add("2 hours");
        list1.add("2h 15 min");
        list1.add("2h 30 min");
        list1.add("2h 45 min");
        list1.add("3  hours");
        list1.add("3h 15 min");
        list1.add("3h 30 min");
        list1.add("3h 45 min");
        list1.add("4  hours");

        return list1;

    }

    /**
     * Each view gets its own ClickListener; they hold no state and all route on the view id.
     */
    public void setListeners() {

        btn_left2.setOnClickListener(new ClickListener());

        layout_country.setOnClickListener(new ClickListener());
        layout_timeformat.setOnClickListener(new ClickListener());
        layout_dateformat.setOnClickListener(new ClickListener());

        layout_dateform.setOnClickListener(new ClickListener());
        layout_pushset.setOnClickListener(new ClickListener());

        tog_callpush.setOnClickListener(new ClickListener());
        tog_smspush.setOnClickListener(new ClickListener());

        layout_timeformat_12.setOnClickListener(new ClickListener());
        layout_timeformat_24.setOnClickListener(new ClickListener());
        layout_timeformat_24_date.setOnClickListener(new ClickListener());
        layout_timeformat_24_date_battery.setOnClickListener(new ClickListener());
        layout_timeformat_24_vertical.setOnClickListener(new ClickListener());
        layout_timeformat_12_vertical.setOnClickListener(new ClickListener());
        layout_timeformat_12_date.setOnClickListener(new ClickListener());
        layout_timeformat_12_date_battery.setOnClickListener(new ClickListener());


        layout_date_dd.setOnClickListener(new ClickListener());
        layout_date_mm.setOnClickListener(new ClickListener());
        layout_date_yy.setOnClickListener(new ClickListener());
        img_bri01.setOnClickListener(new ClickListener());
        img_bri02.setOnClickListener(new ClickListener());
        img_bri03.setOnClickListener(new ClickListener());

        layout_sleep_awakeTime.setOnClickListener(new ClickListener());
        layout_sleep_bedtime.setOnClickListener(new ClickListener());


        layout_sleepsetup.setOnClickListener(new ClickListener());
        layout_inactivity.setOnClickListener(new ClickListener());
        layout_inactivity_end.setOnClickListener(new ClickListener());
        layout_inactivity_interval.setOnClickListener(new ClickListener());
        layout_inactivity_start.setOnClickListener(new ClickListener());

        tv_save.setOnClickListener(new ClickListener());
        layout_aboutus.setOnClickListener(new ClickListener());
        layout_notification.setOnClickListener(new ClickListener());
        layout_unitset.setOnClickListener(new ClickListener());
        layout_advanced_setting.setOnClickListener(new ClickListener());
        layout_heartrate.setOnClickListener(new ClickListener());

        cbx_inactivitysw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Only an uncheck made outside set_inactivitysw asks to sync at once; checking
                // waits for the save button. Cancel re-checks through set_inactivitysw, whose flag
                // keeps this listener quiet.
                if (!isSkip_inactivitysw) {
                    if (!isChecked) {
                        DialogUtilNew.displayQuestion(AdvancedActivity.this, getString(R.string.synPedometer), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Syn_InactivityToDevice();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                set_inactivitysw(!cbx_inactivitysw.isChecked());
                            }
                        });
                    }
                }
            }
        });
        inActInterSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // each spinner entry is 15 minutes longer than the previous one
                inactivity_interval = (position + 1) * 15;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        cbxSleepSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!skipSleepSw) {
                    // Stores the switch at once; the device and cloud learn it only when the sleep
                    // page is saved.
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "AUTOSLEEP_KEY", cbxSleepSW.isChecked());

                }
            }
        });
        auto_track_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every user change asks for confirmation. Yes sends order 21 on the current
                // connection, with no connect, and starts the 15 s timeout.
                if (!skipAutoTrack) {


                    AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedActivity.this);
                    builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            isAlreadyReturn = false;
                            sendOrderToDevice(21);

                            showProgressDiag(getString(R.string.loading));

                            Message msg = Message.obtain();
                            // A random tag in 0..9999 is kept in Randomcode and sent as arg1 of
                            // SynNotiSW_TIMEOUT, the 15-second timeout. rand and mhander must be
                            // set before the user confirms.
                            Randomcode = rand.nextInt(10000);
                            msg.what = SynNotiSW_TIMEOUT;
                            msg.arg1 = Randomcode;
                            mhander.sendMessageDelayed(msg, MAXSYNTIME);


                        }
                    });
                    builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            // No reverts the box under skipAutoTrack so the dialog does not appear
                            // again.
                            skipAutoTrack = true;
                            auto_track_btn.setChecked(!auto_track_btn.isChecked());
                            skipAutoTrack = false;


                        }
                    });
                    builder.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
                    builder.setMessage(getString(R.string.synPedometer)).setTitle(getString(R.string.app_name));
                    AlertDialog dialog = builder.create();
                    dialog.show();

                }

            }
        });
        range_alert_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // No device order here: the pref is saved and the upload starts at once with the
                // current limits.
                ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "HEART_RATE_RANGE_ALERTSW_ITEM_KEY", isChecked);
                rangeAlertOff = isChecked ? 0 : 1;
                new Thread(SetHeartRateSwRunnable).start();
            }
        });
        layout_time_format_12.setOnClickListener(new ClickListener());
        layout_time_format_24.setOnClickListener(new ClickListener());
        layout_date_format_date.setOnClickListener(new ClickListener());
        layout_date_format_dateBat.setOnClickListener(new ClickListener());
        layout_date_format_dateWeek.setOnClickListener(new ClickListener());
        layout_date_format_dateWeekBat.setOnClickListener(new ClickListener());





        layout_display_format_timeWeek.setOnClickListener(new ClickListener());
        layout_display_format_clock.setOnClickListener(new ClickListener());
        layout_display_format_num.setOnClickListener(new ClickListener());
        layout_display_format_timeDateWeek.setOnClickListener(new ClickListener());

        iv_plan_img.setOnClickListener(new ClickListener());
        iv_plan1_img.setOnClickListener(new ClickListener());
        iv_plan2_img.setOnClickListener(new ClickListener());
        iv_plan3_img.setOnClickListener(new ClickListener());
        iv_plan4_img.setOnClickListener(new ClickListener());

        ring_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i("AdvancedActivity", "==>>onCheckedChanged: isChecked = " + isChecked);
                // Both states send order 14; only ringMode differs.
                if (isChecked) {
                    ringMode = 1;
                    sendOrderToDevice(14);
                } else {
                    ringMode = 0;
                    sendOrderToDevice(14);

                }
            }
        });

        sb_sound_unenable.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("AdvancedActivity", "==>>onProgressChanged: progress = " + progress);
                // Fires for each progress step, so one drag sends several packets.
                ringValue = progress;
                sendOrderToDevice(15);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        rl_reset_device.setOnClickListener(new ClickListener());
        rl_help.setOnClickListener(new ClickListener());

    }

    /**
     * One dialog is created and then reused. It can be cancelled with back but not by touching
     * outside.
     */
    private void showProgressDiag(String msg) {
        if (mProgressDialog == null) {

            mProgressDialog = ProgressDialog.show(AdvancedActivity.this, null, msg, true, true);
        } else {
            mProgressDialog.show();
        }

        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    private void set_inactivitysw(boolean checked) {
        isSkip_inactivitysw = true;
        cbx_inactivitysw.setChecked(checked);
        isSkip_inactivitysw = false;
    }

    @Override
    public void onStart() {
        Log.d("AdvancedActivity", "-------->Start");
        super.onStart();

    }

    @Override
    public void onPause() {
        Log.d("AdvancedActivity", "-------->Pause");
        super.onPause();
    }

    @Override
    public void onDestroy() {

        // Needresponse goes false first so broadcasts already queued are ignored; the unbind part
        // runs only if bindLeService ran.
        Needresponse = false;
        if (mIsBind) {
            Log.d("AdvancedActivity", "STOP bind servcie / unreg recver");
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }
            mBluetoothLeService = null;
            mIsBind = false;
        }
        Log.d("AdvancedActivity", "--NeedResponse is false");
        Log.d("AdvancedActivity", "----------->Destroy");
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        Log.d("AdvancedActivity", "--->onRestart()");
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void btn_return1_clicked(View view) {
        Log.d("AdvancedActivity", ">>>>>>>>>>>return1");
        finish();
    }

    /**
     * Back to the main page from the time format, unit, sleep and push pages.
     */
    public void btn_return2_clicked(View view) {
        btn_left1.setVisibility(View.VISIBLE);
        btn_left2.setVisibility(View.GONE);
        sv_advanced.setVisibility(View.VISIBLE);
        sv_timeformat.setVisibility(View.GONE);
        sv_lengthunits.setVisibility(View.GONE);
        sv_weightunits.setVisibility(View.GONE);
        sv_sleepSet.setVisibility(View.GONE);
        sv_scrollpushView.setVisibility(View.GONE);
    }

    public void layout_country_clicked(View view) {
    }

    public void layout_timeformat_clicked(View view) {
        setTitleName(getString(R.string.timeformat));
        btn_left1.setVisibility(View.GONE);
        btn_left2.setVisibility(View.VISIBLE);
        sv_scrollpushView.setVisibility(View.GONE);
        sv_advanced.setVisibility(View.GONE);
        sv_timeformat.setVisibility(View.VISIBLE);
        sv_lengthunits.setVisibility(View.GONE);
        sv_weightunits.setVisibility(View.GONE);
    }

    public void layout_pushset_clicked(View view) {
        this.tv_title.setText(getString(R.string.push_callAndSms2));
        btn_left1.setVisibility(View.GONE);
        btn_left2.setVisibility(View.VISIBLE);
        sv_advanced.setVisibility(View.GONE);
        sv_timeformat.setVisibility(View.GONE);
        sv_lengthunits.setVisibility(View.GONE);
        sv_weightunits.setVisibility(View.GONE);
        sv_scrollpushView.setVisibility(View.VISIBLE);
    }

    public void layout_lengthunits_clicked(View view) {
        tv_title.setText(getString(R.string.lengthunits));
        btn_left1.setVisibility(View.GONE);
        btn_left2.setVisibility(View.VISIBLE);
        sv_advanced.setVisibility(View.GONE);
        sv_timeformat.setVisibility(View.GONE);
        sv_lengthunits.setVisibility(View.VISIBLE);
        sv_weightunits.setVisibility(View.GONE);
    }

    public void layout_weightunits_clicked(View view) {
        tv_title.setText(getString(R.string.weightunits));
        btn_left1.setVisibility(View.GONE);
        btn_left2.setVisibility(View.VISIBLE);
        sv_advanced.setVisibility(View.GONE);
        sv_timeformat.setVisibility(View.GONE);
        sv_lengthunits.setVisibility(View.GONE);
        sv_weightunits.setVisibility(View.VISIBLE);
    }

    /**
     * Only swaps the two marks; nothing is stored or sent.
     */
    public void layout_timeformat_12_clicked(View view) {
        Log.d("AdvancedActivity", "-------------layout_timeformat_12_clicked");
        iv_timeformat_12.setVisibility(View.VISIBLE);
        iv_timeformat_24.setVisibility(View.GONE);
    }

    public void layout_timeformat_24_clicked(View view) {
        Log.d("AdvancedActivity", "-------------layout_timeformat_24_clicked");
        iv_timeformat_12.setVisibility(View.GONE);
        iv_timeformat_24.setVisibility(View.VISIBLE);
    }

    /**
     * Switches to metric: stores the unit prefs, uploads the converted profile and sends the
     * model's format order, whose unit part sendOrderToDevice reads from the heightunit pref
     * written here.
     */
    public void layout_unitkm_clicked(View view) {
        Log.d("AdvancedActivity", "-------------layout_lengthunits1_clicked");
        iv_lengthunits1.setVisibility(View.VISIBLE);
        iv_lengthunits2.setVisibility(View.GONE);
        ConfigHelper.setSharePref(this, "setting",
                "is_cent_kilometers_key", true);
        ConfigHelper.setSharePref(this, "setting",
                "length_unit_key", getString(R.string.cent_kilometers));
        // preUnit must be read before heightunit is overwritten below, or uploadProfileRunnable
        // would see no change and convert nothing.
        preUnit = (String) ConfigHelper.getSharePref(this, "setting",
                "heightunit", ConfigHelper.DATA_STRING);
        Log.i("AdvancedActivity", "--->layout_unitmile_clicked(): preUnit = " + preUnit);
        ConfigHelper.setSharePref(this, "setting", "heightunit", "1");
        heightUnit = 1;

        ConfigHelper.setSharePref(this, "setting",
                "weightunit", "1");
        weightUnit = 1;
        ConfigHelper.setSharePref(this, "setting", "UNIT_KEY",
                "1");
        // The thread reads preUnit, heightUnit and weightUnit, all set just above.
        new Thread(uploadProfileRunnable).start();

        // BASIC gets order 16, TIME order 17, and "SWIPE" and the other model compared here order
        // 18, each carrying the new unit; other models get no order.
        if (deviceType.equals("BASIC")) {
            sendOrderToDevice(16);
        } else if (deviceType.equals("TIME")) {
            sendOrderToDevice(17);
        } else if (deviceType.equals("skmei") || deviceType.equals("SWIPE")) {
            sendOrderToDevice(18);
        }
    }

    /**
     * Imperial twin of layout_unitkm_clicked, writing "0" where that method writes "1".
     */
    public void layout_unitmile_clicked(View view) {
        Log.d("AdvancedActivity", "-------------layout_lengthunits2_clicked");
        iv_lengthunits1.setVisibility(View.GONE);
        iv_lengthunits2.setVisibility(View.VISIBLE);
        ConfigHelper.setSharePref(this, "setting",
                "is_cent_kilometers_key", false);
        ConfigHelper.setSharePref(this, "setting",
                "length_unit_key", getString(R.string.pound_miles));
        // Read before the overwrite, as in the metric click.
        preUnit = (String) ConfigHelper.getSharePref(this, "setting",
                "heightunit", ConfigHelper.DATA_STRING);
        Log.i("AdvancedActivity", "--->layout_unitmile_clicked(): preUnit = " + preUnit);
        ConfigHelper.setSharePref(this, "setting", "heightunit", "0");
        heightUnit = 0;

        ConfigHelper.setSharePref(this, "setting",
                "weightunit", "0");
        weightUnit = 0;
        ConfigHelper.setSharePref(this, "setting", "UNIT_KEY",
                "0");
        new Thread(uploadProfileRunnable).start();

        if (deviceType.equals("BASIC")) {
            sendOrderToDevice(16);
        } else if (deviceType.equals("TIME")) {
            sendOrderToDevice(17);
        } else if (deviceType.equals("skmei") || deviceType.equals("SWIPE")) {
            sendOrderToDevice(18);
        }
    }

    /**
     * 设置公制/英制
     */
    private byte[] SetDisPlayUnit(int unit) {
        // These locals shadow the fields of the same names; the packet is built from the saved
        // format, not from the page.
        boolean is24H = false;
        boolean isShowDate = false;
        boolean isShowBattery = false;
        boolean isKm = true;//is cm,km
        // Read as initTimeFormat shows it. An unknown time_format keeps the defaults: 12-hour, no
        // date, no battery.
        String time_format = getTimeFormat(AdvancedActivity.this);
        int dateType = (Integer) ConfigHelper.getSharePref(PublicData.appContext2,
                "setting", "DATE_TYPE_ITEM_KEY", ConfigHelper.DATA_INT);
        if ("12".equals(time_format)) {
            is24H = false;
            isShowDate = false;
            isShowBattery = false;
        } else if ("24".equals(time_format)) {
            is24H = true;
            isShowDate = false;
            isShowBattery = false;
        } else if ("24_d".equals(time_format)) {
            is24H = true;
            isShowDate = true;
            isShowBattery = false;
        } else if ("24_d_b".equals(time_format)) {
            is24H = true;
            isShowDate = true;
            isShowBattery = true;
        } else if ("12_d".equals(time_format)) {
            is24H = false;
            isShowDate = true;
            isShowBattery = false;
        } else if ("12_d_b".equals(time_format)) {
            is24H = false;
            isShowDate = true;
            isShowBattery = true;
        }
        // unit 0 means miles. For example, "12_d_b" with date type 1 and unit 0 gives 1 | 2 | 4 |
        // 32 | 8 = 47.
        if (unit == 0) {
            isKm = false;
        }

        byte[] bytes = getTimeorderBytesWithUnit(this, is24H, isShowDate, isShowBattery, dateType, isKm);
        Log.d("AdvancedActivity", "now set device Unit : data :" + NumberUtils.binaryToHexString(bytes));
        return bytes;
    }

    /**
     * Selecting kilograms stores the unit and sends the display-unit packet from SetDisPlayUnit(1)
     * to the device.
     */
    public void layout_weightunits1_clicked(View view) {
        Log.d("AdvancedActivity", "-------------layout_weightunits1_clicked");
        iv_weightunits1.setVisibility(View.VISIBLE);
        iv_weightunits2.setVisibility(View.GONE);
        ConfigHelper.setSharePref(this, "setting",
                "is_kilograms_key", true);
        ConfigHelper.setSharePref(this, "setting",
                "is_pounds_key", false);
        ConfigHelper.setSharePref(this, "setting",
                "weight_unit_key", getString(R.string.kilograms));
        // Read before heightunit is overwritten, because the upload compares the two.
        preUnit = (String) ConfigHelper.getSharePref(this, "setting",
                "heightunit", ConfigHelper.DATA_STRING);
        ConfigHelper.setSharePref(this, "setting", "heightunit",
                "1");
        heightUnit = 1;

        ConfigHelper.setSharePref(this, "setting",
                "weightunit", "1");
        weightUnit = 1;
        new Thread(uploadProfileRunnable).start();

        byte[] bytes_cm = SetDisPlayUnit(1);
        Log.d("AdvancedActivity", "layout_weightunits1_clicked: bytes="
                + NumberUtils.binaryToHexString(bytes_cm));
        // Sent directly on the current connection, without a connect or timeout.
        mBluetoothLeService.sendDataToPedometer(bytes_cm);
    }

    /**
     * Pounds: only the weight prefs change; nothing is uploaded or sent.
     */
    public void layout_weightunits2_clicked(View view) {
        Log.d("AdvancedActivity", "-------------layout_weightunits2_clicked");
        iv_weightunits1.setVisibility(View.GONE);
        iv_weightunits2.setVisibility(View.VISIBLE);
        ConfigHelper.setSharePref(this, "setting",
                "is_kilograms_key", false);
        ConfigHelper.setSharePref(this, "setting",
                "is_pounds_key", true);
        ConfigHelper.setSharePref(this, "setting",
                "weight_unit_key", getString(R.string.pounds));
    }

    private boolean check() {
        boolean isValid = false;
        if ("".equals(reset_email.getText().toString())) {
            DialogUtil.commonDialog(this, getString(R.string.app_name),
                    getString(R.string.reg_email_null));
        } else if (!CommonUtil.emailFormat(reset_email.getText().toString())) {
            DialogUtil.commonDialog(this, getString(R.string.app_name),
                    getString(R.string.reg_email_wrong));
        } else {
            isValid = true;
        }
        return isValid;
    }

    private void setTitleName(String sTitle) {
        tv_title.setText(sTitle);
    }

    /**
     * 开启/关闭所有可点击项
     */
    public void setClickAble(boolean clickable) {
        // Toggles every inactivity control; tv_save itself stays clickable so it can switch back.
        if (clickable) {
            cbx_inactivitysw.setClickable(true);
            layout_inactivity_interval.setClickable(true);
            layout_inactivity_start.setClickable(true);
            layout_inactivity_end.setClickable(true);
            inActInterSpn.setClickable(true);

            togglebutton_time1.setClickable(true);
            togglebutton_time2.setClickable(true);
            togglebutton_time3.setClickable(true);
            togglebutton_time4.setClickable(true);
            togglebutton_time5.setClickable(true);
            togglebutton_time6.setClickable(true);
            togglebutton_time7.setClickable(true);
        } else {
            cbx_inactivitysw.setClickable(false);
            layout_inactivity_interval.setClickable(false);
            layout_inactivity_start.setClickable(false);
            layout_inactivity_end.setClickable(false);
            inActInterSpn.setClickable(false);

            togglebutton_time1.setClickable(false);
            togglebutton_time2.setClickable(false);
            togglebutton_time3.setClickable(false);
            togglebutton_time4.setClickable(false);
            togglebutton_time5.setClickable(false);
            togglebutton_time6.setClickable(false);
            togglebutton_time7.setClickable(false);
        }
    }

    /**
     * The ends use their own images, the left piece for slot 0 and the right piece for slot 4. For
     * example, {1,1,0,0,0} draws blue left, blue middle, gray middle, gray middle, gray right;
     * values other than 0 and 1 leave an image as it was.
     */
    private void changeBrightImg() {

        for (int i = 0; i < 5; i++) {
            Log.i("AdvancedActivity", "==>>changeBrightImg()");
            if (brights[i] == 1) {
                if (i == 0) {
                    Log.i("AdvancedActivity", "==>>0");
                    brightImgs[i].setImageResource(R.drawable.img_plan_blue_left);
                } else if (i == 4) {
                    Log.i("AdvancedActivity", "==>>4");
                    brightImgs[i].setImageResource(R.drawable.img_plan_blue_right);
                } else {
                    Log.i("AdvancedActivity", "==>>123");
                    brightImgs[i].setImageResource(R.drawable.img_plan_blue_middle);
                }
            } else if (brights[i] == 0) {
                if (i == 0) {
                    Log.i("AdvancedActivity", "==>>00");
                    brightImgs[i].setImageResource(R.drawable.img_plan_gray_left);
                } else if (i == 4) {
                    Log.i("AdvancedActivity", "==>>04");
                    brightImgs[i].setImageResource(R.drawable.img_plan_gray_right);

                } else {
                    Log.i("AdvancedActivity", "==>>0123");
                    brightImgs[i].setImageResource(R.drawable.img_plan_gray_middle);
                }
            }
        }
    }

    /**
     * Loads the reminder page from prefs and replaces out-of-range values with defaults.
     */
    private void initInActivityStatus() {

        isInactivitySwON = (Boolean) ConfigHelper.getSharePref(PublicData.appContext2,
                "setting", "INACTIVITY_SW_KEY", ConfigHelper.DATA_BOOLEAN);
        // Through set_inactivitysw so loading asks nothing.
        set_inactivitysw(isInactivitySwON);
        inactivity_interval = (Integer) ConfigHelper.getSharePref(PublicData.appContext2,
                "setting", "INACTIVITY_INTERVAL_KEY", ConfigHelper.DATA_INT);

        // Anything below 15 becomes 15, spinner position 0; a stored 60 gives position 3.
        if (inactivity_interval < 15) {
            inactivity_interval = 15;
        }
        inActInterSpn.setSelection(inactivity_interval / 15 - 1);

        inactivity_start = (Integer) ConfigHelper.getSharePref(PublicData.appContext2,
                "setting", "INACTIVITY_START_KEY", ConfigHelper.DATA_INT);
        // Values below 1, including a stored 0 for 00:00, become 600, which is 10:00.
        if (inactivity_start < 1) {
            inactivity_start = 10 * 60;
        }
        tv_start.setText(String.format("%02d", inactivity_start / 60) + ":"
                + String.format("%02d", inactivity_start % 60));

        inactivity_end = (Integer) ConfigHelper.getSharePref(PublicData.appContext2,
                "setting", "INACTIVITY_END_KEY", ConfigHelper.DATA_INT);
        // Same rule for the end, defaulting to 1200, which is 20:00.
        if (inactivity_end < 1) {
            inactivity_end = 20 * 60;
        }
        tv_end.setText(String.format("%02d", inactivity_end / 60) + ":"
                + String.format("%02d", inactivity_end % 60));

        inactivity_weeks = (String) ConfigHelper.getSharePref(
                PublicData.appContext2, "setting",
                "INACTIVITY_WEEKS_KEY", ConfigHelper.DATA_STRING);
        // A string that is missing or not seven characters is replaced by all days off.
        if (inactivity_weeks == null || inactivity_weeks.length() != 7) {
            inactivity_weeks = "0000000";
        }

        // Character i sets toggle i + 1.
        if (inactivity_weeks.charAt(0) == '1') {
            togglebutton_time1.setChecked(true);
        } else {
            togglebutton_time1.setChecked(false);
        }

        if (inactivity_weeks.charAt(1) == '1') {
            togglebutton_time2.setChecked(true);
        } else {
            togglebutton_time2.setChecked(false);
        }

        if (inactivity_weeks.charAt(2) == '1') {
            togglebutton_time3.setChecked(true);
        } else {
            togglebutton_time3.setChecked(false);
        }

        if (inactivity_weeks.charAt(3) == '1') {
            togglebutton_time4.setChecked(true);
        } else {
            togglebutton_time4.setChecked(false);
        }

        if (inactivity_weeks.charAt(4) == '1') {
            togglebutton_time5.setChecked(true);
        } else {
            togglebutton_time5.setChecked(false);
        }

        if (inactivity_weeks.charAt(5) == '1') {
            togglebutton_time6.setChecked(true);
        } else {
            togglebutton_time6.setChecked(false);
        }

        if (inactivity_weeks.charAt(6) == '1') {
            togglebutton_time7.setChecked(true);
        } else {
            togglebutton_time7.setChecked(false);
        }

    }

    /**
     * Sets the switch under skipSleepSw; the label text changes only when the switch is on.
     */
    private void setAutoSleepSw(boolean on) {
        skipSleepSw = true;
        if (on) {
            cbxSleepSW.setChecked(true);
            tv_sleepsw.setText(R.string.adseting_presetsleep_disable);
        } else {
            cbxSleepSW.setChecked(false);
        }
        skipSleepSw = false;

        // Labels longer than 20 characters get text size 14, others 18.
        if (tv_sleepsw.getText().length() > 20) {
            tv_sleepsw.setTextSize(14);
        } else {
            tv_sleepsw.setTextSize(18);
        }

    }

    private void setAutoTrack(boolean isAutoTrack) {
    }

    /**
     * mIsBind turns true before the binder arrives; mBluetoothLeService stays null until
     * onServiceConnected.
     */
    public void bindLeService() {

        mIsBind = true;
        Log.d("AdvancedActivity", "bind le Service");
        Intent serviceIntent = new Intent(this, BluetoothLeService.class);

        bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
        registerReceiver(mGattUpdateReceiver,
                BluetoothLeService.makeGattUpdateIntentFilter());
    }

    @Override
    public void onStop() {
        Log.d("AdvancedActivity", "STOP...................");

        super.onStop();
    }

    /**
     * Eleven bytes with the local date and time. The year goes low byte first, so 0x07D0 is sent
     * as 0xD0 then 0x07, and Calendar months start at 0, hence the + 1. Byte 2, 0x0E, is the value
     * parseBytesArray looks for in byte 3 of the reply.
     */
    private byte[] SynTimeToZefit() {
        Calendar cal = Calendar.getInstance();
        int syear = cal.get(Calendar.YEAR);
        byte[] mbytes = new byte[11];
        mbytes[0] = (byte) 0x6e;
        mbytes[1] = (byte) 0x01;
        mbytes[2] = (byte) 0x0E;
        mbytes[3] = (byte) syear;
        mbytes[4] = (byte) (syear >> 8);
        mbytes[5] = (byte) (cal.get(Calendar.MONTH) + 1);
        mbytes[6] = (byte) cal.get(Calendar.DAY_OF_MONTH);
        mbytes[7] = (byte) cal.get(Calendar.HOUR_OF_DAY);
        mbytes[8] = (byte) cal.get(Calendar.MINUTE);
        mbytes[9] = (byte) cal.get(Calendar.SECOND);
        mbytes[10] = (byte) 0x8f;

        return mbytes;
    }

	/**
	 * Builds the packet for one order number and writes it on the current connection; nothing
	 * happens while the service is unbound. Orders 8, 14 and 15 also save their value first, and
	 * orders 16 to 18 take the unit from the heightunit pref, read into a local that shadows the
	 * field.
	 */
	private void sendOrderToDevice(int order) {
		if (mBluetoothLeService != null) {
			byte orderToPedometer[] = null;
			String unit = (String) ConfigHelper.getSharePref(
					this, "setting", "heightunit", ConfigHelper.DATA_STRING);
			Log.d("AdvancedActivity", "unit,needsys:" + unit + ","
					+ needSynUnit);
			switch (order) {
			case 0:
				orderToPedometer = new byte[] { (byte) 0x6E, (byte) 0x01,
						(byte) 0b10, (byte) 0b11, (byte) 0x8f };
				break;
			case 1:// 同步当前时间
				orderToPedometer = SynTimeToZefit();
				break;
			// Uses the page flags and showdateType; the unit comes from prefs inside
			// getTimeorderBytes.
			case 2:// 同步时间模式，千米或者英里，日期格式，电池格式（ 同步显示格式命令 ）：
				orderToPedometer = getTimeorderBytes(this,
						is24H, isShowDate, isShowBattery, showdateType);
				break;
			case 4:// 推送

				// synPushType 1, set when call and SMS push were both off, puts 0x09 in byte 3;
				// any other value puts 0x00.
				if (synPushType == 1) {
					orderToPedometer = new byte[] { (byte) 0x6E, (byte) 0x01,
							(byte) 0xB0, (byte) 0x09, (byte) 0x8f };
				} else {
					orderToPedometer = new byte[] { (byte) 0x6E, (byte) 0x01,
							(byte) 0xB0, (byte) 0x00, (byte) 0x8f };
				}
				break;
			case 5:
				orderToPedometer = new byte[] { (byte) 0x6E, (byte) 0x01,
						(byte) 0xb1, (byte) 0x02, (byte) 0x8f };
				break;
			case 6:// 通知未接电话
				orderToPedometer = new byte[] { (byte) 0x6E, (byte) 0x01,
						(byte) 0xb2, (byte) 0x31, (byte) 0x33, (byte) 0x38,
						(byte) 0x30, (byte) 0x30, (byte) 0x31, (byte) 0x33,
						(byte) 0x38, (byte) 0x30, (byte) 0x30, (byte) 0x30,
						(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
						(byte) 0x8f };
				break;
			case 8:// 同步背光亮度命令：
				// Saved as BRIGHTNESS_KEY before sending, which init reads back as the count of
				// lit segments.
				ConfigHelper.setSharePref(this, "setting",
						"BRIGHTNESS_KEY", brinessValue);
				orderToPedometer = new byte[] { (byte) 0x6E, (byte) 0x01,
						(byte) 0x33, (byte) brinessValue, (byte) 0x8f };
				break;
			// BASIC and TIME use command byte 0x36 and other models 0x20, and parseBytesArray
			// accepts both. With sleep on, 23:00 to 07:00 sends 23, 0, 7, 0; with it off the four
			// time bytes are 0.
			case 9:// 同步自动睡眠
				boolean is_sleepON = (Boolean) ConfigHelper.getSharePref(this,
						"setting", "AUTOSLEEP_KEY", ConfigHelper.DATA_BOOLEAN);
				if (is_sleepON) {
					if (deviceType.equals("BASIC")
							|| deviceType.equals("TIME")) {
						orderToPedometer = new byte[] { (byte) 0x6E,
								(byte) 0x01, (byte) 0x36,
								(byte) sleep_bedTimeH, (byte) sleep_bedTimeM,
								(byte) sleep_awakeTimeH,
								(byte) sleep_awakeTimeM, (byte) 0x8f };
					} else {
						orderToPedometer = new byte[] { (byte) 0x6E,
								(byte) 0x01, (byte) 0x20,
								(byte) sleep_bedTimeH, (byte) sleep_bedTimeM,
								(byte) sleep_awakeTimeH,
								(byte) sleep_awakeTimeM, (byte) 0x8f };
					}
				} else {
					if (deviceType.equals("BASIC")
							|| deviceType.equals("TIME")) {
						orderToPedometer = new byte[] { (byte) 0x6E,
								(byte) 0x01, (byte) 0x36, (byte) 0,
								(byte) 0, (byte) 0, (byte) 0, (byte) 0x8f };
					} else {
						orderToPedometer = new byte[] { (byte) 0x6E,
								(byte) 0x01, (byte) 0x20, (byte) 0,
								(byte) 0, (byte) 0, (byte) 0, (byte) 0x8f };
					}
				}
				break;
			case 10:// 同步久坐模式

				// Bit 7 is the on/off switch and bits 0-6 follow toggles 1-7. With the switch on
				// and toggles 1 and 3 checked, weekBits = 0b1000_0101 = 133. The cast to byte keeps
				// the same bits. inactivity_weeks holds one character per toggle in the same order,
				// e.g. "1010000".
				int weekBits = 0;
				isInactivitySwON = cbx_inactivitysw.isChecked();
				StringBuilder sb = new StringBuilder();
				if (isInactivitySwON) {
					weekBits |= 0b1000_0000;
				}
				if (togglebutton_time1.isChecked()) {
					weekBits |= 0b1;
					sb.append('1');
				} else {
					sb.append('0');
				}
				if (togglebutton_time2.isChecked()) {
					sb.append('1');
					weekBits |= 0b10;
				} else {
					sb.append('0');
				}
				if (togglebutton_time3.isChecked()) {
					sb.append('1');
					weekBits |= 0b100;
				} else {
					sb.append('0');
				}
				if (togglebutton_time4.isChecked()) {
					sb.append('1');
					weekBits |= 0b1000;
				} else {
					sb.append('0');
				}
				if (togglebutton_time5.isChecked()) {
					sb.append('1');
					weekBits |= 0b10000;
				} else {
					sb.append('0');
				}
				if (togglebutton_time6.isChecked()) {
					sb.append('1');
					weekBits |= 0b100000;
				} else {
					sb.append('0');
				}
				if (togglebutton_time7.isChecked()) {
					sb.append('1');
					weekBits |= 0b1000000;
				} else {
					sb.append('0');
				}
				inactivity_weeks = sb.toString();
				Log.d("AdvancedActivity", "inactivity v1 :" + weekBits);
				// Interval and times are raw bytes: 60 minutes, start 600 and end 1230 send 60,
				// 10, 0, 20, 30. An interval of 240 keeps its bits in the cast, though Java reads
				// the byte as -16.
				orderToPedometer = new byte[] { 0x6E, 0x01, 0x22, 0x01,
						(byte) weekBits, (byte) inactivity_interval,
						(byte) (inactivity_start / 60),
						(byte) (inactivity_start % 60),
						(byte) (inactivity_end / 60),
						(byte) (inactivity_end % 60), 100, 00, (byte) 0x8F };
				break;
			case 14:// 震动类型
				ConfigHelper.setSharePref(this, "setting",
						"RINGMODE_KEY", ringMode);
				orderToPedometer = new byte[] { 0x6E, 0x01, 0x32,
						(byte) ringMode, (byte) 0x8F };
				break;
			case 15:// 铃声音量模式
				ConfigHelper.setSharePref(this, "setting",
						"VOLUE_KEY", ringValue);
				orderToPedometer = new byte[] { 0x6E, 0x01, 0x2E,
						(byte) ringValue, (byte) 0x8F };
				break;
			case 16:
				// The page stores TIME_FORMAT as 0 for 24-hour and 1 for 12-hour; imperial adds 2,
				// so 12-hour in miles sends 3, which the BASIC reply reader also counts as
				// 12-hour.
				timeform[0] = (Integer) ConfigHelper.getSharePref(
						this, "setting",
						"TIME_FORMAT", ConfigHelper.DATA_INT);
				if (unit.equals("0")) {
					timeform[0] = timeform[0] + 2;
				}
				orderToPedometer = new byte[] { 0x6E, 0x01, 0x34,
						(byte) timeform[0], (byte) 0x8F };
				break;
			case 17:
				// Bit 0 is the miles bit: the last one sent is cleared, and set again when the unit
				// pref is "0", so the date format chosen last is kept.
				timeform[0] = timeform[0] & ~1;
				if (unit.equals("0")) {
					// For example, the date-week choice 4 in miles sends 5; the TIME reply reader
					// treats 4 and 5 alike.
					timeform[0] = timeform[0] + 1;
				}
				orderToPedometer = new byte[] { 0x6E, 0x01, 0x34,
						(byte) timeform[0], (byte) 0x8F };
				break;
			case 18:
				// Slot 1 is always 1 and slot 2 is 1 for miles; slot 0 is the display format 0..3
				// chosen on the page.
				timeform[1] = 1;
				if (unit.equals("0")) {
					timeform[2] = 1;
				} else {
					timeform[2] = 0;
				}
				orderToPedometer = new byte[] { 0x6E, 0x01, 0x23,
						(byte) timeform[0], (byte) timeform[1],
						(byte) timeform[2], (byte) 0x8F };
				break;
			case 19:
				// Sent when the time format row opens for BASIC and TIME; order 20 plays that part
				// for "SWIPE" and the other order-18 model.
				orderToPedometer = new byte[] { 0x6E, 0x01, 0x34, (byte) 0xFF,
						(byte) 0x8F };
				break;
			case 20:
				orderToPedometer = new byte[] { 0x6E, 0x01, 0x24, (byte) 0x01,
						(byte) 0x8F };
				break;
			case 21:
				// Tracking on sends trackFrequency in minutes; off sends 0.
				if (auto_track_btn.isChecked()) {
					orderToPedometer = new byte[] { 0x6E, 0x01, 0x44,
							(byte) trackFrequency, (byte) 0x8F };

				} else {
					orderToPedometer = new byte[] { 0x6E, 0x01, 0x44, (byte) 0,
							(byte) 0x8F };
				}

				break;
			case 22:
				orderToPedometer = new byte[] {};
				break;
			}
			if (isNeedGetVersion) {// 需要先获取固件版本号 适用于用户升级固件时会先获取手环信息
				// It replaces the packet after the switch has run, so the prefs written by orders
				// 8, 14 and 15 are still saved.
				orderToPedometer = new byte[] { (byte) 0x6E, (byte) 0x01,
						(byte) 0b10, (byte) 0b11, (byte) 0x8f };
			}

			mBluetoothLeService.sendDataToPedometer(orderToPedometer);
			Log.d("AdvancedActivity", "sendOrderToDevice: bytes="
					+ NumberUtils.bytes2HexString(orderToPedometer));
		}
	}

	/**
	 * 获取时间命令
	 * 
	 * @param isKm
	 *            true-千米 false-英里
	 * @param dateType
	 *            日期类型
	 */
	public static byte[] getTimeorderBytesWithUnit(Context context, boolean is24H,
			boolean isShowDate, boolean isShowBattery, int dateType, boolean isKm) {

		// Bit 0 is 12-hour, bit 1 miles, bit 2 date shown and bit 5 battery; dateType 1 sets bit 3
		// and dateType 2 sets bit 4, any other value neither. The command byte is always 0x1A.
		byte atime = 0;
		if (!is24H)
			atime |= 1;
		if (!isKm) {
			atime |= 2;
		}
		if (isShowDate) {
			atime |= 4;
		}
		if (isShowBattery) {
			atime |= 32;
		}

		switch (dateType) {
		case 1:
			atime |= 8;
			break;
		case 2:
			atime |= 16;
			break;
		}
		return new byte[] { 0x6E, 0x01, 0x1A, atime,
				(byte) 0x8F };
	}

	public static byte[] getTimeorderBytes(Context context, boolean is24H,
			boolean isShowDate, boolean isShowBattery, int dateType) {
		// Same bits as getTimeorderBytesWithUnit, with the unit from the heightunit pref: "0" is
		// miles, any other value or none is km. For example, 24-hour with date, dateType 2 and km
		// gives 4 | 16 = 20.
		boolean isKm = true;
		String unitPref = (String) ConfigHelper.getSharePref(context, "setting",
				"heightunit", ConfigHelper.DATA_STRING);
		if (unitPref != null && unitPref.length() > 0) {
			if ("0".equals(unitPref)) {
				isKm = false;
			} else {
				isKm = true;
			}
		}
		byte atime = 0;
		if (!is24H)
			atime |= 1;
		if (!isKm) {
			atime |= 2;
		}
		if (isShowDate) {
			atime |= 4;
		}
		if (isShowBattery) {
			atime |= 32;
		}

		switch (dateType) {
		case 1:
			atime |= 8;
			break;
		case 2:
			atime |= 16;
			break;
		}
		byte[] time;
		// BASIC and TIME take command 0x34 and other names 0x1A; the choice uses
		// PublicData.selectDeviceName, not deviceType.
		if (PublicData.selectDeviceName.equals("BASIC")
				|| PublicData.selectDeviceName.equals("TIME")) {
			time = new byte[] { 0x6E, 0x01, 0x34, atime, (byte) 0x8F };
		} else {
			time = new byte[] { 0x6E, 0x01, 0x1A, atime, (byte) 0x8F };
		}
		return time;
	}

	/**
	 * Dispatches on length and fixed bytes. Six-byte replies with 0x01 in byte 2 carry the setting
	 * in byte 3 and 0 in byte 4 on success; a six-byte reply with 0x06 carries the firmware
	 * version; eight- and seven-byte replies with 0x18 carry the watch's formats. Results go to
	 * mhander or, for heart rate, are handled here.
	 */
	private void parseBytesArray(byte[] mBytesArray) {
		Log.i("AdvancedActivity", "==>>parseBytesArray: "
				+ NumberUtils.bytes2HexString(mBytesArray));

		if (mBytesArray.length == 6 && mBytesArray[0] == 0x6e
				&& mBytesArray[2] == 0x01) {
			// First 0x0E reply since discovery: mark it and send the pending order.
			if (retValue == 0 && mBytesArray[3] == 0x0e) {
				retValue = 1;
				sendOrderToDevice(orderType);
			} else if (mBytesArray[4] == 0 && mBytesArray[3] == 0x0E) {
				// A later accepted 0x0E reply switches to the time format order and sends it.
				orderType = 2;
				sendOrderToDevice(orderType);
			} else if (mBytesArray[3] == 0x35) {
				if (mBytesArray[4] == 0) {
					mhander.sendEmptyMessage(SynTimeTypeOK);
				} else {
					mhander.sendEmptyMessage(SYnTimeTypeError);
				}
			} else if (mBytesArray[3] == 0x36 || mBytesArray[3] == 0x20) {
				if (mBytesArray[4] == 0) {
					Log.d("AdvancedActivity", "isSynAutoSleepSw:"
							+ isSynAutoSleepSW);
					// The device accepted the sleep packet; the handler starts the cloud upload.
					mhander.sendEmptyMessage(SynAutoSleepToDevOK);
				} else {
					// A failure is reported as SynAutoSleepFAIL only after setAutoSleepToDevice has started
					// the sync. Otherwise it is reported as the generic SYnTimeTypeError.
					if (isSynAutoSleepSW) {
						mhander.sendEmptyMessage(SynAutoSleepFAIL);
					} else {
						mhander.sendEmptyMessage(SYnTimeTypeError);
					}

				}
			} else if (mBytesArray[3] == 0x37) {
				if (mBytesArray[4] == 0) {
					mhander.sendEmptyMessage(SynBrightnessOK);
				} else {
					mhander.sendEmptyMessage(SYnTimeTypeError);
				}
			} else if (mBytesArray[3] == 0x1A) {
				if (mBytesArray[4] == 0) {
					mhander.sendEmptyMessage(SynTimeTypeOK);
				} else {
					mhander.sendEmptyMessage(SYnTimeTypeError);
				}
			} else if (mBytesArray[3] == 0x22) {
				if (mBytesArray[4] == 0) {
					// The device accepted the reminder; the cloud upload decides the final result.
					new Thread(SetInactivityTimeRunnable).start();
				} else {
					mhander.sendEmptyMessage(SynInactivityERROR);
				}
			} else if (mBytesArray[3] == 0x44) {
				// Handled here rather than in mhander: success saves the switch, sets autoTrackOff
				// and starts the upload, and the success dialog shows before the upload ends.
				if (mBytesArray[4] == 0) {
					// 设置成功
					ConfigHelper.setSharePref(this,
							"setting",
							"HEART_RATE_AUTO_TRACKSW_ITEM_KEY",
							auto_track_btn.isChecked());
					autoTrackOff = auto_track_btn.isChecked() ? 0 : 1;
					new Thread(SetHeartRateSwRunnable).start();
					closeProgressDiag();
					DialogUtilNew.displayConfirm(this,
							getString(R.string.success),
							getString(R.string.ok), true, null);
				} else {
					// Saves the inverse of the box, which is its state before the user's change.
					ConfigHelper.setSharePref(this,
							"setting",
							"HEART_RATE_AUTO_TRACKSW_ITEM_KEY",
							!auto_track_btn.isChecked());
					// The revert asks nothing, and this answer ends the wait, as a timeout would.
					skipAutoTrack = true;
					auto_track_btn.setChecked(!auto_track_btn.isChecked());
					skipAutoTrack = false;
					isAlreadyReturn = true;
					closeProgressDiag();
					DialogUtilNew.displayConfirm(this,
							getString(R.string.setting_failed),
							getString(R.string.ok), true, null);
				}
			} else if (mBytesArray[3] == (byte) 0xB0) {
				// Any nonzero status counts as failure.
				mhander.sendEmptyMessage(mBytesArray[4] == 0 ? SynPushTypeOK : SynPushTypeERROR);
			}
		} else if (mBytesArray.length == 6 && mBytesArray[0] == 0x6E
				&& mBytesArray[2] == 0x06 && mBytesArray[5] == (byte) 0x8F) {// （ 获取固件版本号命令 ）：
			// Version bytes are saved as signed ints; orderType is then forced to 2 and the time
			// format packet is sent.
			firmWareMainVersion = mBytesArray[3];
			firmWareSubVersion = mBytesArray[4];

			ConfigHelper.setSharePref(this, "setting",
					"CURRENT_VER_MAJOR_ITEM",
					(int) mBytesArray[3]);
			ConfigHelper.setSharePref(this, "setting",
					"CURRENT_VER_MINOR_ITEM",
					(int) mBytesArray[4]);
			isNeedGetVersion = false;
			Log.d("AdvancedActivity", "FireVersion is " + firmWareMainVersion
					+ ":" + firmWareSubVersion);
			orderType = 2;
			if (firmWareMainVersion < 2 && firmWareSubVersion < 16
					&& orderType > 3) {
			}
			sendOrderToDevice(orderType);
		} else if (mBytesArray.length == 8 && mBytesArray[0] == 0x6E
				&& mBytesArray[2] == 0x18 && mBytesArray[7] == (byte) 0x8F) {

			// BASIC: byte 3 of 1 or 3 shows the 12-hour mark and anything else 24-hour, since
			// order 16 adds 2 for miles.
			if (deviceType.equals("BASIC")) {
				if (mBytesArray[3] == 1 || mBytesArray[3] == 3) {
					// 显示12小时
					iv_time_format_12.setVisibility(View.VISIBLE);
					iv_time_format_24.setVisibility(View.GONE);
				} else {
					// 显示24小时
					iv_time_format_12.setVisibility(View.GONE);
					iv_time_format_24.setVisibility(View.VISIBLE);
				}
			} else if (deviceType.equals("TIME")) {
				// TIME: values are taken in pairs, 0-1, 2-3, 4-5 and 6-7, because bit 0 is the
				// miles bit that order 17 sets; values above 7 change no mark.
				if (mBytesArray[3] == 0 || mBytesArray[3] == 1) {
					// 显示月-日
					iv_date_format_date.setVisibility(View.VISIBLE);
					iv_date_format_dateBat.setVisibility(View.GONE);
					iv_date_format_dateWeek.setVisibility(View.GONE);
					iv_date_format_dateWeekBat.setVisibility(View.GONE);

				} else if (mBytesArray[3] == 2 || mBytesArray[3] == 3) {
					// 显示月-日-电量
					iv_date_format_date.setVisibility(View.GONE);
					iv_date_format_dateBat.setVisibility(View.VISIBLE);
					iv_date_format_dateWeek.setVisibility(View.GONE);
					iv_date_format_dateWeekBat.setVisibility(View.GONE);
				} else if (mBytesArray[3] == 4 || mBytesArray[3] == 5) {
					// 显示月-日-星期
					iv_date_format_date.setVisibility(View.GONE);
					iv_date_format_dateBat.setVisibility(View.GONE);
					iv_date_format_dateWeek.setVisibility(View.VISIBLE);
					iv_date_format_dateWeekBat.setVisibility(View.GONE);
				} else if (mBytesArray[3] == 6 || mBytesArray[3] == 7) {
					// 显示月-日-星期-电量
					iv_date_format_date.setVisibility(View.GONE);
					iv_date_format_dateBat.setVisibility(View.GONE);
					iv_date_format_dateWeek.setVisibility(View.GONE);
					iv_date_format_dateWeekBat.setVisibility(View.VISIBLE);

				}
			}
		} else if (mBytesArray.length == 7 && mBytesArray[0] == 0x6E
				&& mBytesArray[2] == 0x18 && mBytesArray[6] == (byte) 0x8F) {// （ 获取时间格式回复命令 ）：
			// Stores byte 3 as DATE_FORMAT and byte 4 as TIME_FORMAT; the switch on byte 5 has
			// only a default, so initTimeFormat runs for every value.
			ConfigHelper.setSharePref(this, "setting",
					"DATE_FORMAT", (int) mBytesArray[3]);
			ConfigHelper.setSharePref(this, "setting",
					"TIME_FORMAT", (int) mBytesArray[4]);
			switch (mBytesArray[5]) {
			default:
				initTimeFormat();
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d("AdvancedActivity", "ONActivityReslutrequestcode:" + requestCode);
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// For REQUEST_ENABLE_BT, a cancel only shows a toast and skips the superclass call.
			if (resultCode == RESULT_CANCELED) {
				Toast.makeText(AdvancedActivity.this,
						R.string.open_bluetooth_device, Toast.LENGTH_SHORT)
						.show();
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Dismisses but keeps the dialog, which the next show reuses.
	 */
	private void closeProgressDiag() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	private void showProressDiag() {
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, null,
					getString(R.string.loading), true, true);
		} else {
			mProgressDialog.show();
		}
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Starts the sleep sync: with orderType 9 and isNeedConnect armed it connects, so the
	 * services-discovered broadcast sends order 9 and the reply path runs the cloud upload. The
	 * timeout is posted even when the service is missing, carrying the previous tag.
	 */
	private void setAutoSleepToDevice(boolean isEnable) {
		isSynAutoSleepSW = true;
		Log.d("AdvancedActivity", "is synAutoSleepSw :" + isSynAutoSleepSW);
		Log.d("AdvancedActivity", "now begin Syn autosleep parameter.");
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, null,
					getString(R.string.syndata), true, true);
		} else {
			mProgressDialog.show();
		}
		mProgressDialog.setCanceledOnTouchOutside(false);
		if (mBluetoothLeService != null) {
			isNeedGetVersion = false;
			isSynTimeFormatSuccess = true;
			orderType = 9;// 同步自动睡眠
			isNeedConnect = true;
			Needresponse = true;
			isAlreadyReturn = false;
			mDeviceAddress = (String) ConfigHelper.getSharePref(this,
					"setting", "MAC_KEY", ConfigHelper.DATA_STRING);
			// Each connect-based starter clears this static flag of BluetoothLeService before
			// connecting.
			BluetoothLeService.NeedSynTime = false;
			mBluetoothLeService.connect(mDeviceAddress, this, true);
			IsSyning = true;
			// The new tag is drawn before the timeout is built, so both share it.
			Randomcode = rand.nextInt(10000);
		}

		Message msg = Message.obtain();
		msg.arg1 = Randomcode;
		msg.what = SynAutoSleepTIMEOUT;
		mhander.sendMessageDelayed(msg, MAXSYNTIME);
	}

	/**
	 * 同步时间格式
	 */
	private void Syn_TimeFormatToDevice(int TimeType) {
		// Connect-based time format sync with orderType 2: the receiver sends the clock packet
		// first and its 0x0E reply brings order 2.
		Log.d("AdvancedActivity", "now begin Syn_time");
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, null,
					getString(R.string.syndata), true, true);
		} else {
			mProgressDialog.show();
		}
		mProgressDialog.setCanceledOnTouchOutside(false);
		if (mBluetoothLeService != null) {
			isNeedGetVersion = false;
			isSynTimeFormatSuccess = true;
			orderType = 2;// 同步时间格式
			isNeedConnect = true;
			isAlreadyReturn = false;
			mDeviceAddress = (String) ConfigHelper.getSharePref(this,
					"setting", "MAC_KEY", ConfigHelper.DATA_STRING);
			BluetoothLeService.NeedSynTime = false;
			mBluetoothLeService.connect(mDeviceAddress, this, true);
			IsSyning = true;
			Randomcode = rand.nextInt(10000);

		}
		Message msg = Message.obtain();
		msg.arg1 = Randomcode;
		msg.what = SynTimeTIMEOUT;
		mhander.sendMessageDelayed(msg, MAXSYNTIME);
	}

	/**
	 * 同步久坐提醒
	 */
	private void Syn_InactivityToDevice() {
		// Refuses with a toast when no weekday is selected, even when the switch is being turned
		// off.
		if (!togglebutton_time1.isChecked() && !togglebutton_time2.isChecked()
				&& !togglebutton_time3.isChecked()
				&& !togglebutton_time4.isChecked()
				&& !togglebutton_time5.isChecked()
				&& !togglebutton_time6.isChecked()
				&& !togglebutton_time7.isChecked()) {
			Toast.makeText(this, R.string.select_day_no, Toast.LENGTH_SHORT)
					.show();
		} else {
			if (mProgressDialog == null) {
				mProgressDialog = ProgressDialog.show(this, null,
						getString(R.string.syndata), true, true);
			} else {
				mProgressDialog.show();
			}
			mProgressDialog.setCanceledOnTouchOutside(false);
			if (mBluetoothLeService != null) {
				isNeedGetVersion = false;
				isSynTimeFormatSuccess = true;
				orderType = 10;// 久坐提醒
				isNeedConnect = true;
				Needresponse = true;
				isAlreadyReturn = false;
				mDeviceAddress = (String) ConfigHelper.getSharePref(this,
						"setting", "MAC_KEY", ConfigHelper.DATA_STRING);
				BluetoothLeService.NeedSynTime = false;
				mBluetoothLeService.connect(mDeviceAddress, this, true);
				IsSyning = true;
				Randomcode = rand.nextInt(10000);
			}
			Message msg = Message.obtain();
			msg.arg1 = Randomcode;
			msg.what = SynInactivityTIMEOUT;
			mhander.sendMessageDelayed(msg, MAXSYNTIME);
		}
	}

	/**
	 * 同步Push
	 */
	private void syn_pushtoDevice() {
		// Does nothing while IsSyning is true, so a second push sync cannot start during another
		// sync.
		Log.d("AdvancedActivity", "now begin syn push");
		if (IsSyning) {
			Log.d("AdvancedActivity", "--already Syning..");
		} else {

			if (mProgressDialog == null) {
				mProgressDialog = ProgressDialog.show(this, null,
						getString(R.string.syndata), true, true);
			} else {
				mProgressDialog.show();
			}
			mProgressDialog.setCanceledOnTouchOutside(false);
			if (mBluetoothLeService != null) {
				// orderType 4 sends the push packet chosen by synPushType.
				orderType = 4;
				isSynPushData = true;
				isSynTimeFormatSuccess = false;
				isNeedConnect = true;// 连接标志位置true
				isAlreadyReturn = false;
				mDeviceAddress = (String) ConfigHelper.getSharePref(this,
						"setting", "MAC_KEY", ConfigHelper.DATA_STRING);
				BluetoothLeService.NeedSynTime = false;
				mBluetoothLeService.connect(mDeviceAddress, this, true);
				IsSyning = true;
				Randomcode = rand.nextInt(10000);
			}

			// 15秒后还是没有回应，就当连接失败
			Message msg = Message.obtain();
			msg.arg1 = Randomcode;
			msg.what = SynPushTypeTIMEOUT;
			mhander.sendMessageDelayed(msg, MAXSYNTIME);
		}
	}

    /**
     * Compares the saved flags, not the toggles, with which toggle was clicked. The device is
     * contacted only when the pair leaves both-off (1) or reaches both-off (2): with call off and
     * SMS on, clicking call returns 0 and nothing syncs; with both off, clicking either returns 1.
     */
    private int IsNeedSynDevice_PushCall(int SetType) {
           if ((is_callpush) && (is_smspush)) {
                synPushType = 0;
           } else if ((!is_callpush) && (!is_smspush)) {
               synPushType = 1;

           } else if ((is_callpush) && (SetType == 1)) {
               synPushType = 2;
            } else if ((is_smspush) && (SetType == 2)) {
               synPushType = 2;

           } else {
                synPushType = 0;
           }

        return synPushType;
    }

    /**
     * gpush_type is saved first so the handler knows which toggle the result belongs to; when no
     * sync is needed the toggle's new state is saved at once.
     */
    private void set_callPush(final int PushType)
    {

        gpush_type = PushType;
        if( IsNeedSynDevice_PushCall(PushType)>0)
        {
            DialogUtilNew.displayQuestion(this,getString(R.string.synPedometer), new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    Needresponse = true;

                    // Without an adapter, or with Bluetooth off, the toggle is flipped back and
                    // nothing is saved; turning Bluetooth on does not retry the sync.
                    BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

                    if (mBluetoothAdapter == null) {
                        Toast.makeText(AdvancedActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                        if(PushType ==1) {
                            tog_callpush.setChecked(!tog_callpush.isChecked());

                        }else {
                            tog_smspush.setChecked(!tog_smspush.isChecked());

                        }
                    }else {
                        if (!mBluetoothAdapter.isEnabled()) {
                            Intent enableBtIntent = new Intent(
                                    BluetoothAdapter.ACTION_REQUEST_ENABLE);

                            startActivity(enableBtIntent);

                            if(PushType ==1) {
                                tog_callpush.setChecked(!tog_callpush.isChecked());

                            }else {
                                tog_smspush.setChecked(!tog_smspush.isChecked());

                            }
                        }else {

                            syn_pushtoDevice();

                        }

                    }

                }
            }, new View.OnClickListener(){
                // Cancel flips the toggle back.
                @Override
                public void onClick(View view) {
                    if(PushType ==1) {
                        tog_callpush.setChecked(!tog_callpush.isChecked());

                    }else
                    {
                        tog_smspush.setChecked(!tog_smspush.isChecked());

                    }

                }
            });

        }else {


             if(PushType ==1) {
                 is_callpush = tog_callpush.isChecked();
                 ConfigHelper.setSharePref(this, "setting", "is_call_push", is_callpush);
             }else
             {

                 is_smspush = tog_smspush.isChecked();
                 ConfigHelper.setSharePref(this, "setting", "is_sms_push", is_smspush);
             }



        }




    }


    /**
     * Sets brinessValue first, then connects and lets the services-discovered broadcast send order
     * 8. With Bluetooth off it only asks to enable it and returns; the level stays in brinessValue
     * but nothing is sent.
     */
    private void  synBrightness(int briness) {
        brinessValue = briness;
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // REQUEST_ENABLE_BT is shared by the brightness, sleep-time and time-format paths.
                this.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                return;
            }
            if( mProgressDialog ==null)
                mProgressDialog = ProgressDialog.show(this, null,getString(R.string.syndata), true, true);
            else mProgressDialog.show();
            mProgressDialog.setCanceledOnTouchOutside(false);

            if (mBluetoothLeService != null){
                orderType = 8;
                isNeedGetVersion = false;
                isSynTimeFormatSuccess = true;
                isNeedConnect = true;
                Needresponse =true;
                isAlreadyReturn = false;
                mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting","MAC_KEY",ConfigHelper.DATA_STRING);
                BluetoothLeService.NeedSynTime = false;
                mBluetoothLeService.connect(mDeviceAddress,this,true);
                IsSyning = true;

                Randomcode = rand.nextInt(10000);

            }
            // timeout check for the sync request
            Message msg = Message.obtain();
            msg.arg1 = Randomcode;
            msg.what = SynTimeTIMEOUT;
            // The timeout fires 15 s after posting and uses SynTimeTIMEOUT, the same code as in
            // synSleepTime.
            mhander.sendMessageDelayed(msg,MAXSYNTIME);
        }


    }



    private void  synSleepTime() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                return;
            }
            if( mProgressDialog ==null)
                mProgressDialog = ProgressDialog.show(this, null,getString(R.string.syndata), true, true);
            else mProgressDialog.show();
            mProgressDialog.setCanceledOnTouchOutside(false);

            if (mBluetoothLeService != null){
                orderType = 9;
                isNeedGetVersion = false;
                isSynTimeFormatSuccess = true;
                isNeedConnect = true;
                Needresponse =true;
                isAlreadyReturn = false;
                mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting","MAC_KEY",ConfigHelper.DATA_STRING);
                BluetoothLeService.NeedSynTime = false;
                mBluetoothLeService.connect(mDeviceAddress,this,true);
                IsSyning = true;

                Randomcode = rand.nextInt(10000);

            }
            // timeout check for the sync request
            Message msg = Message.obtain();
            msg.arg1 = Randomcode;
            msg.what = SynTimeTIMEOUT;
            mhander.sendMessageDelayed(msg,MAXSYNTIME);
        }


    }



    /**
     * Asks before syncing. The click has already set the page flags, and cancel calls
     * initTimeFormat to restore them and the marks from the saved key.
     */
    private void setTimeFormat(int TimeType) {
        ATimeType = TimeType;
         Log.d("AdvancedActivity","timetype :" + ATimeType);

        int MajorVer = (Integer) ConfigHelper.getSharePref(this, "setting","CURRENT_VER_MAJOR_ITEM",ConfigHelper.DATA_INT);
        int MinorVer = (Integer) ConfigHelper.getSharePref(this, "setting","CURRENT_VER_MINOR_ITEM",ConfigHelper.DATA_INT);
        Log.d("AdvancedActivity", "MinorVer:" + MinorVer);
        needSynUnit = false;

        DialogUtilNew.displayQuestion(this, getString(R.string.synPedometer),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Needresponse = true;


                        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

                        if (mBluetoothAdapter == null) {
                            Toast.makeText(AdvancedActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                        } else {

                            if (!mBluetoothAdapter.isEnabled()) {
                                Intent enableBtIntent = new Intent(
                                        BluetoothAdapter.ACTION_REQUEST_ENABLE);

                                // With Bluetooth off it only requests enabling; the choice stays
                                // unsaved until a later sync.
                                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

                            } else {

                                Syn_TimeFormatToDevice(ATimeType);

                            }

                        }

                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        initTimeFormat();

                    }

                });


    }


    /**
     * Handles the bed-time wheel. WakeupClickListener is the awake-time counterpart.
     */
    class BedtimeClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id)
            {
                case R.id.timeWheelCancel:
                    bedtimeWheelWindow.dismiss();
                    break;
                case R.id.timeWheelSave:
                    isSynAutoSleepSW = false;    // setting the time clears the auto sleep flag
                   Log.d("AdvancedActivity","isSynAutoSleepSW :" + isSynAutoSleepSW);

                    // Times go into the static fields only; they are saved when
                    // SYNSleepTime_SUCCESS arrives after a sync.
                    sleep_bedTimeH = bedtimeWheelWindow.getHour();
                    sleep_bedTimeM = bedtimeWheelWindow.getMinute();
                    tv_bedTime.setText(String.format("%02d",bedtimeWheelWindow.getHour())+":"+String.format("%02d",bedtimeWheelWindow.getMinute()));
                   bedtimeWheelWindow.dismiss();
                    break;

            }
        }
    }

    /**
     * Awake-time counterpart of BedtimeClickListener.
     */
    class WakeupClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id)
            {
                case R.id.timeWheelCancel:
                    wakeupWheelWindow.dismiss();
                    break;
                case R.id.timeWheelSave:
                    isSynAutoSleepSW = false;    // setting the time clears the auto sleep flag
                    Log.d("AdvancedActivity","isSynAutoSleepSW :" + isSynAutoSleepSW);

                    // Not saved here either; the sleep page's save button syncs them.
                    sleep_awakeTimeH = wakeupWheelWindow.getHour();
                    sleep_awakeTimeM = wakeupWheelWindow.getMinute();
                    tv_awakeTime.setText(String.format("%02d",wakeupWheelWindow.getHour())+":"+String.format("%02d",wakeupWheelWindow.getMinute()));
                    wakeupWheelWindow.dismiss();

                    break;

            }
        }
    }

    /**
     * Routes every click on this screen by view id: page switches, format choices that send
     * orders, sync starters and wheel popups.
     */
    class ClickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_left1:
                    Log.d("AdvancedActivity", "---------onclick return1");
                    finish();
                    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                    break;
                case R.id.btn_left2:
                    Log.d("AdvancedActivity", "left2 click...");
                    // From the date-type page, go back to the time format page instead of the main
                    // page.
                    if (setupType == 1) {
                        timeFormatClick();
                        setupType = 0;
                    } else {
                        btn_left1.setVisibility(View.VISIBLE);
                        btn_left2.setVisibility(View.GONE);
                        setTitleName(getString(R.string.advanced_setting1));
                        sv_advanced.setVisibility(View.VISIBLE);
                        sv_time_format.setVisibility(View.GONE);
                        sv_date_format.setVisibility(View.GONE);
                        sv_display_format.setVisibility(View.GONE);
                        sv_lengthunits.setVisibility(View.GONE);
                        sv_weightunits.setVisibility(View.GONE);
                        sv_scrollpushView.setVisibility(View.GONE);
                        sv_dateformat.setVisibility(View.GONE);
                        sv_sleepSet.setVisibility(View.GONE);
                        sv_inactivity.setVisibility(View.GONE);
                        tv_save.setVisibility(View.GONE);
                        sv_advanced_setting.setVisibility(View.GONE);
                        sv_timeformat.setVisibility(View.GONE);
                        findViewById(R.id.sv_heartrateSet).setVisibility(View.GONE);

                        // This value is only logged.
                        boolean is_cent_kilometers = (Boolean) ConfigHelper
                                .getSharePref(AdvancedActivity.this, "setting",
                                        "is_cent_kilometers_key",
                                        ConfigHelper.DATA_BOOLEAN);
                        Log.i("AdvancedActivity", "==>>is_cent_kilometers : " + is_cent_kilometers);
                        // Refreshes the unit label, which the unit clicks may have changed.
                        String unit = (String) ConfigHelper.getSharePref(AdvancedActivity.this,
                                "setting", "UNIT_KEY",
                                ConfigHelper.DATA_STRING);
                        if (unit.equals("0")) {
                            tvUnit.setText(getString(R.string.pound_miles));
                        } else {
                            tvUnit.setText(getString(R.string.cent_kilometers));
                        }
                    }
                    break;

                case R.id.tv_save: {

                    Log.d("AdvancedActivity", "now setpageMode :" + setPageMode);
                    // Edit state: switch to save and unlock the controls. Save state: confirm,
                    // then sync the page given by setPageMode; cancel changes nothing.
                    if (tv_save.getText()
                            .toString()
                            .equals(AdvancedActivity.this.getResources()
                                    .getString(R.string.edit))) {
                        tv_save.setText(AdvancedActivity.this.getResources().getString(
                                R.string.reminder_save));
                        setClickAble(true);
                    } else {
                        DialogUtilNew.displayQuestion(AdvancedActivity.this,
                                getString(R.string.synPedometer), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (setPageMode == 1) {
                                            Syn_InactivityToDevice();
                                        } else if (setPageMode == 2) {
                                            setAutoSleepToDevice(cbxSleepSW.isChecked());
                                        }
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                });

                    }
                    break;
                }

                case R.id.layout_reset_device:
                    Intent intent1 = new Intent(AdvancedActivity.this, ReSetDeviceActivity.class);
                    startActivity(intent1);
                    break;

                case R.id.layout_about_app:
                    Intent intent2 = new Intent(AdvancedActivity.this, AboutAppActivity.class);
                    startActivity(intent2);
                    break;

                case R.id.layout_version:
                    //更新app
                    AppUpdateManage aum = new AppUpdateManage(AdvancedActivity.this, AdvancedActivity.this);
                    aum.Start_update();
                    break;

                case R.id.layout_timeformat:
                    // BASIC and TIME send order 19, "SWIPE" and the other order-18 model order 20,
                    // the rest nothing; the page opens either way.
                    if (!deviceType.equals("BASIC") && !deviceType.equals("TIME")) {
                        if (deviceType.equals("skmei") || deviceType.equals("SWIPE")) {
                            sendOrderToDevice(20);
                        }
                    } else {
                        sendOrderToDevice(19);
                    }
                    timeFormatClick();
                    break;
                case R.id.layout_dateformat:
                    dateFormatClick();
                    break;
                case R.id.layout_dateform:
                    isSetPush = false;
                    setTitleName(getString(R.string.timeformat));
                    btn_left1.setVisibility(View.GONE);
                    btn_left2.setVisibility(View.VISIBLE);
                    sv_advanced.setVisibility(View.GONE);
                    sv_timeformat.setVisibility(View.VISIBLE);
                    sv_lengthunits.setVisibility(View.GONE);
                    sv_weightunits.setVisibility(View.GONE);
                    sv_scrollpushView.setVisibility(View.GONE);
                    sv_inactivity.setVisibility(View.GONE);
                    break;
                case R.id.layout_advanced_setting:
                    setTitleName(getString(R.string.advanced_setting));
                    btn_left1.setVisibility(View.GONE);
                    btn_left2.setVisibility(View.VISIBLE);
                    sv_advanced_setting.setVisibility(View.VISIBLE);

                    sv_advanced.setVisibility(View.GONE);
                    sv_timeformat.setVisibility(View.GONE);
                    sv_lengthunits.setVisibility(View.GONE);
                    sv_weightunits.setVisibility(View.GONE);
                    sv_dateformat.setVisibility(View.GONE);
                    sv_sleepSet.setVisibility(View.GONE);
                    sv_inactivity.setVisibility(View.GONE);
                    tv_save.setVisibility(View.GONE);
                    break;

                case R.id.layout_timeformat_24: // 24小时制时间格式
                    // Plain 24-hour: the flags and showdateType 0 are set before setTimeFormat
                    // asks, so order 2 carries them.
                    isSetPush = false;
                    iv_timeformat_12.setVisibility(View.GONE);
                    iv_timeformat_24.setVisibility(View.VISIBLE);
                    iv_timeformat_12_vertical.setVisibility(View.GONE);
                    iv_timeformat_24_vertical.setVisibility(View.GONE);

                    iv_timeformat_24_date.setVisibility(View.GONE);
                    iv_timeformat_24_date_battery.setVisibility(View.GONE);
                    iv_timeformat_12_date.setVisibility(View.GONE);
                    iv_timeformat_12_date_battery.setVisibility(View.GONE);
                    is24H = true;
                    isShowDate = false;
                    isShowBattery = false;
                    showdateType = 0;
                    setTimeFormat(0);
                    break;
                case R.id.layout_timeformat_12: // 12小时制时间格式
                    isSetPush = false;
                    iv_timeformat_12.setVisibility(View.VISIBLE);
                    iv_timeformat_24.setVisibility(View.GONE);
                    iv_timeformat_12_vertical.setVisibility(View.GONE);
                    iv_timeformat_24_vertical.setVisibility(View.GONE);

                    iv_timeformat_24_date.setVisibility(View.GONE);
                    iv_timeformat_24_date_battery.setVisibility(View.GONE);
                    iv_timeformat_12_date.setVisibility(View.GONE);
                    iv_timeformat_12_date_battery.setVisibility(View.GONE);
                    is24H = false;
                    isShowDate = false;
                    isShowBattery = false;
                    showdateType = 0;
                    setTimeFormat(1);
                    break;

                case R.id.layout_timeformat_24_date_battery:
                    // Formats with a date open the date-type page; the sync starts only when a
                    // date type is picked there, with the flags set here.
                    isSetPush = false;
                    iv_timeformat_12.setVisibility(View.GONE);
                    iv_timeformat_24.setVisibility(View.GONE);
                    iv_timeformat_12_vertical.setVisibility(View.GONE);
                    iv_timeformat_24_vertical.setVisibility(View.GONE);

                    iv_timeformat_24_date.setVisibility(View.GONE);
                    iv_timeformat_24_date_battery.setVisibility(View.VISIBLE);
                    iv_timeformat_12_date.setVisibility(View.GONE);
                    iv_timeformat_12_date_battery.setVisibility(View.GONE);
                    initDateTypes();
                    is24H = true;
                    isShowDate = true;
                    isShowBattery = true;
                    break;

                case R.id.layout_timeformat_12_date_battery:
                    isSetPush = false;
                    iv_timeformat_12.setVisibility(View.GONE);
                    iv_timeformat_24.setVisibility(View.GONE);
                    iv_timeformat_12_vertical.setVisibility(View.GONE);
                    iv_timeformat_24_vertical.setVisibility(View.GONE);

                    iv_timeformat_24_date.setVisibility(View.GONE);
                    iv_timeformat_24_date_battery.setVisibility(View.GONE);
                    iv_timeformat_12_date.setVisibility(View.GONE);
                    iv_timeformat_12_date_battery.setVisibility(View.VISIBLE);
                    initDateTypes();
                    is24H = false;
                    isShowDate = true;
                    isShowBattery = true;
                    break;
                case R.id.layout_timeformat_24_date:
                    isSetPush = false;
                    iv_timeformat_12.setVisibility(View.GONE);
                    iv_timeformat_24.setVisibility(View.GONE);
                    iv_timeformat_12_vertical.setVisibility(View.GONE);
                    iv_timeformat_24_vertical.setVisibility(View.GONE);

                    iv_timeformat_24_date.setVisibility(View.VISIBLE);
                    iv_timeformat_24_date_battery.setVisibility(View.GONE);
                    iv_timeformat_12_date.setVisibility(View.GONE);
                    iv_timeformat_12_date_battery.setVisibility(View.GONE);
                    initDateTypes();
                    is24H = true;
                    isShowDate = true;
                    isShowBattery = false;
                    break;

                case R.id.layout_timeformat_12_date:
                    isSetPush = false;
                    iv_timeformat_12.setVisibility(View.GONE);
                    iv_timeformat_24.setVisibility(View.GONE);
                    iv_timeformat_12_vertical.setVisibility(View.GONE);
                    iv_timeformat_24_vertical.setVisibility(View.GONE);

                    iv_timeformat_24_date.setVisibility(View.GONE);
                    iv_timeformat_24_date_battery.setVisibility(View.GONE);
                    iv_timeformat_12_date.setVisibility(View.VISIBLE);
                    iv_timeformat_12_date_battery.setVisibility(View.GONE);
                    initDateTypes();
                    is24H = false;
                    isShowDate = true;
                    isShowBattery = false;
                    break;
                // Each date-type pick sets showdateType (mm 1, yy 2, dd 0) and asks to sync.
                case R.id.layout_date_mm:
                    iv_datetype_dd.setVisibility(View.INVISIBLE);
                    iv_datetype_mm.setVisibility(View.VISIBLE);
                    iv_datetype_yy.setVisibility(View.INVISIBLE);
                    showdateType = 1;
                    setTimeFormat(2);
                    break;
                case R.id.layout_date_yy:
                    iv_datetype_dd.setVisibility(View.INVISIBLE);
                    iv_datetype_mm.setVisibility(View.INVISIBLE);
                    iv_datetype_yy.setVisibility(View.VISIBLE);
                    showdateType = 2;
                    setTimeFormat(4);
                    break;
                case R.id.layout_date_dd:
                    iv_datetype_dd.setVisibility(View.VISIBLE);
                    iv_datetype_mm.setVisibility(View.INVISIBLE);
                    iv_datetype_yy.setVisibility(View.INVISIBLE);
                    showdateType = 0;
                    setTimeFormat(3);
                    break;
                case R.id.layout_time_format_12: // 时间格式
                    // Saved at once and sent as order 16 on the current connection, without a
                    // connect or timeout.
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting",
                            "TIME_FORMAT", 1);
                    iv_time_format_12.setVisibility(View.VISIBLE);
                    iv_time_format_24.setVisibility(View.GONE);
                    timeform[0] = 1;
                    sendOrderToDevice(16);
                    break;

                case R.id.layout_time_format_24: // 时间格式
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting",
                            "TIME_FORMAT", 0);
                    iv_time_format_12.setVisibility(View.GONE);
                    iv_time_format_24.setVisibility(View.VISIBLE);
                    timeform[0] = 0;
                    sendOrderToDevice(16);
                    break;

                case R.id.layout_date_format_date: // 日期显示样式
                    iv_date_format_date.setVisibility(View.VISIBLE);
                    iv_date_format_dateBat.setVisibility(View.GONE);
                    iv_date_format_dateWeek.setVisibility(View.GONE);
                    iv_date_format_dateWeekBat.setVisibility(View.GONE);
                    // Date formats 0, 2, 4 and 6 leave bit 0 free for the miles bit that order 17
                    // sets.
                    timeform[0] = 0;
                    sendOrderToDevice(17);
                    break;
                case R.id.layout_date_format_dateBat:
                    iv_date_format_date.setVisibility(View.GONE);
                    iv_date_format_dateBat.setVisibility(View.VISIBLE);
                    iv_date_format_dateWeek.setVisibility(View.GONE);
                    iv_date_format_dateWeekBat.setVisibility(View.GONE);
                    timeform[0] = 2;
                    sendOrderToDevice(17);
                    break;
                case R.id.layout_date_format_dateWeek:
                    iv_date_format_date.setVisibility(View.GONE);
                    iv_date_format_dateBat.setVisibility(View.GONE);
                    iv_date_format_dateWeek.setVisibility(View.VISIBLE);
                    iv_date_format_dateWeekBat.setVisibility(View.GONE);
                    timeform[0] = 4;
                    sendOrderToDevice(17);
                    break;
                case R.id.layout_date_format_dateWeekBat:
                    iv_date_format_date.setVisibility(View.GONE);
                    iv_date_format_dateBat.setVisibility(View.GONE);
                    iv_date_format_dateWeek.setVisibility(View.GONE);
                    iv_date_format_dateWeekBat.setVisibility(View.VISIBLE);
                    timeform[0] = 6;
                    sendOrderToDevice(17);
                    break;

                case R.id.layout_display_format_timeWeek: // 显示样式
                    // The four display formats, 0 to 3, are saved as DATE_FORMAT and sent as slot
                    // 0 of order 18.
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting",
                            "DATE_FORMAT", 0);
                    iv_display_format_timeWeek.setVisibility(View.VISIBLE);
                    iv_display_format_clock.setVisibility(View.GONE);
                    iv_display_format_num.setVisibility(View.GONE);
                    iv_display_format_timeDateWeek.setVisibility(View.GONE);
                    timeform[0] = 0;
                    sendOrderToDevice(18);
                    break;
                case R.id.layout_display_format_clock:
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting",
                            "DATE_FORMAT", 1);
                    iv_display_format_timeWeek.setVisibility(View.GONE);
                    iv_display_format_clock.setVisibility(View.VISIBLE);
                    iv_display_format_num.setVisibility(View.GONE);
                    iv_display_format_timeDateWeek.setVisibility(View.GONE);
                    timeform[0] = 1;
                    sendOrderToDevice(18);
                    break;
                case R.id.layout_display_format_num:
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting",
                            "DATE_FORMAT", 2);
                    iv_display_format_timeWeek.setVisibility(View.GONE);
                    iv_display_format_clock.setVisibility(View.GONE);
                    iv_display_format_num.setVisibility(View.VISIBLE);
                    iv_display_format_timeDateWeek.setVisibility(View.GONE);
                    timeform[0] = 2;
                    sendOrderToDevice(18);
                    break;
                case R.id.layout_display_format_timeDateWeek:
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting",
                            "DATE_FORMAT", 3);
                    iv_display_format_timeWeek.setVisibility(View.GONE);
                    iv_display_format_clock.setVisibility(View.GONE);
                    iv_display_format_num.setVisibility(View.GONE);
                    iv_display_format_timeDateWeek.setVisibility(View.VISIBLE);
                    timeform[0] = 3;
                    sendOrderToDevice(18);
                    break;

                // The page opens only when DialogUtil.checkFw204 returns false, and it opens
                // unlocked with the save text.
                case R.id.layout_inactivity:
				/*
				*检查固件版本
				*/
                    if (!DialogUtil.checkFw204(AdvancedActivity.this, false, true)) {
                        tv_save.setText(AdvancedActivity.this.getResources().getString(
                                R.string.reminder_save));
                        setClickAble(true);
                        setTitleName(getString(R.string.inactivity_alert_item));
                        btn_left1.setVisibility(View.GONE);
                        btn_left2.setVisibility(View.VISIBLE);
                        sv_advanced.setVisibility(View.GONE);
                        sv_timeformat.setVisibility(View.GONE);
                        sv_lengthunits.setVisibility(View.GONE);
                        sv_weightunits.setVisibility(View.GONE);
                        sv_dateformat.setVisibility(View.GONE);
                        sv_sleepSet.setVisibility(View.GONE);
                        sv_inactivity.setVisibility(View.VISIBLE);
                        tv_save.setVisibility(View.VISIBLE);
                        setPageMode = 1;
                        initInActivityStatus();
                    }
                    break;
                case R.id.layout_inactivity_interval: {
                    inActInterSpn.performClick();
                    break;
                }
                case R.id.layout_inactivity_start: {
                    // 时间选择器
                    tmPicker = new TimePickerDialog(AdvancedActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // The new time is taken only while the picker view is still shown.
                            if (view.isShown()) {
                                // Minutes since midnight: 9:30 gives 570.
                                inactivity_start = hourOfDay * 60 + minute;
                                tv_start.setText(String.format("%02d", inactivity_start / 60) + ":" + String.format("%02d", inactivity_start % 60));
                            }
                        }
                    }, inactivity_start / 60, inactivity_start % 60, true);
                    tmPicker.show();
                    break;
                }
                case R.id.layout_inactivity_end: {
                    // 时间选择器
                    tmPicker = new TimePickerDialog(AdvancedActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            if (view.isShown()) {
                                inactivity_end = hourOfDay * 60 + minute;
                                tv_end.setText(String.format("%02d", inactivity_end / 60) + ":" + String.format("%02d", inactivity_end % 60));
                            }
                        }
                    }, inactivity_end / 60, inactivity_end % 60, true);
                    tmPicker.show();
                    break;
                }
                case R.id.layout_heartrate: {
                    setTitleName("Heart-Rate");
                    findViewById(R.id.sv_heartrateSet).setVisibility(View.VISIBLE);
                    btn_left1.setVisibility(View.GONE);
                    btn_left2.setVisibility(View.VISIBLE);
                    sv_advanced.setVisibility(View.GONE);
                    sv_timeformat.setVisibility(View.GONE);
                    sv_lengthunits.setVisibility(View.GONE);
                    sv_weightunits.setVisibility(View.GONE);
                    sv_dateformat.setVisibility(View.GONE);
                    sv_sleepSet.setVisibility(View.GONE);
                    sv_inactivity.setVisibility(View.GONE);
                    tv_save.setVisibility(View.GONE);
                    break;
                }
                case R.id.layout_frequency: {
                    // Built once. Each scroll end sets the label and parses the chosen string into
                    // trackFrequency; Done and WheelGender both just close it, and the value goes
                    // out with the next order 21 or heart-rate upload.
                    if (frequency_wheel == null) {
                        frequency_wheel = new SelectWheelPopupWindow(AdvancedActivity.this, PublicData.arrFrequency,
                                8, 0, "Frequency", new OnWheelScrollListener() {
                            public void onScrollingStarted(WheelView wheel) {

                            }

                            public void onScrollingFinished(WheelView wheel) {
                                int index = wheel.getCurrentItem();
                                tv_frequency.setText(PublicData.arrFrequency[index] + " min");
                                trackFrequency = Integer.parseInt(PublicData.arrFrequency[index]);
                            }
                        }, new android.view.View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.WheelDone:

                                        frequency_wheel.dismiss();
                                        break;

                                    case R.id.WheelGender:

                                        frequency_wheel.dismiss();
                                        break;

                                    default:
                                        break;
                                }
                            }
                        });
                    }
                    frequency_wheel.showAtLocation((View)findViewById(R.id.sv_heartrateSet), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                }

                case R.id.layout_low_limit: {
                    // Same pattern for the low limit, into lowHrLimit.
                    if (lowlimit_wheel == null) {
                        lowlimit_wheel = new SelectWheelPopupWindow(AdvancedActivity.this, PublicData.arrLowLimit,
                                8, 0, "Low Limit", new OnWheelScrollListener() {
                            public void onScrollingStarted(WheelView wheel) {

                            }

                            public void onScrollingFinished(WheelView wheel) {
                                int index = wheel.getCurrentItem();
                                tv_low_limit.setText(PublicData.arrLowLimit[index] + " bpm");
                                lowHrLimit = Integer.parseInt(PublicData.arrLowLimit[index]);
                            }
                        }, new android.view.View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.WheelDone:

                                        lowlimit_wheel.dismiss();
                                        break;

                                    case R.id.WheelGender:

                                        lowlimit_wheel.dismiss();
                                        break;

                                    default:
                                        break;
                                }
                            }
                        });
                    }
                    lowlimit_wheel.showAtLocation((View)findViewById(R.id.sv_heartrateSet), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

                    break;
                }
                case R.id.layout_high_limit: {
                    // Same pattern for the high limit, into highHrLimit.
                    if (highlimit_wheel == null) {
                        highlimit_wheel = new SelectWheelPopupWindow(AdvancedActivity.this, PublicData.arrHightLimit,
                                8, 0, "High Limit", new OnWheelScrollListener() {
                            public void onScrollingStarted(WheelView wheel) {

                            }

                            public void onScrollingFinished(WheelView wheel) {
                                int index = wheel.getCurrentItem();
                                tv_high_limit.setText(PublicData.arrHightLimit[index] + " bpm");
                                highHrLimit = Integer.parseInt(PublicData.arrHightLimit[index]);
                            }
                        }, new android.view.View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.WheelDone:

                                        highlimit_wheel.dismiss();
                                        break;

                                    case R.id.WheelGender:

                                        highlimit_wheel.dismiss();
                                        break;

                                    default:
                                        break;
                                }
                            }
                        });
                    }
                    highlimit_wheel.showAtLocation((View)findViewById(R.id.sv_heartrateSet), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                }

			/* 设备推送 */
                case R.id.togCall: { // call
                    // By the time this runs the toggle has already flipped, and set_callPush works
                    // from that state.
                    Log.d("AdvancedActivity", "<<==enter tb_push");
                    set_callPush(1);
                    break;
                }
                case R.id.togSMS: // sms
                    set_callPush(2);
                    break;

			  /* 推送设置 */
                case R.id.layout_pushset:
                    tv_title.setText(getString(R.string.push_callAndSms2));
                    btn_left1.setVisibility(View.GONE);
                    btn_left2.setVisibility(View.VISIBLE);
                    sv_advanced.setVisibility(View.GONE);
                    sv_timeformat.setVisibility(View.GONE);
                    sv_lengthunits.setVisibility(View.GONE);
                    sv_weightunits.setVisibility(View.GONE);
                    sv_scrollpushView.setVisibility(View.VISIBLE);
                    sv_dateformat.setVisibility(View.GONE);
                    break;

                case R.id.layout_lengthunits: {
                    layout_lengthunits_clicked(v);
                    break;
                }

			/* 手环提醒设置 */
                case R.id.layout_notification: {
                    Intent intent = new Intent(AdvancedActivity.this,
                            NotificationActivity.class);
                    startActivity(intent);
                    break;
                }

                case R.id.layout_sleep_wakeuptime:
                    wakeupH = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                            "setting", "SLEEP_AWAKETIMEH_KEY",
                            ConfigHelper.DATA_INT);
                    wakeupM = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                            "setting", "SLEEP_AWAKETIMEM_KEY",
                            ConfigHelper.DATA_INT);

                    // The stored wake-up time is read on every click, but the popup is built only
                    // on the first click and gets the values read then. wakeupScrollListener and
                    // wakeupClickListener must already be set by that first click.
                    if (wakeupWheelWindow == null) {

                        wakeupWheelWindow = new TimeWheelPopupWindow(
                                AdvancedActivity.this, 6,
                                wakeupH, wakeupM, wakeupScrollListener, wakeupClickListener);
                    }

                    // 设置pop的显示位置
                    wakeupWheelWindow.showAtLocation((View)findViewById(R.id.settinglayout),
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;

                case R.id.layout_sleep_bedtime:
                    bedtimeH = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                            "setting", "SLEEP_BEDTIMEH_KEY",
                            ConfigHelper.DATA_INT);
                    bedTimeM = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                            "setting", "SLEEP_BEDTIMEM_KEY",
                            ConfigHelper.DATA_INT);

                    // As with the wake-up popup, the bedtime window is built once with the values
                    // read on the first click and reused afterwards; bedtimeScrollListener and
                    // bedtimeClickListener must be set by then.
                    if (bedtimeWheelWindow == null) {

                        bedtimeWheelWindow = new TimeWheelPopupWindow(
                                AdvancedActivity.this, 6,
                                bedtimeH, bedTimeM, bedtimeScrollListener, bedtimeClickListener);
                    }

                    // 设置pop的显示位置
                    bedtimeWheelWindow.showAtLocation((View)findViewById(R.id.settinglayout),
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;

                case R.id.layout_presetsleep: {
                    // Sleep page, mode 2; the switch is drawn from AUTOSLEEP_KEY without firing
                    // its listener.
                    setTitleName(getString(R.string.adseting_presetsleep_title));
                    btn_left1.setVisibility(View.GONE);
                    btn_left2.setVisibility(View.VISIBLE);
                    sv_advanced.setVisibility(View.GONE);
                    sv_timeformat.setVisibility(View.GONE);
                    sv_lengthunits.setVisibility(View.GONE);
                    sv_weightunits.setVisibility(View.GONE);
                    sv_dateformat.setVisibility(View.GONE);
                    sv_sleepSet.setVisibility(View.VISIBLE);
                    sv_inactivity.setVisibility(View.GONE);
                    setPageMode = 2;
                    boolean isAutoSleep = (Boolean) ConfigHelper.getSharePref(AdvancedActivity.this,
                            "setting", "AUTOSLEEP_KEY",
                            ConfigHelper.DATA_BOOLEAN);
                    tv_save.setVisibility(View.VISIBLE);
                    setAutoSleepSw(isAutoSleep);
                    break;
                }

                // These three buttons pass the level straight to synBrightness, which keeps it in
                // brinessValue; they do not touch brights.
                case R.id.img_bri01:
                    synBrightness(1);
                    break;
                case R.id.img_bri02:
                    synBrightness(2);
                    break;
                case R.id.img_bri03:

                    synBrightness(3);
                    break;
                case R.id.iv_plan_img:

                    // Lights the first segment only and sends level 1 as order 8 on the current
                    // connection; the next cases do the same for levels 2 to 5.
                    brights[0] = 1;
                    for (int i = 1; i < 5; i++) {
                        brights[i] = 0;
                    }
                    changeBrightImg();
                    brinessValue = 1;
                    sendOrderToDevice(8);
                    break;
                case R.id.iv_plan1_img:
                    brights[0] = 1;
                    brights[1] = 1;
                    for (int i = 2; i < 5; i++) {
                        brights[i] = 0;
                    }
                    changeBrightImg();
                    brinessValue = 2;
                    sendOrderToDevice(8);
                    break;
                case R.id.iv_plan2_img:
                    brights[0] = 1;
                    brights[1] = 1;
                    brights[2] = 1;
                    for (int i = 3; i < 5; i++) {
                        brights[i] = 0;
                    }
                    changeBrightImg();
                    brinessValue = 3;
                    sendOrderToDevice(8);
                    break;
                case R.id.iv_plan3_img:
                    brights[0] = 1;
                    brights[1] = 1;
                    brights[2] = 1;
                    brights[3] = 1;
                    for (int i = 4; i < 5; i++) {
                        brights[i] = 0;
                    }
                    changeBrightImg();
                    brinessValue = 4;
                    sendOrderToDevice(8);
                    break;
                case R.id.iv_plan4_img:
                    for (int i = 1; i < 5; i++) {
                        brights[i] = 1;
                    }
                    changeBrightImg();
                    brinessValue = 5;
                    sendOrderToDevice(8);
                    break;
			case R.id.tv_date_format: {
				dateFormatClick();
				break;
			}
			case R.id.tv_time_format: {
				timeFormatClick();
				break;
				}
                default:
                    break;
            }
        }

	/*
	 * Switches the advanced settings screen to the date format or time format
	 * page and updates the visible views to match.
	 */
		private void dateFormatClick() {
			// A missing value reads as -1; it and values other than 0 to 3 leave all four images
			// as they were.
			int date_format = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "DATE_FORMAT", ConfigHelper.DATA_INT);
			Log.i("AdvancedActivity", "==>>date_format: " + date_format);
			switch (date_format) {
			case 0: {
				iv_display_format_timeWeek.setVisibility(View.VISIBLE);
				iv_display_format_clock.setVisibility(View.GONE);
				iv_display_format_num.setVisibility(View.GONE);
				iv_display_format_timeDateWeek.setVisibility(View.GONE);
				break;
			}
			case 1: {
				iv_display_format_timeWeek.setVisibility(View.GONE);
				iv_display_format_clock.setVisibility(View.VISIBLE);
				iv_display_format_num.setVisibility(View.GONE);
				iv_display_format_timeDateWeek.setVisibility(View.GONE);
				break;
			}
			case 2: {
				iv_display_format_timeWeek.setVisibility(View.GONE);
				iv_display_format_clock.setVisibility(View.GONE);
				iv_display_format_num.setVisibility(View.VISIBLE);
				iv_display_format_timeDateWeek.setVisibility(View.GONE);
				break;
			}
			case 3: {
				iv_display_format_timeWeek.setVisibility(View.GONE);
				iv_display_format_clock.setVisibility(View.GONE);
				iv_display_format_num.setVisibility(View.GONE);
				iv_display_format_timeDateWeek.setVisibility(View.VISIBLE);
				break;
			}
			}
			// The title is a fixed English string here rather than a resource.
			setTitleName("Date Format");
			btn_left1.setVisibility(View.GONE);
			btn_left2.setVisibility(View.VISIBLE);
			sv_advanced.setVisibility(View.GONE);
			sv_display_format.setVisibility(View.VISIBLE);
			sv_lengthunits.setVisibility(View.GONE);
			sv_weightunits.setVisibility(View.GONE);
			sv_scrollpushView.setVisibility(View.GONE);
			sv_dateformat.setVisibility(View.GONE);
		}
		
		/**
		 * Opens the format page for PublicData.selectDeviceName: TIME gets the date format page,
		 * BASIC the 12/24-hour page and one other model the display format page; other names make
		 * none of them visible. initTimeFormat then reloads flags and marks.
		 */
		private void timeFormatClick() {
			if (deviceType.equals("skmei")) {
			}
			isSetPush = false;
			setTitleName(getString(R.string.timeformat));
			btn_left1.setVisibility(View.GONE);
			btn_left2.setVisibility(View.VISIBLE);
			sv_advanced.setVisibility(View.GONE);
			if (PublicData.selectDeviceName.equals("TIME")) {
				sv_date_format.setVisibility(View.VISIBLE);
			} else if (PublicData.selectDeviceName.equals("BASIC")) {
				sv_time_format.setVisibility(View.VISIBLE);
			} else if(PublicData.selectDeviceName.equals("skmei")) {
				sv_display_format.setVisibility(View.VISIBLE);
			}
			sv_lengthunits.setVisibility(View.GONE);
			sv_weightunits.setVisibility(View.GONE);
			sv_scrollpushView.setVisibility(View.GONE);
			sv_dateformat.setVisibility(View.GONE);
			initTimeFormat();
		}
    }

}
