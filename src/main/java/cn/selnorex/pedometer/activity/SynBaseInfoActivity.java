/*
 * Pushes the user's profile (sex, height, weight, birth date) and then the display settings (time
 * format, date and battery display, distance unit) to a band over Bluetooth LE. onCreate reads the
 * values from intent extras, filling in defaults. initView binds BluetoothLeService, registers the
 * GATT receiver and arms a 10-second close timer. When the binder arrives, the service connects to
 * the stored MAC address, and a services-discovered broadcast sends order 1 (profile). A
 * successful profile reply sends order 2 (unit), and a successful unit reply finishes with
 * RESULT_DATA_LOADED. A failure status, the back key or the timer finish without setting a result.
 */
package cn.selnorex.pedometer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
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
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;

import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;

import com.prilavik.w03.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 同步个人信息和显示单位到手环
 */
public class SynBaseInfoActivity extends Activity {

	private static final String TAG = "SynBaseInfoActivity";
	private BluetoothLeService mBluetoothLeService;
	private boolean mConnected = false;
	private BluetoothGattCharacteristic mGattPedometerCharacteristic_1, mGattPedometerCharacteristic_2;
	private BluetoothGattService mGattPedometerService;
	private TextView textview_battery;
	private TextView textview_today_steps;
	private String mDeviceAddress;
	/**
	 * Result code handed back to the caller by the SUCCESS and STOPSPLASH branches of mHandler.
	 */
	private final static int RESULT_DATA_LOADED = 0x014D;
	private ProgressBar progress_horizontal;
	/**
	 * Selects which packet sendOrderToDevice builds: 1 for the profile, 2 for the display unit.
	 * initView sets it to 1, and parseBytesArray moves it to 2 after the profile ack.
	 */
	private int orderType = 2;
	private String sex;
	/**
	 * Held in hundredths of a kilogram, so an extra of "62.5" becomes 6250.
	 */
	private int weight;
	private int height, year, month, day;
	private TextView tv_syndata;
	private String time_format;
	/**
	 * 0 makes SetDisPlayUnit send a non-kilometre unit; any other value selects kilometres.
	 */
	private int unit;
	private int retValue = 0x00;
	/**
	 * Set by bindLeService so that onDestroy unbinds and unregisters only when a bind was made,
	 * and only once.
	 */
	private boolean mIsBind = false;

	private static final int SUCCESS = 1111;
	private static final int FINISH_CLOSE = 1112;

