/*
 * Shows the settings screen for the paired pedometer. It picks a device picture from the selected
 * device name and shows either the bind or the unbind button from the stored binding state. It
 * also fills the phone battery percent and clock time from battery broadcasts. On create it binds
 * BluetoothLeService and registers a receiver for its GATT broadcasts, and a services-discovered
 * broadcast leads into sendOrderToDevice. Unbinding runs UnBindRunnable on a worker thread, which
 * posts to the server and hands the parsed result to mHandler; on the main thread the handler
 * closes the Bluetooth link and then either clears the stored binding settings or shows a dialog.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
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
import android.view.View;
import android.widget.Button;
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

import com.prilavik.w03.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 设置--》设备信息
 * @ClassName: SetUpDeviceActivity 
 */
public class SetUpDeviceActivity extends Activity {
    private static final String TAG = "SetUpDeviceActivity";
    /**
     * Static, so every instance of this activity shares it. It is true between onStart and onStop,
     * and the handler reads it so the network-error dialog only appears while the screen is
     * visible.
     */
    private static boolean isActive = false;
    private TextView top_title_battery;
    private TextView top_title_time;
    private Button btn_bind = null;
    private Button btn_unbind = null;
    private BluetoothLeService mBluetoothLeService;//蓝牙设备服务
    private Handler mHandler;
	/**
	 * Message codes that UnBindRunnable sends to mHandler; they only need to differ from one
	 * another, since handleMessage switches on them.
	 */
	private static final int UnbindingSuccess = 4820;
	private static final int UnbindingFail = 4821;
	private static final int NetWorkError = 4822;
	
	/**
	 * Holds the last order code passed to sendOrderToDevice; it is set to 11 when GATT services
	 * are discovered.
	 */
	private int orderType = 0;
	
    private String mDeviceAddress;
    private BluetoothGattService mGattPedometerService;//BLE服务----》计步器
    private BluetoothGattCharacteristic mGattPedometerCharacteristic_1;    
    private BluetoothGattCharacteristic mGattPedometerCharacteristic_2;
    /**
     * Set true in bindLeService; onDestroy checks it before unbinding the service and
     * unregistering mGattUpdateReceiver, then resets it so that teardown runs once.
     */
    private boolean mIsBind = false;
    private boolean mConnected = false;
    private HttpUtil mHttpUtil = null;
    
