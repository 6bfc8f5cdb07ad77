package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ServiceConnection;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import apps.utils.HttpUtil;
import cn.selnorex.pedometer.UI.SelectWheelPopupWindow;
import cn.selnorex.pedometer.UI.TimeWheelPopupWindow;
import cn.selnorex.pedometer.service.BluetoothLeService;
import java.util.List;
import java.util.Random;

import kankan.wheel.widget.OnWheelScrollListener;

/**
 * Holds the views and state for the advanced settings screens, together with the
 * BluetoothLeService reference, service connection, GATT receiver and connection flag.
 */
public class AdvancedActivity extends Activity {

	private static final int REQUEST_ENABLE_BT = 1111;

	/**
	 * Blank final with no initializer, so every constructor must assign it exactly once or the
	 * class will not compile.
	 */
	private final String TAG;

	private BluetoothLeService mBluetoothLeService;
	private BluetoothGattService mGattPedometerService;
	private boolean mConnected;

	private ToggleButton togglebutton_time1, togglebutton_time2, togglebutton_time3, togglebutton_time4, togglebutton_time5, togglebutton_time6, togglebutton_time7;

	private TextView top_title_battery, top_title_time;

	private ScrollView sv_advanced, sv_advanced_setting;

	private RelativeLayout  layout_advanced_setting;
	private RelativeLayout layout_dateform;
	private RelativeLayout layout_dateformat;
	private RelativeLayout layout_timeformat;
	private RelativeLayout layout_unitset;
	private RelativeLayout layout_country;
	private RelativeLayout layout_notification;
	private RelativeLayout layout_inactivity;
	private RelativeLayout layout_update;
	private RelativeLayout layout_heartrate;
	private RelativeLayout layout_aboutus;
	private RelativeLayout rl_help;
	private RelativeLayout rl_reset_device;
	private TextView tv_save, tv_title;
	private ImageView iv_datetype_mm;
	private ImageView iv_datetype_dd;
	private ImageView iv_datetype_yy;
	private RelativeLayout layout_sleep_bedtime,layout_sleep_awakeTime;
	private RelativeLayout layout_date_mm, layout_date_yy, layout_date_dd;
	private RelativeLayout layout_time_format_12, layout_time_format_24;
	private ScrollView sv_dateformat, sv_timeformat;
	private ScrollView sv_date_format;
	private ScrollView sv_sleepSet;
	private ScrollView sv_inactivity;
	private ScrollView sv_display_format;
	private ScrollView sv_lengthunits, sv_weightunits;
	private RelativeLayout sv_notifications;
	private RelativeLayout layout_display_format_clock, layout_display_format_num, layout_display_format_timeDateWeek, layout_display_format_timeWeek;
	private ImageView iv_display_format_clock, iv_display_format_num, iv_display_format_timeDateWeek, iv_display_format_timeWeek;
	private RelativeLayout layout_date_format_date, layout_date_format_dateBat, layout_date_format_dateWeek, layout_date_format_dateWeekBat;
	private ImageView iv_date_format_date, iv_date_format_dateBat, iv_date_format_dateWeek, iv_date_format_dateWeekBat;
	private ImageView iv_lengthunits1, iv_lengthunits2;
	private ImageView iv_weightunits1, iv_weightunits2;
	private RelativeLayout layout_inactivity_start, layout_inactivity_end, layout_inactivity_interval, layout_frequency,layout_sleepsetup;
	private CheckBox cbx_inactivitysw, cbxSleepSW;//checkboxes
	private TextView tv_start, tv_end,tv_bedTime,tv_awakeTime, tv_interval, tv_frequency,tv_sleepsw;

	private ScrollView sv_time_format;
	private RelativeLayout layout_timeformat_12, layout_timeformat_24, layout_timeformat_24_date_battery, layout_timeformat_24_date,
			layout_timeformat_24_vertical, layout_timeformat_12_date, layout_timeformat_12_date_battery, layout_timeformat_12_vertical;
	private ImageView iv_timeformat_24, iv_timeformat_12, iv_timeformat_24_date_battery, iv_timeformat_24_date,
			iv_timeformat_24_vertical, iv_timeformat_12_date, iv_timeformat_12_date_battery, iv_timeformat_12_vertical;
	private SeekBar sb_sound_unenable;
	private ScrollView sv_scrollpushView;
	private List<String> inActInterList;
	private Spinner inActInterSpn;
	private ArrayAdapter<String> inActInterAdapter;
	private TimePickerDialog tmPicker;

	private HttpUtil mHttpUtil;

	private EditText reset_email;
	private ImageButton btn_left1, btn_left2;
	private CheckBox auto_track_btn, range_alert_btn;
	private ToggleButton ring_btn, tog_callpush, tog_smspush;
	private boolean is_auto_track, is_range_alert;

	private RelativeLayout layout_low_limit, layout_high_limit;

