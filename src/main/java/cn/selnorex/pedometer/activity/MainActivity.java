/*
 * Runs the home screen for a bound Bluetooth LE tracker. It binds BluetoothLeService, shows
 * today's steps, calories, distance, active time, sleep and heart rate in CircleDataView cards,
 * and keeps a sleep-mode toggle matched with the device and the server. Worker threads
 * (GetGoalRunnable, SycGetData, SetSleepTimeRunnable) fetch goals, day totals and sleep over HTTP,
 * save them in the "setting" preferences and post codes to mHandler, which updates views on the
 * main thread. A toggle tap goes through a confirm dialog, a device frame, reply parsing in
 * parseBytesArray, then a server upload. A five-second Timer redraws connection status and retries
 * the link.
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
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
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
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.Contact.ConstantURL;
import cn.selnorex.pedometer.UI.CircleDataView;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.CloudDataService;
import cn.selnorex.pedometer.service.DownloadSportDataService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.service.MyPushMsgService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;

import com.prilavik.w03.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as OnItemClickListener for the drawer menu and as OnClickListener for the data cards and
 * the sleep toggle; the menu and sync buttons use their own anonymous listeners.
 */
public class MainActivity extends Activity implements OnItemClickListener, OnClickListener{
	private static final String TAG = "MainActivity";
	/**
	 * Static, so every instance shares it; onStart sets it and onStop clears it, and mHandler
	 * shows its result dialogs only while it is true.
	 */
	private static boolean isActive = false;
	/**
	 * Period in milliseconds of the status Timer built in initView, which first fires after 1000
	 * ms.
	 */
	private static final int mConnectStatusPeriod = 5000;
	/**
	 * Request code for the enable-Bluetooth prompt; onActivityResult matches on it.
	 */
	private static final int REQUEST_ENABLE_BT= 39313;

	/**
	 * Message codes for mHandler.what. The two FAIL codes have no case in the handler, so posting
	 * them ends in its empty default.
	 */
	private static final int GETSERVER_SPORTDATAOK = 39315;
	private static final int GETSERVER_SPORTDATAFAIL = 39316;
	
	private static final int GETSERVER_SLEEPDATAOK = 39317;
	private static final int GETSERVER_SLEEPDATAFAIL = 39318;
	/**
	 * Posted by mRecData when the service reports the device's sleep mode, so the toggle follows
	 * the device.
	 */
	private static final int SLEEP_MODE_ON = 111;
	private static final int SLEEP_MODE_OFF = 100;
	
	private static final int SYN_NOW = 302;
	private static final int  REDRAW_BOUNDSTAUTS = 39314;
	private static final int SYN_SLEEPSW_OK = 65536;
	private static final int SYN_DEVICE_OK = 39319;
	private static final int SYN_DEVICE_FAIL = 39320;
	private static final int SYN_DEVICE_TIMEOUT = 39321;
	private static final int GET_GOAL_SUCCESS = 34952;
	/**
	 * Milliseconds firstSync waits before its watchdog closes the syncing dialog and checks the
	 * link.
	 */
	private static final int SYN_MAX_TIMEOUT = 30000;
	
	private final SimpleDateFormat sdf = new SimpleDateFormat("HH");
	private final SimpleDateFormat sdf1 = new SimpleDateFormat("mm");
	private final SimpleDateFormat sdf2= new SimpleDateFormat("ss");
	private DrawerLayout drawerLayout = null;
	private ImageButton imgbtnMenu = null;
	private ImageButton imgbtnSync = null;
	private ImageView imgPlay;
	private TextView tvPlay;
	private TextView tvBond;
	private boolean isInSleepMode = false;
	//view
	private LinearLayout ll_hor1,ll_hor2,ll_hor3,ll_hor4,ll_hor5;
	private LinearLayout ll01,ll02,ll03,ll04,ll05,ll06,ll07,ll08,ll09;
	//data view
	private CircleDataView stepView,caluView,distanView,bedView,activityView,heartrateView,playView;
	
	//BaseAdapter
	private MenuAdapter menuAdapter;
	/**
	 * Set true when the user agrees in a confirm dialog, false when mHandler handles
	 * SYN_DEVICE_FAIL, SYN_DEVICE_TIMEOUT or SYN_SLEEPSW_OK; while false, mGattUpdateReceiver
	 * drops every action except heart data.
	 */
	private boolean needResponse = false;//是否需要等待设备返回数据包
	//slide menu list view.
	private ListView menulistview = null;
		
/*******************************************bluetooth***************************************/
	private BluetoothLeService mBluetoothLeService;
	private CloudDataService cloudDataService = null;//the server data sync service.
	/**
	 * Set by bindLeService; onDestroy unbinds and unregisters mGattUpdateReceiver only while it is
	 * true, then clears it so that happens once.
	 */
	private boolean mIsBind = false;
	boolean isBind;
	private long beginTime,pastTime;
	/**
	 * Read by mGattUpdateReceiver once services are discovered, so it must be set before a connect
	 * is started.
	 */
	private int orderType = 0;//0-->syndata,1-->setbedtime.
	
	private ToggleButton tgbt_sleep;
	private ImageView imgBond = null;
	private boolean isToKen = false;
	
	//output sport data. 
	private int dayCalors=0;
	/**
	 * Written by SycGetData on its worker thread and copied into the TEMP_DAY* preferences; the
	 * cards read the preferences, not these fields.
	 */
	private int daySteps = 0;
	private float dayDistance = 0;
	private int dayActiSec = 0;
	/**
	 * Created by firstSync and dismissed by its watchdog or by the UPLOAD_SERVICE_DESTROY
	 * broadcast; each path nulls it so the other skips.
	 */
	private ProgressDialog sync_prog_dialog = null;//等待

	/**
	 * Reloaded from MAC_KEY on each connectBluetooth call.
	 */
	private String mDeviceAddress = ""; 
	String deviceType;
	private HttpUtil httputil;
	