	private static final int STOPSPLASH = 0x000;
	private static final long SPLASHTIME = 3000;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syn_data_view);
		// Keeps the window open on outside taps, so only the timer, a device reply or the back key
		// close it.
		setFinishOnTouchOutside(false);

		Log.d(TAG, "--->onCreate()");

		sex = getIntent().getStringExtra("sex");
		String sheight = getIntent().getStringExtra("height");
		// An empty extra falls back to 170; the text is parsed as a float and truncated, so
		// "172.8" gives 172.
		if ("".equals(sheight)) {
			sheight = "170";
		}
		height = (int) Float.parseFloat(sheight);

		String sweight = getIntent().getStringExtra("weight");
		Log.d(TAG, "<<==sweight11:" + sweight);
		// An empty extra falls back to 75, which becomes 7500 after the scaling below.
		if ("".equals(sweight)) {
			sweight = "75";
		}
		// 体重以 0.01kg 为单位
		weight = (int) (Float.parseFloat(sweight) * 100);
		Log.d(TAG, "<<==sweight22:" + sweight);

		String syear = getIntent().getStringExtra("year");
		if ("".equals(syear)) {
			syear = "1988";
		}
		year = Integer.parseInt(syear);

		String smonth = getIntent().getStringExtra("month");
		if ("".equals(smonth)) {
			smonth = "1";
		}
		month = Integer.parseInt(smonth);

		String sday = getIntent().getStringExtra("day");
		if ("".equals(sday)) {
			sday = "1";
		}
		day = Integer.parseInt(sday);

		// A missing extra defaults to 1, meaning kilometres.
		unit = getIntent().getIntExtra("unit", 1);

		// Only logged in sendOrderToDevice; SetDisPlayUnit reads its own time format through
		// AdvancedActivity.
		time_format = (String) ConfigHelper.getSharePref(SynBaseInfoActivity.this, "setting", "time_format_key", ConfigHelper.DATA_STRING);
		initView();
	}

	private void initView() {
		textview_battery = (TextView) findViewById(R.id.textview_battery);
		textview_today_steps = (TextView) findViewById(R.id.textview_today_steps);
		tv_syndata = (TextView) findViewById(R.id.tv_syndata);

		progress_horizontal = (ProgressBar) findViewById(R.id.progress_horizontal);
		// Band address read from preferences before binding, because onServiceConnected connects
		// to it.
		mDeviceAddress = (String) ConfigHelper.getSharePref(SynBaseInfoActivity.this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
		Logger.i(TAG, "mac=" + mDeviceAddress);
		bindLeService();

		// Ensures the first services-discovered broadcast sends the profile packet.
		orderType = 1;

		Log.d(TAG, ">>>>start:" + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
		// 设置定时器
		mHandler.sendEmptyMessageDelayed(FINISH_CLOSE, TIME_PERIOD);
	}

	private static final long TIME_PERIOD = 10 * 1000;

	@Override
	public void onResume() {
		Logger.w(TAG, "onResume()-->");
		super.onResume();
	}

	@Override
	public void onPause() {
		Logger.w(TAG, "onPause()-->");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Logger.w(TAG, "onDestroy()-->");
		// The null check covers a service that never connected or was cleared by
		// onServiceDisconnected.
		if (mIsBind) {
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);

			if (mBluetoothLeService != null)
				mBluetoothLeService.close();
			mBluetoothLeService = null;

			mIsBind = false;
		}
		super.onDestroy();

	}

	/**
	 * The receiver is registered together with the bind so onDestroy can undo both under the
	 * single mIsBind flag.
	 */
	public void bindLeService() {
		mIsBind = true;
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());

	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) { // handle message
			// SUCCESS and STOPSPLASH return RESULT_DATA_LOADED with an empty intent. FINISH_CLOSE
			// finishes with the default result.
			switch (msg.what) {
			case STOPSPLASH:
				Log.d(TAG, "<<===>>STOPSPLASH");
				Intent intent = new Intent();
				SynBaseInfoActivity.this.setResult(RESULT_DATA_LOADED, intent);
				SynBaseInfoActivity.this.finish();
				break;
			case SUCCESS:

				Intent intent1 = new Intent();
				SynBaseInfoActivity.this.setResult(RESULT_DATA_LOADED, intent1);
				SynBaseInfoActivity.this.finish();
				break;
			case FINISH_CLOSE:// 倒计时结束自动关闭
				Log.d(TAG, "<<===>>>>>>>FINISH_CLOSE");
				SynBaseInfoActivity.this.finish();
				break;
			}
		}
	};// end handler

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// Connecting waits for the binder, so mDeviceAddress must already be set by initView,
			// which reads it before calling bindLeService.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			BluetoothLeService.NeedSynTime = false;
			mBluetoothLeService.connect(mDeviceAddress, SynBaseInfoActivity.this, true);
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d(TAG, "<<===>>onServiceDisconnected");
			mBluetoothLeService = null;
		}
	};

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device. This can be a
	// result of read
	// or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// While the background sync service is in auto-sync mode, every broadcast is dropped,
			// so no command is sent and only the timer or back key closes the activity.
			if (SynBlueToothDataService.isInAutoSynMode) {
				Log.d(TAG, "In AutoSynMode.... exit...");
				return;
			}

			Logger.i(TAG, "BroadcastReceiver.action=" + action);

			if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
			} else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.d(TAG, "<<===>>222222222222222222222222");
				Log.d(TAG, "<<===>>蓝牙断开");
				mConnected = false;

			} else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.d(TAG, "<<===>>333");

				Log.d(TAG, "====>>BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED");

				// Starts the exchange; orderType is normally still 1 here.
				sendOrderToDevice(orderType);

			} else if ("cn.l28h.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
				byte[] temp = intent.getByteArrayExtra("cn.l28h.selnorex.pedometer.service.EXTRA_DATA");

				String str = NumberUtils.bytes2HexString(temp);

				Logger.e(TAG, "获取到的数据：" + str);

				parseBytesArray(temp); // 解析返回来的数据
			} else {
				// Any other action also has its EXTRA_DATA parsed, so replies arriving under other
				// actions are still matched.
				byte[] temp = intent.getByteArrayExtra("cn.l28h.selnorex.pedometer.service.EXTRA_DATA");
				String str = NumberUtils.bytes2HexString(temp);

				Logger.e(TAG, "获取到的数据111：" + str);
				parseBytesArray(temp); // 解析返回来的数据
			}
		}
	};

	/**
	 * 解析返回来的数据
	 * 
	 * @param bytes
	 */
	private void parseBytesArray(byte[] bytes) {
		Log.d(TAG, "<<==>>进入解析数据");
		// Replies are six bytes: 6E 01 01, a command id, a status and 8F. Id 0x07 acknowledges the
		// profile and 0x1A the unit, and status 0 means success. For example, 6E 01 01 07 00 8F
		// triggers order 2. Frames matching neither pattern are ignored.
		if (bytes.length == 6 && (bytes[0] == 0x6E) && (bytes[1] == 0x01) && (bytes[2] == 0x01) && (bytes[3] == 0x07)
				&& (bytes[5] == (byte) 0x8F)) {
			
			if (bytes[4] == 0x00) {
				Log.d(TAG, "<<==>>设置个人信息操作成功");
				
				 orderType = 2;
				 sendOrderToDevice(orderType);// 发送设置单位命令
			} else {
				mHandler.sendEmptyMessage(FINISH_CLOSE);
			}
		}

		if (bytes.length == 6 && (bytes[0] == 0x6E) && (bytes[1] == 0x01) && (bytes[2] == 0x01) && (bytes[3] == 0x1A)
				&& (bytes[5] == (byte) 0x8F)) {
			
			if (bytes[4] == 0x00) {
				Log.d(TAG, "<<==>>设置单位操作成功");
				// This is the only path that sets RESULT_DATA_LOADED, so the caller
				// sees a completed sync only after the unit reply.
				mHandler.sendEmptyMessage(SUCCESS);
			} else {
				mHandler.sendEmptyMessage(FINISH_CLOSE);
			}
		}

	}

	/**
	 * 发送个人信息
	 * 
	 * @return
	 */
	private byte[] getSynPerSonData() {
		// Template packet; bytes 3 to 10 are overwritten below, while the header and trailer bytes
		// stay as written.
		byte[] data = { 0x6E, 0x01, 0x07, 0x00, 0x07, (byte) 0xBA, (byte) 0x08, 0x02, (byte) 0xAA, 0x58, 0x1b, (byte) 0x8f };

		try {
			Log.d(TAG, "<<==sex:" + sex);
			Log.d(TAG, "<<==height:" + height);
			Log.d(TAG, "<<==weight:" + weight);
			Log.d(TAG, "<<==year:" + year);
			Log.d(TAG, "<<==month:" + month);
			Log.d(TAG, "<<==day:" + day);

			// "0" gives 0x00; any other value, including null, gives 0x01.
			if ("0".equals(sex)) {
				data[3] = 0x00;
			} else {
				data[3] = 0x01;
			}

			// Out-of-range values are replaced in the fields themselves, so the defaults also
			// apply to any later send. For example, a 15 kg weight (1500) is below 2000 and
			// becomes 7500.
			if (height < 50 || height > 280) {
				height = 170;
			}

			if (weight < 2000 || weight > 40000) {
				weight = 75 * 100;
			}

			// The fallback here is 2014, unlike the 1988 used when the extra is empty in onCreate.
			if (year < 1900) {
				year = 2014;
			}
			if (month < 1 || month > 12) {
				month = 1;
			}
			if (day < 1 || day > 31) {
				day = 1;
			}

			// 年
			data[4] = NumberUtils.intToByteArray(year)[3];
			// Year and weight each take elements 3 and then 2 of the array from intToByteArray, in
			// that byte order.
			data[5] = NumberUtils.intToByteArray(year)[2];
			// 月
			data[6] = (byte) month;
			// 日
			data[7] = (byte) day;
			// 身高
			data[8] = (byte) height;
			// 体重
			data[9] = NumberUtils.intToByteArray(weight)[3];
			data[10] = NumberUtils.intToByteArray(weight)[2];

			Log.d(TAG, NumberUtils.binaryToHexString(data));

		} catch (Exception e) {
			// An exception only logs, and the packet is returned as filled so far.
			Log.d(TAG, "-----------Exception");

		}

		return data;
	}

	/**
	 * 获取蓝牙GattService并发送信息到手环
	 */
	@SuppressLint("InlinedApi")
	private void getGattServiceAndSendData() {
		mGattPedometerService = mBluetoothLeService.getPedometerGattService();

		Logger.i(TAG, "mGattPedometerService=" + mGattPedometerService + " Ch_1=" + mGattPedometerCharacteristic_1 + " Ch_2=" + mGattPedometerCharacteristic_2);

		// 同步数据
		sendOrderToDevice(orderType);

	}

	/**
	 * 发送命令到设备
	 * 
	 * @param orderType
	 *            标识符:1、同步个人信息；2、设置单位
	 */
	private void sendOrderToDevice(int orderType) {
		Log.d(TAG, "<<==time_format:" + time_format);
		Log.d(TAG, "<<==unit:" + unit);
		byte[] data = null;
		// Nothing is sent until the service is bound.
		if (mBluetoothLeService != null) {

			switch (orderType) {
			case 1:
				data = getSynPerSonData();
				break;
			case 2:
				data = SetDisPlayUnit();
				break;
			default:
				break;
			}
			mBluetoothLeService.sendDataToPedometer(data);
			Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(data));
		}

	}

	/**
	 * 设置时间格式和时间单位 时间格式 "12"小时制 "24"小时制 "24_d"24小时制+日期 "12_d" 12小时制+日期
	 * "24_d_b"24小时制+日期+电量 "12_d_b"12小时制+日期+电量
	 * 
	 * @return
	 */
	private byte[] SetDisPlayUnit() {

		// A time format that matches none of the six strings (or is null) leaves 12-hour time, no
		// date and no battery display.
		boolean isKm = true;
		boolean is24H = false;
		boolean isShowDate = false;
		boolean isShowBattery = false;

		// 读取时间格式：是否显示日期，电量，12小时制还是24小时制
		String time_format = AdvancedActivity.getTimeFormat(SynBaseInfoActivity.this);

		// The stored date type is passed through unchanged to the packet builder.
		int dateType = (Integer) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "DATE_TYPE_ITEM_KEY", ConfigHelper.DATA_INT);
		// "12"小时制 "24"小时制 "24_d"24小时制+日期 "12_d" 12小时制+日期 "24_d_b"24小时制+日期+电量 "12_d_b"12小时制+日期+电量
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

		if (unit == 0) {
			isKm = false;
		} else {
			isKm = true;
		}

		byte[] data = AdvancedActivity.getTimeorderBytesWithUnit(SynBaseInfoActivity.this, is24H, isShowDate, isShowBattery, dateType, isKm);

		Log.d(TAG, "now set device Unit : data :" + NumberUtils.binaryToHexString(data));

		return data;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isReturn = true;
		// Back is routed through FINISH_CLOSE, closing without a result; returning true consumes
		// the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "<<=>>KEYCODE_BACK");
			mHandler.sendEmptyMessage(FINISH_CLOSE);
		} else {
			isReturn = super.onKeyDown(keyCode, event);
		}

		return isReturn;
	}

}