	private TextView tv_low_limit, tv_high_limit;
	private int lowHrLimit;
	private int highHrLimit;
	private ImageView iv_plan_img;
	private ImageView iv_plan1_img;
	private ImageView iv_plan2_img;
	private ImageView iv_plan3_img;
	private ImageView iv_plan4_img;

	private ServiceConnection mServiceConnection;
	private BroadcastReceiver mGattUpdateReceiver;
	/**
	 * Boxed Boolean, so it starts as null rather than false; unboxing it in a condition before it
	 * is assigned throws NullPointerException.
	 */
	private Boolean IsSyning;
	/**
	 * The value is in milliseconds: 15 * 1000 = 15000.
	 */
	private static final long MAXSYNTIME = 15 * 1000; // 15s synchronization timeout
	/**
	 * These result codes are blank finals, so each constructor must assign every one of them
	 * exactly once.
	 */
	final int SynTimeTypeOK;
	final int SYnTimeTypeError;
	final int SynTimeTIMEOUT;

	/**
	 * These are blank finals as well and need a constructor assignment each.
	 */
	final int SynInactivityTIMEOUT;
	final int SynInactivityERROR;
	final int SynInactivityOK;

	final int SynPushTypeOK;
	final int SynPushTypeERROR;
	final int SynPushTypeTIMEOUT;

	/**
	 * Blank final; it must be assigned in every constructor.
	 */
	final int SynBrightnessOK;

	/**
	 * Blank finals; every constructor must assign each of them.
	 */
	final int SYNSleepTime_SUCCESS;
	final int SynAutoSleepTIMEOUT;
	final int SynAutoSleepFAIL;

	final int SynAutoSleepToDevOK;

	/**
	 * Blank finals; every constructor must assign each of them.
	 */
	final int SynNotiSW_TIMEOUT;
	final int SynNotiSW_OK;

	private boolean isSynAutoSleepSW;
	/**
	 * Static, so this and the sleep times below are shared by every instance of this activity. A
	 * new instance in the same process starts with whatever the previous one left, not with 0.
	 */
	private static int curSynType = 0;
	private static int sleep_bedTimeH;
	private static int sleep_bedTimeM;
	private static int sleep_awakeTimeH;
	private static int sleep_awakeTimeM;

	private boolean isNeedConnect;
	
    private ImageView[] brightImgs;
    private ImageView img_bri01, img_bri02, img_bri03;
    /**
     * Static like curSynType, so the last value outlives the activity instance that set it.
     */
    private static int brinessValue = 0;

	private int orderType;// current order type
	private int retValue;// response to commands
	private int setupType = 0;
	private int Randomcode;
	private Random rand;
	private boolean Needresponse;
	private String deviceType;
	private RelativeLayout mVersionRl;
	private TextView tvVersion;
	private int[] brights;
	private int trackFrequency;
	/**
	 * Boxed Boolean starting as null; unboxing it before assignment throws NullPointerException.
	 */
	private Boolean isSynPushData;
	private Handler mhander;
	private int autoTrackOff;
	TimeWheelPopupWindow wheelWindow1, wheelWindow2;
	private SelectWheelPopupWindow lowlimit_wheel, highlimit_wheel, frequency_wheel;

	private int customZoneOff;
	private int rangeAlertOff;

	private boolean isAlreadyReturn;

	private int[] timeform;
	/**
	 * Static, so the value carries over between instances of this activity in the same process.
	 */
	private static int ATimeType = 0;
	private int ringMode;
	private int ringValue;
	private int gpush_type;
	private int synPushType;

	private ImageView iv_time_format_24, iv_time_format_12;

	private int inactivity_start, inactivity_end, inactivity_interval;
    /**
     * Boxed Boolean starting as null rather than false; unboxing it unassigned throws
     * NullPointerException.
     */
    private Boolean isSynTimeFormatSuccess;
	private boolean skipSleepSw;// true to skip synchronizing sleep switch
	private boolean isInactivitySwON;
	private String inactivity_weeks;
	private boolean mIsFirst;
	private boolean needSynUnit;
	int heightUnit;
	int weightUnit;
	private int firmWareMainVersion;
	private int firmWareSubVersion;

	private String unit;
	String preUnit;
	private TextView tvUnit;

	private boolean isSetPush, isShowDate, is_callpush, is_smspush, isSkip_inactivitysw, isShowBattery;
	private boolean is24H;
	private int showdateType;
	private boolean skipAutoTrack;
	private ProgressDialog mProgressDialog;
    private boolean mIsBind;
    private boolean isNeedGetVersion;
    private String mDeviceAddress;
    int bedtimeH,bedTimeM,wakeupH,wakeupM;

    private int setPageMode;

    Runnable mRunnable;
    Runnable SetHeartRateSwRunnable;
    Runnable SetSleepTimeRunnable;
    Runnable SetInactivityTimeRunnable;

    private TimeClickListener1 clickls1;
    private TimeClickListener2 clickls2;
    OnWheelScrollListener scrollListener1;
    OnWheelScrollListener scrollListener2;
}