    private RelativeLayout layout_set_up_deveice;
    private ImageView imageview_pedometer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_up_device_view);
        initView();
        bindLeService();
        
        mHttpUtil = new HttpUtil(this);
        // Created on the main thread in onCreate, so with no looper argument it handles messages
        // on that thread; this lets the worker thread in UnBindRunnable pass its result over for
        // UI work.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // On success it drops the link and marks the pedometer unbound, so testBinding
                // shows only the bind button. It then clears the stored bind id, version numbers
                // and MAC key before the final real_close call.
                case UnbindingSuccess:
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.close();
                    }

        			PublicData.BindingPedometer=false;
                    testBinding();
        			ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting",PublicData.CURRENT_BIND_ID_ITEM,"");
        			ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting", "CURRENT_VER_MAJOR_ITEM", 0);
        			ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting", "CURRENT_VER_MINOR_ITEM", 0);

        			ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting","MAC_KEY","");
        			if (mBluetoothLeService != null) {
        				mBluetoothLeService.real_close();
                    }
                	break;
                // The server refused the unbind, so the link is closed and the binding settings
                // are left as they were.
                case UnbindingFail:
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.close();
                    }
                    //更新UI界面
                    DialogUtilNew.displayConfirm(SetUpDeviceActivity.this,
                    		getString(R.string.setting_failed),
                    		getString(R.string.ok), true, null);
                    break;
                    // Any result code from commonParse other than 0, 1 or 7784 ends up here; the
                    // dialog is skipped while the activity is stopped, because isActive is false
                    // then.
                    case NetWorkError:
                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.close();
                        }
                        if (isActive) {
                                //更新UI界面
                            DialogUtilNew.displayConfirm(SetUpDeviceActivity.this,
                            		getString(R.string.NetWorkError),
                            		getString(R.string.ok), true, null);
                        }
                        break;
                    default:
                    	break;
                }
            }
        };

    }
    
	@Override
	protected void onStart() {
		super.onStart();
		isActive = true;// 设置Activity活动标示位
	}
																																																																																																								

	@Override
	protected void onStop() {
		super.onStop();
		isActive = false;// 设置Activity活动标示位
	}
    

    private void initView() {
    	((TextView) findViewById(R.id.title)).setText(R.string.binding_unpair);
    	
        btn_bind = (Button) findViewById(R.id.bt_bind);// 绑定
        btn_unbind = (Button) findViewById(R.id.bt_remove);//解绑
        top_title_time = (TextView) findViewById(R.id.top_title_time);
        top_title_battery = (TextView) findViewById(R.id.top_title_battery);
        imageview_pedometer=(ImageView)findViewById(R.id.imageview_pedometer);
        
        // Chooses the device picture by exact, case-sensitive name match; a name matching none of
        // the branches, including ZeFit2 Pulse, keeps whatever image the layout sets.
        if(PublicData.selectDeviceName.equals("SWIPE")){
        imageview_pedometer.setImageResource(R.drawable.all_binding_img);
        }else if(PublicData.selectDeviceName.equals("TIME")){
            imageview_pedometer.setImageResource(R.drawable.img_light_w01);
        }else if(PublicData.selectDeviceName.equals("skmei")){
            imageview_pedometer.setImageResource(R.drawable.logo_w03_device);
        }else if(PublicData.selectDeviceName.equals("BASIC")){
            imageview_pedometer.setImageResource(R.drawable.img_light_l28t);
        }else if(PublicData.selectDeviceName.equals("ZeFit2 Pulse")){
        }
        btn_bind.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Bind opens TurnOnBluetoothActivity and finishes this screen, so it is not left
                // on the back stack.
                Intent mIntent = new Intent(SetUpDeviceActivity.this, TurnOnBluetoothActivity.class);
                startActivity(mIntent);
                finish();
            }
        });
        /**
         * 申明是绑定设备
         */
        PublicData.BindingPedometer = PublicData.isBindingPedometer(this, false);
        btn_unbind.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Unbinding asks first, and only the confirm listener starts work; that work runs
				// on a new thread because UnBindRunnable makes a blocking HTTP request, while the
				// cancel listener does nothing.
				DialogUtilNew.displayQuestion(SetUpDeviceActivity.this, getString(R.string.remove_hint),
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								new Thread(UnBindRunnable).start();
							}
						}, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
							}
						});
			}
		});

    }
    /**
     * 测试是否绑定
     */
    private void testBinding(){
        Bundle bundle=this.getIntent().getExtras();
        String rslt="";
        if(bundle!=null){
            rslt=bundle.getString("result");
        }
        Log.d(TAG,"=========BindingPedometer flag:"+PublicData.BindingPedometer);
        Log.d(TAG, "=========result flag:"+rslt);
        // A result extra of REG overrides the stored flag: opened with result=REG, the screen
        // shows only the bind button even when BindingPedometer is true.
        if("REG".equals(rslt)){
            btn_unbind.setVisibility(View.GONE);
            btn_bind.setVisibility(View.VISIBLE);
            return;
        }
        // Otherwise exactly one of the two buttons is visible, chosen by the stored binding flag.
        if(!PublicData.BindingPedometer){
            //未绑定设备
            btn_unbind.setVisibility(View.GONE);
            btn_bind.setVisibility(View.VISIBLE);
        }else{
            //已绑定设备
            btn_unbind.setVisibility(View.VISIBLE);
            btn_bind.setVisibility(View.GONE);
        }
    }
    @Override
    protected void onResume() {
        /**
         * 申明是绑定设备
         */
    	PublicData.BindingPedometer = PublicData.isBindingPedometer(this, false);
    	// The binding flag is reloaded on every resume, so the button state follows the stored
    	// value each time the screen returns to the foreground.
    	Log.d(TAG, "bindeing =" + PublicData.BindingPedometer);
        testBinding();
    	
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so battery updates only
        // arrive while the activity is in the foreground. ACTION_BATTERY_CHANGED is sticky, so the
        // current level is delivered right after registering and the labels fill at once.
        registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBatteryInfoReceiver);
    }

    /**
     * Takes a View so it can serve as a click handler; it just finishes the activity.
     */
    public void btn_return_clicked(View view) {
        finish();
    }
    //获取当前电量信息
    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // Integer division gives the percentage: level 45 of scale 100 gives 45, and level
                // 2 of scale 3 gives 200 / 3 = 66. The clock label is refreshed in the same
                // callback, so it only changes when a battery broadcast arrives.
                int curPower = level * 100 / scale;
                Log.d(TAG, "===电量："+curPower+"%");
                top_title_battery.setText(curPower + "%");
                SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
                String date = sDateFormat.format(new Date());
                top_title_time.setText(date);
            }
        }

    };

    @Override
    public void onDestroy() {
        Logger.w(TAG, "onDestroy()-->");
        // The mIsBind check ensures unbindService and unregisterReceiver are only called after
        // bindLeService has run.
        if (mIsBind) {
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);   
            mBluetoothLeService = null;
            mIsBind = false;
        }
        super.onDestroy();
    }
    
    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Casting the binder works only when the service returns its LocalBinder in this
            // process. Until this callback runs, mBluetoothLeService is null, which is why the
            // handler checks it before closing.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            Log.i(TAG, "onServiceConnected()-->mBluetoothLeService="
                    + mBluetoothLeService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared when the service connection is lost, so the later null checks skip their
            // calls.
            mBluetoothLeService = null;
        }
    };

    // Handles various events received from mBluetoothLeService(BluetoothLeService extends Service)
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);

            // Actions are compared as literal strings; a branch is reached only if
            // BluetoothLeService broadcasts that exact action and makeGattUpdateIntentFilter
            // includes it.
            if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;

            } else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;

            } else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                getGattServiceAndSendData();

            } else if ("cn.l28h.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
                // The payload arrives in the EXTRA_DATA extra, is logged as hex and is then passed
                // to parseBytesArray.
                byte[] bytesRecv = intent.getByteArrayExtra("cn.l28h.selnorex.pedometer.service.EXTRA_DATA");
                Logger.e(TAG,"获取到的数据："+NumberUtils.bytes2HexString(bytesRecv));
                parseBytesArray(bytesRecv);
            }
        }
    };

	public void bindLeService(){
		// The flag is set before bindService, so onDestroy undoes both the binding and the
		// receiver registration.
		mIsBind = true;// 设置已经绑定
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
	}
    
    /**
     * 解析字节数组
     * @param bytes
     */
    private void parseBytesArray(byte[] bytes){
        Logger.d(TAG, "===>>parseBytesArray");
        Logger.d(TAG, "===>>bytes.length:"+bytes.length);

        Logger.d(TAG, "===>>获取到的bytes:"+ NumberUtils.bytes2HexString(bytes));

        // Recognizes two reply shapes by length and fixed bytes: five bytes with the first, third
        // and fifth matching, or six bytes with the first and third matching. Either one returns
        // with nothing more done, and so does any other input.
        if(bytes.length == 5 && bytes[0] == 0x6E && bytes[2] == 0x00 && bytes[4] == (byte) 0x8f){
            return;
        }

 
		if(bytes.length == 6 && bytes[0] == 0x6E && bytes[2] == 0x01){
			return;
		}
    }

    private void getGattServiceAndSendData() {
        // Takes the pedometer service from BluetoothLeService and then always requests order 11;
        // the characteristic fields logged here are the ones sendOrderToDevice checks before it
        // sends.
        mGattPedometerService = mBluetoothLeService.getPedometerGattService();
        Logger.i(TAG, "mGattPedometerService="+mGattPedometerService+" Ch_1="+mGattPedometerCharacteristic_1+" Ch_2="+mGattPedometerCharacteristic_2);

        orderType = 11;
		sendOrderToDevice(orderType);
        
    }

    /**
     * 向设备发送指令
     * @param order
     */
    @SuppressWarnings("deprecation")
	private void sendOrderToDevice(int order){
    	
        // Nothing is sent unless the service and both characteristic fields are set.
        if(mBluetoothLeService==null || mGattPedometerCharacteristic_1==null || mGattPedometerCharacteristic_2==null){
            return;
        }

        Logger.i(TAG, "b================b>>>orderType:"+order);
        byte[] dataToSend=null;
        // A single Calendar read supplies every date field below, so the year, month, day and time
        // in one command come from the same instant.
        Calendar calendar=Calendar.getInstance();
        // Only the orders 1, 2, 11, 15, 18 and 19 build a command here.
        switch(order){
            case 1:
                dataToSend = new byte[]{0x6E, 0X01,0X08, 0X01, (byte) 0x8F};
                break;
            case 2:
                dataToSend = new byte[]{0x6E, 0X01,0X12, 0X01, (byte) 0x8F};
                break;
			case 11:
	
				dataToSend = new byte[5];
				dataToSend[0] = 0x6E;
				dataToSend[1] = 0X01;
				dataToSend[2] = 0X03;
				dataToSend[3] = 0X01;
				dataToSend[4] = (byte) 0x8f;
	
				break;

			case 15: // 设置日期时间


				// Order 15 packs the current date and time. The year goes in as elements 3 then 2
				// of intToByteArray, and the month is Calendar.MONTH plus one because Calendar
				// months start at zero (March is 2, sent as 3). Day, hour, minute and second
				// follow, each as element 3.
				dataToSend = new byte[]{0x6E,0x01,0x0E,
		                NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[3],
		                NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[2],
		                NumberUtils.intToByteArray(calendar.get(Calendar.MONTH)+1)[3],
		                NumberUtils.intToByteArray(calendar.get(Calendar.DAY_OF_MONTH))[3],
		                NumberUtils.intToByteArray(calendar.get(Calendar.HOUR_OF_DAY))[3],
		                NumberUtils.intToByteArray(calendar.get(Calendar.MINUTE))[3],
		                NumberUtils.intToByteArray(calendar.get(Calendar.SECOND))[3],
		                (byte)0x8F};
		        SimpleDateFormat s=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        Logger.i(TAG, "当前时间="+s.format(calendar.getTime()));

				break;
			case 18:

				dataToSend = new byte[5];
				dataToSend[0] = 0x6E;
				dataToSend[1] = 0X01;
				dataToSend[2] = 0x18;
				dataToSend[3] = 0X01;
				dataToSend[4] = (byte) 0x8f;

				break;
			case 19:
	
				// Order 19 sends a zero byte, then the current year, month and day in the same
				// layout as order 15, then the fixed values 170, 50 and 50 before the closing
				// byte.
				dataToSend = new byte[]{0x6E,0x01,0x0B,
						(byte)0x00,
		                NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[3],
		                NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[2],
		                NumberUtils.intToByteArray(calendar.get(Calendar.MONTH)+1)[3],
		                NumberUtils.intToByteArray(calendar.get(Calendar.DAY_OF_MONTH))[3],
		                
		                
		                NumberUtils.intToByteArray(170)[3],
		                NumberUtils.intToByteArray(50)[3],
		                NumberUtils.intToByteArray(50)[3],
		                (byte)0x8f};

				break;
        }

        // For an order outside the handled cases, dataToSend stays null and is passed to
        // sendDataToPedometer as null.
        mBluetoothLeService.sendDataToPedometer(dataToSend);
        Log.d(TAG, "sendOrderToDevice: send="+ NumberUtils.bytes2HexString(dataToSend));
        
    }
    
	/**
	 * Runs off the main thread: it reads the user id and bound watch id from the setting
	 * preferences, posts them as form parameters, and maps the commonParse result to a handler
	 * message.
	 */
	Runnable UnBindRunnable = new Runnable() {

		@Override
		public void run() {
			Log.d(TAG, "---BindRunnable---");
			String url = ConstantURL.URL_BIND_UNBIND; // 网络解绑地址
			Log.d(TAG, "请求地址：" + url);
			HttpResDataService mHttpResDataService = null;
			String method = "post";
			String params = null;
			int status = -1;
			String body = null;
			int rtnMsg = -1;
			  String uid = (String) ConfigHelper.getCommonSharePref(SetUpDeviceActivity.this, "setting",
	                    "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
			  String watchId = (String) ConfigHelper.getSharePref(SetUpDeviceActivity.this, "setting",
	                    PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);
			params = "userId=" +uid+
					"&watchId=" +watchId 
					;
			
			// The status comes from the return value, and the body is read from httpResponseResult
			// on the same HttpUtil right after the call.
			status = mHttpUtil.httpReq(method, url, params);
			body = mHttpUtil.httpResponseResult;
			
			mHttpResDataService = new HttpResDataService(getApplicationContext());
			// commonParse turns status and body into a result code: 0 counts as success, 1 or 7784
			// as a refused unbind, and any other value is reported as a network error.
			rtnMsg = mHttpResDataService.commonParse(status, body, "5");
			Log.i(TAG, "------------->>>:" + rtnMsg);
			if(rtnMsg == 0)//操作成功
			{
				
				 // Sending the message only queues the handler's work for the main thread; it runs
				 // independently of the preference write, name reset and start of
				 // SetUpDeviceActivity1 that follow here.
				 mHandler.obtainMessage(UnbindingSuccess, "UnBingOK!").sendToTarget();
				     ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting","CURRENT_BIND_DEVICE_ITEM", "");
			        	   PublicData.bindDeviceName ="";
				Intent mIntent = new Intent(SetUpDeviceActivity.this, SetUpDeviceActivity1.class);
				 startActivity(mIntent);
			}else if(rtnMsg == 1 || rtnMsg == 7784){//操作失败
				  mHandler.obtainMessage(UnbindingFail, "UnBindFail!").sendToTarget();
			}else{
				  mHandler.obtainMessage(NetWorkError, "UnBindFail!").sendToTarget();
			}
			
		}
	};
}
