/*
 * Resets the paired band over Bluetooth LE. A confirmed tap checks that Bluetooth exists and is
 * on, then connects through the bound BluetoothLeService to the MAC saved in settings; once the
 * service broadcasts that GATT services were discovered, one command is sent, and the band's
 * reply, arriving as a data broadcast, becomes a success or failure message on the handler. A
 * delayed timeout message tagged with a random code ends the attempt after 30 seconds if no reply
 * was handled. The flags IsSyning, isNeedConnect and isAlreadyReturn plus Randomcode are shared
 * between the click, broadcast and handler paths. Binding and receiver registration happen in
 * every onResume and are undone in onStop.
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
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtilNew;
import apps.utils.Logger;
import apps.utils.NumberUtils;

import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.DBService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;

import com.prilavik.w03.R;

import java.util.Random;

public class ReSetDeviceActivity extends Activity {

	private static final String TAG = "ReSetDeviceActivity";
	/**
	 * Timeout for one reset attempt, in milliseconds (30 000).
	 */
	private static final long MAXSYNTIME = 30 * 1000;
	private BluetoothLeService mBluetoothLeService;
	private String mDeviceAddress;

	private DBService mDbService;
	private static final int REQUEST_ENABLE_BT = 3111;

	private Button btn_reset = null;

	/**
	 * Command selector passed to sendOrderToDevice; only 0x01 builds a command there.
	 */
	private int orderType = 0x00;
		
	private boolean mIsBind = false;
	private boolean mConnected = false;

	private final int RESET_OK = 0x3221;
	private final int RESET_ERROR = 0x3222;
	private final int RESET_TIMEOUT = 0x3223;
	/**
	 * Set true only on a handled success reply and false on error, timeout or a new attempt.
	 */
	private Boolean isRESETSuccess = false;
	/**
	 * True from connect until a reply, timeout or onStop; while true, further taps do not start a
	 * second reset.
	 */
	private Boolean IsSyning = false;
	private RelativeLayout layout_set_up_deveice;
	private TextView top_title_time, top_title_battery;
	private int retValue = 0;
	private Random rand = null;
	/**
	 * Tag of the current attempt, carried in the timeout message's arg1 so a timeout from an
	 * earlier attempt can be told apart.
	 */
	private int Randomcode = 0;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Marks the next services-discovered broadcast as belonging to a reset, so the command is sent
	 * once per attempt and later reconnects do not resend it.
	 */
	private boolean isNeedConnect = false;
	/**
	 * Set once a reply is handled, so the pending timeout for the same attempt does not show a
	 * second, failure dialog.
	 */
	private boolean isAlreadyReturn = false;

	/**
	 * Safe to call when no dialog was ever shown; the dialog object is kept for reuse.
	 */
	private void closeProgressDiag() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();

		}
	}

	private Handler mhander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message is dropped while unbound, so replies or timeouts that arrive after
			// onStop show no dialog.
			if (mIsBind) {
				switch (msg.what) {
				case RESET_OK:

					// On success, the locally stored reminders are cleared as well, and confirming
					// the dialog closes the screen.
					mDbService.deleteRemindNotesTableData();// 删除闹钟表
					isAlreadyReturn = true;
					IsSyning = false;
					isRESETSuccess = true;
					closeProgressDiag();
					DialogUtilNew.displayConfirm(
							ReSetDeviceActivity.this,
							getString(R.string.success),
							getString(R.string.ok), true,
							new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									ReSetDeviceActivity.this.finish();
								}
							});

					break;

				// On failure the screen stays open, so the user can tap reset again.
				case RESET_ERROR:
					isAlreadyReturn = true;
					IsSyning = false;
					isRESETSuccess = false;
					closeProgressDiag();
					DialogUtilNew.displayConfirm(
							ReSetDeviceActivity.this,
							getString(R.string.setting_failed),
							getString(R.string.ok), true, null);
					break;
				case RESET_TIMEOUT:
					// Example: an attempt tagged 4821 is stopped in onStop and a new one is tagged
					// 913; when the old timeout fires, 4821 differs from 913 and it is ignored. A
					// matching timeout is also ignored if a reply was already handled.
					if (msg.arg1 == Randomcode
							&& isAlreadyReturn != true) {
						IsSyning = false;
						isRESETSuccess = false;
						closeProgressDiag();
						DialogUtilNew.displayConfirm(
								ReSetDeviceActivity.this,
								getString(R.string.setting_failed),
								getString(R.string.ok), true, null);

					}
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	public void onStop() {
		// Undoes bindLeService only when it ran, since onResume binds again each time. A reset
		// in progress ends here with its link, so the next tap can start one again.
		if (mIsBind) {
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);

			if (mBluetoothLeService != null) {
				mBluetoothLeService.close();
			}
			mBluetoothLeService = null;
			mIsBind = false;
			IsSyning = false;
			closeProgressDiag();
		}
		super.onStop();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_device_view);
		initView();
		// One generator per activity instance supplies the attempt tags.
		rand = new Random(25);
		// 从设置内获取最后一次绑定的MAC地址
		mDeviceAddress = (String) ConfigHelper.getSharePref(
				ReSetDeviceActivity.this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);

	}

	/* 显示进度对话框 */
	private void ShowProgressDiag() {
		// The dialog is created once and shown again on later attempts; it can be cancelled with
		// Back but not by touching outside.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(ReSetDeviceActivity.this,
					null, getString(R.string.syndata), true, true);
		} else {
			mProgressDialog.show();
		}
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	private void ReSetDevice() {

		// A tap during a running attempt does nothing, so no second connect or timeout is queued.
		if (IsSyning != true) {
			ShowProgressDiag();// 显示进度指示器

			if (mBluetoothLeService != null) {
				isRESETSuccess = false;
				isNeedConnect = true;
				isAlreadyReturn = false;
				// 从设置内获取最后一次绑定的MAC地址
				mDeviceAddress = (String) ConfigHelper.getSharePref(
						ReSetDeviceActivity.this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
				mBluetoothLeService.connect(mDeviceAddress,
						ReSetDeviceActivity.this, true);
				IsSyning = true;
				// 生成同步代码
				Randomcode = rand.nextInt(10000);
			}

			// 超时处理
			Message msg = Message.obtain();
			msg.arg1 = Randomcode;
			msg.what = RESET_TIMEOUT;
			// The timeout is queued with the tag drawn above; a reply handled before it fires sets
			// isAlreadyReturn so it shows nothing.
			mhander.sendMessageDelayed(msg, MAXSYNTIME);
		}
	}

	private void initView() {
		// 初始化文本
		TextView tv_top_title = (TextView) findViewById(R.id.title);
		tv_top_title.setText(R.string.setting_reset_skmei);

		btn_reset = (Button) findViewById(R.id.bt_rest);
		top_title_time = (TextView) findViewById(R.id.top_title_time);
		top_title_battery = (TextView) findViewById(R.id.top_title_battery);
		btn_reset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				DialogUtilNew.displayQuestion(ReSetDeviceActivity.this,
						getString(R.string.reset_hint),
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Three outcomes: no adapter shows a toast, a disabled adapter
								// asks the user to enable it and continues in onActivityResult,
								// and an enabled one starts the reset at once.
								final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
								BluetoothAdapter mBluetoothAdapter = bluetoothManager
										.getAdapter();
								if (mBluetoothAdapter == null) {

									Toast.makeText(ReSetDeviceActivity.this,
											R.string.error_bluetooth_not_supported,
											Toast.LENGTH_SHORT).show();
								} else if (!mBluetoothAdapter.isEnabled()) {
									Intent enableBtIntent = new Intent(
											BluetoothAdapter.ACTION_REQUEST_ENABLE);
									startActivityForResult(enableBtIntent,
											REQUEST_ENABLE_BT);
								} else {
									ReSetDevice();
								}
							}
						}, null);

			}
		});

		// Created with the views; the success branch of the handler uses it to clear reminders.
		mDbService = new DBService(this);

	}

	@Override
	protected void onResume() {
		super.onResume();

		bindLeService();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void btn_return_clicked(View view) {
		this.finish();
	}

	@Override
	public void onDestroy() {
		Logger.w(TAG, "onDestroy()-->");
		super.onDestroy();
	}

	/**
	 * Only the enable-Bluetooth request matters here: cancelling shows a toast and no reset,
	 * accepting starts the reset.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT
				&& resultCode == Activity.RESULT_CANCELED) {
			Toast.makeText(ReSetDeviceActivity.this,
					R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
		} else {

			if (requestCode == REQUEST_ENABLE_BT
					&& resultCode == Activity.RESULT_OK) {
				ReSetDevice();
			}
			super.onActivityResult(requestCode, resultCode, data);

		}
	}

	public void bindLeService() {
		// Set before binding so onStop knows to unbind and unregister; since onResume calls this
		// every time, onStop must undo it every time.
		mIsBind = true;
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		// The GATT receiver is registered only while bound, matching the unregister in onStop.
		registerReceiver(mGattUpdateReceiver,
				BluetoothLeService.makeGattUpdateIntentFilter());
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// Until this runs, mBluetoothLeService is null and ReSetDevice shows the dialog
			// without connecting.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	/**
	 * Connect and disconnect broadcasts only update mConnected; services-discovered may send the
	 * reset command, and data broadcasts are parsed as a possible reply.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				Log.d(TAG, "Connected......................");
				mConnected = true;
			} else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				Log.d(TAG, "DisConnected......................");
				mConnected = false;
			} else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				// While automatic syncing is active, the discovery is not acted on here and
				// isNeedConnect stays true.
				if (SynBlueToothDataService.isInAutoSynMode == false) {
					Log.d(TAG, "DISCOVERD......................");
					if (isNeedConnect) {
						// 成功连接把同步开关改变
						isNeedConnect = false;
						retValue = 0; // 数值重新生成
						orderType = 0x01;
						sendOrderToDevice(orderType);

					}
				}
			} else if ("cn.l28h.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
				byte[] bytes = intent.getByteArrayExtra("cn.l28h.selnorex.pedometer.service.EXTRA_DATA");
				Logger.e(TAG,"获取到的数据2："+NumberUtils.bytes2HexString(bytes));
				// 解析设备返回的数据
				parseBytesArray(bytes);
			}
		}
	};

	/**
	 * Any data while automatic syncing is running first stops that service and clears its flag, so
	 * it does not compete with the reset. Only a 6-byte frame with the expected values at indexes
	 * 0, 2 and 3 counts as the reply; byte 4 equal to zero means success, anything else failure,
	 * each posted after one second. Other frames are ignored and leave the attempt to the timeout.
	 */
	private void parseBytesArray(byte[] bytes) {
		if(SynBlueToothDataService.isInAutoSynMode){
			//停止自动同步
			Intent synIntent = new Intent(getApplicationContext(),SynBlueToothDataService.class);
			stopService(synIntent);
			SynBlueToothDataService.isInAutoSynMode = false;
		}				
		
		if(bytes.length==6 && bytes[0] == 0x6E && bytes[2] == 0x01 && bytes[3] == 0xA){
			if(bytes[4] == 0x00){
				mhander.sendEmptyMessageDelayed(RESET_OK, 1000);
			}
			else{
				mhander.sendEmptyMessageDelayed(RESET_ERROR, 1000);
			}
				
		}
	}

	/*
	 * 发送命令与设备交互 参数 －－orderType 命令类型
	 */
	private void sendOrderToDevice(int orderType) {
		// Nothing is sent while the service is unbound; order type 0x01 maps to a fixed five-byte
		// command.
		if (mBluetoothLeService != null) {
			Logger.i(TAG, "b================b>>>orderType:" + orderType);
			byte[] bytes = null;
			switch (orderType) {
			case 0x01:
				bytes = new byte[]{0x6E,0x01,0x0a,0x01,(byte)0x8F};
				break;
			default:
				break;
			}
			mBluetoothLeService.sendDataToPedometer(bytes);
			Logger.w(TAG, "要发送的命令是="+NumberUtils.bytes2HexString(bytes));
		}
	}

}