	/**
	 * Built in onCreate before any worker thread starts; every background path posts here so views
	 * are only touched on the main thread.
	 */
	private Handler mHandler;
	/**
	 * Runs on a plain thread. It GETs the goal URL with the user id appended, has
	 * HttpResDataService.commonParse judge status and body against "6", and on result 0 asks
	 * mHandler to run reFreshGoals. Any other result is dropped without notice.
	 */
	Runnable GetGoalRunnable=new Runnable(){
		@Override
		public void run() {
			Log.d(TAG,"--GetGoalRunable---");
			String url = ConstantURL.URL_GOAL_GET;
			Log.d(TAG,"GetGoalRunnable："+"url=" + url);
			String uid=(String)ConfigHelper.getCommonSharePref(MainActivity.this, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
			String params="personId="+uid;

			// The id becomes a path segment: a uid of 42 gives URL_GOAL_GET + "/42".
			url=url+"/"+uid;
			int reStatus=httputil.httpGetReq(url);
			String rstBody=httputil.httpResponseResult;
			int i=1000;
			HttpResDataService httpResDataService = new HttpResDataService(getApplicationContext());
			i = httpResDataService.commonParse(reStatus,rstBody,"6");
			Log.i(TAG, "GetGoalRunnable: i="+i);
			switch (i) {
			case 0:
				//success.
				mHandler.sendEmptyMessage(GET_GOAL_SUCCESS);
				break;
			default:
				//fail.
			}
		}
	};

	// Code to manage Service lifecycle.
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// Until this runs, mBluetoothLeService is null, and connectBluetooth,
			// sendOrderToDevice and the confirm dialogs skip their Bluetooth work.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			Log.i(TAG, "onServiceConnected()-"+"->mBluetoothLeService=" + mBluetoothLeService);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared so the null checks stop further calls into the lost service.
			mBluetoothLeService = null;
			Log.i(TAG, "DISCONNECT...");
		}
	};
	
	/**
	 * Registered in bindLeService with BluetoothLeService's filter and removed in onDestroy. It
	 * runs on the main thread, so it cannot fire before onCreate has built heartrateView.
	 */
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Heart readings update the heart-rate card before the needResponse gate, so they show
			// even when no toggle exchange is pending.
			if ("cn.l28h.selnorex.pedometer.service.ACTION_HEART_DATA_AVAILABLE".equals(intent.getAction())) {
				int heart_value = intent.getExtras().getInt("cn.l28h.selnorex.pedometer.service.EXTRA_DATA");
				heartrateView.setCurval(heart_value);
			}
			// Connection events and device replies matter only during a toggle exchange; outside
			// one they stop here.
			if(needResponse == false){
				Log.d(TAG, "--Not Need Response");
				return;
			}
			final String action = intent.getAction();
			Log.i(TAG, "BroadcastReceiver.action="+action);

			if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				Log.d(TAG,"Connected......................");
			} else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.d(TAG,"DisConnected......................");
			} else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.d(TAG,"DISCOVERD......................");
				// When a confirm dialog had to start a connect, the order waits until here;
				// orderType picks which frame goes out.
				sendOrderToDevice(orderType);
			} else if ("cn.l28h.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
				//显示接收到设备返回的数据.
				byte[] rec_data = intent.getByteArrayExtra("cn.l28h.selnorex.pedometer.service.EXTRA_DATA");
				Logger.e(TAG, "获取到的数据2："+NumberUtils.bytes2HexString(rec_data));
				parseBytesArray(rec_data);
			}
		}
	};
	
	/**
	 * Registered in onCreate with DownloadSportDataService's filter plus five actions, and
	 * unregistered in onDestroy.
	 */
	private final BroadcastReceiver mRecData = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action="+action);
			if("cn.selnorex.pedometer.service.UPLOAD_DATA_OK".equals(action)){
				// A finished upload starts a fresh SycGetData, which fetches sleep data after the
				// sport totals.
				getServerSportData();
			}else if("relogin.selnorex.cn.l28h".equals(action)){
				MainActivity.this.finish();
			}else if("cn.selnorex.pedometer.service.UPLOAD_SERVICE_DESTROY".equals(action)){
				if(sync_prog_dialog!=null){
					Log.e(TAG, "==>>firstSync dialog.dismiss 2");
					sync_prog_dialog.dismiss();
					sync_prog_dialog=null;
				}
			}else if("cn.selnorex.pedometer.service.CURRENT_SLEEP_MODE_ON".equals(action)){
				mHandler.sendEmptyMessage(SLEEP_MODE_ON);
			}else if("cn.selnorex.pedometer.service.CURRENT_SLEEP_MODE_OFF".equals(action)){
				mHandler.sendEmptyMessage(SLEEP_MODE_OFF);
			}
		}
	};
	/**
	 * Started by mHandler on SYN_DEVICE_OK after the device accepted a change. It POSTs the user,
	 * bound watch id, stored bed and wake times and the toggle position. commonParse against "200"
	 * returning 0 posts SYN_SLEEPSW_OK; anything else posts SYN_DEVICE_FAIL, which stores the
	 * opposite of the toggle.
	 */
	Runnable SetSleepTimeRunnable=new Runnable(){
		@Override
		public void run() {
			Log.d(TAG,"--SetSleepTimeRunable---");
			String url = ConstantURL.URL_SET_SLEEP_TIME;
			String mHttpReq = "post";
			String uid = (String)ConfigHelper.getCommonSharePref(MainActivity.this, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
			String watchId=ConfigHelper.GetBind_DN(MainActivity.this);

			Log.d(TAG,"请求地址："+url);
			int sleep_bedTimeH;
			int sleep_bedTimeM;
			int sleep_awakeTimeH;
			int sleep_awakeTimeM = 0;
			// If a read throws, the first three fall back to 23, 0 and 7, and the awake minute
			// keeps its initial 0.
			try{
				sleep_bedTimeH = (Integer)ConfigHelper.getSharePref(MainActivity.this, "setting", "SLEEP_BEDTIMEH_KEY", ConfigHelper.DATA_INT);
				sleep_bedTimeM = (Integer)ConfigHelper.getSharePref(MainActivity.this, "setting", "SLEEP_BEDTIMEM_KEY", ConfigHelper.DATA_INT);
				sleep_awakeTimeH = (Integer)ConfigHelper.getSharePref(MainActivity.this, "setting", "SLEEP_AWAKETIMEH_KEY", ConfigHelper.DATA_INT);
				sleep_awakeTimeM = (Integer)ConfigHelper.getSharePref(MainActivity.this, "setting", "SLEEP_AWAKETIMEM_KEY", ConfigHelper.DATA_INT);

			}catch(Exception e){
				sleep_bedTimeH = 23;
				sleep_bedTimeM = 0;
				sleep_awakeTimeH = 7;
			}

			// Any negative stored value discards all four and uses 23:00 to 07:00.
			if(sleep_bedTimeH < 0 || sleep_bedTimeM < 0 ||sleep_awakeTimeH < 0 || sleep_awakeTimeM < 0){
				sleep_bedTimeH = 23;
				sleep_bedTimeM = 0;
				sleep_awakeTimeH = 7;
				sleep_awakeTimeM = 0;
			}

			String status;
			if(tgbt_sleep.isChecked() ==true){
				status = "1";
			}else{
				status = "0";
			}
			// Times are zero-padded, so bed hour 7 and minute 5 give startTime=07:05; the defaults
			// give startTime=23:00 and endTime=07:00.
			String params=
					"userId="+uid+"&"
							+ "watchId="+watchId+"&"
							+ "startTime="+String.format("%02d", sleep_bedTimeH)+":"+String.format("%02d", sleep_bedTimeM)+"&"
							+ "endTime="+String.format("%02d", sleep_awakeTimeH)+":"+String.format("%02d", sleep_awakeTimeM)+"&"
							+ "status="+status;

			Log.d(TAG,"请求Params："+params);
			HttpUtil mHttpUtil = new HttpUtil(MainActivity.this);
			int reStatus=mHttpUtil.httpReq(mHttpReq, url, params);
			String rstBody=mHttpUtil.httpResponseResult;
			HttpResDataService httpResDataService = new HttpResDataService(getApplicationContext());
			int i = httpResDataService.commonParse(reStatus,rstBody,"200");
			Log.i(TAG, "------------->>>:"+i);
			switch (i) {
			case 0:
				mHandler.sendEmptyMessage(SYN_SLEEPSW_OK);
				break;
			default:
				mHandler.sendEmptyMessage(SYN_DEVICE_FAIL);
				break;
			}
		}
	};
	/**
	 * Layout click handler that writes one fixed frame to the device; it needs the service
	 * connection to have set mBluetoothLeService first.
	 */
	public void onTest1(View v){
		mBluetoothLeService.sendDataToPedometer(new byte[]{110,1,29,1,16,1,-113});
	}
	
	/**
	 * Order matters here: deviceType must be read before initView and CreateDataView, which branch
	 * on it, and the handler must exist before the goal and sport threads start posting to it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_activity);
		TextView textView = (TextView) findViewById(R.id.title);
		PublicData.setCurrentLang(this);
		PublicData.InitDragListData(getApplicationContext());
		SynBlueToothDataService.isInAutoSynMode = false;
		//
		deviceType = (String)ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);
		PublicData.selectDeviceName = deviceType;
		//绑定蓝牙服务.
		bindLeService();
		//启动推送消息服务
	    Intent intent = new Intent(MainActivity.this,MyPushMsgService.class);
		this.startService(intent);
		CommonUtil.updateGobalcontext(this);
		
		PublicData.SAVE_IMG_PATH = getFilesDir().toString();
		// initView finds the card containers that CreateDataView fills, and CreateDataView builds
		// the views that reFreshViewValus then fills from stored values.
		initView();
		setOnClickLs();		

		CreateDataView();
		reFreshViewValus();
		//
		IntentFilter intentf = DownloadSportDataService.makeGattUpdateIntentFilter();
		// Adds the upload, relogin and sleep-mode actions to the service's own filter, so mRecData
		// gets both sets.
		intentf.addAction("cn.selnorex.pedometer.service.UPLOAD_DATA_OK");
		intentf.addAction("relogin.selnorex.cn.l28h");
		intentf.addAction("cn.selnorex.pedometer.service.UPLOAD_SERVICE_DESTROY");
		intentf.addAction("cn.selnorex.pedometer.service.CURRENT_SLEEP_MODE_ON");
		intentf.addAction("cn.selnorex.pedometer.service.CURRENT_SLEEP_MODE_OFF");
		MainActivity.this.registerReceiver(mRecData, intentf);
		//
	    httputil = new HttpUtil(this);
		// Created on the main thread, so every case below runs there, whichever thread posted the
		// message.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// arg1 comes from the status timer: 0 unbound, 1 bound but disconnected, 2
				// connected.
				case REDRAW_BOUNDSTAUTS:
					showBoundStatus(msg.arg1);
					break;
				// Sets the toggle and stores it, so the shown and stored states stay equal.
				case SLEEP_MODE_ON:
					tgbt_sleep.setChecked(true);//开启设备上的自定义睡觉时间.
					ConfigHelper.setSharePref(MainActivity.this, "setting", "AUTOSLEEP_SW_ITEM_KEY", tgbt_sleep.isChecked());
					break;
				case SLEEP_MODE_OFF:
					tgbt_sleep.setChecked(false);
					ConfigHelper.setSharePref(MainActivity.this, "setting", "AUTOSLEEP_SW_ITEM_KEY", tgbt_sleep.isChecked());
					break;
				// Both codes redraw all cards from the TEMP_* preferences that the worker thread
				// has just written.
				case GETSERVER_SLEEPDATAOK:
				case GETSERVER_SPORTDATAOK:
					Log.i(TAG,"handleMessage: what == GETSERVER_SLEEPDATAOK");
					reFreshViewValus();
					break;
				case SYN_DEVICE_OK:
					// The device accepted the change, so the same setting is now posted to the
					// server off the main thread.
					new Thread(SetSleepTimeRunnable).start();
					break;
				// Stores the opposite of the toggle's current position as the saved switch state and
				// ends the pending exchange. The firstSync watchdog's timeout and a six-byte failure
				// reply, which has put the toggle back already, join below the store, so they leave
				// the saved switch alone. The failure dialog appears only while the activity is
				// between onStart and onStop.
				case SYN_DEVICE_FAIL:
					ConfigHelper.setSharePref(MainActivity.this, "setting", "AUTOSLEEP_SW_ITEM_KEY", !tgbt_sleep.isChecked());
				case SYN_DEVICE_TIMEOUT:
					needResponse = false;
					if(isActive == true){
						DialogUtilNew.displayConfirm(MainActivity.this, getString(R.string.sync_failed), getString(R.string.ok), true, new OnClickListener(){
							@Override
							public void onClick(View view) {
							}
						});
					}
					break;
				case GET_GOAL_SUCCESS:
					reFreshGoals();	
					break;
				case SYN_SLEEPSW_OK:
						needResponse = false;
						ConfigHelper.setSharePref(MainActivity.this, "setting", "AUTOSLEEP_SW_ITEM_KEY", tgbt_sleep.isChecked());//保存当前的开关状态
						if(isActive == true){
							DialogUtilNew.displayConfirm(MainActivity.this, getString(R.string.setting_success), getString(R.string.ok), true, null);
						}
					break;
				// Posted by firstSync; it starts the sync service only if the link is up at that
				// moment, so a connect still in progress misses this round.
				case SYN_NOW:
					if(BluetoothLeService.isConnected==true){
						Intent intent = new Intent(getApplicationContext(), SynBlueToothDataService.class);
						startService(intent);
					}
					break;
				default:

				}
			}
		};
		// Started only after mHandler is assigned, since the runnable posts to it.
		new Thread(GetGoalRunnable).start();
		//程序启动,从服务器取数据
		getServerSportData();
		// filter is a field built at construction, so it already exists here; screen events reach
		// mBatInfoReceiver until onDestroy.
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(mBatInfoReceiver, filter);

		// Collects into a local set the package names of installed apps whose flags include
		// FLAG_DEBUGGABLE; GET_UNINSTALLED_PACKAGES also lists packages removed with their data
		// kept.
		Set<String> debuggableApps = new HashSet<String>();
		List<ApplicationInfo> allApps =
				getBaseContext().getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (ApplicationInfo app : allApps) {
			String appName = app.packageName;
			if ((app.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
				debuggableApps.add(appName);
			}
		}
		// Runs last, once the views, receivers and handler it relies on are in place.
		firstSync();
		Log.d(TAG, "handleMessage: firstSync");

	}

	/**
	 * Called on creation, from the sync button and on restart. With Bluetooth off it only shows a
	 * toast. Otherwise it first arms a watchdog, then checks the network. For a bound device it
	 * stops any running sync service, connects if needed, and shows the syncing dialog with
	 * SYN_NOW following. Each call arms its own watchdog.
	 */
	private void firstSync(){
		//bind a device,and ty to sync data.
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		
		if (!mBluetoothAdapter.isEnabled()) {
			Toast.makeText(this, getResources().getString(R.string.open_bluetooth_device), Toast.LENGTH_LONG).show();
		}else{
			// After SYN_MAX_TIMEOUT the dialog closes whatever happened; only if the link is still
			// down does SYN_DEVICE_TIMEOUT follow 500 ms later and report failure.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {

					if(sync_prog_dialog!=null&&sync_prog_dialog.isShowing()){
						sync_prog_dialog.dismiss();
						sync_prog_dialog=null;
					}
					if(!BluetoothLeService.isConnected){					
						mHandler.sendEmptyMessageDelayed(SYN_DEVICE_TIMEOUT, 500);
					}		
				}
			}, SYN_MAX_TIMEOUT);
			/*****************************check net***********************************/
			
			HttpUtil httpUtil = new HttpUtil(this);
			// The watchdog is already armed, so it still fires after this no-network dialog.
			if(!httpUtil.isNetworkConnected()){
				DialogUtilNew.displayConfirm(this, getString(R.string.NetWorkError), getString(R.string.ok), true, null);
			}else{//has net,then run
				PublicData.BindingPedometer = PublicData.isBindingPedometer(this);
				if(PublicData.BindingPedometer==true){
					Intent intent = new Intent(getApplicationContext(), SynBlueToothDataService.class);
					// Stops the sync service here; SYN_NOW starts it again once the link is up.
					stopService(intent);
					if(!BluetoothLeService.isConnected){
						// connectBluetooth does nothing before the service binding completes; the
						// status timer retries every five seconds.
						connectBluetooth();
					}
					sync_prog_dialog = DialogUtil.syncing(this);
					// The dialog appears after 100 ms and SYN_NOW arrives about 600 ms after this
					// call, giving a fresh connect a little time.
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if(sync_prog_dialog!=null){
								sync_prog_dialog.show();
							}
							
							mHandler.sendEmptyMessageDelayed(SYN_NOW, 500);	
						}
					}, 100);					
				}
			}
		}
	}

	/**
	 * Connects to the address stored under MAC_KEY when the service is bound; firstSync and the
	 * status timer call it whenever the link is down.
	 */
	private void connectBluetooth(){
		if(mBluetoothLeService!=null){
			// Automatically connects to the device upon successful start-up initialization.
			
			mDeviceAddress = (String)ConfigHelper.getSharePref(MainActivity.this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
	        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

	       
	        // A device with no Bluetooth adapter gets a toast and no connect.
	        if (mBluetoothAdapter == null) {
	            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			}else{
				mBluetoothLeService.connect(mDeviceAddress,this,false);
			}
		}
	}
	/*****************************************************************************************/
	
	@Override
	protected void onDestroy() {

		// Undoes onCreate's registrations: mBatInfoReceiver, the binding and mGattUpdateReceiver
		// (only while mIsBind), mRecData and the timers. The status timer runs on its own thread,
		// so it keeps posting and reconnecting until cancelled.
		unregisterReceiver(mBatInfoReceiver);
		
		if(mIsBind){
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);
			if(mBluetoothLeService!=null)
			{
				// Disconnects before the reference is dropped, since later calls can no longer
				// reach the service.
				mBluetoothLeService.disconnect();
			}
			mBluetoothLeService = null;
			mIsBind = false;
		}
		unregisterReceiver(mRecData);
		if(sleepTimer!=null){
			sleepTimer.cancel();
			sleepTimer=null;
		}
		timer.cancel();
		
		super.onDestroy();
	}
	/**
	 * Worker thread that fetches today's sport totals. It zeroes the TEMP_DAY* preferences before
	 * parsing, stores the new totals and posts GETSERVER_SPORTDATAOK, then always goes on to
	 * getCloudSleepData for today, whatever the sport result.
	 */
	private class SycGetData extends Thread{
		@Override
		public void run() {//从服务器获取当天运动数据
			Log.d(TAG,"--->SycGetData()");
			Calendar acurCal;
			acurCal = Calendar.getInstance();
			HttpUtil httpUtil = new HttpUtil(PublicData.appContext2);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String formatStr =sdf.format(acurCal.getTime());
			daySteps = 0;
			dayCalors = 0;
			dayDistance = 0;
			
			int reStatus = 0;
			String rst = "";
			String watchId = (String)ConfigHelper.getSharePref(PublicData.appContext2, "setting", PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);
			String type = "W03B";
			// The range covers the whole local day: for a date D in yyyy-MM-dd form, from D
			// 00:00:00 to D 23:59:59.
			String startTime = formatStr+" 00:00:00";//开始时间
			String endTime = formatStr+" 23:59:59";//结束时间
			String userId = (String)ConfigHelper.getCommonSharePref(PublicData.appContext2, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
			String httpMethod = "POST";
			String url = ConstantURL.URL_GET_SPORT_DATA;
			String params = "watchId="+watchId+"&watchType="+type+"&startTime="+startTime+"&endTime="+endTime+"&queryType=1"+"&userId="+userId;
			Log.d(TAG,"SycGetData: reqUrl="+url);
			Log.d(TAG,"SycGetData: reqParams="+params);
			reStatus = httpUtil.httpReq(httpMethod, url, params);
			rst = httpUtil.httpResponseResult;
			Log.d(TAG,"SycGetData: respondStatus="+reStatus);
			Log.d(TAG,"SycGetData: rst="+rst);
			JSONObject jsonObj;
			try {
				// A non-zero HttpUtil status is posted as the message code itself; unless it
				// equals one of the handler's codes, it lands in the empty default.
				if(reStatus != 0){//请求失败,具体错误码参考Httputil
					mHandler.obtainMessage(reStatus, "Fail!").sendToTarget();
				}else{
					// The body must contain all three quoted keys before it is parsed; otherwise
					// GETSERVER_SPORTDATAFAIL is posted.
					if(rst.indexOf("\"result\"")!=-1&&rst.indexOf("\"message\"")!=-1&&rst.indexOf("\"data\"")!=-1){
						jsonObj = new JSONObject(rst);
						String result = jsonObj.getString("result");
						Log.d(TAG,"SycGetData: result="+result);
						if("0".equals(result)){
							String data = jsonObj.getString("data");
							Log.i(TAG,"SycGetData: data="+data);
							// Drops the first and last characters, turning a one-element array
							// such as [{"steps":10}] into its object; "[]" becomes empty and takes
							// the no-data branch.
							String mData = data.substring(1,data.length()-1);
							Log.d(TAG,"SycGetData: mdata="+mData);

							// Zeroing first means a day with no record shows 0 rather than an
							// earlier day's totals.
							ConfigHelper.setSharePref(PublicData.appContext2, "setting", "TEMP_DAYSTEP", 0);
							ConfigHelper.setSharePref(PublicData.appContext2, "setting", "TEMP_DAYDIS", 0.0f);
							ConfigHelper.setSharePref(PublicData.appContext2, "setting", "TEMP_DAYCAL", 0);
							ConfigHelper.setSharePref(PublicData.appContext2, "setting", "TEMP_DAYMINS", 0);
							if(mData==null||"".equals(mData)){//无数据
							}else{
								JSONObject json = new JSONObject(mData);
								// steps, cal and dist must all be present; sportDuration falls
								// back to 0 through optInt. Calories are truncated, so 123.9
								// becomes 123.
								if(!json.isNull("steps") && !json.isNull("cal") && !json.isNull("dist")){
									Log.d(TAG,"SycGetData: !json.isNull(\"steps\") && !json.isNull(\"cal\") && !json.isNull(\"dist\")");
									
									daySteps = json.getInt("steps");//步数
									double daycal1 = json.getDouble("cal");//卡路里
									dayCalors = (int)(daycal1);
									dayDistance = (float) json.getDouble("dist");
									dayActiSec = json.optInt("sportDuration");
									Log.d(TAG,"SycGetData: daySteps="+daySteps);
									Log.d(TAG,"SycGetData: dayCalors="+dayCalors);
									Log.d(TAG,"SycGetData: dayDistance="+dayDistance);

									ConfigHelper.setSharePref(PublicData.appContext2, "setting", "TEMP_DAYSTEP", daySteps);
									ConfigHelper.setSharePref(PublicData.appContext2, "setting", "TEMP_DAYDIS", dayDistance);
									ConfigHelper.setSharePref(PublicData.appContext2, "setting", "TEMP_DAYCAL", dayCalors);
									ConfigHelper.setSharePref(PublicData.appContext2, "setting", "TEMP_DAYMINS", dayActiSec);
									SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
									String lastDate = sdf1.format(new Date());
									// Records the day these totals were stored, in yyyy-MM-dd
									// form.
									ConfigHelper.setSharePref(PublicData.appContext2, "setting", "lastsynced_total_date_key", lastDate);
									Log.d("test-data", "save success!");

									SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd");
									String str0 = sdf0.format(new Date());
									String str1 = sdf0.format(acurCal.getTime());
									Log.i(TAG, "<<===========str0:"+str0+"|str1:"+str1);
							    	
							    	mHandler.obtainMessage(GETSERVER_SPORTDATAOK, "operation success!").sendToTarget();
								}
							}
						}else{//
							mHandler.obtainMessage(GETSERVER_SPORTDATAFAIL, "HIDDEN_DIALOG").sendToTarget();
						}
					}else{//
						mHandler.obtainMessage(GETSERVER_SPORTDATAFAIL, "HIDDEN_DIALOG").sendToTarget();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.obtainMessage(GETSERVER_SPORTDATAFAIL, "JSONException!").sendToTarget();
			}
			
			// Runs on this same worker thread after the sport request, so the two requests never
			// overlap.
			getCloudSleepData(Calendar.getInstance());
			super.run();
		}
	}
	private void getServerSportData(){
		new SycGetData().start();
	}
	/**
	 * 方法的描述：添加点击事件
	 */
	private void setOnClickLs() {
		// ll05, ll07 and ll08 get no listener; CreateDataView may later set or clear the listeners
		// on ll04 and ll06.
		ll01.setOnClickListener(this);
		ll02.setOnClickListener(this);
		ll03.setOnClickListener(this);
		ll04.setOnClickListener(this);
		ll06.setOnClickListener(this);
		ll09.setOnClickListener(this);
	}
	/**
	 *  方法的描述: 点击事件细节处理
	 */
	@Override
	public void onClick(View v) {
		// Card taps open DetailDataViewActivity on the week view, with VIEWTYPE matching the view
		// CreateDataView put in that card for the bound device type. A tap on the sleep toggle
		// arrives after the ToggleButton has already flipped.
		Intent intent = new Intent(MainActivity.this,DetailDataViewActivity.class);
		switch (v.getId()) {
		case R.id.sleep_tgbutton:				
			// A bound device goes through the confirm dialog; without one, the toggle is reset
			// from the stored value, which undoes the tap.
			PublicData.BindingPedometer = PublicData.isBindingPedometer(this);
			if(PublicData.BindingPedometer==true){
				startSleep();
			}else{
				getSleepSWStatus();
			}
			break;
			
		case R.id.llview01://心跳或者步数
			// For the type whose layout puts heartrateView in ll01 and stepView in ll03, those
			// cards open heart rate and steps.
			if(deviceType.equals("ZeFit2 Pulse")){
				intent.putExtra("VIEWTYPE", SearchActivity.CATEGORY_HEART_RATE);
				intent.putExtra("TIMETYPE", SearchActivity.DATEVIEW_WEEK);
				startActivity(intent);
			}else{
				intent.putExtra("VIEWTYPE", SearchActivity.CATEGORY_STEP);
				intent.putExtra("TIMETYPE", SearchActivity.DATEVIEW_WEEK);
				startActivity(intent);
			}
			break;
		case R.id.llview02://卡路里
			intent.putExtra("VIEWTYPE", SearchActivity.CATEGORY_CALORIE);
			intent.putExtra("TIMETYPE", SearchActivity.DATEVIEW_WEEK);
			startActivity(intent);
			break;
		case R.id.llview03://距离
			if(deviceType.equals("ZeFit2 Pulse")){
				intent.putExtra("VIEWTYPE", SearchActivity.CATEGORY_STEP);
				intent.putExtra("TIMETYPE", SearchActivity.DATEVIEW_WEEK);
				startActivity(intent);
			}else{
				intent.putExtra("VIEWTYPE", SearchActivity.CATEGORY_DISTANCE);
				intent.putExtra("TIMETYPE", SearchActivity.DATEVIEW_WEEK);
				startActivity(intent);
			}
			break;
		case R.id.llview04://睡眠或者活动度
			// Types that show activityView in ll04 open moving time; the others show sleep in that
			// card.
			if(deviceType.equals("SWIPE")||deviceType.equals("ZeFit2 Pulse")){
				intent.putExtra("VIEWTYPE", SearchActivity.CATEGORY_MOVINGTIME);
				intent.putExtra("TIMETYPE", SearchActivity.DATEVIEW_WEEK);
				startActivity(intent);
			}else{
				intent.putExtra("VIEWTYPE", SearchActivity.CATEGORY_SLEEP);
				intent.putExtra("TIMETYPE", SearchActivity.DATEVIEW_WEEK);
				startActivity(intent);
			}
			break;
		case R.id.llview06://睡眠
			intent.putExtra("VIEWTYPE", SearchActivity.CATEGORY_SLEEP);
			intent.putExtra("TIMETYPE", SearchActivity.DATEVIEW_WEEK);
			startActivity(intent);
			break;
		case R.id.llview09://距离
			intent.putExtra("VIEWTYPE", SearchActivity.CATEGORY_DISTANCE);
			intent.putExtra("TIMETYPE", SearchActivity.DATEVIEW_WEEK);
			startActivity(intent);
			break;
		default:
			break;
		}

	}
	/**
	 * mIsBind is set before binding so onDestroy unbinds and unregisters even if
	 * onServiceConnected never ran; the GATT receiver is registered here rather than in onCreate.
	 */
	public void bindLeService() {
		mIsBind = true;
		Log.d(TAG,"bind le Service");
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
	}
	/**
	 * Matches device replies by length and fixed header bytes; replies of any other length are
	 * ignored. The third byte may be 0x36 or 0x20, the two forms sendOrderToDevice can send. A
	 * zero in byte 4 saves the toggle position and posts SYN_DEVICE_OK, which starts the server
	 * upload. Any other value flips the toggle back and posts SYN_DEVICE_TIMEOUT, which reports the
	 * failure and leaves the saved switch state, still the one before the tap, as it is.
	 */
	private void parseBytesArray(byte rcdata[]){
		if((rcdata.length == 6)&&(rcdata[0] == (byte)0x6e)&&(rcdata[2] == (byte)0x01)	&&((rcdata[3] == (byte)0x36)||(rcdata[3] == (byte)0x20))){
			if(rcdata[4] == (byte)0x00){
				ConfigHelper.setSharePref(this, "setting", "AUTOSLEEP_SW_ITEM_KEY", tgbt_sleep.isChecked());//保存当前的开关状态
				mHandler.sendEmptyMessage(SYN_DEVICE_OK);

			}else{
				tgbt_sleep.setChecked(!tgbt_sleep.isChecked());//还原状态.
				mHandler.sendEmptyMessage(SYN_DEVICE_TIMEOUT);
			}
		}
		
		// Eight-byte replies with the 110, 1, 30 header end the exchange: byte 3 equal to zero
		// posts SYN_DEVICE_OK to upload the setting, any other value posts SYN_DEVICE_FAIL.
		// Neither path stores the switch here.
		if(rcdata.length == 8){
			if(rcdata[0] == 110 && rcdata[1] == 1 && rcdata[2] == 30 ){
				if(rcdata[3] == 0){
					mHandler.sendEmptyMessage(SYN_DEVICE_OK);
				}else{
					mHandler.sendEmptyMessage(SYN_DEVICE_FAIL);
				}
			}
		}
		
	}
	/**
	 * Builds the frame for type and writes it through the bound service; nothing is sent while
	 * mBluetoothLeService is null. Type 0 sends the stored sleep window, type 1 the stored switch
	 * state.
	 */
	private void sendOrderToDevice(int type) {
		if(mBluetoothLeService!=null){
		byte send[] = null;
		switch(type){
		case 0:
			send = getSleepOnBytes();
			break;
		case 1://set sleep time and switch status。
			// Chooses by the stored switch value, not the toggle's current position. Each state
			// has two frames; the three listed device types get the one whose third byte differs.
			boolean is_sleepON = (Boolean)ConfigHelper.getSharePref(this, "setting", "AUTOSLEEP_SW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
			if(is_sleepON ==true){
				if(!deviceType.equals("BASIC")&&!deviceType.equals("TIME")&&!deviceType.equals("ZeFit2 Pulse")){
					send = new byte[]{0x6e, 0x01, 0x20, 0x40, 0x00, 0x00, 0x00, (byte)0x8f};
				}else{
					send = new byte[]{0x6e, 0x01, 0x36, 0x40, 0x00, 0x00, 0x00, (byte)0x8f};
				}
			}else{
				if(!deviceType.equals("BASIC")&&!deviceType.equals("TIME")&&!deviceType.equals("ZeFit2 Pulse")){
					send = new byte[]{0x6e, 0x01, 0x20, 0x20, 0x00, 0x00, 0x00, (byte)0x8f};
				}else{
					send = new byte[]{0x6e, 0x01, 0x36, 0x20, 0x00, 0x00, 0x00, (byte)0x8f};	
				}
			}
			break;
		}
		
		mBluetoothLeService.sendDataToPedometer(send);
		Log.d(TAG,"sendOrderToDevice: send="+NumberUtils.bytes2HexString(send));
		}
	}
	/**
	 * Builds the eight-byte window frame from the stored bed and wake times, with the same
	 * fallbacks as SetSleepTimeRunnable. With the switch on, hours and minutes fill bytes 3 to 6,
	 * so 22:30 to 06:45 gives 22, 30, 6, 45; with it off those four bytes are zero.
	 */
	private byte[] getSleepOnBytes(){
		byte send[];
		int sleep_bedTimeH;
		int sleep_bedTimeM;
		int sleep_awakeTimeH;
		int sleep_awakeTimeM = 0;
		try{
			sleep_bedTimeH = (Integer)ConfigHelper.getSharePref(this, "setting", "SLEEP_BEDTIMEH_KEY", ConfigHelper.DATA_INT);
			sleep_bedTimeM = (Integer)ConfigHelper.getSharePref(this, "setting", "SLEEP_BEDTIMEM_KEY", ConfigHelper.DATA_INT);
			sleep_awakeTimeH = (Integer)ConfigHelper.getSharePref(this, "setting", "SLEEP_AWAKETIMEH_KEY", ConfigHelper.DATA_INT);
			sleep_awakeTimeM = (Integer)ConfigHelper.getSharePref(this, "setting", "SLEEP_AWAKETIMEM_KEY", ConfigHelper.DATA_INT);

		}catch(Exception e){
			sleep_bedTimeH = 23;
			sleep_bedTimeM = 0;
			sleep_awakeTimeH = 7;
		}

		if(sleep_bedTimeH < 0 || sleep_bedTimeM < 0 ||sleep_awakeTimeH < 0 || sleep_awakeTimeM < 0){
			sleep_bedTimeH = 23;
			sleep_bedTimeM = 0;
			sleep_awakeTimeH = 7;
			sleep_awakeTimeM = 0;
		}
		
		boolean is_sleepON = (Boolean)ConfigHelper.getSharePref(this, "setting", "AUTOSLEEP_SW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
		if(is_sleepON ==true){
			send = new byte[]{0x6e, 0x01, 0x20, (byte)sleep_bedTimeH, (byte)sleep_bedTimeM, (byte)sleep_awakeTimeH, (byte)sleep_awakeTimeM, (byte)0x8f};
		}else{
			send = new byte[]{0x6e, 0x01, 0x20, 0x00, 0x00, 0x00, 0x00, (byte)0x8f};
		}
		return send;
	}
	//确认-是否同步
	private void confirmSynToDevice(){
		// Same flow as startSleep but with orderType 0, so the time-window frame is sent;
		// declining only restores the toggle from storage. needResponse turns true as soon as the
		// user agrees, even if Bluetooth then turns out to be off or missing.
		DialogUtilNew.displayQuestion(MainActivity.this, getString(R.string.synPedometer), new OnClickListener(){

			@Override
			public void onClick(View view) {
				needResponse = true;
				final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

				// Checks if Bluetooth is supported on the device.
				if (mBluetoothAdapter == null) {
					Toast.makeText(MainActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
				}else{
					// Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
					// fire an intent to display a dialog asking the user to grant permission to enable it.
					if (!mBluetoothAdapter.isEnabled()) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					}else{
						orderType = 0;
						if(mBluetoothLeService!=null)
						{
							String mac = (String)ConfigHelper.getSharePref(MainActivity.this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
							if(BluetoothLeService.isConnected==true)
							{
								sendOrderToDevice(orderType);
							}else{
								mBluetoothLeService.connect(mac,MainActivity.this,true);
							}
						}
					}
				}
				
				
			}
		}, new OnClickListener(){

			@Override
			public void onClick(View view) {
				getSleepSWStatus();
			}
		});
	}
	/**
	 * Asks before sending the switch change (orderType 1). If connected, the frame is sent now;
	 * otherwise a connect is started and mGattUpdateReceiver sends it once the services are
	 * discovered; the reply arrives there too. When
	 * Bluetooth is off, turning it on is requested instead, and onActivityResult then restores the
	 * stored switch state.
	 */
	private void startSleep(){
		DialogUtilNew.displayQuestion(MainActivity.this, getString(R.string.synPedometer), new OnClickListener(){

			@Override
			public void onClick(View view) {
				needResponse = true;
				// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
				// BluetoothAdapter through BluetoothManager.
				final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

				// Checks if Bluetooth is supported on the device.
				if (mBluetoothAdapter == null) {
					Toast.makeText(MainActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
				}else{
					// Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
					// fire an intent to display a dialog asking the user to grant permission to enable it.
					if (!mBluetoothAdapter.isEnabled()) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					}else{
						orderType = 1;
						if(mBluetoothLeService!=null)
						{
							String mac = (String)ConfigHelper.getSharePref(MainActivity.this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
							if(BluetoothLeService.isConnected==true)
							{
								sendOrderToDevice(orderType);
								Log.e(TAG, "===>>tgbt_sleep isChecked : "+tgbt_sleep.isChecked());
							}else{
								mBluetoothLeService.connect(mac,MainActivity.this,true);
							}
						}
					}
				}
				
				
			}
		}, new OnClickListener(){

			@Override
			public void onClick(View view) {
				// Undoes the tap's flip and stores that position, which is the one from before the
				// tap.
				tgbt_sleep.setChecked(!tgbt_sleep.isChecked());
				ConfigHelper.setSharePref(MainActivity.this, "setting", "AUTOSLEEP_SW_ITEM_KEY", tgbt_sleep.isChecked());//保存当前的开关状态
			}
		});
	}
	/**
	 * 方法的描述：从本地获取设备的休眠开关值
	 */
	private void getSleepSWStatus() {
		// Used after a declined, cancelled or unbound change, so the toggle shows the stored state
		// again.
		boolean isChecked =(Boolean)ConfigHelper.getSharePref(this, "setting", "AUTOSLEEP_SW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
		tgbt_sleep.setChecked(isChecked);
	}
	/**
	 * 直接大数据发送
	 */
	public void sendLargeData(byte[] data) {
		// Splits data into its first 20 bytes and the rest, and writes all three arrays as hex
		// only to the log. data must hold at least 20 bytes; 50 bytes give a 20-byte head and a
		// 30-byte tail.
		final int MAX_PACKET_SIZE = 20;
		if(data!=null){
			Log.d(TAG,"cur data size:"+data.length+" using sendLargeData ..");
			byte sendLargePacket[] = new byte[data.length - MAX_PACKET_SIZE];
			System.arraycopy(data, MAX_PACKET_SIZE, sendLargePacket, 0, data.length - MAX_PACKET_SIZE);
			byte sendByte[] = new byte[MAX_PACKET_SIZE];
			System.arraycopy(data, 0, sendByte, 0, MAX_PACKET_SIZE);
			Log.d(TAG,"Need send  packetData :"+NumberUtils.binaryToHexString(data));
			Log.d(TAG,"send first packetData :"+NumberUtils.binaryToHexString(sendByte));
			Log.d(TAG,"leave sendLargePacket data is :"+NumberUtils.binaryToHexString(sendLargePacket));
		}
	}
	/**
	 * 方法的描述：获取休眠数据:网络
	 */
	public void getCloudSleepData(Calendar mSelectCal){
		// Fetches sleep totals for the day of mSelectCal over HTTP GET and stores light plus deep
		// duration as TEMP_DAYSLEEP. It is called on the SycGetData thread and blocks it. Failures
		// post code 3 or 4, which have no case in mHandler, or the HttpUtil status.
		long unixTimestamp_start,unixTimestamp_end;
		TimeZone tz = TimeZone.getDefault();
		// Both ends add 28,800,000 ms (eight hours) to TimesrUtils.getTimesMorning(c) times 1000.
		// A negative raw offset cancels against its absolute value; a positive one is taken off
		// the start only, since the end adds and subtracts it. With offset 3,600,000: start =
		// morning*1000 + 25,200,000 and end = (morning+86,400)*1000 + 28,800,000.
		int offset = tz.getRawOffset();
		Calendar c = Calendar.getInstance();
		c.setTime(mSelectCal.getTime());
		if(offset<0){
			unixTimestamp_start = TimesrUtils.getTimesMorning(c)*1000L +offset+ 28800000L+Math.abs(offset);		
			unixTimestamp_end = (TimesrUtils.getTimesMorning(c)+86400)*1000L +offset+ 28800000L+Math.abs(offset);		
		}else{
			unixTimestamp_start = TimesrUtils.getTimesMorning(c)*1000L +28800000L-offset;		
			unixTimestamp_end = (TimesrUtils.getTimesMorning(c)+86400)*1000L +offset+ 28800000L-offset;		
		}
		
        Log.d(TAG, "getCloudSleepData: \nunixTimestamp_start = "+unixTimestamp_start+"\nunixTimestamp_end = "+unixTimestamp_end);
        Log.d(TAG, "getCloudSleepData: \nunixTimestamp_start="+NumberUtils.timeStamp2format(unixTimestamp_start/1000)+"\n" +
				"unixTimestamp_end: "+NumberUtils.timeStamp2format(unixTimestamp_end/1000));
		HttpUtil httpUtil = new HttpUtil(MainActivity.this);
		String result = "";
		
		// Without a network no request is made, and message 4 is posted instead.
		if(httpUtil.isNetworkConnected())
		{
			Log.d(TAG, ">>11111有网络");
			String type = "W03B";
			String userId =(String)ConfigHelper.getCommonSharePref(PublicData.appContext2, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
			String url = ConstantURL.URL_GET_SLEEP_TOTAL_DATA;
			String params =
					"personId="+userId+"&"
							+ "deviceType="+type+"&"
							+ "startDate="+unixTimestamp_start+"&"
							+ "endDate="+unixTimestamp_end+"&"
							+ "qryType=1";
			url = url + "?" + params;
			Log.d(TAG, "getCloudSleepData: reqUrl="+url);
			Log.d(TAG, "getCloudSleepData: reqParams="+params);
			int reStatus = httpUtil.httpGetReq(url);
			result = httpUtil.httpResponseResult;
			Log.d(TAG, "respondBody: " + result);
			Log.d(TAG, "respondStatus: "+reStatus);
			JSONObject jsonObj;
			String resultCode;
			try {
				if(reStatus != 0){//请求失败,具体错误码参考Httputil
					mHandler.obtainMessage(reStatus, "Fail!").sendToTarget();
				}else{
					if(result.indexOf("\"result\"")!=-1&&result.indexOf("\"message\"")!=-1&&result.indexOf("\"data\"")!=-1){
						jsonObj = new JSONObject(result);
						resultCode = jsonObj.getString("result");
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						String curday=sdf.format(mSelectCal.getTime());

						if("0".equals(resultCode)){

							// Reset to 0 before reading, so an empty array leaves no sleep on the
							// card.
							ConfigHelper.setSharePref(PublicData.appContext2, "setting", "TEMP_DAYSLEEP", 0f);
							JSONArray jsonArray = jsonObj.getJSONArray("data");
							Log.d(TAG, ">>jsonArray Length:"+jsonArray.length());
							if(jsonArray==null||"".equals(jsonArray)||jsonArray.length()<1){//无数据要隐藏等待
								Log.d(TAG, "==>>HIDDEN_DIALOG!1");
							}else{
							    // Each entry that has sleepDuration overwrites TEMP_DAYSLEEP and
							    // posts a refresh, so the last such entry wins; days and curday
							    // are only logged.
							    for (int i = 0; i < jsonArray.length(); i++) {
							        JSONObject json = jsonArray.getJSONObject(i);
									String day = json.getString("days");
									Log.d(TAG, "getCloudSleepData: \ncurday="+curday+"\nday="+day);
							        if(!json.isNull("sleepDuration")){
										double asleepTime = json.getDouble("sleepDuration");
										double awakeTime = json.getDouble("awakeDuration");
										double lightTime = json.getDouble("lightDuration");
										double deepTime = json.getDouble("deepDuration");
											// The stored total is light plus deep; for example 3.5
											// and 1.5 give 5.0.
											double totalSleepTime = lightTime+ deepTime;
						                	
											ConfigHelper.setSharePref(PublicData.appContext2, "setting", "TEMP_DAYSLEEP", (float)totalSleepTime);
						                	
											mHandler.obtainMessage(GETSERVER_SLEEPDATAOK, "operation success!").sendToTarget();
					        		}
							        
							        
						}
							}
						}else{//
							Log.d(TAG, "==>>HIDDEN_DIALOG!2");
						}
					}else{//
						Log.d(TAG, "==>>HIDDEN_DIALOG!3");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.obtainMessage(3, "JSONException!").sendToTarget();
			}
		}else{
			//断开网络
			mHandler.obtainMessage(4, "Not NetworkConnected!").sendToTarget();
		}
		Log.d(TAG, ">>respondBody:"+result);
	}

	/**
	 * Rounds to the nearest pixel: 170 dp at density 3.0 gives 510.5, truncated to 510.
	 */
	private int dp2px(float dpValue){
		float density = getResources().getDisplayMetrics().density;
		return (int)((dpValue * density) +0.5f);
	}
	/**
	 * Finds the containers and controls, rearranges rows for one device type, wires the menu, sync
	 * button and toggle, and starts the status timer. CreateDataView and setOnClickLs depend on
	 * the fields set here.
	 */
	private void initView(){
		drawerLayout = (DrawerLayout) findViewById(R.id.drawlayout1);
		ll_hor1 = (LinearLayout) findViewById(R.id.ll_hor1);
		ll_hor2 = (LinearLayout) findViewById(R.id.ll_hor2);
		ll_hor3 = (LinearLayout) findViewById(R.id.ll_hor3);
		ll_hor4 = (LinearLayout) findViewById(R.id.ll_hor4);
		ll_hor5 = (LinearLayout) findViewById(R.id.ll_hor5);
		//屏幕像素
		DisplayMetrics dm = new DisplayMetrics();
		//获取屏幕信息
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		//宽度在1080及以上时，修改控件的布局参数高度.
		if(dm.widthPixels >= 1080 ){
			// On screens 1080 px or wider every row is 170 dp tall; all five rows share this one
			// LayoutParams object.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
					(ViewGroup.LayoutParams.MATCH_PARENT,dp2px(170));
			ll_hor1.setLayoutParams(layoutParams);
			ll_hor2.setLayoutParams(layoutParams);
			ll_hor3.setLayoutParams(layoutParams);
			ll_hor4.setLayoutParams(layoutParams);
			ll_hor5.setLayoutParams(layoutParams);
		}
		ll01 = (LinearLayout) findViewById(R.id.llview01);
		ll02 = (LinearLayout) findViewById(R.id.llview02);
		ll03 = (LinearLayout) findViewById(R.id.llview03);
		ll04 = (LinearLayout) findViewById(R.id.llview04);
		ll05 = (LinearLayout) findViewById(R.id.llview05);
		ll06 = (LinearLayout) findViewById(R.id.llview06);
		ll07 = (LinearLayout) findViewById(R.id.llview07);
		ll08 = (LinearLayout) findViewById(R.id.llview08);
		ll09 = (LinearLayout) findViewById(R.id.llview09);
		
		// For the heart-rate layout, the rows are rebuilt: ll05 goes inside ll07, ll07 and ll08
		// form row four, ll09 and ll06 form row three, and row five is hidden.
		if(deviceType.equals("ZeFit2 Pulse")){
			ll_hor3.removeAllViews();
			ll_hor4.removeAllViews();
			ll_hor5.removeAllViews();
			ll_hor4.addView(ll07);
			ll07.addView(ll05);
			ll_hor4.addView(ll08);
			ll_hor3.addView(ll09);
			ll_hor3.addView(ll06);
			
			
			ll_hor5.setVisibility(View.GONE);
		}
		imgPlay = (ImageView) findViewById(R.id.img_play);
		imgBond = (ImageView) findViewById(R.id.img_bond);
		tvPlay = (TextView) findViewById(R.id.tv_playStatus);
		tvBond = (TextView) findViewById(R.id.tv_boundstatus);

		imgbtnMenu = (ImageButton) findViewById(R.id.btn_menu);
		imgbtnSync = (ImageButton) findViewById(R.id.btn_sync);

		menulistview = (ListView) findViewById(R.id.menulist);
		tgbt_sleep = (ToggleButton) findViewById(R.id.sleep_tgbutton);
		menulistview.setOnItemClickListener(this);
		tgbt_sleep.setOnClickListener(this);
		// The toggle starts in the stored state before any listener can react.
		getSleepSWStatus();
		menuAdapter = new MenuAdapter(this);
		menulistview.setAdapter(menuAdapter);
		
		imgbtnMenu.setOnClickListener(new  OnClickListener() {

			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(Gravity.LEFT);

			}
		});
		imgbtnSync.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calls mBluetoothLeService directly before firstSync, so the service binding must
				// have completed.
				mBluetoothLeService.setDateTime();
				firstSync();
				Log.d(TAG, "initView: firstSync in sync btn");
			}
		});

		// Runs on the Timer's own thread, so it touches no views: it retries connectBluetooth
		// while the link is down and posts REDRAW_BOUNDSTAUTS for mHandler to draw.
		timer = new Timer();
	timer.schedule(new TimerTask() {
	@Override
	public void run() {
		boolean isbound = PublicData.isBindingPedometer(PublicData.appContext2,false);
		Message message = Message.obtain();
		message.what = REDRAW_BOUNDSTAUTS;
		Log.d(TAG, "timer: run: isConnected="+BluetoothLeService.isConnected);
		if(!BluetoothLeService.isConnected){
			connectBluetooth();
		}
		if(!isbound){
			message.arg1 = 0;
		}else{
			if(!BluetoothLeService.isConnected){
				message.arg1 = 1;
			}else{
				message.arg1 = 2;
			}
		}
		mHandler.sendMessage(message);
	}
	}, 1000, mConnectStatusPeriod);
	}
	
	/**
	 * Creates the six CircleDataView cards and places them by device type; it must run after
	 * initView has found the containers. It ends with reFreshGoals, so goals are in place before
	 * reFreshViewValus sets values.
	 */
	private void CreateDataView() {

		Log.d(TAG,"==>>CreateDataView()");
		stepView = new CircleDataView(this, 0, 10000, CircleDataView.STEP_VIEW);
		caluView = new CircleDataView(this, 0, 600, CircleDataView.CALORIES_VIEW);//kcal
		distanView = new CircleDataView(this, 0, 21f, CircleDataView.DISTANS_VIEW);//km
		activityView = new CircleDataView(this, 0, 100, CircleDataView.ACTIVITY_VIEW);//active time
		bedView = new CircleDataView(this, 0, 8f, CircleDataView.SLEEP_VIEW);//sleep time
		heartrateView =  new CircleDataView(this, 20, 200, CircleDataView.HEARTRATE_VIEW);
		
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		stepView.setLayoutParams(layoutParams);
		caluView.setLayoutParams(layoutParams);
		distanView.setLayoutParams(layoutParams);
		activityView.setLayoutParams(layoutParams);
		bedView.setLayoutParams(layoutParams);

		ll01.addView(stepView);
		ll02.addView(caluView);
		ll03.addView(distanView);
		
		
		Log.i(TAG,"==>>deviceType: "+deviceType);
		// Activity time takes ll04 and sleep moves to ll06, both clickable.
		if (deviceType.equals("SWIPE")) {//swipe
			ll04.removeAllViews();
			ll04.addView(activityView);
			ll04.setOnClickListener(this);
			ll06.addView(bedView);
			ll06.setOnClickListener(this);
			
		}else if(deviceType.equals("ZeFit2 Pulse")){
			// Heart rate leads in ll01, steps move to ll03, distance to ll09, activity to ll04 and
			// sleep to ll06.
			ll_hor3.removeAllViews();
			ll_hor4.removeAllViews();
			ll_hor5.removeAllViews();
			ll_hor4.addView(ll07);
			ll_hor4.addView(ll08);
			ll_hor3.addView(ll09);
			ll_hor3.addView(ll06);
			
			
			ll_hor5.setVisibility(View.GONE);
			
			ll01.removeAllViews();
			ll01.addView(heartrateView);
			
			ll02.removeAllViews();
			ll02.addView(caluView);
			
			ll03.removeAllViews();
			ll03.addView(stepView);
			
			
			ll04.removeAllViews();
			ll04.addView(activityView);
			
			ll09.removeAllViews();
			ll09.addView(distanView);
			
			ll06.removeAllViews();
			ll06.addView(bedView);
		} else {
			// Sleep sits in ll04; ll06 is emptied and made unclickable.
			ll04.removeAllViews();
			ll04.addView(bedView);
			ll04.setOnClickListener(this);
			ll06.removeAllViews();
			ll06.setOnClickListener(null);
		}
		reFreshGoals();
	}
/**
 * 切换手环的时候需要刷新此view。
 */
	private void changeLayoutView(){
		// Re-places the existing card views when the bound type may have changed; onRestart calls
		// it. It must undo another layout too: the default branch puts ll05 and ll08 back in row
		// three and hides row four, so the heart-rate branch makes row four visible again.
		Log.i(TAG,"==>>deviceType: "+deviceType);
		if (deviceType.equals("SWIPE")) {//swipe
			ll04.removeAllViews();
			ll04.addView(activityView);
			ll04.setOnClickListener(this);
			ll06.removeAllViews();
			ll06.addView(bedView);
			ll06.setOnClickListener(this);
			
		}else if(deviceType.equals("ZeFit2 Pulse")){

			ll_hor4.setVisibility(View.VISIBLE);
			ll_hor3.removeAllViews();
			ll_hor4.removeAllViews();
			ll_hor5.removeAllViews();
			ll_hor4.addView(ll07);
			// ll07 is emptied first because addView throws when the child still has a parent.
			ll07.removeAllViews();
			ll07.addView(ll05);
			ll_hor4.addView(ll08);
			ll_hor3.addView(ll09);
			ll_hor3.addView(ll06);
			ll_hor5.setVisibility(View.GONE);
			ll01.removeAllViews();
			ll01.addView(heartrateView);
			ll02.removeAllViews();
			ll02.addView(caluView);
			ll03.removeAllViews();
			ll03.addView(stepView);
			ll04.removeAllViews();
			ll04.addView(activityView);
			ll09.removeAllViews();
			ll09.addView(distanView);
			ll06.removeAllViews();
			ll06.addView(bedView);
		} else {
			ll01.removeAllViews();
			ll03.removeAllViews();
			ll01.addView(stepView);
			ll09.removeAllViews();
			ll03.addView(distanView);
			ll_hor3.removeAllViews();
			ll_hor4.removeAllViews();
			ll07.removeAllViews();
			ll_hor3.addView(ll05);
			ll_hor3.addView(ll08);
			ll06.removeAllViews();
			ll06.setOnClickListener(null);
			ll04.removeAllViews();
			ll04.addView(bedView);
			ll04.setOnClickListener(this);
			ll_hor4.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the cards from the TEMP_* preferences, not from the day fields. UNIT_KEY "0" shows
	 * miles; any other value, including unset, shows kilometres.
	 */
	private void reFreshViewValus() {
		boolean isImperial = (Boolean) ConfigHelper.getSharePref(this, "setting", "is_cent_kilometers_key", ConfigHelper.DATA_BOOLEAN);
		String unit = (String) ConfigHelper.getSharePref(this, "setting", "UNIT_KEY", ConfigHelper.DATA_STRING);
		if(unit==null || unit.equals("")){
			unit = "1";
		}

		Log.e(TAG, "==>>unit: " + unit);//0-->mile,1-->km
		distanView.setButtomDesc(unit.equals("0") ? getString(R.string.feetmiles).toUpperCase() : getString(R.string.km).toUpperCase());

		int steps = (Integer)ConfigHelper.getSharePref(PublicData.appContext2, "setting", "TEMP_DAYSTEP", ConfigHelper.DATA_INT);
		float dis = (Float)ConfigHelper.getSharePref(PublicData.appContext2, "setting", "TEMP_DAYDIS", ConfigHelper.DATA_FLOAT);//m
		int calors = (Integer)ConfigHelper.getSharePref(PublicData.appContext2, "setting", "TEMP_DAYCAL", ConfigHelper.DATA_INT);
		int mins = (Integer)ConfigHelper.getSharePref(PublicData.appContext2, "setting", "TEMP_DAYMINS", ConfigHelper.DATA_INT);
		// Integer division by 60, so a stored 1,830 becomes 30.
		mins /= 60;
		float sleep = (Float)ConfigHelper.getSharePref(PublicData.appContext2, "setting", "TEMP_DAYSLEEP", ConfigHelper.DATA_FLOAT) ;
		stepView.setCurval(steps);
		caluView.setCurval(calors);

		float curDis;
		if(unit.equals("0")){//km2mile
			// Stored distance is divided by 1000, so 4,520 shows as 4.52 km, or goes through
			// CommonUtil.KM2Mile when unit is "0".
			curDis = (float) CommonUtil.KM2Mile(dis/1000);
		}else{
			curDis = dis/1000;
		}
		distanView.setCurval(curDis);
		Log.i(TAG, "--->reFreshViewValus(): dis*0.62137f/1000L = "+0.62137f*dis/1000L);
		Log.d(TAG, "reFreshViewValus: sleep: "+sleep);
		// Sleep is scaled by 60 to match its goal, which reFreshGoals also multiplies by 60; 7.5
		// becomes 450.
		bedView.setCurval(sleep*60);
		activityView.setCurval(mins);
	}
	/**
	 * Positions follow the icon order in MenuAdapter. The first five close the drawer and open a
	 * screen with a slide animation; position 5 opens a mail app through ACTION_SENDTO with a
	 * mailto URI.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
		case 0:
			drawerLayout.closeDrawers();
			Intent intent = new Intent(this, SetUpDeviceActivity1.class);
			this.startActivity(intent);
			this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			break;
		case 1:
			drawerLayout.closeDrawers();
			intent = new Intent(this, RemindsActivity1.class);
			this.startActivity(intent);
			this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			break;
		case 2:
			drawerLayout.closeDrawers();
			intent = new Intent(this, GoalsActivity.class);
			this.startActivity(intent);
			this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			break;
		case 3:
			drawerLayout.closeDrawers();
			intent = new Intent(this, AdvancedActivity.class);
			this.startActivity(intent);
			this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			break;
		case 4:
			drawerLayout.closeDrawers();
			intent = new Intent(this, BaseSettingActivity.class);
			this.startActivity(intent);
			this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			break;
		case 5:
			intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:support@vendor.example"));
			Intent.createChooser(intent, "Choose Email Client");
			this.startActivity(intent);
			break;
		}
	}

	/**
	 * The count comes from the menuitems string array, while the icons come from a fixed six-entry
	 * array, so that string array may hold at most six items. getView reuses convertView when the
	 * list supplies one.
	 */
	private class MenuAdapter extends BaseAdapter {
		private Context context;
		private String[] menuTextList = null;
		private int[] menuicoList = null;

		public MenuAdapter(Context context) {
			this.context = context;
			menuTextList = context.getResources().getStringArray(R.array.menuitems);
			menuicoList =new int[]{
					R.drawable.menu_pair,
					R.drawable.menu_reminders,
					R.drawable.menu_goal,
					R.drawable.menu_appsettings,
					R.drawable.menu_userset,
					R.drawable.menu_support
			};
		}

		@Override
		public int getCount() {
			return menuTextList.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(context.getResources().getLayout(R.layout.menuview), parent, false);
			}

			TextView tv = (TextView) convertView.findViewById(R.id.menuText);
			ImageView img = (ImageView) convertView.findViewById(R.id.menuico);
			tv.setText(menuTextList[position]);// 设置文本;
			img.setImageResource(menuicoList[position]);
			return convertView;

		}
	}
	//刷新目标值
	private void reFreshGoals() {
		// Copies the five goal preferences into the cards; called from CreateDataView, onRestart
		// and GET_GOAL_SUCCESS. heartrateView gets no goal.
		Log.d(TAG,"==>>reFreshGoals()");
		stepView.setGoalval((Integer) ConfigHelper.getSharePref(this, "setting", "total_target_steps_key", ConfigHelper.DATA_INT));

		caluView.setGoalval((Integer) ConfigHelper.getSharePref(this, "setting",
				"total_target_calories_key", ConfigHelper.DATA_INT));

		activityView.setGoalval((Integer) ConfigHelper.getSharePref(this, "setting",
				"total_target_active_minutes_key", ConfigHelper.DATA_INT));

		distanView.setGoalval((Integer) ConfigHelper.getSharePref(this, "setting",
				"total_target_distance_key", ConfigHelper.DATA_INT));

		bedView.setGoalval((Integer) ConfigHelper.getSharePref(this, "setting",
				"total_target_sleep_key", ConfigHelper.DATA_INT)*60);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Whatever the user chose in the enable prompt, the toggle returns to its stored state and
		// the pending change is not sent.
		case REQUEST_ENABLE_BT:
			getSleepSWStatus();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Allows mHandler's result dialogs again and re-reads the bound device type.
		isActive = true;
		deviceType = (String) ConfigHelper.getSharePref(this,
				"setting",
				"CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);
	}
	@Override
	protected void onStop() {
		// Cleared before super so dialogs posted from here on are skipped.
		isActive = false;
		super.onStop();
	}
	@Override
	protected void onRestart() {
		// Returning to this screen re-reads the bound type, rearranges and refreshes the cards,
		// and starts a new sync when a type is stored.
		super.onRestart();
		Log.d(TAG, "==>>onRestart()");
		deviceType = (String) ConfigHelper.getSharePref(this,
				"setting",
				"CURRENT_BIND_DEVICE_ITEM",
				ConfigHelper.DATA_STRING);
		changeLayoutView();
		reFreshGoals();
		reFreshViewValus();
		if(deviceType != null && !deviceType.equals("")){
			firstSync();
			Log.e(TAG, "==>>firstSync in onRestart");
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Shown for status 0, the unbound state.
	 */
	private void changeSkmeiImg() {
		tvPlay.setText(getString(R.string.link));
		imgBond.setImageResource(R.drawable.img_skmei);
	}

	/**
	 * Reads the bound type into a local that hides the field, starts from the link label and logo,
	 * then overrides them by type; the heart-rate type changes only the label.
	 */
	private void changeDeviceImg() {
		String deviceType = (String) ConfigHelper.getSharePref(this,"setting","CURRENT_BIND_DEVICE_ITEM",ConfigHelper.DATA_STRING);
		tvPlay.setText(getString(R.string.link));
		imgBond.setImageResource(R.drawable.img_logo);
		if (deviceType.equals("SWIPE")) {//swipe
			tvPlay.setText("SWIPE");
			imgBond.setImageResource(R.drawable.bond_ok);
		} else if (deviceType.equals("skmei")) {//skmei
			tvPlay.setText(R.string.link);
			imgBond.setImageResource(R.drawable.img_logo);
		}else if(deviceType.equals("TIME")){//w01
			tvPlay.setText("TIME");
			imgBond.setImageResource(R.drawable.bond_ok_w01);
		}else if(deviceType.equals("BASIC")){//l28h
			tvPlay.setText("BASIC");
			imgBond.setImageResource(R.drawable.bond_ok_l28t);
		}else if(deviceType.equals("ZeFit2 Pulse")){
			tvPlay.setText("ZeFit2 Pulse");
		}else if(deviceType.equals("")){
			tvPlay.setText(getString(R.string.link));
			imgBond.setImageResource(R.drawable.img_logo);
		}
	}

	/**
	 * type is the timer's arg1: 0 unbound, 1 bound but disconnected, 2 connected.
	 */
	private void showBoundStatus(int type){
		switch (type) {
		case 0:
			imgPlay.setImageResource(R.drawable.play_unbind);
			tvBond.setText(getString(R.string.bound_unbound));
			changeSkmeiImg();
			break;
		case 1:
			imgPlay.setImageResource(R.drawable.play_no);
			tvBond.setText(getString(R.string.bound_disconnnect));
			Log.d(TAG, "showBoundStatus: in disconnected state");
			changeDeviceImg();
			break;
		case 2:
			imgPlay.setImageResource(R.drawable.play_ok);
			tvBond.setText(R.string.bound_connnected);
			changeDeviceImg();
			break;
		default:
		}
	}
	
	/**
	 * Built when the activity is constructed, so onCreate can add the screen actions before
	 * registering mBatInfoReceiver.
	 */
	final IntentFilter filter = new IntentFilter();
	/**
	 * Keeps PublicData.isScreenOn in step with screen on and off; unlock and close-system-dialogs
	 * are only logged.
	 */
	BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive");
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_ON.equals(action)) {
		Log.d(TAG, "screen on");
			PublicData.isScreenOn = true;
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			Log.d(TAG, "screen off");
			PublicData.isScreenOn = false;
			
		} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
		Log.d(TAG, "screen unlock");
		} else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS
				.equals(intent.getAction())) {
			Log.i(TAG, " receive Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
		}
	 }
	};
	//callback_play
	public void play_onclick(View view){
		// Opens SetUpDeviceActivity1 only when PublicData.isBindingPedometer(this, true) reports a
		// bound device.
		boolean isbound = PublicData.isBindingPedometer(this,true);
		if(isbound ==true){
			Intent intent = new Intent(this, SetUpDeviceActivity1.class);
			startActivity(intent);
		}
	}
	//exit
	private void confirm_exit() {
		// Yes stops MyPushMsgService and finishes this activity on the UI thread; No does nothing.
		TextView tv1 = new TextView(this);
		tv1.setText(R.string.ExitApp);
		tv1.setTextColor(Color.rgb(255, 255, 255));
		tv1.setTextSize(22);
		tv1.setGravity(Gravity.CENTER);
		
		DialogUtilNew.displayQuestion(this, getString(R.string.ExitApp), new OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.e(TAG, "==>>stopMyPushMsgService");
						Intent intent = new Intent(MainActivity.this,MyPushMsgService.class);
						stopService(intent);
						MainActivity.this.finish();
					}
				});
			}
		}, new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}
	/**
	 * Back with the drawer open only closes it and reports the key as unhandled; back with the
	 * drawer closed asks to exit and consumes the key. Other keys go to Activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ishandle = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(drawerLayout.isDrawerOpen(Gravity.LEFT)){
				drawerLayout.closeDrawers();
			}else{
				confirm_exit();
				ishandle = true;
			}
		}else{
			ishandle = super.onKeyDown(keyCode, event);
		}
		return ishandle;
	}
	/**
	 * onDestroy cancels and clears sleepTimer when it is non-null; timer is created in initView
	 * and cancelled in onDestroy.
	 */
	private Timer sleepTimer;
	private Timer timer;
}
