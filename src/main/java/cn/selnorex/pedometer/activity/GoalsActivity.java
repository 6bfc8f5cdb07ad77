/*
 * Lets the user view and change five daily goals (steps, distance, active minutes, calories,
 * sleep), stores them in shared preferences, sends them to the Bluetooth LE device whose address
 * is stored under MAC_KEY, and uploads them to a web service. Goals are stored as values but
 * chosen as indices into five generated wheel arrays, so ReadGoalData maps stored values to
 * indices, and wheel sends and saves map them back. A committed wheel choice sets synGoalMode and
 * opens the sync prompt. On confirm the activity connects through the bound BluetoothLeService,
 * and GATT broadcasts drive parseBytesArray, which sends one goal order per device reply until the
 * mode's last goal is acknowledged; that reply starts SetGoalRunnable on a worker thread, whose
 * result comes back through mHandler, and a timeout message 20 seconds after connecting ends an
 * attempt that got no answer. Sleep skips the device and goes straight to SetSleepGoalRunnable,
 * and the edit buttons save typed values to preferences only.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtilNew;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;

import cn.selnorex.pedometer.Contact.ConstantURL;
import cn.selnorex.pedometer.UI.SelectWheelPopupWindow2;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;

import com.prilavik.w03.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class GoalsActivity extends Activity implements OnClickListener {

	private static final String TAG = "GoalsActivity";
	public static boolean is_showupdatefirm = false;
	private ImageButton return_btn = null;
	private ImageButton btn_syn = null;
	/**
	 * Cleared just before the Bluetooth enable prompt opens, so the onResume that follows it skips
	 * ReadGoalData and keeps a wheel choice not yet saved; onResume sets it back to true.
	 */
	private boolean CanReLoadData = true;

	/**
	 * Goal values last loaded by ReadGoalData; they only feed the displayed texts.
	 */
	private int targetDistance;
	private int targetCalories;
	private int targetSteps;
	private int targetActiveMinutes;
	private int targetSleep;
	private TextView top_title_battery;
	private TextView top_title_time;
	private ImageButton btn_notes_edit;
	private ImageButton btn_notes_edit_ok;
	private RelativeLayout rl_step, rl_distance, rl_minutes, rl_calories, rl_sleep;
	private TextView tv_goal_bar_step_val, tv_goal_bar_distance_val, tv_goal_bar_active_minutes_val, tv_goal_bar_calories_val, tv_goal_bar_sleep_val;
	private EditText et_goal_bar_step_val, et_goal_bar_distance_val, et_goal_bar_active_minutes_val, et_goal_bar_calories_val, et_goal_bar_sleep_val;

	private SelectWheelPopupWindow2 wheelWindowStep;
	/**
	 * Wheel choices built in initView: entry i holds increment*(i+1), e.g. arrStep[6] is 7000 and
	 * arrMinutes[3] is 60.
	 */
	private String[] arrStep;
    private String[] arrDistance;
    private String[] arrMinutes;
    private String[] arrCalories;
    private String[] arrSleep;
	/**
	 * Indices into the arrays above; they stay null until ReadGoalData runs. SetGoalRunnable,
	 * sendOrderToDevice and the success handler read the goal values through them.
	 */
	private Integer current_step_item;
	private Integer current_distance_item;
	private Integer current_minutes_item;
	private Integer current_calories_item;
	private Integer current_sleep_item;

	/**
	 * Which goal a sync is for: 0 from the sync button, 1 steps, 2 calories, 3 distance, 4 active
	 * minutes. parseBytesArray ends its chain of device orders at the goal this selects.
	 */
	private int synGoalMode=0;
	private View rootView;

	/**
	 * mGattUpdateReceiver reacts to broadcasts only while this is true. It is set when the user
	 * confirms a sync and cleared just before an upload starts, or in onDestroy.
	 */
	private boolean Needresponse = false;
	private Boolean isSynTimeFormatSuccess = false;
	private Boolean IsSyning = false;
	private HttpUtil mHttpUtil;
	/**
	 * Counts disconnects seen by mGattUpdateReceiver during syncs; nothing in this class resets
	 * it.
	 */
	private int reCount = 0;

	/**
	 * Type of the last order sent to the device (1 steps, 2 calories, 3 distance, 4 minutes, 0 the
	 * fixed order of case 0); parseBytesArray reads it to decide which order comes next.
	 */
	private int orderType = 0;
	private int retValue = 0;

	private Intent mIntent;
	/**
	 * Version bytes from the device's version reply, also stored in preferences by
	 * parseBytesArray.
	 */
	private int firmWareSubVersion = 0;
	private int firmWareMainVersion = 0;
	private int firmWareExtraVersion = 0;

	/**
	 * Bound device type read in onCreate; sendOrderToDevice chooses its case-0 order from it.
	 */
	private static String deviceType;

	private String mDeviceAddress;
	private boolean mConnected = false;
	private boolean needConnect = false;
	/**
	 * True from bindLeService until onDestroy; mHandler drops every message while it is false.
	 */
	private boolean mIsBind = false;
	private BluetoothGattService mGattPedometerService;
	private static final int REQUEST_ENABLE_BT = 5111;
	private ProgressDialog mProgressDialog = null;
	AlertDialog.Builder builder = null;
	private BluetoothLeService mBluetoothLeService = null;
	/**
	 * Tells mHandler a sync attempt already ended (a result, a failure, or the activity resumed),
	 * so that attempt's pending timeout does nothing.
	 */
	private boolean AlreadyReturn = false;

	/**
	 * Message codes handled by mHandler.
	 */
	private final int SYNGOAL_TIMEOUT = 5601;
	private final int SYNGOAL_SUCCESS = 5602;
	private final int SYNGOAL_FAIL = 5603;
	private final int SYNSLEEPGOAL_SUCCESS = 5608;
	private final int CLOUD_SET_SUCCESS = 5606;
	private final int CLOUD_SET_FAIL = 5607;
	private boolean IsSynsuccessed = false;
	private boolean IsTimeOut = false;
	/**
	 * Draws RandCode for each attempt; mHandler ignores a timeout whose arg2 no longer matches, so
	 * a timer left from an earlier attempt cannot end a later one.
	 */
	private Random rand = new Random(25);
	private int RandCode = 0;
	private boolean IsNeedSynCalDis = false;
	/**
	 * Delay in milliseconds before the timeout message of a sync attempt arrives.
	 */
	private static final long SCAN_PERIOD = 20000;
	List<Map<String, Object>> list = null;

	/**
	 * Dismiss listeners that pick a sync mode and open the sync prompt when their popup closes;
	 * lsStep is handed to the wheel built in step_clicked.
	 */
	private OnDismissListener lsStep = new OnDismissListener() {
		@Override
		public void onDismiss() {
			synGoalMode=1;
			SynClick.onClick(null);
		}
	};
	private OnDismissListener lsCal = new OnDismissListener() {
		@Override
		public void onDismiss() {
			synGoalMode=2;
			SynClick.onClick(null);
		}
	};
	private OnDismissListener lsDis = new OnDismissListener() {
		@Override
		public void onDismiss() {
			synGoalMode=3;
			SynClick.onClick(null);
		}
	};
	/**
	 * Sleep skips the device: closing shows the progress dialog and uploads the sleep goal on a
	 * worker thread.
	 */
	private OnDismissListener lsSleep = new OnDismissListener() {
		@Override
		public void onDismiss() {
			ShowProgressDiag();
			new Thread(SetSleepGoalRunnable).start();
		}
	};
	
	/**
	 * Runs on a worker thread and touches no views; it reports through mHandler, whose messages
	 * run on the main thread. It sends all five wheel values whatever synGoalMode was, e.g.
	 * indices 6, 4, 3, 6, 7 give stepsTarget=7000, distanceTarget=5, activeTimeTarget=60,
	 * caloriesTarget=350, sleepTarget=8.
	 */
	Runnable SetGoalRunnable = new Runnable() {
		public void run() {
			Log.d(TAG, "--SetGoalRunable---");
			String URL_ADD = ConstantURL.URL_GOAL_SET;
			String TYPE = "post";
			// User id from preferences; it is appended to the URL and repeated in the body.
			String personId = (String)ConfigHelper.getCommonSharePref(PublicData.appContext2,"setting","CURRENT_USERID_ITEM",ConfigHelper.DATA_STRING);
			URL_ADD = URL_ADD + "/" + personId;
			Log.d(TAG, "请求地址：" + URL_ADD);
			
			String Params ="personId=" + personId +
		    		"&stepsTarget=" + arrStep[current_step_item]+ 
		    		"&distanceTarget="+arrDistance[current_distance_item]+
		    		"&activeTimeTarget="+arrMinutes[current_minutes_item]+
		    		"&caloriesTarget="+arrCalories[current_calories_item]+
		    		"&sleepTarget="+arrSleep[current_sleep_item];
			Log.d(TAG, "请求Params：" + Params);
			int status = mHttpUtil.httpReq(TYPE, URL_ADD, Params);
			String response = mHttpUtil.httpResponseResult;
			HttpResDataService httpResDataService = new HttpResDataService(
					PublicData.appContext2.getApplicationContext());
			// Only a parse result of 0 counts as success; any other value is posted as a failure.
			int result = httpResDataService.commonParse(status, response, "7");
			Log.i(TAG, "SetGoalRunnable: i=" + result);
			switch (result) {
			case 0: {
				mHandler.obtainMessage(SYNGOAL_SUCCESS, "BingOK!")
						.sendToTarget();
			}
				break;
			default: {
				mHandler.obtainMessage(SYNGOAL_FAIL, "BingNO!").sendToTarget();
			}
				break;
			}
		}
	};
	/**
	 * Uploads only the sleep goal, e.g. index 7 sends target=8. Success is posted as
	 * SYNSLEEPGOAL_SUCCESS, which saves just the sleep key; failure shares SYNGOAL_FAIL with the
	 * device sync.
	 */
	Runnable SetSleepGoalRunnable = new Runnable() {
		public void run() {
			Log.d(TAG, "--SetSleepGoalRunable---");
			String URL_ADD = ConstantURL.URL_UPLOAD_SLEEP_GOAL;
			String TYPE = "post";
			String personId = (String)ConfigHelper.getCommonSharePref(PublicData.appContext2,"setting","CURRENT_USERID_ITEM",ConfigHelper.DATA_STRING);
			
			URL_ADD = URL_ADD + "/" + personId;
			Log.d(TAG, "SetSleepGoalRunnable：url=" + URL_ADD);
			
			String Params = "personId=" + personId + "&target=" + arrSleep[current_sleep_item];
			
			Log.d(TAG, "SetSleepGoalRunnable: Param=" + Params);
			int status = mHttpUtil.httpReq(TYPE, URL_ADD, Params);
			String response = mHttpUtil.httpResponseResult;
			HttpResDataService httpResDataService = new HttpResDataService(
					PublicData.appContext2.getApplicationContext());
			int result = httpResDataService.commonParse(status, response, "200");
			Log.i(TAG, "SetSleepGoalRunnable: i=" + result);
			switch (result) {
			case 0: {
				mHandler.obtainMessage(SYNSLEEPGOAL_SUCCESS, "BingOK!")
						.sendToTarget();
			}
				break;
			default: {
				mHandler.obtainMessage(SYNGOAL_FAIL, "BingNO!").sendToTarget();
			}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binding starts before the layout exists, but the service reference arrives later in
		// onServiceConnected, so a sync needs that callback to have run first.
		bindLeService();
		setContentView(R.layout.goals_view);
		initView();
		mHttpUtil = new HttpUtil(GoalsActivity.this);
		// Kept in the static field for sendOrderToDevice; initView reads its own local copy before
		// this line runs.
		deviceType = (String)ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_DEVICE_ITEM",ConfigHelper.DATA_STRING);
	}

	private void initView() {
		((TextView) findViewById(R.id.title)).setText(R.string.goals_title);
		top_title_time = (TextView) findViewById(R.id.top_title_time);
		top_title_battery = (TextView) findViewById(R.id.top_title_battery);
		btn_notes_edit = (ImageButton) findViewById(R.id.btn_notes_edit);
		btn_notes_edit_ok = (ImageButton) findViewById(R.id.btn_notes_edit_ok);

		return_btn = (ImageButton) findViewById(R.id.btn_left);
		rl_step = (RelativeLayout) findViewById(R.id.rl_step);
		rl_distance = (RelativeLayout) findViewById(R.id.rl_distance);
		rl_minutes = (RelativeLayout) findViewById(R.id.rl_minutes);
		// Local variable shadowing the static deviceType, which is not set yet at this point. Only
		// the two listed types show the active-minutes row and its divider line.
		String deviceType=(String)ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_DEVICE_ITEM",ConfigHelper.DATA_STRING);
		if(deviceType.equals("SWIPE")||deviceType.equals("ZeFit2 Pulse")){
			rl_minutes.setVisibility(View.VISIBLE);
			findViewById(R.id.line_act).setVisibility(View.VISIBLE);
		}else{
			rl_minutes.setVisibility(View.GONE);
			findViewById(R.id.line_act).setVisibility(View.GONE);
		}
		rl_calories = (RelativeLayout) findViewById(R.id.rl_calories);
		rl_sleep = (RelativeLayout) findViewById(R.id.rl_sleep);
		
		tv_goal_bar_step_val = (TextView) findViewById(R.id.goal_bar_step_val);
		tv_goal_bar_distance_val = (TextView) findViewById(R.id.goal_bar_distance_val);
		tv_goal_bar_active_minutes_val = (TextView) findViewById(R.id.goal_bar_active_minutes_val);
		tv_goal_bar_calories_val = (TextView) findViewById(R.id.goal_bar_calories_val);
		tv_goal_bar_sleep_val = (TextView) findViewById(R.id.goal_bar_sleep_val);

		et_goal_bar_step_val = (EditText) findViewById(R.id.et_goal_bar_step_val);
		et_goal_bar_distance_val = (EditText) findViewById(R.id.et_goal_bar_distance_val);
		et_goal_bar_active_minutes_val = (EditText) findViewById(R.id.et_goal_bar_active_minutes_val);
		et_goal_bar_calories_val = (EditText) findViewById(R.id.et_goal_bar_calories_val);
		et_goal_bar_sleep_val = (EditText) findViewById(R.id.et_goal_bar_sleep_val);
		
		btn_syn = (ImageButton) findViewById(R.id.btn_right_bluetooth);
		// Sync button: mode 0 makes parseBytesArray send steps, calories and distance in turn
		// before the upload.
		btn_syn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				synGoalMode=0;
				SynClick.onClick(null);
			}
		});
		btn_notes_edit.setOnClickListener(clickListener);
		btn_notes_edit_ok.setOnClickListener(clickListener);

		rl_step.setOnClickListener(clickListener);
		rl_distance.setOnClickListener(clickListener);
		rl_minutes.setOnClickListener(clickListener);
		rl_calories.setOnClickListener(clickListener);
		rl_sleep.setOnClickListener(clickListener);

		// Runs before the arrays below exist, which works because ReadGoalData only computes
		// indices and texts and never reads the arrays.
		ReadGoalData();

		// Entry i is increment*(i+1): steps 1000..100000, distance 1..500, minutes 15..510,
		// calories 50..5000, sleep 1..24. The index formulas and clamps in ReadGoalData depend on
		// these sizes and increments.
		arrStep = new String[100];
		int stepsIncrement = 1000;
		for (int i = 0; i < arrStep.length; i++) {
			arrStep[i] = "" + (((stepsIncrement) * i) + stepsIncrement);
		}
		arrDistance = new String[500];
		int distanceIncrement = 1;
		for (int i = 0; i < arrDistance.length; i++) {
			arrDistance[i] = "" + (((distanceIncrement) * i) + distanceIncrement);
		}
		arrMinutes = new String[34];
		int minutesIncrement = 15;
		for (int i = 0; i < arrMinutes.length; i++) {
			arrMinutes[i] = "" + (((minutesIncrement) * i) + minutesIncrement);
		}
		arrCalories = new String[100];
		int caloriesIncrement = 50;
		for (int i = 0; i < arrCalories.length; i++) {
			arrCalories[i] = "" + (((caloriesIncrement) * i) + caloriesIncrement);
		}
		arrSleep = new String[24];
		int sleepIncrement = 1;
		for (int i = 0; i < arrSleep.length; i++) {
			arrSleep[i] = "" + (((sleepIncrement) * i) + sleepIncrement);
		}

	}

	/**
	 * Loads the five stored goals and turns each into an index into its wheel array. A stored
	 * value of 0 or less (15 or less for minutes) keeps the default, and each default index points
	 * at that same value: 7000 steps gives 6, distance 5 gives 4, 60 minutes gives 3, 350 calories
	 * gives 6, sleep 8 gives 7. A value beyond either end of its wheel (a typed one) takes that
	 * end's index.
	 */
	private void ReadGoalData() {
		this.targetSteps = 7000;
		int shpSteps = (Integer) ConfigHelper.getSharePref(
				PublicData.appContext2, "setting",
				"total_target_steps_key", ConfigHelper.DATA_INT);
		if (shpSteps > 0) {
			this.targetSteps = shpSteps;
			// Integer division rounds down to a wheel step: a stored 7500 gives 7500/1000-1 = 6,
			// so the wheel sits at 7000 while the text shows 7500.
			this.current_step_item = (shpSteps / 1000)-1;
			if(this.current_step_item<0){
				this.current_step_item=0;
			}else if(this.current_step_item>99){
				this.current_step_item=99;
			}
		}else{
			this.current_step_item = 6;
		}

		this.targetDistance = 5;
		int shpDistance = (Integer)ConfigHelper.getSharePref(
				PublicData.appContext2, "setting",
				"total_target_distance_key", ConfigHelper.DATA_INT);
		if (shpDistance > 0) {
			this.targetDistance = shpDistance;
			this.current_distance_item = shpDistance -1;
			if(this.current_distance_item<0){
				this.current_distance_item=0;
			}else if(this.current_distance_item>499){
				this.current_distance_item=499;
			}
		}else{
			this.current_distance_item = 5-1;
		}

		this.targetActiveMinutes = 60;
		int shpAct = (Integer)ConfigHelper.getSharePref(
				PublicData.appContext2, "setting",
				"total_target_active_minutes_key", ConfigHelper.DATA_INT);
		if (shpAct >15)
		{
			this.targetActiveMinutes = shpAct;
			// A stored 100 gives 100/15-1 = 5, whose wheel value is 90; 16 to 29 all give index 0.
			this.current_minutes_item = (shpAct/15)-1;
			if(this.current_minutes_item<0){
				this.current_minutes_item=0;
			}else if(this.current_minutes_item>33){
				this.current_minutes_item=33;
			}
		}else{
			this.current_minutes_item = 3;
		}

		this.targetCalories = 350;
		int shpCal = (Integer)ConfigHelper.getSharePref(
				PublicData.appContext2, "setting",
				"total_target_calories_key", ConfigHelper.DATA_INT);
		if (shpCal > 0) {
			this.targetCalories = shpCal;
			// A stored 375 gives 375/50-1 = 6, which is 350 on the wheel.
			this.current_calories_item = (shpCal/50) - 1;
			if(this.current_calories_item<0){
				this.current_calories_item=0;
			}else if(this.current_calories_item>99){
				this.current_calories_item=99;
			}
		}else{
			this.current_calories_item = 6;
		}

		this.targetSleep = 8;
		int shpSleep = (Integer)ConfigHelper.getSharePref(
				PublicData.appContext2, "setting",
				"total_target_sleep_key", ConfigHelper.DATA_INT);
		if (shpSleep > 0) {
			this.targetSleep = shpSleep;
			this.current_sleep_item =shpSleep - 1;
			if(this.current_sleep_item<0){
				this.current_sleep_item=0;
			}else if(this.current_sleep_item>23){
				this.current_sleep_item=23;
			}
		}else{
			this.current_sleep_item = 8 - 1;
		}

		// The texts show the stored values themselves, which can differ from the wheel entry at
		// the chosen index.
		tv_goal_bar_step_val.setText("" + this.targetSteps);
		tv_goal_bar_distance_val.setText("" + this.targetDistance);
		tv_goal_bar_active_minutes_val.setText("" + this.targetActiveMinutes);
		tv_goal_bar_calories_val.setText("" + this.targetCalories);
		tv_goal_bar_sleep_val.setText("" + this.targetSleep);

		et_goal_bar_step_val.setText("" + this.targetSteps);
		et_goal_bar_distance_val.setText("" + this.targetDistance);
		et_goal_bar_active_minutes_val.setText("" + this.targetActiveMinutes);
		et_goal_bar_calories_val.setText("" + this.targetCalories);
		et_goal_bar_sleep_val.setText("" + this.targetSleep);
	}

	/**
	 * Pairs with onDestroy, which unbinds and unregisters only while mIsBind is true.
	 */
	public void bindLeService() {
		this.mIsBind = true;
		final Intent gattServiceIntent = new Intent(
				PublicData.appContext2, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		registerReceiver(mGattUpdateReceiver,
				BluetoothLeService.makeGattUpdateIntentFilter());
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// Casts the binder to the service's local binder, which only works when the service
			// runs in this process.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService="+ mBluetoothLeService);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// With the reference gone, sendOrderToDevice sends nothing until the service connects
			// again.
			mBluetoothLeService = null;
			Log.i(TAG, "SERVICE DISCONNECT...");
		}
	};

	/**
	 * Builds an 11-byte packet holding the local date and time: fixed bytes at positions 0 to 2
	 * and 10, the year's low byte at 3 and high byte at 4, then month, day, hour, minute and
	 * second, one byte each.
	 */
	private byte[] SynTimeToZefit() {
		Calendar mCalendar = Calendar.getInstance();
		byte[] buffer = new byte[11];
		buffer[0] = 0x6e;
		buffer[1] = 0x01;
		buffer[2] = 0x15;

		int year = mCalendar.get(Calendar.YEAR);
		buffer[3] = (byte) year;
		buffer[4] = (byte) (year >> 8);

		// Calendar.MONTH counts from 0, so one is added.
		buffer[5] = (byte) (mCalendar.get(Calendar.MONTH) + 1);
		buffer[6] = (byte) (mCalendar.get(Calendar.DAY_OF_MONTH));
		buffer[7] = (byte) (mCalendar.get(Calendar.HOUR_OF_DAY));
		buffer[8] = (byte) (mCalendar.get(Calendar.MINUTE));
		buffer[9] = (byte) (mCalendar.get(Calendar.SECOND));
		buffer[10] = (byte) 0x8f;

		return buffer;
	}



	/**
	 * Builds the packet for OrderType and writes it through the bound service; with no service
	 * bound nothing is built or sent. Each goal case reads the value at its current wheel index,
	 * except case 4, which parses the displayed minutes text.
	 */
	private void sendOrderToDevice(int OrderType) {
		byte[] order = null;
		if (mBluetoothLeService != null) {
			switch (OrderType) {
			case 0:
			{
				// Case 0 sends one of two fixed packets that differ only in byte 3, chosen by the
				// bound device type.
				if (deviceType.equals("BASIC")
					|| deviceType.equals("TIME") 
					|| deviceType.equals("ZeFit2 Pulse")){
					order = new byte[] { 0x6e, 0x01, 0x03, 0x03, (byte) 0x8f };
				}else{
					order = new byte[] { 0x6e, 0x01, 0x02, 0x03, (byte) 0x8f };
				}
			}
				break;
			case 1:
			{
				int goalSteps = Integer.valueOf(arrStep[current_step_item]);
				// The top wheel entry, 100000, goes out as 99999; 99000 and below are sent
				// unchanged.
				if(goalSteps>99000){
					goalSteps=99999;
				}
				order = GetStepsBytes(goalSteps);
			}
				break;
			case 2:
			{
				int goalCal = Integer.valueOf(arrCalories[current_calories_item]);
				order = GetCalorieBytes(goalCal);			
			}
				break;
			case 3: {
				String unitstr = (String) ConfigHelper.getSharePref(
						PublicData.appContext2, "setting",
						"heightunit", ConfigHelper.DATA_STRING);
				int goalDis = Integer.valueOf(arrDistance[current_distance_item]);
				// Miles to metres: a goal of 5 gives 8046.72, cut to 8046 by the cast. The other
				// branch takes the value as kilometres, so 5 becomes 5000.
				double goalMieDis=goalDis*1609.344;				
				// "0" means the distance goal is given in miles
				if (unitstr.equals("0")) {
					order = GetDistanceBytes((int) goalMieDis);
				} else {
					order = GetDistanceBytes(Integer.valueOf(arrDistance[current_distance_item])*1000);
				}
			}
				break;
			case 4:
			{
				// After a wheel choice this text equals arrMinutes[current_minutes_item]; after a
				// typed edit it holds the typed value, and text that is not a number throws here.
				int goalMinutes = Integer.valueOf(tv_goal_bar_active_minutes_val.getText().toString());			
				order=GetMinuteBytes(goalMinutes);			
			}
				break;
			}
			if (mBluetoothLeService != null) {
				mBluetoothLeService.sendDataToPedometer(order);
				Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(order));
			}
		}
	}
	/**
	 * Nine-byte packet with the minutes in positions 4 to 7, taken from NumberUtils.intToByteArray
	 * in reverse index order, element 3 first.
	 */
	private static byte[] GetMinuteBytes(int mins) {
		byte[] setMinuteOrder = { 0x6e, 0x01, 0x1e, 0x03, 0x00, 0x00, 0x00,
				0x00, (byte) 0x8f };
		setMinuteOrder[4] = NumberUtils.intToByteArray(mins)[3];
		setMinuteOrder[5] = NumberUtils.intToByteArray(mins)[2];
		setMinuteOrder[6] = NumberUtils.intToByteArray(mins)[1];
		setMinuteOrder[7] = NumberUtils.intToByteArray(mins)[0];
		return setMinuteOrder;
	}
	/**
	 * The byte builders choose their layout from PublicData.selectDeviceName, not from deviceType.
	 * For the three listed types byte 2 is 0xa2, otherwise 0x1e; byte 3 is 0x01 here, and
	 * positions 4 to 7 carry the value as in GetMinuteBytes.
	 */
	public static byte[] GetCalorieBytes(int Calories) {
		byte[] setCalorieOrder;
		if (PublicData.selectDeviceName.equals("BASIC") 
				|| PublicData.selectDeviceName.equals("TIME") 
				|| PublicData.selectDeviceName.equals("ZeFit2 Pulse") ){
			setCalorieOrder = new byte[] { 0x6e, 0x01, (byte) 0xa2, 0x01, 0x00,
					0x00, 0x00, 0x00, (byte) 0x8f };
			setCalorieOrder[4] = NumberUtils.intToByteArray(Calories)[3];
			setCalorieOrder[5] = NumberUtils.intToByteArray(Calories)[2];
			setCalorieOrder[6] = NumberUtils.intToByteArray(Calories)[1];
			setCalorieOrder[7] = NumberUtils.intToByteArray(Calories)[0];
		} else {
			setCalorieOrder = new byte[] { 0x6e, 0x01, (byte) 0x1e, 0x01, 0x00,
					0x00, 0x00, 0x00, (byte) 0x8f };
			setCalorieOrder[4] = NumberUtils.intToByteArray(Calories)[3];
			setCalorieOrder[5] = NumberUtils.intToByteArray(Calories)[2];
			setCalorieOrder[6] = NumberUtils.intToByteArray(Calories)[1];
			setCalorieOrder[7] = NumberUtils.intToByteArray(Calories)[0];
		}
		return setCalorieOrder;
	}
	/**
	 * Same layout as GetCalorieBytes with 0x02 in byte 3; the value is in metres as computed by
	 * case 3 of sendOrderToDevice.
	 */
	public static byte[] GetDistanceBytes(int Distance) {
		byte[] setDistanceOrder;
		if (PublicData.selectDeviceName.equals("BASIC")
				|| PublicData.selectDeviceName.equals("TIME") 
				|| PublicData.selectDeviceName.equals("ZeFit2 Pulse")) {
			setDistanceOrder = new byte[] { 0x6e, 0x01, (byte) 0xa2, 0x02, 0x00,
					0x00, 0x00, 0x00, (byte) 0x8f };
		} else {
			setDistanceOrder = new byte[] { 0x6e, 0x01, (byte) 0x1e, 0x02, 0x00,
					0x00, 0x00, 0x00, (byte) 0x8f };
		}
		setDistanceOrder[4] = NumberUtils.intToByteArray(Distance)[3];
		setDistanceOrder[5] = NumberUtils.intToByteArray(Distance)[2];
		setDistanceOrder[6] = NumberUtils.intToByteArray(Distance)[1];
		setDistanceOrder[7] = NumberUtils.intToByteArray(Distance)[0];
		return setDistanceOrder;
	}
	/**
	 * For the three listed types this is an 8-byte packet with 0x0d in byte 2 and the steps in
	 * positions 3 to 6; otherwise it follows the nine-byte layout of the other builders with 0x00
	 * in byte 3.
	 */
	public static byte[] GetStepsBytes(int Steps) {
		byte[] setStepsOrder;
		if (PublicData.selectDeviceName.equals("BASIC") 
				|| PublicData.selectDeviceName.equals("TIME") 
				|| PublicData.selectDeviceName.equals("ZeFit2 Pulse")) {
			setStepsOrder = new byte[] { 0x6e, 0x01,0x0d, 0x00, 0x00, 0x00, 0x00,(byte) 0x8f };
			setStepsOrder[3] = NumberUtils.intToByteArray(Steps)[3];
			setStepsOrder[4] = NumberUtils.intToByteArray(Steps)[2];
			setStepsOrder[5] = NumberUtils.intToByteArray(Steps)[1];
			setStepsOrder[6] = NumberUtils.intToByteArray(Steps)[0];
		} else {
			setStepsOrder = new byte[] { 0x6e, 0x01, (byte) 0x1e, 0x00, 0x00,
					0x00, 0x00, 0x00, (byte) 0x8f };
			setStepsOrder[4] = NumberUtils.intToByteArray(Steps)[3];
			setStepsOrder[5] = NumberUtils.intToByteArray(Steps)[2];
			setStepsOrder[6] = NumberUtils.intToByteArray(Steps)[1];
			setStepsOrder[7] = NumberUtils.intToByteArray(Steps)[0];
		}
		return setStepsOrder;
	}

	/**
	 * Handles one notification from the device. Six-byte packets with 0x6e first and 0x01 in byte
	 * 2 are acknowledgements: with byte 4 zero they move the chain steps (orderType 1), calories
	 * (2), distance (3), minutes (4) one step on or start the upload, and a non-zero byte 4 fails
	 * the sync. Version replies set orderType from synGoalMode and send that goal. Packets of any
	 * other shape are ignored.
	 */
	private void parseBytesArray(byte[] b) {
		if (b.length == 6 && b[0] == 0x6e && b[2] == 0x01) {
			// Byte 3 equal to 0x0d, byte 2 of the shorter steps packet: mode 1 uploads now, any
			// other mode goes on with calories.
			if (b[4] == 0 && (b[3] == 0x0d)) {
				if (synGoalMode==1){
					Log.d(TAG, "start A new Thread ......");
					// Cleared before the upload, so further broadcasts from the device are ignored
					// while it runs.
					Needresponse = false;
					new Thread(SetGoalRunnable).start();
				}else{
					if ((firmWareMainVersion < 2 && firmWareSubVersion < 6)) {
						IsNeedSynCalDis = false;
					} else {
						IsNeedSynCalDis = true;
					}
					orderType = 2;
					sendOrderToDevice(orderType);
				}
				Log.d(TAG, "step2");
			} else if (b[4] == 0 && (b[3] == -94 || b[3] == 30)) {
				if (orderType == 1) {
					if (synGoalMode==1){
						Log.d(TAG, "start A new Thread ......");
						Needresponse = false;
						new Thread(SetGoalRunnable).start();
					}else{
						if ((firmWareMainVersion < 2 && firmWareSubVersion < 6)) {
							IsNeedSynCalDis = false;
						} else {
							IsNeedSynCalDis = true;
						}
						orderType = 2;
						sendOrderToDevice(orderType);
					}
					Log.d(TAG, "step2");
				} else if (orderType == 2) {
					if (synGoalMode==2){
						Needresponse = false;
						new Thread(SetGoalRunnable).start();
					}else{
						orderType = 3;
						sendOrderToDevice(orderType);
					}
				} else if (orderType == 3) {
					Log.d(TAG, "start A new Thread ......");
					if (synGoalMode==4){
						orderType = 4;
						sendOrderToDevice(orderType);
					}else{
						Needresponse = false;
						new Thread(SetGoalRunnable).start();
					}
				}else if (orderType == 4) {
					Needresponse = false;
					new Thread(SetGoalRunnable).start();
				}
			} else if (b[4] == 0 && b[3] == -93) {
				Log.d(TAG, "start A new Thread ......");
				Needresponse = false;
				new Thread(SetGoalRunnable).start();
			} else if (b[4] != 0) {
				mHandler.sendEmptyMessage(SYNGOAL_FAIL);
			}
		} else if (b.length == 7 && b[0] == 0x6e && b[2] == 0x09) {
			firmWareMainVersion = b[3];
			firmWareSubVersion = b[4];
			firmWareExtraVersion = b[5];
			ConfigHelper.setSharePref(this, "setting",
					"CURRENT_VER_MAJOR_ITEM", (int) b[3]);
			ConfigHelper.setSharePref(this, "setting",
					"CURRENT_VER_MINOR_ITEM", (int) b[4]);
			ConfigHelper.setSharePref(this, "setting",
					"CURRENT_VER_EXTRA_ITEM", (int) b[5]);
			
			switch(synGoalMode){
			case 0:
			case 1:
				orderType = 1;
				break;
			case 2:
				orderType = 2;
				break;
			case 3:
				orderType = 3;
				break;
			case 4:
				orderType = 4;
				break;
			default:
				orderType = 1;
				break;
			}
		
			sendOrderToDevice(orderType);
		} else if (b.length == 6 && b[0] == 0x6e && b[2] == 0x06
				&& b[5] == (byte) 0x8f) {
			firmWareMainVersion = b[3];
			firmWareSubVersion = b[4];
			ConfigHelper.setSharePref(PublicData.appContext2,
					"setting", "CURRENT_VER_MAJOR_ITEM", (int) b[3]);
			ConfigHelper.setSharePref(PublicData.appContext2,
					"setting", "CURRENT_VER_MINOR_ITEM", (int) b[4]);
			switch(synGoalMode){
			case 0:
			case 1:
				orderType = 1;
				break;
			case 2:
				orderType = 2;
				break;
			case 3:
				orderType = 3;
				break;
			case 4:
				orderType = 4;
				break;
			default:
				orderType = 1;
				break;
			}
			
			sendOrderToDevice(orderType);
		} 
	}

	/**
	 * Entry point of every device sync: asks for confirmation, then needs a Bluetooth adapter that
	 * is switched on before connectBluetooth runs. Callers set synGoalMode first; the view
	 * argument is not read, so callers pass null.
	 */
	OnClickListener SynClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
				DialogUtilNew.displayQuestion(GoalsActivity.this, getString(R.string.synPedometer), 
						
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Set before any check, so mGattUpdateReceiver starts reacting; it
								// stays true even when the adapter is missing or off.
								Needresponse = true;
								final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
								BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
								if (mBluetoothAdapter == null) {
									Toast.makeText(GoalsActivity.this,R.string.error_bluetooth_not_supported,Toast.LENGTH_SHORT).show();
								} else {
									if (!mBluetoothAdapter.isEnabled()) {
										Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
										// Keeps the coming onResume from reloading goals over a
										// wheel choice not yet saved. onActivityResult starts no
										// connection, so the sync is confirmed again once
										// Bluetooth is on.
										CanReLoadData = false;
										startActivityForResult(enableBtIntent,REQUEST_ENABLE_BT);
									} else {
										// orderType is reset here, but the first order is sent
										// only when services are discovered.
										orderType = 0;
										connectBluetooth();
									}
								}
							}
						}, 
						new OnClickListener() {

							@Override
							public void onClick(View v) {

							}
						});
		}
	};
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only while a sync from this screen is in progress and SynBlueToothDataService
			// is not in its automatic mode.
			if (Needresponse && SynBlueToothDataService.isInAutoSynMode==false) {
				final String action = intent.getAction();
				Logger.i(TAG, "BroadcastReceiver.action=" + action);
			 if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
					Log.d(TAG, "Connected......................");
					mConnected = true;
				} else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
					Log.d(TAG, "DisConnected......................");
					// Reconnects on the first and second disconnect counted by reCount; from the
					// third on, the attempt is left to the timeout.
					if (mBluetoothLeService != null && Needresponse) {
						reCount++;
						if (reCount < 3) { 
							Log.d(TAG, "ReConnected......................");
							needConnect = true;
							mBluetoothLeService.connect(mDeviceAddress,GoalsActivity.this, true);
						}
					}
				} else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
					Log.d(TAG, "DISCOVERD......................");
					// needConnect makes this fire once per connect call; the first order is always
					// steps (orderType 1), whatever synGoalMode is.
					if (needConnect) {
						needConnect = false;
						retValue = 0;
						orderType = 1;
						sendOrderToDevice(orderType);
					}
				} else if ("cn.l28h.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
					byte[] value = intent
							.getByteArrayExtra("cn.l28h.selnorex.pedometer.service.EXTRA_DATA");
					Logger.e(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(value) + "ordertype:" + orderType);
					// Each reply drives the next order, the upload or a failure.
					parseBytesArray(value);
				}
			}
		}
	};
	
	/**
	 * Registered in onResume and unregistered in onPause. ACTION_BATTERY_CHANGED is sticky, so
	 * registering delivers the current level at once; the title then shows level*100/scale, e.g.
	 * 45 of 100 gives 45%, next to the current time as HH:mm.
	 */
	public BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				int percent = 0;
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				percent = level * 100 / scale;
				Log.d(TAG, "===电量：" + percent + "%");
				top_title_battery.setText(percent+ "%");
				SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
				String date = sDateFormat.format(new Date());
				top_title_time.setText(date);
			}
		}
	};

	
	/**
	 * Created on the main thread, so messages posted from the upload threads are handled there.
	 * Messages arriving after onDestroy, when mIsBind is false, are dropped.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mIsBind == true) {
				Log.d(TAG, "MSG is " + msg.what);
				switch (msg.what) {
				case SYNGOAL_TIMEOUT: {
					// Acts only for the latest attempt (matching RandCode) that has neither
					// returned nor succeeded; it closes the link and reports failure.
					if (RandCode == msg.arg2
							&& AlreadyReturn == false
							&& IsSynsuccessed == false) {
						if (mBluetoothLeService != null) {
							mBluetoothLeService.close();
						}
						IsSynsuccessed = false;
						CloseProgressDiag();
						DialogUtilNew.displayConfirm(GoalsActivity.this, getString(R.string.setting_failed), getString(R.string.ok),
								true, null);
					}
				}
					break;
				case SYNGOAL_SUCCESS: {
					if (mBluetoothLeService != null) {
						mBluetoothLeService.close();
					}
					AlreadyReturn = true;
					IsSynsuccessed=true;
					// Saves all five wheel values, not only the synced goal, so the stored goals
					// match the wheels afterwards; e.g. a stored 7500 steps shown at index 6 is
					// saved as 7000.
					ConfigHelper.setSharePref(PublicData.appContext2,
							"setting",
							"total_target_steps_key", Integer.valueOf(arrStep[current_step_item]));
					ConfigHelper.setSharePref(PublicData.appContext2,
							"setting",
							"total_target_distance_key", Integer.valueOf(arrDistance[current_distance_item]));
					ConfigHelper.setSharePref(PublicData.appContext2,
							"setting",
							"total_target_calories_key", Integer.valueOf(arrCalories[current_calories_item]));
					ConfigHelper.setSharePref(PublicData.appContext2,
							"setting",
							"total_target_sleep_key", Integer.valueOf(arrSleep[current_sleep_item]));
					ConfigHelper.setSharePref(PublicData.appContext2,
							"setting",
							"total_target_active_minutes_key", Integer.valueOf(arrMinutes[current_minutes_item]));
					CloseProgressDiag();
					DialogUtilNew.displayConfirm(GoalsActivity.this, getString(R.string.success), getString(R.string.ok),
							true, null);
					
				}
					break;
				// Also used for upload failures and for a device reply with a non-zero status
				// byte.
				case SYNGOAL_FAIL: {
					if (mBluetoothLeService != null) {
						mBluetoothLeService.close();
					}
					AlreadyReturn = true;
					IsSynsuccessed = false;
					CloseProgressDiag();
	                DialogUtilNew.displayConfirm(GoalsActivity.this, getString(R.string.setting_failed), getString(R.string.ok), true, null);
				}
					break;
				case SYNSLEEPGOAL_SUCCESS:
				{
					// Unlike SYNGOAL_SUCCESS, this saves only the sleep key and does not close the
					// link, since the sleep path opens none.
					AlreadyReturn = true;
					IsSynsuccessed=true;
					ConfigHelper.setSharePref(PublicData.appContext2,
					"setting",
					"total_target_sleep_key", Integer.valueOf(arrSleep[current_sleep_item]));
					CloseProgressDiag();
					DialogUtilNew.displayConfirm(GoalsActivity.this, getString(R.string.success), getString(R.string.ok),
							true, null);
					
				}
				break;
				}
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		unregisterReceiver(mBatteryInfoReceiver);
	}

	@Override
	public void onStop() {
		Log.d(TAG, "STOP...................");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Logger.w(TAG, "onDestroy()-->");
		// Stops the GATT receiver from acting before it is unregistered below.
		Needresponse = false;
		Log.d(TAG, "===onPause()");
		// Clearing mIsBind here also makes mHandler drop late results from the upload threads.
		if (mIsBind == true) {
			Log.d(TAG, "STOP bind servcie / unreg recver");
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);
			if (mBluetoothLeService != null) {
				mBluetoothLeService.close();
			}
			mBluetoothLeService = null;
			mIsBind = false;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "===onResume()");
		// Reloads stored goals on each resume, except straight after the Bluetooth enable prompt.
		if (CanReLoadData) {
			ReadGoalData();
		}
		CanReLoadData = true;
		CloseProgressDiag();
		// Marks any pending sync attempt as ended, so its timeout message does nothing once the
		// activity comes back.
		AlreadyReturn = true;
		super.onResume();
		registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	/**
	 * Builds the steps wheel on first use with lsStep, which starts a mode-1 sync whenever the
	 * popup closes. wheelWindowStep is shared with the rl_step branch of clickListener: whichever
	 * runs first fixes the listeners, and later opens reuse that window.
	 */
	public void step_clicked(View v) {
		if (wheelWindowStep == null) {
			wheelWindowStep = new SelectWheelPopupWindow2(GoalsActivity.this,
					arrStep, 8, current_step_item,
					new OnWheelScrollListener() {
						@Override
						public void onScrollingStarted(WheelView wheel) {
						}

						@Override
						public void onScrollingFinished(WheelView wheel) {
							current_step_item = wheel.getCurrentItem();
							
						}
					}, lsStep, new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							switch (arg0.getId()) {
							default:
								break;
							}
						}
					});
		}
		wheelWindowStep.showAtLocation((View) findViewById(R.id.main),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Starts one sync attempt: clears the result flags, connects to the address stored under
	 * MAC_KEY, shows the progress dialog and schedules the timeout. The first order goes out
	 * later, from the services-discovered broadcast.
	 */
	private void connectBluetooth() {
		// Needs mBluetoothLeService to be set by onServiceConnected; any exception ends the call
		// here, with no dialog or timeout if it comes before those steps.
		try{
		    IsSynsuccessed = false;
		    this.AlreadyReturn = false;
			needConnect = true;
			mDeviceAddress = (String) ConfigHelper.getSharePref(
					PublicData.appContext2, "setting",
					"MAC_KEY", ConfigHelper.DATA_STRING);
			Log.d(TAG, "maddr is :" + mDeviceAddress);
			boolean isConnect = mBluetoothLeService.connect(mDeviceAddress,
				GoalsActivity.this, true);
			Log.d(TAG, "mBluetoothLeService.connect(mDeviceAddress)--》clicked--》"+ isConnect);
			// New code for each attempt, from 0 to 9999, carried in arg2 of the timeout message.
			RandCode = rand.nextInt(10000);
			ShowProgressDiag();
			Message msg2 = Message.obtain();
			msg2.arg2 = RandCode;
			msg2.what = SYNGOAL_TIMEOUT;
			IsTimeOut = false;
			mHandler.sendMessageDelayed(msg2, SCAN_PERIOD);
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a refused enable request is handled here; other results go to the superclass.
		if (requestCode == REQUEST_ENABLE_BT
				&& resultCode == Activity.RESULT_CANCELED) {
			Toast.makeText(PublicData.appContext2,
					R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	private void GetCloudGoals() {
		ShowProgressDiag();


	}

	public void btn_return_clicked(View v) {
		this.finish();
		// Called right after finish so the exit uses these slide animations.
		this.overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
	}

	/**
	 * Creates the dialog once and reuses it; the back key can cancel it, touches outside cannot.
	 */
	private void ShowProgressDiag() {
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, null,
					getString(R.string.syndata), true, true);
		} else {
			mProgressDialog.show();
		}
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	private void CloseProgressDiag() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Builds a fixed list of five title/value maps with empty images, stores it in list and
	 * returns it.
	 */
	private List<Map<String, Object>> getData() {
		list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", getString(R.string.my_daily_steps));
		map.put("val", "7000");
		map.put("img", "");
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("title", getString(R.string.my_daily_distance));
		map.put("val", "5");
		map.put("img", "");
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("title", getString(R.string.my_daily_active_minutes));
		map.put("val", "30");
		map.put("img", "");
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("title", getString(R.string.my_daily_calories));
		map.put("val", "7000");
		map.put("img", "");
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("title", getString(R.string.my_daily_sleep));
		map.put("val", "8");
		map.put("img", "");
		list.add(map);
		return list;
	}

	@Override
	public void onClick(View v) {
		// Closes the activity when the view with id goal_btn_left reaches this listener.
		switch (v.getId()) {
		case R.id.goal_btn_left:
			finish();
			break;
		}
	}
	/**
	 * Shared listener for the edit buttons and the five goal rows. Each row builds its wheel popup
	 * once and reuses it; the WheelGender button commits the scrolled item, updates the text and
	 * starts a sync (sleep uploads directly), while WheelDone closes without committing.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		// Scratch index shared by all five wheels; each row resets it to its committed index when
		// opened, so committing without scrolling keeps the current value.
		int currentItem = 0;

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_step: {

				currentItem = current_step_item;

				// Built with no dismiss listener: closing does not sync here, only the commit
				// button does.
				if (wheelWindowStep == null) {
					wheelWindowStep = new SelectWheelPopupWindow2(GoalsActivity.this,
							arrStep, 8, current_step_item,
							new OnWheelScrollListener() {
								@Override
								public void onScrollingStarted(WheelView wheel) {
								}

								@Override
								public void onScrollingFinished(WheelView wheel) {
									currentItem = wheel.getCurrentItem();
								}
							}, null, new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									switch (arg0.getId()) {
									case R.id.WheelDone: {
										// Moves the wheel back to the committed index so the next
										// open shows it instead of the discarded scroll.
										wheelWindowStep
												.setWheelCurrentItem(current_step_item);
										wheelWindowStep.dismiss();
									}
										break;
									case R.id.WheelGender: {
										current_step_item = currentItem;
										tv_goal_bar_step_val
												.setText(arrStep[current_step_item]);
										wheelWindowStep.dismiss();
										
										// Mode 1 uploads right after the device acknowledges the
										// steps order.
										synGoalMode=1;
										SynClick.onClick(null);
									}
										break;
									}
								}
							});
				}
				wheelWindowStep.showAtLocation((View) findViewById(R.id.main),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

			}
				break;
			case R.id.btn_notes_edit:

				// Swaps the five texts for their edit fields.
				btn_notes_edit.setVisibility(View.GONE);
				btn_notes_edit_ok.setVisibility(View.VISIBLE);

				tv_goal_bar_step_val.setVisibility(View.GONE);
				tv_goal_bar_distance_val.setVisibility(View.GONE);
				tv_goal_bar_active_minutes_val.setVisibility(View.GONE);
				tv_goal_bar_calories_val.setVisibility(View.GONE);
				tv_goal_bar_sleep_val.setVisibility(View.GONE);

				et_goal_bar_step_val.setVisibility(View.VISIBLE);
				et_goal_bar_distance_val.setVisibility(View.VISIBLE);
				et_goal_bar_active_minutes_val.setVisibility(View.VISIBLE);
				et_goal_bar_calories_val.setVisibility(View.VISIBLE);
				et_goal_bar_sleep_val.setVisibility(View.VISIBLE);

				break;
			case R.id.btn_notes_edit_ok:

				btn_notes_edit.setVisibility(View.VISIBLE);
				btn_notes_edit_ok.setVisibility(View.GONE);

				tv_goal_bar_step_val.setText(et_goal_bar_step_val.getText()
						.toString());
				tv_goal_bar_distance_val.setText(et_goal_bar_distance_val
						.getText().toString());
				tv_goal_bar_active_minutes_val
						.setText(et_goal_bar_active_minutes_val.getText()
								.toString());
				tv_goal_bar_calories_val.setText(et_goal_bar_calories_val
						.getText().toString());
				tv_goal_bar_sleep_val.setText(et_goal_bar_sleep_val.getText()
						.toString());

				// Saves the typed values straight to preferences and sends nothing to the device.
				// The wheel indices follow only when ReadGoalData runs again, for example on the
				// next onResume. A field that holds no number (left empty) ends the saving there,
				// and the fields show the stored goals again.
				try {
					ConfigHelper.setSharePref(PublicData.appContext2,
							"setting", "total_target_steps_key", 
							Integer.valueOf(et_goal_bar_step_val.getText().toString()));
					ConfigHelper.setSharePref(PublicData.appContext2,
							"setting", "total_target_distance_key",
							Integer.valueOf(et_goal_bar_distance_val.getText().toString()));
					ConfigHelper.setSharePref(PublicData.appContext2,
							"setting", "total_target_active_minutes_key", 
							Integer.valueOf(et_goal_bar_active_minutes_val.getText().toString()));
					ConfigHelper.setSharePref(PublicData.appContext2,
							"setting", "total_target_calories_key",
							Integer.valueOf(et_goal_bar_calories_val.getText().toString()));
					ConfigHelper.setSharePref(PublicData.appContext2,
							"setting", "total_target_sleep_key", Integer.valueOf(et_goal_bar_sleep_val.getText().toString()));
				} catch (NumberFormatException e) {
					ReadGoalData();
				}

				tv_goal_bar_step_val.setVisibility(View.VISIBLE);
				tv_goal_bar_distance_val.setVisibility(View.VISIBLE);
				tv_goal_bar_active_minutes_val.setVisibility(View.VISIBLE);
				tv_goal_bar_calories_val.setVisibility(View.VISIBLE);
				tv_goal_bar_sleep_val.setVisibility(View.VISIBLE);

				et_goal_bar_step_val.setVisibility(View.GONE);
				et_goal_bar_distance_val.setVisibility(View.GONE);
				et_goal_bar_active_minutes_val.setVisibility(View.GONE);
				et_goal_bar_calories_val.setVisibility(View.GONE);
				et_goal_bar_sleep_val.setVisibility(View.GONE);

				break;
			case R.id.rl_distance: {
				
				currentItem = current_distance_item;

				if (wheelWindowDistance == null) {
					wheelWindowDistance = new SelectWheelPopupWindow2(GoalsActivity.this,
							arrDistance, 8, current_distance_item,
							new OnWheelScrollListener() {
								@Override
								public void onScrollingStarted(WheelView wheel) {
								}

								@Override
								public void onScrollingFinished(WheelView wheel) {
									currentItem = wheel.getCurrentItem();
								}
							}, null, new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									switch (arg0.getId()) {
									case R.id.WheelDone: {
										wheelWindowDistance
												.setWheelCurrentItem(current_distance_item);
										wheelWindowDistance.dismiss();
									}
										break;
									case R.id.WheelGender: {
										current_distance_item = currentItem;
										tv_goal_bar_distance_val
												.setText(arrDistance[current_distance_item]);
										wheelWindowDistance.dismiss();
										
										// Mode 3 sends steps, calories and distance before the
										// upload.
										synGoalMode=3;
										SynClick.onClick(null);
									}
										break;
									}
								}
							});
				}
				wheelWindowDistance.showAtLocation((View) findViewById(R.id.main),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
				break;
			case R.id.rl_minutes:
				currentItem = current_minutes_item;

				if (wheelWindowMinutes == null) {
					wheelWindowMinutes = new SelectWheelPopupWindow2(GoalsActivity.this,
							arrMinutes, 8, current_minutes_item,
							new OnWheelScrollListener() {
								@Override
								public void onScrollingStarted(WheelView wheel) {
								}

								@Override
								public void onScrollingFinished(WheelView wheel) {
									currentItem = wheel.getCurrentItem();
								}
							}, null, new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									switch (arg0.getId()) {
									case R.id.WheelDone: {
										wheelWindowMinutes.dismiss();
									}
										break;
									case R.id.WheelGender: {
										current_minutes_item = currentItem;
										tv_goal_bar_active_minutes_val
												.setText(arrMinutes[current_minutes_item]);
										wheelWindowMinutes.dismiss();
										// Mode 4 sends all four device goals, ending with minutes.
										synGoalMode=4;
										SynClick.onClick(null);
									}
										break;
									}
								}
							});
				}
				wheelWindowMinutes.showAtLocation((View) findViewById(R.id.main),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				break;
			case R.id.rl_calories:{
				
				currentItem = current_calories_item;

				if (wheelWindowCalories == null) {
					wheelWindowCalories = new SelectWheelPopupWindow2(GoalsActivity.this,
							arrCalories, 8, current_calories_item,
							new OnWheelScrollListener() {
								@Override
								public void onScrollingStarted(WheelView wheel) {
								}

								@Override
								public void onScrollingFinished(WheelView wheel) {
									currentItem = wheel.getCurrentItem();
								}
							}, null, new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									switch (arg0.getId()) {
									case R.id.WheelDone: {
										wheelWindowCalories
												.setWheelCurrentItem(current_calories_item);
										wheelWindowCalories.dismiss();
									}
										break;
									case R.id.WheelGender: {
										current_calories_item = currentItem;
										tv_goal_bar_calories_val
												.setText(arrCalories[current_calories_item]);
										wheelWindowCalories.dismiss();
										
										// Mode 2 sends steps and then calories before the upload.
										synGoalMode=2;
										SynClick.onClick(null);
									}
										break;
									}
								}
							});
				}
				wheelWindowCalories.showAtLocation((View) findViewById(R.id.main),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
				break;
			case R.id.rl_sleep:
			{
				currentItem = current_sleep_item;
				
				if (wheelWindowSleep == null) {
					wheelWindowSleep = new SelectWheelPopupWindow2(GoalsActivity.this,
							arrSleep, 8, current_sleep_item,
							new OnWheelScrollListener() {
								@Override
								public void onScrollingStarted(WheelView wheel) {
								}

								@Override
								public void onScrollingFinished(WheelView wheel) {
									currentItem = wheel.getCurrentItem();
								}
							}, null, new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									switch (arg0.getId()) {
									case R.id.WheelDone: {
										wheelWindowSleep
												.setWheelCurrentItem(current_sleep_item);
										wheelWindowSleep.dismiss();
									}
										break;
									case R.id.WheelGender: {
										current_sleep_item = currentItem;
										tv_goal_bar_sleep_val
												.setText(arrSleep[current_sleep_item]);
										wheelWindowSleep.dismiss();
										// Sleep is not sent to the device; it is uploaded
										// directly.
										ShowProgressDiag();
										new Thread(SetSleepGoalRunnable).start();
									}
										break;
									}
								}
							});
				}
				wheelWindowSleep.showAtLocation((View) findViewById(R.id.main),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
				break;
			}

		}
	};

	/**
	 * Popups for the other four rows, created on first use by clickListener and reused afterwards.
	 */
	private SelectWheelPopupWindow2 wheelWindowDistance;
	private SelectWheelPopupWindow2 wheelWindowMinutes;
	private SelectWheelPopupWindow2 wheelWindowCalories;
	private SelectWheelPopupWindow2 wheelWindowSleep;


}
