/*
 * Lets the user choose one of three call-alert modes, ids 0, 1 and 2, and pushes the choice first
 * to the Bluetooth device and then to a server before storing it. onCreate binds
 * BluetoothLeService and registers a broadcast receiver, and tapping a row only changes
 * mCallTypeId and the tick marks. Saving sends a five-byte command, and the device's six-byte
 * reply comes back through the receiver and parseBytesArray. An accepted reply starts a worker
 * thread that posts the setting over HTTP. Each outcome reaches the main-thread handler as a
 * message, which either writes the id and label to the "setting" preferences or reloads the stored
 * id and reverts the ticks.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtilNew;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;

import cn.selnorex.pedometer.Contact.ConstantURL;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;

import com.prilavik.w03.R;

/**
 * 来电通知
 */

public class SetCallNotificationActivity extends Activity implements View.OnClickListener {

	public static final String TAG = "SetCallNotification";

	/**
	 * Evaluates to (60 * 5) * 60 = 18000.
	 */
	private static final long MAXSYNTIME = (60 * 5) * 60;

	/**
	 * Set by mServiceConnection once binding completes and cleared on disconnect or destroy; every
	 * send path checks it for null, so taps made before the bind finishes send nothing.
	 */
	private BluetoothLeService mBluetoothLeService;

	private RelativeLayout mFlashRl;
	private RelativeLayout mVibrateRl;
	private RelativeLayout mCloseRemindRl;

	private ImageView mFlashIv;
	private ImageView mVibrateIv;
	private ImageView mCloseRemindIv;
	private ImageButton mLeftIb;

	private TextView mFlashTv;
	private TextView mVibrateTv;
	private TextView mCloseRemindTv;
	private TextView tv_save;

    /**
     * Current choice: 0 turns call alerts off, 1 lights the screen, 2 vibrates. Row taps change it
     * at once, but it is written to preferences only after both the device and the server accept
     * it.
     */
    private int mCallTypeId = 0;
	/**
	 * Set before bindService is called and cleared in onDestroy; the handler ignores every message
	 * while it is false.
	 */
	private boolean mIsBind = false;

	private String mDeviceAddress;
	private String deviceType;
	//是否点击了保存
	private boolean mIsSaved;

