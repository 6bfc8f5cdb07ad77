/*
 * Device settings screen that talks to the pedometer through BluetoothLeService. onCreate binds
 * the service and registers a receiver for its GATT broadcasts; once the binding connects, a
 * firmware-info request frame goes out. The receiver passes notification bytes to parseBytesArray,
 * which stores version, device name and battery values in the "setting" preferences and can
 * trigger further frames. The rows share one click listener that opens other screens, asks for
 * firmware info, or writes a 20-character watch ID. showInfo switches between the main list
 * (sv_main) and the info page (sv_watchid), and onDestroy undoes the binding and registration only
 * while mIsBind is set.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;

import cn.selnorex.pedometer.service.BluetoothLeService;

import com.prilavik.w03.R;

import no.nordicsemi.android.nrftoolbox.dfu.DfuActivity;

public class SetUpDeviceActivity1 extends Activity {

	private static final String TAG = "SetUpDeviceActivity1";
	TextView title;
	private RelativeLayout layout_addnew;
	private RelativeLayout layout_remove;
	private RelativeLayout layout_debug;
	private RelativeLayout layout_writeWatchID;
	private RelativeLayout layout_set_up_deveice;
	private Button btn_bind = null;
	private Button btn_unbind = null;
	private ScrollView sv_main;
	private ScrollView sv_watchid;
	private TextView tv_watchid;
	private TextView tv_fwversion;
	private TextView tv_update;
	private RelativeLayout mFirmwareVersionRl;

	private TextView top_title_time;
	private TextView top_title_battery;

	/**
	 * Chooses the frame sendOrderToDevice builds: 0 for the watch-ID write, 1 for the frame sent
	 * after a device-name reply whose byte 4 is zero.
	 */
	private int orderType = 0;

	private Handler mHandler;

	private static final int CHANGEID_OK = 0x87639;
	private static final int CHANGEID_FAIL = 0x87640;
	private static final int FIRMWARE_VERSION_OK = 0x8899;
	// unbind
	private static final int UnbindingSuccess = 0x12D4;
	private static final int UnbindingFail = 0x12D5;
	private static final int NetWorkError = 0x12D6;

	private HttpUtil mHttpUtil = null;

	AlertDialog.Builder builder = null;

	private boolean needRespond = false;
	private BluetoothLeService mBluetoothLeService;
	/**
	 * Filled from the dialog input just before sendOrderToDevice(0) builds the change-ID frame
	 * from it; it starts as "", not null.
	 */
	private String sWatchID = "";
	private String mFirmwareVersion = "0.0";
	private String mFirmwareServerVer = "0.0";
	private String mMajorVer = "0";
	private String mMinorVer = "0";

	private String mDeviceAddress;
	private String mDeviceName;
	private boolean mConnected = false;
	private boolean mIsBind = false;
	private BluetoothGattCharacteristic mGattPedometerCharacteristic_1, mGattPedometerCharacteristic_2;

	private BluetoothGattService mGattPedometerService;
	private int mFirmType = -1;

	/**
	 * Code to manage Service lifecycle.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The service field is only non-null after this callback, so the first firmware
			// request is sent here rather than in onCreate; sendFirmwareInfo uses the field
			// without a null check.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			mFirmType = 1;
			sendFirmwareInfo(mFirmType);
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// sendOrderToDevice and its delayed runnable check this field, so they stop sending
			// once it is cleared.
			mBluetoothLeService = null;
			Log.i(TAG, "DISCONNECT...");
		}
	};

	/**
	 * receive data.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only the data-available branch does any work; the other actions are just logged.
			if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				Log.d(TAG, "Connected......................");
			} else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.d(TAG, "DisConnected......................");
			} else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.d(TAG, "DISCOVERD......................");
				Log.d(TAG, "mGattUpdateReceiver: orderType=" + orderType);
			} else if ("cn.l28h.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
				byte[] bytes = intent.getByteArrayExtra("cn.l28h.selnorex.pedometer.service.EXTRA_DATA");
				Log.d(TAG, "mGattUpdateReceiver：bytes=" + NumberUtils.bytes2HexString(bytes));
				parseBytesArray(bytes);
			}
		}
	};

	/**
	 * Shared between sendOrderToDevice and its delayed runnable, which reads the field when it
	 * runs 200 ms later; a second call inside that window makes both runnables send the newer
	 * frame.
	 */
	byte[] bytes = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_up_device_view1);
		initView();
		bindLeService();

		// Built after bindLeService, but onServiceConnected and the receiver are delivered on the
		// main thread after onCreate returns, so the handler exists before parseBytesArray posts
		// to it.
		mHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				}
				super.handleMessage(msg);
			}
		};
	}

	public void onOta(View v) {
	}

	public void onFirmware(View v) {
		Log.d(TAG, "onFirmware");
		byte[] verBytes = {};
		mBluetoothLeService.sendDataToPedometer(verBytes);
	}

	/**
	 * mIsBind is set first so onDestroy knows to unbind the service and unregister the receiver.
	 */
	public void bindLeService() {
		mIsBind = true;
		Log.d(TAG, "bind le Service");
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
	}

	/**
	 * The checks below are independent, so one frame can match more than one of them. The first is
	 * the 6-byte reply to a change-ID write, where byte 4 being zero means success.
	 */
	private void parseBytesArray(byte[] bytes) {
		if (bytes.length == 6 && bytes[0] == (byte) 0x6e && bytes[2] == 0X1 && bytes[3] == (byte) 0xf9) {
			Message.obtain();
			if (bytes[4] == 0X0) {
				mHandler.sendEmptyMessage(CHANGEID_OK);
			} else {
				mHandler.sendEmptyMessage(CHANGEID_FAIL);
			}
		}

		// The hex string has two characters per byte, so a length of 12 means a 6-byte frame, and
		// substring (6,8) and (8,10) are bytes 3 and 4.
		String resultData = NumberUtils.bytes2HexString(bytes);
		if (resultData.length() == 12 && resultData.substring(0, 6).equalsIgnoreCase("")
				&& resultData.substring(10, resultData.length()).equalsIgnoreCase("")) {
			mMajorVer = resultData.substring(6, 8);
			mMinorVer = resultData.substring(8, 10);
			// The hex pairs are parsed as decimal: bytes 0x01 and 0x10 give major 1 and minor 10
			// and the stored string "01.10". A pair that contains a hex letter makes parseInt
			// throw NumberFormatException.
			int majorVer = Integer.parseInt(mMajorVer);
			int minorVer = Integer.parseInt(mMinorVer);
			ConfigHelper.setSharePref(this, "setting", "CURRENT_VER_MAJOR_ITEM", majorVer);
			ConfigHelper.setSharePref(this, "setting", "CURRENT_VER_MINOR_ITEM", minorVer);
			mFirmwareVersion = mMajorVer + "." + mMinorVer;
			ConfigHelper.setSharePref(this, "setting", "CURRENT_VER_FIRMWARE_ITEM", mFirmwareVersion);
			mHandler.sendEmptyMessage(FIRMWARE_VERSION_OK);
			// After a version reply, the type-0 request (byte 3 = 0x0) follows. The sleep then
			// blocks the thread running onReceive, which is the main thread for a receiver
			// registered without a handler.
			mFirmType = 0;
			sendFirmwareInfo(mFirmType);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		if (resultData.length() == 12 && resultData.substring(0, 8).equalsIgnoreCase("")
				&& resultData.substring(10, resultData.length()).equalsIgnoreCase("")) {
			// Keeps a single hex character, index 7, which is the low nibble of byte 3.
			mDeviceName = "" + resultData.substring(7, 8);
			ConfigHelper.setSharePref(this, "setting", "DEVICE_NAME_FIRMWARE_ITEM_KEY", mDeviceName);
			if (bytes[4] == 0) {
				orderType = 1;
				sendOrderToDevice(orderType);
			}
		}

		// {0x6e,0x1,0x0,batteryLevel,(byte) 0x8f}
		if (bytes.length == 5 && bytes[0] == (byte) 0x6e && bytes[1] == 0X1 && bytes[2] == 0X0 && bytes[4] == (byte) 0x8f) {
			// The byte's hex text is read back as decimal, so 0x20 gives 20 and 0x15 gives 15. A
			// negative byte or one whose hex contains a letter makes valueOf throw
			// NumberFormatException.
			int battery = Integer.valueOf(Integer.toHexString(bytes[3]));
			String batteryPercent;
			// 20 maps to full, values above 20 map to "0.00%", and lower values are computed. The
			// percent string is only logged.
			if (battery == 20) {
				batteryPercent = "100.00%";

			} else if (battery < 20) {
				batteryPercent = String.format("", (battery - 1) / 6.0 * 100) + "%";
			} else {
				batteryPercent = "0.00%";
			}

			Log.d(TAG, "parseBytesArray: battery=" + battery + ", batteryPercent=" + batteryPercent);

			// The raw battery number is stored, not the percentage.
			ConfigHelper.setSharePref(this, "setting", "BATTERY_ITEM_KEY", battery);
		}

	}

	/**
	 * Builds the 5-byte frame 0x6e 0x01 0x02 X 0x8f, where X is 0x3 for type 1 and 0x0 for type 0;
	 * any other type leaves X at 0. Callers are onServiceConnected, the version reply and the
	 * debug row.
	 */
	private void sendFirmwareInfo(int firmType) {
		Log.d(TAG, "sendFirmwareInfo");
		byte[] verBytes = new byte[5];
		verBytes[0] = (byte) 0x6e;
		verBytes[1] = (byte) 0x1;
		verBytes[2] = (byte) 0x2;
		switch (firmType) {
		case 0:
			verBytes[3] = (byte) 0x0;
			break;
		case 1:
			verBytes[3] = (byte) 0x3;
			break;
		default:
			break;
		}

		verBytes[4] = (byte) 0x8f;
		mBluetoothLeService.sendDataToPedometer(verBytes);
	}

	/**
	 * Nothing happens while the service is unbound. For an unknown orderType the frame from the
	 * previous call is sent again. The log runs at once, before the delayed send.
	 */
	private void sendOrderToDevice(int orderType) {
		if (mBluetoothLeService != null) {
			switch (orderType) {
			case 0:
				bytes = getChangeIDBytes(sWatchID);
				break;
			case 1:
				bytes = new byte[] {};
				break;
			default:
				break;
			}
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Checked again because the service can disconnect during the 200 ms delay.
					if (mBluetoothLeService != null) {
						mBluetoothLeService.sendDataToPedometer(bytes);
					}
				}
			}, 200);
			Log.d(TAG, "sendOrderToDevice: send: bytes=" + NumberUtils.bytes2HexString(bytes));
		}
	}

	/**
	 * Returns null for a null ID. The ID goes in through getBytes with the default charset and is
	 * cut to 20 bytes; a shorter ID leaves the rest of its field as zeros.
	 */
	private byte[] getChangeIDBytes(String sid) {
		if (sid == null) {
			return null;
		}
		byte[] bytes = new byte[29];
		// 6-byte header, up to 20 bytes of watch ID, 3-byte trailer
		System.arraycopy(new byte[] {}, 0, bytes, 0, 6);
		System.arraycopy(new byte[] {}, 0, bytes, 26, 3);
		System.arraycopy(sid.getBytes(), 0, bytes, 6, sid.getBytes().length > 20 ? 20 : sid.getBytes().length);

		return bytes;
	}

	/**
	 * Shared by every clickable row set up in initView; it dispatches on the clicked view's id.
	 */
	private View.OnClickListener rowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layout_setup_new:
				PublicData.selectDeviceName = "";
				Intent intent = new Intent(SetUpDeviceActivity1.this, SetUpDeviceActivity.class);

				String pedometerMac = (String) ConfigHelper.getSharePref(SetUpDeviceActivity1.this, "setting",
						PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);

				// A stored bind ID leads to SetUpDeviceActivity, and none leads to TurnOnZefit;
				// both branches replace the intent built above.
				if (pedometerMac != null && !"".equals(pedometerMac)) {
					intent = new Intent(SetUpDeviceActivity1.this, SetUpDeviceActivity.class);
				} else {
					intent = new Intent(SetUpDeviceActivity1.this, TurnOnZefit.class);
				}

				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				break;
			case R.id.layout_remove:
				Intent removeIntent = new Intent(SetUpDeviceActivity1.this, SetUpDeviceActivity.class);
				startActivity(removeIntent);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				break;
			case R.id.layout_debug:
				// The reply comes back asynchronously, so showInfo shows values saved by earlier
				// replies, not by this request.
				mFirmType = 1;
				sendFirmwareInfo(mFirmType);
				showInfo(1);
				break;
			case R.id.layout_changeID:
				final EditText inputServer = new EditText(SetUpDeviceActivity1.this);
				inputServer.setText("");
				AlertDialog.Builder builder = new AlertDialog.Builder(SetUpDeviceActivity1.this);
				builder.setTitle("ReWrite Device WatchID").setIcon(android.R.drawable.ic_dialog_info).setView(inputServer)
						.setNegativeButton(getString(R.string.cancel), null);
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Requires 20 characters that also encode to 20 bytes, so characters that
						// encode to more than one byte are rejected; an accepted ID fills the
						// frame's ID field exactly.
						if (inputServer.getText().length() == 20 && inputServer.getText().toString().getBytes().length == 20) {
							if (mBluetoothLeService != null) {
								sWatchID = inputServer.getText().toString();
								if (BluetoothLeService.isConnected) {
									orderType = 0;
									sendOrderToDevice(orderType);
								} else {
									// When not connected, this branch only starts a connection to
									// the saved MAC; the ID stays in sWatchID, but no write is
									// sent here.
									String mac = (String) ConfigHelper.getSharePref(SetUpDeviceActivity1.this, "setting",
											"MAC_KEY", ConfigHelper.DATA_STRING);
									mBluetoothLeService.connect(mac, SetUpDeviceActivity1.this, true);
								}
							}
						} else {
							Toast.makeText(SetUpDeviceActivity1.this, "WatchID Length must be 20!", Toast.LENGTH_LONG).show();
						}

					}
				});
				builder.show();
				break;
			case R.id.tv_update:
				// prepareUpdate runs before DfuActivity starts; the service field is not checked
				// for null here.
				mBluetoothLeService.prepareUpdate();
				Intent dfuIntent = new Intent(SetUpDeviceActivity1.this, DfuActivity.class);
				startActivity(dfuIntent);
				break;
			default:
				break;
			}
		}

	};

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.device_searching);
		layout_addnew = (RelativeLayout) findViewById(R.id.layout_setup_new);
		// tv_bind is declared further down, next to onResume, which updates its text.
		tv_bind = (TextView) findViewById(R.id.tv_bind);
		layout_remove = (RelativeLayout) findViewById(R.id.layout_remove);
		layout_debug = (RelativeLayout) findViewById(R.id.layout_debug);
		layout_writeWatchID = (RelativeLayout) findViewById(R.id.layout_changeID);
		sv_main = (ScrollView) findViewById(R.id.sv_main);
		sv_watchid = (ScrollView) findViewById(R.id.sv_idinfo);
		tv_watchid = (TextView) findViewById(R.id.tv_imi_id);
		tv_fwversion = (TextView) findViewById(R.id.tv_fireware_ver);
		tv_update = (TextView) findViewById(R.id.tv_update);
		layout_addnew.setOnClickListener(rowClickListener);
		layout_remove.setOnClickListener(rowClickListener);
		layout_debug.setOnClickListener(rowClickListener);
		layout_writeWatchID.setOnClickListener(rowClickListener);
		tv_update.setOnClickListener(rowClickListener);
		showInfo(0);
		// The update link stays at its layout visibility unless the bound device type saved in
		// preferences is "SWIPE".
		if(((String) ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING)).equals("SWIPE")){
			tv_update.setVisibility(View.VISIBLE);
		}
		mFirmwareVersionRl = (RelativeLayout)findViewById(R.id.rl_firmware_version);
		mFirmwareVersionRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentDfu = new Intent(SetUpDeviceActivity1.this, DfuActivity.class);
				startActivity(intentDfu);
			}
		});
	}

	/**
	 * Page 0 shows the main list; any other value builds the info page from saved preferences.
	 */
	private void showInfo(int page) {
		if (page == 0) {
			title.setText(R.string.device_searching);
			sv_watchid.setVisibility(View.GONE);
			sv_main.setVisibility(View.VISIBLE);
		} else {
			title.setText(R.string.deviceinfo);
			String watchId = (String) ConfigHelper.getSharePref(this, "setting", PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);
			// Only a 20-character stored ID is shown; anything else shows an empty label.
			if (watchId.length() == 20) {
				tv_watchid.setText(watchId);
			} else {
				tv_watchid.setText("");
			}
			int majorVer = (Integer)ConfigHelper.getSharePref(this, "setting", "CURRENT_VER_MAJOR_ITEM", ConfigHelper.DATA_INT);
			int minorVer = (Integer)ConfigHelper.getSharePref(this, "setting", "CURRENT_VER_MINOR_ITEM", ConfigHelper.DATA_INT);
			if(majorVer <= 0 && minorVer <= 0){
				mFirmwareVersion = "0.0";
			}else{
				// Major 1 and minor 5 give "1.05"; when both are zero or negative, "0.0" is used.
				mFirmwareVersion = String.format("%d.%02d", majorVer, minorVer);
			}
			
			mFirmwareServerVer = (String) ConfigHelper.getSharePref(this, "setting", "FIRMWARE_SERVER_VER_ITEM_KEY", ConfigHelper.DATA_STRING);
			if(mFirmwareServerVer == null || mFirmwareServerVer.equals("")){
				mFirmwareServerVer = "0.0";
			}
			// Shows the larger of the device and server versions as doubles. Device "1.05" against
			// server "1.1" shows 1.1, and String.valueOf drops trailing zeros, so "1.10" shows as
			// 1.1.
			double firmwareVer = Double.parseDouble(mFirmwareVersion);
			double serverVer = Double.parseDouble(mFirmwareServerVer);
			String shownVersion;
			if(firmwareVer >= serverVer){
				shownVersion = String.valueOf(firmwareVer);
			}else{
				shownVersion = String.valueOf(serverVer);
			}
			tv_fwversion.setText(shownVersion);
			sv_main.setVisibility(View.GONE);
			sv_watchid.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always closes the screen, even on the info page; the on-screen return button goes
		// back to the list first.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A "REG" result from the launching intent, or no current binding, shows the bind button;
	 * otherwise the unbind button is shown.
	 */
	private void testBinding() {
		String rslt = "";
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			rslt = bundle.getString("result");
		}
		Log.d(TAG, "=========BindingPedometer flag:" + PublicData.BindingPedometer);
		Log.d(TAG, "=========result flag:" + rslt);
		if ("REG".equals(rslt)) {
			btn_unbind.setVisibility(View.GONE);
			btn_bind.setVisibility(View.VISIBLE);

		} else if (!PublicData.BindingPedometer) {
			btn_unbind.setVisibility(View.GONE);
			btn_bind.setVisibility(View.VISIBLE);
		} else {
			btn_unbind.setVisibility(View.VISIBLE);
			btn_bind.setVisibility(View.GONE);
		}
	}
	private TextView tv_bind;
	@Override
	protected void onResume() {
		// The label is refreshed on every resume, so it reflects a pairing change made on another
		// screen.
		if(PublicData.isBindingPedometer(this, false)){
			tv_bind.setText(R.string.binding_unpair);
		}else{
			tv_bind.setText(R.string.binddevice);
		}
		super.onResume();
		
	}

    @Override
    protected void onPause() {
        super.onPause();
    }
    
	public void btn_return_clicked(View view) {
		// On the info page, sv_main is GONE, so return goes back to the list instead of closing
		// the screen.
		if (sv_main.getVisibility() == View.GONE) {
			showInfo(0);
		} else {
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
	}

	@Override
	public void onDestroy() {
		Logger.w(TAG, "onDestroy()-->");
		// Runs only while bound, so unbind and unregister happen once, matching bindLeService;
		// close() is called before the reference is dropped.
		if (mIsBind) {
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
}