	private Handler mhander = null;
	/**
	 * Message codes for mhander: FAIL comes from a device rejection, TIMEOUT from a disconnect
	 * during a save or a failed server step, OK from a successful server step.
	 */
	final int SynNotiSW_FAIL = 0x3225;
	final int SynNotiSW_TIMEOUT = 0x3226;
    final int SynNotiSW_OK = 0x3227;
	private HttpUtil httpUtil = null;
	private ProgressDialog mProgressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_call_notification);

		httpUtil = new HttpUtil(PublicData.appContext2);

        findView();
		init();
		// Binding is asynchronous, so mBluetoothLeService stays null until onServiceConnected
		// runs.
		bindLeService();

		// Created on the main thread, so handleMessage runs there even when the message is posted
		// from the HTTP worker thread, which lets it touch views and dialogs.
		mhander = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (mIsBind) {
					switch (msg.what) {
						case SynNotiSW_FAIL:
                            mIsSaved = false;
							// The unsaved choice is dropped by reloading the last stored id, and
							// the ticks are redrawn to match it.
							mCallTypeId = (Integer) ConfigHelper.getSharePref(SetCallNotificationActivity.this, "setting", "call_type_id_key", ConfigHelper.DATA_INT);
							closeProgressDiag();
                            updateCallTypeChoice();
                            DialogUtilNew.displayConfirm(SetCallNotificationActivity.this, getString(R.string.setting_failed), getString(R.string.ok), true, null);
                            break;
						case SynNotiSW_TIMEOUT:
							// Reverts the same way as a device rejection, but leaves mIsSaved as
							// it is.
							mCallTypeId = (Integer) ConfigHelper.getSharePref(SetCallNotificationActivity.this, "setting", "call_type_id_key", ConfigHelper.DATA_INT);
							closeProgressDiag();
                            updateCallTypeChoice();
                            DialogUtilNew.displayConfirm(SetCallNotificationActivity.this, getString(R.string.setting_failed), getString(R.string.ok), true, null);
							break;
                        case SynNotiSW_OK:
                            mIsSaved = false;
                            closeProgressDiag();
                            // Stores both the id and the text of the chosen row; for example id 2
                            // writes 2 under call_type_id_key and the text of mVibrateTv under
                            // call_type_key.
                            switch (mCallTypeId) {
                                case 0://关闭提醒
                                    String closeLabel = mCloseRemindTv.getText().toString();
                                    ConfigHelper.setSharePref(SetCallNotificationActivity.this, "setting", "call_type_id_key", 0);
                                    ConfigHelper.setSharePref(SetCallNotificationActivity.this, "setting", "call_type_key", closeLabel);
                                    break;
                                case 1://点亮屏幕
                                    String flashLabel = mFlashTv.getText().toString();
                                    ConfigHelper.setSharePref(SetCallNotificationActivity.this, "setting", "call_type_id_key", 1);
                                    ConfigHelper.setSharePref(SetCallNotificationActivity.this, "setting", "call_type_key", flashLabel);
                                    break;
                                case 2://震动提醒
                                    String vibrateLabel = mVibrateTv.getText().toString();
                                    ConfigHelper.setSharePref(SetCallNotificationActivity.this, "setting", "call_type_id_key", 2);
                                    ConfigHelper.setSharePref(SetCallNotificationActivity.this, "setting", "call_type_key", vibrateLabel);

                                    break;
                                default:
                                    break;
                            }
                            updateCallTypeChoice();
                            DialogUtilNew.displayConfirm(SetCallNotificationActivity.this, getString(R.string.success), getString(R.string.ok), true, null);
                            break;
					}
				}
			}
		};

		// Read once here; onClick rereads it before each reconnect, so a MAC changed since then is
		// still used.
		mDeviceAddress = (String) ConfigHelper.getSharePref(SetCallNotificationActivity.this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);

		mFlashRl.setOnClickListener(this);
		mVibrateRl.setOnClickListener(this);
		mCloseRemindRl.setOnClickListener(this);
		tv_save.setOnClickListener(this);
	}

	/**
	 * Shows the tick only on the row matching mCallTypeId; an id outside 0..2 leaves the
	 * visibilities as they were.
	 */
	private void updateCallTypeChoice(){
		switch (mCallTypeId){
			case 0:
				mCloseRemindIv.setVisibility(View.VISIBLE);
				mFlashIv.setVisibility(View.GONE);
				mVibrateIv.setVisibility(View.GONE);
				break;
			case 1:
				mCloseRemindIv.setVisibility(View.GONE);
				mFlashIv.setVisibility(View.VISIBLE);
				mVibrateIv.setVisibility(View.GONE);
				break;
			case 2:
				mCloseRemindIv.setVisibility(View.GONE);
				mFlashIv.setVisibility(View.GONE);
				mVibrateIv.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}

	/**
	 * Must run before init, which sets visibility on these views; also wires the back button to
	 * this activity's onClick.
	 */
	private void findView() {
		mFlashRl = (RelativeLayout) findViewById(R.id.rl_flash);
		mVibrateRl = (RelativeLayout) findViewById(R.id.rl_vibrate);
		mCloseRemindRl = (RelativeLayout) findViewById(R.id.rl_close_remind);

		mFlashIv = (ImageView) findViewById(R.id.iv_flash);
		mVibrateIv = (ImageView) findViewById(R.id.iv_vibrate);
		mCloseRemindIv = (ImageView) findViewById(R.id.iv_close_remind);
		mLeftIb = (ImageButton) findViewById(R.id.btn_ib_left);
		mLeftIb.setOnClickListener(this);
		mFlashTv = (TextView) findViewById(R.id.tv_flash);
		mVibrateTv = (TextView) findViewById(R.id.tv_vibrate);
		mCloseRemindTv = (TextView) findViewById(R.id.tv_close_remind);
		tv_save = (TextView) findViewById(R.id.tv_save);
	}

	/**
	 * Loads the device type and the stored choice; unlike updateCallTypeChoice, any stored id
	 * outside 0..2 falls to the last branch and shows the close-alert tick.
	 */
	private void init() {
		mIsSaved = false;
		deviceType = (String) ConfigHelper.getSharePref(SetCallNotificationActivity.this, "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);
		mCallTypeId = (Integer) ConfigHelper.getSharePref(SetCallNotificationActivity.this, "setting", "call_type_id_key", ConfigHelper.DATA_INT);

		if (mCallTypeId == 0) {
			mCloseRemindIv.setVisibility(View.VISIBLE);
			mFlashIv.setVisibility(View.GONE);
			mVibrateIv.setVisibility(View.GONE);
		} else if (mCallTypeId == 1) {
			mCloseRemindIv.setVisibility(View.GONE);
			mFlashIv.setVisibility(View.VISIBLE);
			mVibrateIv.setVisibility(View.GONE);
		} else if (mCallTypeId == 2) {
			mCloseRemindIv.setVisibility(View.GONE);
			mFlashIv.setVisibility(View.GONE);
			mVibrateIv.setVisibility(View.VISIBLE);
		} else {
			mCloseRemindIv.setVisibility(View.VISIBLE);
			mFlashIv.setVisibility(View.GONE);
			mVibrateIv.setVisibility(View.GONE);
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_save:
                // The auto-sync service is stopped and its static flag cleared before the save
                // prompt appears.
                if (SynBlueToothDataService.isInAutoSynMode) {
                    Intent intent = new Intent(getApplicationContext(), SynBlueToothDataService.class);
                    stopService(intent);
                    SynBlueToothDataService.isInAutoSynMode = false;
                }

                DialogUtilNew.displayQuestion(this, getString(R.string.synPedometer), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marking the save as pending lets a later disconnect broadcast report it
                        // as a timeout; the command carries mCallTypeId as it stands when the user
                        // confirms.
                        mIsSaved = true;
                        showProgressDiag(getString(R.string.syndata));
                        sendOrderToDevice(mCallTypeId);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                break;
            case R.id.btn_ib_left:
                finish();
                break;
            case R.id.rl_close_remind:
                mCallTypeId = 0;
                break;
            case R.id.rl_flash:
                mCallTypeId = 1;
                break;
            case R.id.rl_vibrate:
                mCallTypeId = 2;
                break;
            default:
                break;
        }

		// Runs after every click, including save and back: the ticks are redrawn and, if the
		// service is bound, a connection to the stored MAC is started with NeedSynTime cleared
		// first.
		updateCallTypeChoice();
		if (mBluetoothLeService != null) {
            mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
            BluetoothLeService.NeedSynTime = false;
            mBluetoothLeService.connect(mDeviceAddress, this, true);
		}
	}

    /**
     * Sets mIsBind before the bind completes; onDestroy relies on this flag to unbind and
     * unregister once.
     */
    public void bindLeService() {
        mIsBind = true;
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
    }

	/**
	 * Sends the same five-byte command as sendOrderToDevice, built from mCallTypeId instead of a
	 * parameter.
	 */
	private void sendToDevice() {
		if (mBluetoothLeService != null) {
			byte[] orderByte = getNotiSwBytes();
            mBluetoothLeService.sendDataToPedometer(orderByte);
            Logger.d(TAG, "sendToDevice: Send: "+NumberUtils.bytes2HexString(orderByte));
		}
	}

	/**
	 * Byte 3 of the frame carries the choice; each ternary overwrites it only when order matches,
	 * so order 2 gives 6E 01 50 02 8F and any order outside 0..2 keeps 00.
	 */
	private void sendOrderToDevice(int order) {
		if (mBluetoothLeService != null) {
			byte[] orderByte = { 0x6e, 0x01, 0x50, 0x00, (byte) 0x8f };
			orderByte[3] = (byte) (order == 0 ? 0x00 : orderByte[3]);
            orderByte[3] = (byte) (order == 1 ? 0x01 : orderByte[3]);
            orderByte[3] = (byte) (order == 2 ? 0x02 : orderByte[3]);
			mBluetoothLeService.sendDataToPedometer(orderByte);
            Logger.d(TAG, "sendOrderToDevice: Send: " + NumberUtils.bytes2HexString(orderByte));
		}
	}

	/**
	 * Builds the same frame as sendOrderToDevice; for example mCallTypeId 1 yields 6E 01 50 01 8F.
	 */
	private byte[] getNotiSwBytes() {
		byte[] orderByte = { 0x6e, 0x01, 0x50, 0x00, (byte) 0x8f };
		orderByte[3] = (byte) (mCallTypeId == 0 ? 0x00 : orderByte[3]);//关闭
        orderByte[3] = (byte) (mCallTypeId == 1 ? 0x01 : orderByte[3]);//点亮屏幕
        orderByte[3] = (byte) (mCallTypeId == 2 ? 0x02 : orderByte[3]);//震动提醒

		return orderByte;
	}

    /**
     * Actions are compared as literal strings; a pending save is settled either by a data reply or
     * by a disconnect.
     */
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);

            if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "Connected......................");
            } else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "DisConnected......................");
                // Only a save in progress turns a disconnect into a timeout; the flag is cleared
                // first so a second disconnect does not post again.
                if (mIsSaved) {
                    mIsSaved = false;
                    Message msg = Message.obtain();
                    msg.what = SynNotiSW_TIMEOUT;
                    Log.d(TAG, "onReceive: SynNotiSW_TIMEOUT");
                    mhander.sendMessage(msg);
                }
            } else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d(TAG, "DISCOVERD......................");
            } else if ("cn.l28h.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
                // The raw reply goes straight to parseBytesArray, which reads its length.
                byte[] data = intent.getByteArrayExtra("cn.l28h.selnorex.pedometer.service.EXTRA_DATA");
                Logger.e(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(data));
				parseBytesArray(data);
            }

        }
    };

	/**
	 * Runs on a worker thread started by parseBytesArray because httpReq blocks; it reports back
	 * only through mhander.
	 */
	Runnable SetNotiSwRunnable = new Runnable() {
		@Override
		public void run() {
			String url = ConstantURL.URL_SET_NOTISW;
            // The user id comes from the common preferences, and the device number from
            // ConfigHelper.GetBind_DN.
            String userid = (String) ConfigHelper.getCommonSharePref(SetCallNotificationActivity.this, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
			String watchid = ConfigHelper.GetBind_DN(SetCallNotificationActivity.this);
			String status = getNotiSwStatus();

			String content = "userId=" + userid + "&watchId=" + watchid + "&status=" + status;
            Log.d(TAG, "SetNotiSwRunnable：url=" + url);
			Log.d(TAG, "SetNotiSwRunnable：params=：" + content);

			String method = "POST";
			// httpReq returns a status code and leaves the body in httpResponseResult; both then
			// go to commonParse with the expected code "200".
			int RetStatus = httpUtil.httpReq(method, url, content);
			String Result = httpUtil.httpResponseResult;

			HttpResDataService hresService = new HttpResDataService(SetCallNotificationActivity.this);
			int CmdStatus = 0;
			try {
				CmdStatus = hresService.commonParse(RetStatus, Result, "200");
				Log.i(TAG, "------------->>>:" + CmdStatus);
				// Only a parse result of 0 counts as success and returns early; any other value,
				// or an exception, falls through to the timeout message below.
				switch (CmdStatus) {
				case 0:
                    Log.d(TAG, "upload setnoti successful  !  " + Result);
                    Message msg = Message.obtain();
                    msg.what = SynNotiSW_OK;
                    mhander.sendMessage(msg);
					return;
				default:
					break;
				}
			} catch (Exception e) {

			}

			Message msg = Message.obtain();
			msg.what = SynNotiSW_TIMEOUT;
			Log.d(TAG, "SetNotiSwRunnable: SynNotiSW_TIMEOUT");
			mhander.sendMessage(msg);

		}

		// Maps the choice to the status text sent to the server: 1 gives "0", 2 and 3 give "1",
		// and any other id, including 0, gives an empty string.
		private String getNotiSwStatus() {
			StringBuilder sbNotiSw = new StringBuilder();
            switch (mCallTypeId){
                case 1://点亮屏幕
                    sbNotiSw.append("0");
                    break;
                case 2://震动提醒
                    sbNotiSw.append("1");
                    break;
                case 3:
                    sbNotiSw.append("1");
                    break;
                default:
                    break;
            }
			return sbNotiSw.toString();
		}
	};

	/**
	 * Accepts only a six-byte reply starting 110, 1, 1, 80 (0x6E, 0x01, 0x01, 0x50); other packets
	 * are ignored and leave a save pending. A byte 4 of 0 leads on to the server upload, and any
	 * other value posts FAIL.
	 */
	private void parseBytesArray(byte[] bytes) {
		Logger.d(TAG, "parseBytesArray");
		if (bytes.length == 6 && bytes[0] == 110 && bytes[1] == 1 && bytes[2] == 1 && bytes[3] == 80) {
            Log.d(TAG, "parseBytesArray: " + "设置来电通知返回");
			if (bytes[4] == 0) {
				new Thread(SetNotiSwRunnable).start();
			} else {
				Message msg = Message.obtain();
                Log.d(TAG, "parseBytesArray: " + "12837");
				msg.what = SynNotiSW_FAIL;
				mhander.sendMessage(msg);
			}
		}
	}

	/**
	 * Hides the dialog but keeps the instance, so showProgressDiag can show it again.
	 */
	private void closeProgressDiag() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Creates the dialog on first use as indeterminate and cancelable, then reuses it; taps
	 * outside it are blocked each time it is shown.
	 */
	private void showProgressDiag(String msgstring) {
		if (null == mProgressDialog) {
			mProgressDialog = ProgressDialog.show(this, null, msgstring, true, true);
		} else {
			mProgressDialog.show();
		}

		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * The binder is cast to BluetoothLeService.LocalBinder, so this works only for a service bound
	 * in the same process.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBluetoothLeService = null;
		}
	};

	@Override
	protected void onDestroy() {
        // Unbinds and unregisters only if bindLeService ran, then calls close on the service and
        // drops the reference so later code sees null.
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

		Log.d(TAG, "----------->Destroy");
		super.onDestroy();
	}

}
