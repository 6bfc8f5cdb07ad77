/*
 * Signs a user in against a remote server with email and password, then copies that account's
 * settings into shared preferences before opening the main screen. A login starts from the button
 * or automatically from stored credentials and runs on a background thread. Each step starts the
 * next request on a new thread, and the chain passes through regHandler on the main thread twice:
 * once to compare firmware versions and once to store goals. The last runnable posts back to the
 * main thread to close the progress dialog, open MainActivity and finish. A separate path, driven
 * by getDataHandler and CloudDataService, fetches hourly sport data in 32-day windows and writes
 * it into the local cache.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog.Calls;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import apps.utils.AppManager;
import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.DialogUtilNew;
import apps.utils.HttpUtil;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.Contact.ConstantURL;
import cn.selnorex.pedometer.call.CallReceiver;
import cn.selnorex.pedometer.model.SportDataCache;
import cn.selnorex.pedometer.service.CloudDataService;
import cn.selnorex.pedometer.service.DBService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.service.MyPushMsgService;

import com.prilavik.w03.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the login form, the chained settings download and the cloud sport-data window
 * sync. It adds itself to AppManager.activityStack in onCreate and removes itself in onDestroy.
 */
public class LoginActivity extends Activity {
    private static final String TAG = "LoginActivity";
    private EditText login_email;
    private TextView login_forgot_password;
    private EditText login_password;
    private Button btn_login;
    private TextView tv_title;
    private TextView top_title_battery;
    private TextView top_title_time;
    private Intent mIntent;
    /**
     * Shown by procLogin and kept open through the whole settings chain. It is closed by an error
     * case in regHandler or, on success, by the task GetFirmWareVerRunnable posts to the main
     * thread. It is null until the first login attempt, so every dismiss checks it first.
     */
    private ProgressDialog loginProgressDialog = null;
    /**
     * Replaced in onCreate by an instance built with the activity context. This one object serves
     * every runnable in the chain, and each request's body is read from httpResponseResult
     * straight after the call, so it must be read before the next request is made on this object.
     */
    private HttpUtil httpUtil = new HttpUtil();
    /**
     * Built with getDataHandler, so its results arrive as messages on that handler;
     * updateLocalData recreates it if it is null.
     */
    private CloudDataService cloudDataService = null;
    /**
     * Holds the last sport-data response, copied from cloudDataService in getDataHandler. The
     * runnables declare their own local respondBody and do not touch this field.
     */
    public String respondBody = "";
    private final int CLOUD_GET_FAIL = 5604;
    private final int CLOUD_GET_SUCCESS = 5605;
    private final int GET_NEW_FW = 5607; // check server version
    /**
     * Day counts rather than milliseconds: they are multiplied by 24*3600*1000 before formatting.
     * updateLocalData sets this pair to a 32-day window, and parseData uses the same pair as the
     * database region.
     */
    private long SynDate_Begin = 0;
    private long SynDate_End = 0;
    private String SynDate_BeginS = "";
    private String SynDate_EndS = "";
    /**
     * Set when a sport-data fetch succeeds. The retry scheduled by getDataHandler's failure branch
     * checks it, so a late retry does not fetch again after a success.
     */
    private boolean IsGetDataSuccss = false;
    /**
     * Server time from the sport response after TimesrUtils.getUnixDate, or -1 when servertime is
     * missing or unreadable. It is passed on to CommonUtil.setSynSportDateToLocal.
     */
    private long serverCurDate = 0;
    /**
     * Copy of BEGIN_SYNSPORTDATE taken in getDataHandler; the delayed updateLocalData uses it as
     * the last day of the next window.
     */
    private long LastStartDate = 0;
    private boolean firstEnter = true;
    /**
     * Written by CheckNewFirmWare on a worker thread before it sends GET_NEW_FW, so the regHandler
     * case reads the value just parsed. It is empty when the server check failed.
     */
    private String serverFWVer = "";

    private DBService dbService;
    private CallReceiver callReceiver;
    private Thread loginThread;
    private String[] titles;
    /**
     * Raw offset of the default time zone in milliseconds. getDataHandler adds it to the current
     * time so the day it computes follows the local calendar; getRawOffset leaves out daylight
     * saving.
     */
    private int offset = 0;
    private boolean canLoginProc = true;
    /** Cache Sport Data */
    private List<SportDataCache> mSportDataCacheList;
    public boolean isShowMsgTip = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Language and global context are set up before the layout is inflated and before any
        // string below is looked up.
        PublicData.setCurrentLang(this);
        CommonUtil.updateGobalcontext(this);
        CommonUtil.refreshCacheRegion(this);
        // Guarded so this instance appears in the shared stack at most once; onDestroy removes it
        // again.
        if (!AppManager.activityStack.contains(this))
            AppManager.activityStack.add(this);
        setContentView(R.layout.login_view);
        dbService = new DBService(this);
        // Must come before initView, because initView may call procLogin at once for a stored
        // account, and procLogin uses this object's network check and requests.
        httpUtil = new HttpUtil(this);
        // initView must run before setListeners, because the listeners are attached to the views
        // it looks up.
        initView();
        setListeners();
        cloudDataService = new CloudDataService(this, getDataHandler);
        mSportDataCacheList = new ArrayList<SportDataCache>();

        TimeZone tz = TimeZone.getDefault();
        offset = tz.getRawOffset(); // 时区差

        // The push-message service is stopped while the login screen is open; stopService on a
        // service that is not running has no effect.
        Intent intent = new Intent(LoginActivity.this, MyPushMsgService.class);
        stopService(intent);

    }

    @Override
    protected void onDestroy() {
        if (AppManager.activityStack.contains(this))
            AppManager.activityStack.remove(this);
        super.onDestroy();
    }

    /**
     * Sends a broadcast that carries only an action. getDataHandler uses it to announce that
     * downloaded sport data was stored.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Counts the call-log rows that match the selection below, newest first, and logs each number,
     * type and date. It returns 0 when the provider gives no cursor. Reading the call log needs
     * the call-log permission at run time.
     */
    private int readMissCall() {
        String[] projection = new String[] { Calls.NUMBER, Calls.TYPE, Calls.DATE };
        // 构造查询语句
        String selection = " type=? and new=?";
        String[] selectionArgs = new String[] { "3", "1" };// type 3: missed calls, new 1: not yet seen
        String sortOrder = "date desc";
        Cursor cursor = getContentResolver().query(Calls.CONTENT_URI, projection, selection,
                selectionArgs, sortOrder);

        int result = 0;
        if (cursor != null) {
            // The count comes from the cursor before iterating, so the result does not depend on
            // the logging loop.
            result = cursor.getCount();
            Log.d(TAG, "<<==cursor count is " + result);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            while (cursor.moveToNext()) {
                String number = cursor.getString(cursor.getColumnIndex(Calls.NUMBER));
                String type = cursor.getString(cursor.getColumnIndex(Calls.TYPE));
                String date = cursor.getString(cursor.getColumnIndex(Calls.DATE));
                // Calls.DATE holds epoch milliseconds, so the string becomes a long and is
                // formatted in the device time zone for the log line.
                Date d = new Date(Long.valueOf(date));
                String sdate = sdf.format(d);
                Log.d(TAG, "<<<==miss call number=" + number + "/type=" + type + "/date=" + sdate);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Binds the views, underlines the forgot-password link and fills the form from saved
     * credentials; this can start a login.
     */
    private void initView() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.login));
        btn_login = (Button) findViewById(R.id.btn_login);
        login_email = (EditText) findViewById(R.id.login_email);
        login_password = (EditText) findViewById(R.id.login_password);
        login_forgot_password = (TextView) findViewById(R.id.login_forgot_password);
        // OR-ing adds the underline to the existing paint flags instead of replacing them.
        login_forgot_password.getPaint().setFlags(
                login_forgot_password.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        top_title_time = (TextView) findViewById(R.id.top_title_time);
        top_title_battery = (TextView) findViewById(R.id.top_title_battery);
        String share_login_username = (String) ConfigHelper.getSharePref(this,
                "setting", "login_username_key", ConfigHelper.DATA_STRING);
        String share_login_password = (String) ConfigHelper.getSharePref(this,
                "setting", "login_password_key", ConfigHelper.DATA_STRING);
        int isLoginOut = (Integer) ConfigHelper.getSharePref(this, "setting",
                "logout_key", ConfigHelper.DATA_INT);
        // Auto login needs both a saved username and a saved password. When logout_key is 1 the
        // form is only prefilled and the user must press the button; regHandler case 0 resets the
        // key to 0.
        if (!"".equals(share_login_username) && !"".equals(share_login_password)) {
            login_email.setText(share_login_username);
            login_password.setText(share_login_password);

            if (isLoginOut != 1) {
                // Starts a login while onCreate is still running, so the progress dialog appears
                // over a screen that is not yet fully set up.
                procLogin();
            }

            Log.d(TAG, "Not Need Del Cache Data");
        }

    }

    /**
     * Both clickable views share one listener class that switches on the view id.
     */
    public void setListeners() {
        btn_login.setOnClickListener(new ClickListener());
        login_forgot_password.setOnClickListener(new ClickListener());
    }

    class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_login:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard for both fields before validation runs.
                imm.hideSoftInputFromWindow(login_email.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(login_password.getWindowToken(), 0);
                if (check()) {
                    // 判断上次登录用户名与这一次不一样的话，要清空上一次用户数据(同时清空表和同步旧数据标志）
                    String share_login_username = (String) ConfigHelper.getSharePref(
                            LoginActivity.this, "setting",
                            "login_username_key", ConfigHelper.DATA_STRING);
                    // Compares the trimmed email with the username that loginRunnable saved after
                    // the last successful login. If they differ, the temp day totals are zeroed
                    // and all local sport and sleep data is deleted before the new login starts.
                    if (!login_email.getText().toString().trim().equals(share_login_username)) {
                        Log.d(TAG, "Must Clean  Cache Data");
                        // 先清零
                        ConfigHelper.setSharePref(PublicData.appContext2, "setting",
                                "TEMP_DAYSTEP", 0);
                        ConfigHelper.setSharePref(PublicData.appContext2, "setting",
                                "TEMP_DAYDIS", 0f);
                        ConfigHelper.setSharePref(PublicData.appContext2, "setting",
                                "TEMP_DAYCAL", 0);
                        ConfigHelper.setSharePref(PublicData.appContext2, "setting",
                                "TEMP_DAYMINS", 0);
                        // 先删除临时表加记录

                        dbService.delAllSportsCacheData();
                        dbService.delAllSleepCacheData();
                        dbService.deleteSportsData();
                        dbService.deleteSleepData();

                    }
                    // Login runs whether or not the account changed; any wipe above finishes first
                    // on the main thread.
                    procLogin();
                }

                break;

            // Opens ForgotPwdActivity and leaves this screen on the back stack.
            case R.id.login_forgot_password:
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, ForgotPwdActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Checks in order: empty email, malformed email, empty password. Only the first failure is
     * shown, as a confirm dialog whose button does nothing more. It returns true only when all
     * three pass. Example: an email of only spaces passes the emptiness test, which is not
     * trimmed, and then fails the format test on the trimmed text.
     */
    private boolean check() {
        boolean b = false;
        if ("".equals(login_email.getText().toString())) {
            DialogUtilNew.displayConfirm(this, getString(R.string.reg_email_null),
                    getString(R.string.text_confirm), true, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                        }
                    });
        } else if (!CommonUtil.emailFormat(login_email.getText().toString().trim())) {
            DialogUtilNew.displayConfirm(this, getString(R.string.reg_email_wrong),
                    getString(R.string.text_confirm), true, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                        }
                    });
        } else if ("".equals(login_password.getText().toString())) {
            DialogUtilNew.displayConfirm(this, getString(R.string.reg_password_null),
                    getString(R.string.text_confirm), true, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                        }
                    });
        } else {
            b = true;
        }
        return b;
    }

    /** login runable */
    Runnable loginRunnable = new Runnable() {
        @Override
        public void run() {
            int i;
            Log.d(TAG, "---loginRunnable---");
            // Runs on loginThread. It reads both EditTexts from this background thread,
            // URL-encodes them and posts them as a form body; the code from commonParse picks the
            // next step.
            String url = ConstantURL.URL_LOGIN;
            String pwd = login_password.getText().toString();
            String account = login_email.getText().toString().trim();
            try {
                // Encoding keeps characters such as & or = in the input from splitting the form
                // fields; for example "a&b" is sent as "a%26b". UTF-8 is always supported, so the
                // empty catch is not reached.
                pwd = URLEncoder.encode(pwd, "UTF-8");
                account = URLEncoder.encode(account, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            String method = "post";
            String params = "account=" + account + "&password="
                    + pwd + "&encryptMode=1";
            Log.d(TAG, "loginRunnable：url=" + url);
            Log.d(TAG, "loginRunnable: account=" + login_email.getText().toString().trim());
            int respondStatus = httpUtil.httpReq(method, url, params);
            // 获取到服务端响应的具体内容
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(getApplicationContext());
            Log.d(TAG, "login get  respondBody:" + respondBody);
            // commonParse turns the HTTP status and body into a code, with "2" as its type
            // argument. The switch maps each code to a regHandler message; only code 0 continues
            // the chain.
            i = httpResDataService.commonParse(respondStatus, respondBody, "2");
            Log.i(TAG, "loginRunnable: i=" + i);
            Log.i(TAG, "loginRunnable: result=" + httpResDataService.getResultCode());
            switch (i) {
            case 0:
                // With no device chosen, the fixed default name is used, so the bound-device value
                // written below is not empty.
                if (PublicData.selectDeviceName.equals("")) {
                    PublicData.selectDeviceName = "skmei";//default bind fw
                }
                PublicData.bindDeviceName = PublicData.selectDeviceName;
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "CURRENT_BIND_DEVICE_ITEM", PublicData.bindDeviceName); 
                // initView reads these saved credentials for auto login, and ClickListener
                // compares against the username to detect a different account.
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "login_username_key", login_email.getText().toString().trim());
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "login_password_key", login_password.getText().toString());

                String emailStr = (String) ConfigHelper.getSharePref(LoginActivity.this,
                        "setting", "CURRENT_EMAIL_ITEM",
                        ConfigHelper.DATA_STRING);
                // Success sends no regHandler message; the progress dialog stays up and the
                // settings chain starts with the goal request.
                new Thread(GetGoalRunnable).start();
                
                break;

            case 1: // 不可预知错误
                // Three server result codes map to string resources. Any other code is shown as
                // "[code]ERROR!"; for example, code 1200 gives "[1200]ERROR!".
                String code = httpResDataService.getResultCode();
                String msg = "";
                if ("1101".equals(code)) {
                    msg = getString(R.string.login_username_wrong);
                } else if ("1102".equals(code)) {
                    msg = getString(R.string.login_username_exist);
                } else if ("1105".equals(code)) {
                    msg = getString(R.string.email_exist);
                }

                if ("".equals(msg))
                    msg = "[" + code + "]ERROR!";
                Log.e(TAG, "msg=>>" + msg);
                // regHandler case 1 shows this text unchanged and closes the progress dialog.
                regHandler.obtainMessage(1, msg).sendToTarget();
                break;

            case -1: // 服务器无响应
                // Cases -1 and 2 both end in regHandler's ServerBusy dialog; the text sent here is
                // only logged.
                regHandler.obtainMessage(-1, "SERVER IS NOT RESPOND!")
                .sendToTarget();
                break;
            case 2: // 错误的响应信息
                regHandler.obtainMessage(2,
                        "ERROR RESPOND INFO!").sendToTarget();
                break;
            case -2: // ClientProtocolException
                regHandler.obtainMessage(-2, "ClientProtocolException!").sendToTarget();
                break;
            case -3: // ParseException
                regHandler.obtainMessage(-3, "ParseException!").sendToTarget();
                break;
            case -4: // IOException
                // regHandler case -4 only closes the progress dialog and shows no message.
                regHandler.obtainMessage(-4, "IOException!").sendToTarget();
                break;
            case 3: // JSONException
                // Code 3 shares regHandler's not_network_connection dialog with the offline branch
                // of procLogin.
                regHandler.obtainMessage(3, "JSONException!")
                .sendToTarget();
                break;
            // Any other code posts nothing, so the progress dialog stays open.
            default:
                break;
            }
        }
    };
    
    
    /** get goal status  */
    Runnable GetGoalRunnable = new Runnable() {
        @Override
        public void run() {
            int i;
            Log.d(TAG, "--GetGoalRunable---");
            // Requests the goals with the user id as a path segment. Whatever commonParse returns,
            // the chain moves on to the remind request, so a failed goal fetch does not stop
            // login.
            String url = ConstantURL.URL_GOAL_GET;
            Log.d(TAG, "GetGoalRunnable：url=" + url);

            // Every user-id read in this class uses getCommonSharePref rather than getSharePref.
            String id = (String) ConfigHelper.getCommonSharePref(LoginActivity.this, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
            String params = "personId=" + id;
            url = url + "/" + id;
            int respondStatus = httpUtil.httpGetReq(url);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(getApplicationContext());
            // Type "6"; the code is only logged. regHandler case 0 later copies the goal values
            // from PublicData.cloud_goal_* into the local target keys.
            i = httpResDataService.commonParse(respondStatus, respondBody, "6");
            Log.i(TAG, "GetGoalRunnable: i=" + i);
            switch (i) {
            case 0:
                new Thread(GetRemindRunnable).start();
                break;
            default:
            	new Thread(GetRemindRunnable).start();
                break;
            }
        }
    };
    /** get Remind status */
    Runnable GetRemindRunnable = new Runnable() {
        @Override
        public void run() {
            int i;
            Log.d(TAG, "--GetRemindRunable---");
            // Posts the user id and the bound device name from ConfigHelper.GetBind_DN. The parse
            // result is only logged, and the firmware check always follows.
            String url = ConstantURL.URL_REMIND_GET;
            Log.d(TAG, "请求地址：" + url);

            String id = (String) ConfigHelper.getCommonSharePref(LoginActivity.this, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
            String watchId=ConfigHelper.GetBind_DN(LoginActivity.this);
            String params = "userId=" + id + "&watchId=" + watchId;
            Log.d(TAG, "请求地址：" + url + "params" + params);
            int respondStatus = httpUtil.httpReq("post", url, params);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(LoginActivity.this);
            i = httpResDataService.commonParse(respondStatus, respondBody, "10");
            Log.i(TAG, "------------->>>:" + i);
           // CheckNewFirmWare hands control back to the main thread through the GET_NEW_FW
           // message.
           new Thread(CheckNewFirmWare).start();
        }
    };

  
    /** get sleep time */
    Runnable GetSleepTimeRunnable = new Runnable() {
        @Override
        public void run() {
            int i;
            Log.d(TAG, "--GetSleepTimeRunable---");
            // First step of the second half of the chain, started from regHandler case 0. It
            // fetches the sleep schedule and moves on to the notification switches, even after an
            // exception.
            String url = ConstantURL.URL_GET_SLEEP_TIME;
            Log.d(TAG, "请求地址：" + url);

            String id = (String) ConfigHelper.getCommonSharePref(LoginActivity.this, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
            String watchId=ConfigHelper.GetBind_DN(LoginActivity.this);
            String params = "userId=" + id + "&watchId=" + watchId;
            Log.d(TAG, "请求Params：" + params);
            String method="POST";
            int respondStatus = httpUtil.httpReq(method, url, params);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(LoginActivity.this);
            try {
                // On any non-zero code the defaults are written: auto sleep on, bedtime 23:00,
                // wake time 07:00.
                i = httpResDataService.commonParse(respondStatus, respondBody, "200");
                Log.i(TAG, "------------->>>:" + i);
                switch (i) {
                case 0:
                    Log.d(TAG, "sleeptime  " + respondBody);
                    parseSleepTimeData(respondBody);
                    break;
                default:

                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "AUTOSLEEP_SW_ITEM_KEY", true);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "SLEEP_BEDTIMEH_KEY", 23);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "SLEEP_BEDTIMEM_KEY", 0);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "SLEEP_AWAKETIMEH_KEY", 7);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "SLEEP_AWAKETIMEM_KEY", 0);

                    break;
                }
            } catch (Exception e) {
            }
             // Started outside the try, so the chain continues after a parse exception.
             new Thread(GetNotiSwRunnable).start();
        }
    };
    /** get notification switches */
    Runnable GetNotiSwRunnable = new Runnable() {
        @Override
        public void run() {
            int i;
            Log.d(TAG, "--Get NotiSwRunable---");
            // Fetches the seven notification switches for this user and bound device, then moves
            // on to the inactivity settings.
            String url = ConstantURL.URL_GET_NOTISW;
            Log.d(TAG, "请求地址：" + url);

            String id = (String) ConfigHelper.getCommonSharePref(LoginActivity.this, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
            String watchId=ConfigHelper.GetBind_DN(LoginActivity.this);
            String params = "userId=" + id + "&watchId=" + watchId;
            Log.d(TAG, "请求Params：" + params);
            String method="POST";
            int respondStatus = httpUtil.httpReq(method, url, params);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(LoginActivity.this);
            try {
                i = httpResDataService.commonParse(respondStatus, respondBody, "200");
                Log.i(TAG, "------------->>>:" + i);
                switch (i) {
                case 0:
                    Log.d(TAG, "sleeptime  " + respondBody);
                    parseNotiSwData(respondBody);
                    break;
                // On any non-zero code all seven switches are turned off.
                default:
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "NOTI_CALLSW_ITEM_KEY", false);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "NOTI_MISCALLSW_ITEM_KEY", false);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "NOTI_SMSSW_ITEM_KEY", false);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "NOTI_EMAILSW_ITEM_KEY", false);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "NOTI_SOCSW_ITEM_KEY", false);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "NOTI_CALSW_ITEM_KEY", false);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "NOTI_ANTILOST_SW_ITEM_KEY", false);
                    break;
                }
            } catch (Exception e) {
            }
            new Thread(GetInactivityRunnable).start();
        }

        // Reads data.status as a flag string. Character i sets the i-th key in the order written
        // below, from NOTI_CALLSW_ITEM_KEY to NOTI_ANTILOST_SW_ITEM_KEY. '0' means off and any
        // other character means on.
        private void parseNotiSwData(String rst) {
	        try {
		        // The substring test runs on the raw text before parsing. If the body lacks any of
		        // the three keys, the method returns and the stored switches stay as they were.
		        if (!(rst.indexOf("\"result\"") != -1 && rst.indexOf("\"message\"") != -1
		                && rst.indexOf("\"data\"") != -1)) {
		            return;
		        }
		        JSONObject jsonObj = new JSONObject(rst);
		        String result =jsonObj.getString("result");
		        if ("0".equals(result)) {
		            JSONObject jsonObj1 = jsonObj.getJSONObject("data");
		
		            if (jsonObj1 == null || "".equals(jsonObj1))
		                return;
		            String noTiSw= jsonObj1.getString("status");
		            // The length check protects the charAt(0) to charAt(6) reads below. Any other
		            // length, like a non-zero result or any exception, turns all seven off.
		            if(noTiSw==null||noTiSw.length()!=7)
		            {
		            	ConfigHelper.setSharePref(LoginActivity.this, "setting",
               				 	   "NOTI_CALLSW_ITEM_KEY", false);
               					ConfigHelper.setSharePref(LoginActivity.this, "setting",
               				 	   "NOTI_MISCALLSW_ITEM_KEY", false);
               					ConfigHelper.setSharePref(LoginActivity.this, "setting",
               				 	   "NOTI_SMSSW_ITEM_KEY", false);
               					ConfigHelper.setSharePref(LoginActivity.this, "setting",
               				 	   "NOTI_EMAILSW_ITEM_KEY", false);
               					ConfigHelper.setSharePref(LoginActivity.this, "setting",
               				 	   "NOTI_SOCSW_ITEM_KEY", false);
               					ConfigHelper.setSharePref(LoginActivity.this, "setting",
               				 	   "NOTI_CALSW_ITEM_KEY", false);
               					ConfigHelper.setSharePref(LoginActivity.this, "setting",
                				   "NOTI_ANTILOST_SW_ITEM_KEY", false);
		            }
		            else{
		            	// Example: status "1010001" turns on NOTI_CALLSW_ITEM_KEY,
		            	// NOTI_SMSSW_ITEM_KEY and NOTI_ANTILOST_SW_ITEM_KEY and turns the other
		            	// four off.
		            	if('0'==( noTiSw.charAt(0) ))
		            	{
		            		ConfigHelper.setSharePref(LoginActivity.this, "setting",
				   					 "NOTI_CALLSW_ITEM_KEY", false);
		            	}
		            	else
		            	{
		            		ConfigHelper.setSharePref(LoginActivity.this, "setting",
		    				 	   "NOTI_CALLSW_ITEM_KEY", true);
		            	}
		            	
		            	if('0'==( noTiSw.charAt(1) ))
		            	{
		            		ConfigHelper.setSharePref(LoginActivity.this, "setting",
               				 	   "NOTI_MISCALLSW_ITEM_KEY", false);
		            	}
		            	else
		            	{
		            		ConfigHelper.setSharePref(LoginActivity.this, "setting",
		    				 	   "NOTI_MISCALLSW_ITEM_KEY", true);
		            	}
		            	
		            	if('0'==( noTiSw.charAt(2) ))
		            	{
		            		ConfigHelper.setSharePref(LoginActivity.this, "setting",
				 				   "NOTI_SMSSW_ITEM_KEY", false);
		            	}
		            	else
		            	{
		            		ConfigHelper.setSharePref(LoginActivity.this, "setting",
				 				   "NOTI_SMSSW_ITEM_KEY", true);
		            	}
		            	
		
		            	if('0'==( noTiSw.charAt(3) ))
		            	{
		            		ConfigHelper.setSharePref(LoginActivity.this, "setting",
		    				 	   "NOTI_EMAILSW_ITEM_KEY", false);
		            	}
		            	else
		            	{
		            		ConfigHelper.setSharePref(LoginActivity.this, "setting",
		    				 	   "NOTI_EMAILSW_ITEM_KEY", true);
		            	}
		            	
		            	if('0'==( noTiSw.charAt(4) ))
		            	{
		            		ConfigHelper.setSharePref(LoginActivity.this, "setting",
		    				 	   "NOTI_SOCSW_ITEM_KEY", false);
		            	}
		            	else
		            	{
		            		ConfigHelper.setSharePref(LoginActivity.this, "setting",
		    				 	   "NOTI_SOCSW_ITEM_KEY", true);
		            	}
		            	

		            	if('0'==( noTiSw.charAt(5) ))
		            	{
		            		ConfigHelper.setSharePref(LoginActivity.this, "setting",
		    				 	   "NOTI_CALSW_ITEM_KEY", false);
		            	}
		            	else
		            	{
		            		ConfigHelper.setSharePref(LoginActivity.this, "setting",
		    				 	   "NOTI_CALSW_ITEM_KEY", true);
		            	}
		            	if('0'==( noTiSw.charAt(6) ))
		            	{
		            		ConfigHelper.setSharePref(LoginActivity.this, "setting",
		    					   "NOTI_ANTILOST_SW_ITEM_KEY", false);
		            	}
		            	else
		            	{
		            		ConfigHelper.setSharePref(LoginActivity.this, "setting",
		    					   "NOTI_ANTILOST_SW_ITEM_KEY", true);
		            	}
		            }
		
		        } else {
		            ConfigHelper.setSharePref(LoginActivity.this, "setting",
		            		"NOTI_CALLSW_ITEM_KEY", false);
		            ConfigHelper.setSharePref(LoginActivity.this, "setting",
		            			"NOTI_MISCALLSW_ITEM_KEY", false);
		            ConfigHelper.setSharePref(LoginActivity.this, "setting",
		            			"NOTI_SMSSW_ITEM_KEY", false);
		            	ConfigHelper.setSharePref(LoginActivity.this, "setting",
		            		   "NOTI_EMAILSW_ITEM_KEY", false);
		            	ConfigHelper.setSharePref(LoginActivity.this, "setting",
		            			"NOTI_SOCSW_ITEM_KEY", false);
		            	ConfigHelper.setSharePref(LoginActivity.this, "setting",
		            		   "NOTI_CALSW_ITEM_KEY", false);
                        ConfigHelper.setSharePref(LoginActivity.this, "setting",
	                	   "NOTI_ANTILOST_SW_ITEM_KEY", false);
		        }
	        } catch (Exception e) {
	            ConfigHelper.setSharePref(LoginActivity.this, "setting",
	            		"NOTI_CALLSW_ITEM_KEY", false);
	            ConfigHelper.setSharePref(LoginActivity.this, "setting",
	            		"NOTI_MISCALLSW_ITEM_KEY", false);
	            ConfigHelper.setSharePref(LoginActivity.this, "setting",
	            			"NOTI_SMSSW_ITEM_KEY", false);
	            	ConfigHelper.setSharePref(LoginActivity.this, "setting",
	            		   "NOTI_EMAILSW_ITEM_KEY", false);
	            	ConfigHelper.setSharePref(LoginActivity.this, "setting",
	            			"NOTI_SOCSW_ITEM_KEY", false);
	            	ConfigHelper.setSharePref(LoginActivity.this, "setting",
	            		   "NOTI_CALSW_ITEM_KEY", false);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                    		   "NOTI_ANTILOST_SW_ITEM_KEY", false);
	        }

        }
    };
    
    /** get inactivity time */
    Runnable GetInactivityRunnable = new Runnable() {
        @Override
        public void run() {
            int i;
            Log.d(TAG, "--GetGetInactivityRunnable---");
            // Fetches the inactivity reminder settings for this user and bound device, then moves
            // on to the always-on switch.
            String url = ConstantURL.URL_GET_STAY_REMIND;
            Log.d(TAG, "请求地址：" + url);

            String id = (String) ConfigHelper.getCommonSharePref(LoginActivity.this, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
            String watchId=ConfigHelper.GetBind_DN(LoginActivity.this);
            String params = "userId=" + id + "&watchId=" + watchId;
            Log.d(TAG, "请求Params：" + params);
            String method="POST";
            int respondStatus = httpUtil.httpReq(method, url, params);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(LoginActivity.this);
            try {
                i = httpResDataService.commonParse(respondStatus, respondBody, "200");
                Log.i(TAG, "------------->>>:" + i);
                switch (i) {
                case 0:
                    Log.d(TAG, "getInActivity  " + respondBody);
                    parseInactivityData(respondBody);
                    break;
                default:
                    // On a non-zero code the defaults are written: reminder off, interval 30,
                    // start 600 and end 1200 minutes after midnight (10:00 and 20:00), and repeat
                    // string "0000000".
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "INACTIVITY_SW_KEY", false);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "INACTIVITY_INTERVAL_KEY", 30);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "INACTIVITY_START_KEY", 10 * 60);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "INACTIVITY_END_KEY", 20 * 60);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "INACTIVITY_WEEKS_KEY", "0000000");
                    break;
                }
            } catch (Exception e) {
            }
             // Started outside the try, so the chain continues after an exception.
             new Thread(GetAlwaysOnRunnable).start();
        }
    };

    /** get firmware version */
    Runnable GetFirmWareVerRunnable = new Runnable() {
        @Override
        public void run() {
            int i;
            Log.d(TAG, "-- GetFirmWareVerRunnable ---");
            // Last step of the chain. It posts the bound watch id read from CURRENT_BIND_ID_ITEM,
            // and only logs the parse result. Whatever the result, it then closes the dialog,
            // opens MainActivity and finishes this activity.
            String url = ConstantURL.URL_DOWNLOAD_FWVER;
            String sn = (String) ConfigHelper.getSharePref(LoginActivity.this, "setting",
                    PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);
            Log.d(TAG, "请求地址：" + url);
            String params = "watchId=" + sn;
            int respondStatus = httpUtil.httpReq("post", url, params);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(getApplicationContext());
            i = httpResDataService.commonParse(respondStatus, respondBody, "20");
            Log.i(TAG, "------------->>>:" + i);
            // Posted to regHandler because this code runs on a worker thread, and views and
            // activities must be handled on the main thread, which owns regHandler's looper.
            regHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (loginProgressDialog != null) {
                        loginProgressDialog.dismiss();
                    }
                    Intent intent = new Intent();
                    String bindId = (String) ConfigHelper.getSharePref(LoginActivity.this, "setting",
                            PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);
                    Log.d(TAG, "login 11111");
                    intent.setClass(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
    };

    /** synchronization always on swich */
    Runnable GetAlwaysOnRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "--GetAlwaysOnRunnable---");
            int i;
            // Reads the user id and the bound device name through PublicData.appContext2 rather
            // than this activity, as parseSyncONSwData does when it writes.
            String url = ConstantURL.URL_GET_SYNCSW;
            String method = "post";

            String id = (String) ConfigHelper.getCommonSharePref(PublicData.appContext2,
                    "setting", "CURRENT_USERID_ITEM",
                    ConfigHelper.DATA_STRING);
            String watchId = ConfigHelper.GetBind_DN(PublicData.appContext2);
            Log.d(TAG, "请求地址：" + url);
            String params = "userId=" + id + "&watchId=" + watchId;
            Log.d(TAG, "请求Params：" + params);
            int respondStatus = httpUtil.httpReq(method, url, params);
            // 获取到服务端响应的具体内容
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(getApplicationContext());
            i = httpResDataService.commonParse(respondStatus, respondBody, "200");

            Log.i(TAG, "------------->>>:" + i);

            Message msg = Message.obtain();
            switch (i) {
            case 0: // 完成
                // Code 0 hands the body to parseSyncONSwData; every other code stores
                // ALWAYS_ON_KEY as false.
                parseSyncONSwData(respondBody);
                break;
            default:
                ConfigHelper.setSharePref(PublicData.appContext2, "setting",
                        "ALWAYS_ON_KEY", false);
                break;
            }
            
             // Moves on to the firmware-version step, whatever the switch request returned.
             new Thread(GetFirmWareVerRunnable).start();
        }
    };
    /** get access token */
    Runnable GetTokenRunnable = new Runnable() {
        @Override
        public void run() {
            int i;
            Log.d(TAG, "--GetTokenRunable---");
            // Requests an access token for the user id, with the stored current_password_item_key
            // value as applyCode. Code 0 starts the goal request, the first step of the chain. Any
            // other code posts message 0, which skips the first half of the chain and goes
            // straight to storing goals and the second half.
            String id = (String) ConfigHelper.getCommonSharePref(LoginActivity.this,
                    "setting", "CURRENT_USERID_ITEM",
                    ConfigHelper.DATA_STRING);
            String code = (String) ConfigHelper.getSharePref(LoginActivity.this,
                    "setting", "current_password_item_key",
                    ConfigHelper.DATA_STRING);
            String url = ConstantURL.URL_ACCESS_TOKEN;
            url = url + "/" + id;
            String Params = "appId=APP_ID_PLACEHOLDER&applyCode=" + code;
            Log.d(TAG, "GetTokenRunnable：url=" + url);
            Log.d(TAG, "GetTokenRunnable：Params=appId=APP_ID_PLACEHOLDER");
            int respondStatus = httpUtil.httpReq("POST", url, Params);
            // 获取到服务端响应的具体内容
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(getApplicationContext());
            i = httpResDataService.commonParse(respondStatus, respondBody, "8");
            Log.i(TAG, "GetTokenRunnable: i=" + i);
            switch (i) {
            case 0:
                new Thread(GetGoalRunnable).start();
                break;
            default:
                regHandler.obtainMessage(0, "LOGIN SUCCESS!").sendToTarget();
                break;
            }
        }
    };

    /**
     * Entry point for both manual and automatic login. When connected, it shows the progress
     * dialog and starts loginRunnable on a new thread kept in loginThread. Otherwise it posts
     * message 3, so regHandler shows the no-network dialog. Each call starts a new thread.
     */
    public void procLogin() {
        if (httpUtil.isNetworkConnected()) {
            loginProgressDialog = DialogUtil.logining(LoginActivity.this);
            loginProgressDialog.show();
            loginThread = new Thread(loginRunnable);
            loginThread.start();
        } else {
            regHandler.obtainMessage(3, "Not NetworkConnected!")
            .sendToTarget();
        }
    }

    /** handler */
    private Handler regHandler = new Handler() {
        // Runs on the main thread. msg.what is a code from the runnables, except GET_NEW_FW, which
        // CheckNewFirmWare sends. Each error case that shows a dialog also closes the progress
        // dialog.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0: // 登录成功
                Log.d(TAG, (String) msg.obj);
                // Resetting logout_key to 0 lets initView log in automatically next time.
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "logout_key", 0);
                PublicData.InitDragListData(getApplicationContext());
                // 同时更新goal信息
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "total_target_steps_key", PublicData.cloud_goal_step);
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "total_target_distance_key", PublicData.cloud_goal_dis);
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "total_target_calories_key", PublicData.cloud_goal_cal);
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "total_target_active_minutes_key", PublicData.cloud_goal_activity);
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "total_target_sleep_key", PublicData.cloud_goal_sleep);

                File imgfile2 = new File(PublicData.SAVE_IMG_PATH, BaseSettingActivity.SAVED_FACE_IMG);
                // The saved face image is deleted on every successful login, for any account.
                if (imgfile2.exists()) { imgfile2.delete(); }
                // Starts the second half of the chain; the progress dialog stays open until
                // GetFirmWareVerRunnable closes it.
                new Thread(GetSleepTimeRunnable).start();
                break;

            // Both codes fall through to one ServerBusy dialog.
            case -1: // 服务器无响应
            case 2: // 错误的响应信息
                Log.d(TAG, (String) msg.obj);
                DialogUtilNew.displayConfirm(LoginActivity.this, getString(R.string.ServerBusy), getString(R.string.text_confirm), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                if (loginProgressDialog != null) {
                    loginProgressDialog.dismiss();
                }
                break;

            case -2: // ClientProtocolException
                Log.d(TAG, (String) msg.obj);
                DialogUtilNew.displayConfirm(LoginActivity.this, "ClientProtocolException", getString(R.string.text_confirm), true, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });
                if (loginProgressDialog != null) {
                    loginProgressDialog.dismiss();
                }
                break;
            case -3: // ParseException
                Log.d(TAG, (String) msg.obj);
                DialogUtilNew.displayConfirm(LoginActivity.this, "ParseException", getString(R.string.text_confirm), true, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });
                if (loginProgressDialog != null) {
                    loginProgressDialog.dismiss();
                }
                break;
            case -4: // IOException
                Log.d(TAG, (String) msg.obj);
                if (loginProgressDialog != null) {
                    loginProgressDialog.dismiss();
                }
                break;
            case 1: // 请根据以下提示更正注册信息
                Log.d(TAG, (String) msg.obj);
                DialogUtilNew.displayConfirm(LoginActivity.this, (String) msg.obj,
                        getString(R.string.text_confirm), true, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });
                if (loginProgressDialog != null) {
                    loginProgressDialog.dismiss();
                }
                break;

            case 3: // 没有网络 / JSONException
                Log.d(TAG, (String) msg.obj);
                DialogUtilNew.displayConfirm(LoginActivity.this,
                        getString(R.string.not_network_connection), getString(R.string.text_confirm),
                        true, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });
                if (loginProgressDialog != null) {
                    loginProgressDialog.dismiss();
                }
                break;

            case GET_NEW_FW: // check new version
                Log.i(TAG, "GET NEW FW.....................");
                // Splits on literal dots; the regex needs the escape. An empty or dotless string
                // gives fewer than two parts and goes straight to the success message. Only the
                // first two parts are used, so "2.3.1" gives major 2 and minor 3.
                String[] Verlist = serverFWVer.split("\\.");
                if (Verlist == null || Verlist.length <= 1) {
                    // do nothing
                } else {
                    int ServerFWMainVer = Integer.parseInt(Verlist[0].trim());
                    int ServerFWsubVer = Integer.parseInt(Verlist[1].trim());
                    int oldFWMainVer;
                    int oldFWsubVer=0;
                    try
                    {
                    	// If either stored read throws, the catch sets major to 0 and minor keeps
                    	// its initial 0, so their sum is 0 and no update flag is set.
                    	oldFWMainVer=(Integer) ConfigHelper.getSharePref(LoginActivity.this, "setting", "SERVER_FW_MAJOR_VER", ConfigHelper.DATA_INT);
                    	oldFWsubVer=(Integer) ConfigHelper.getSharePref(LoginActivity.this, "setting", "SERVER_FW_MINOR_VER", ConfigHelper.DATA_INT);
                    }
                    catch (Exception e) {
                    	oldFWMainVer=0;
					}
                    // flag an update when a version was stored before and the server one is newer
                    if(oldFWMainVer+oldFWsubVer>0&&(oldFWMainVer<ServerFWMainVer||((oldFWsubVer<ServerFWsubVer)&&(oldFWMainVer<=ServerFWMainVer))))             
                    {
                    	// Examples: stored 1.2 with server 1.3 sets the flag (equal major, lower
                    	// minor), and stored 1.5 with server 2.0 sets it (lower major). Stored 2.0
                    	// with server 1.5 does not, because the minor test also needs major <=
                    	// server major. Nothing in this class clears the flag.
                    	ConfigHelper.setSharePref(LoginActivity.this, "setting", "ISSHOW_SERVER_FW_UPDATE", 1);
                    }
                    // The server version is stored every time, so the next login compares against
                    // it.
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "SERVER_FW_MAJOR_VER", ServerFWMainVer);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "SERVER_FW_MINOR_VER", ServerFWsubVer);
                }
                
                
                // Login continues through case 0 whether or not a version was parsed.
                regHandler.obtainMessage(0, "LOGIN SUCCESS!").sendToTarget();
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver updates the title bar only
        // while this screen is in the foreground.
        unregisterReceiver(mBatteryInfoReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current level is delivered right
        // after registering and the title bar is filled at once.
        registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void btn_return_clicked(View v) {
        // Returns to WelcomeActivity with noautologin set to 1 and closes this screen.
        Intent mIntent = new Intent(LoginActivity.this, WelcomeActivity.class);
        mIntent.putExtra("noautologin", 1);
        startActivity(mIntent);
        finish();
    }

    private Handler getDataHandler = new Handler() {

        // Receives CloudDataService results. On success (what 0) it parses and caches the data,
        // saves the synced range, broadcasts DOWNLOAD_SPORTDATA_OK, and then schedules another
        // window after 10 s or finishes this activity after 2 s. Any other code retries
        // updateLocalData after 5 s, unless a success arrived in the meantime.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                IsGetDataSuccss = true;
                Log.d(TAG, "get data success\nresult data :" + cloudDataService.respondBody);
                respondBody = cloudDataService.respondBody;
                parseData(respondBody);
                // The range is saved only when both ends are positive, which holds once
                // updateLocalData has set them.
                if (SynDate_End > 0 && SynDate_Begin > 0) {
                    Log.d(TAG, "appcontext" + PublicData.appContext2 + SynDate_Begin + "," + SynDate_End + "," + serverCurDate);
                    CommonUtil.setSynSportDateToLocal(PublicData.appContext2, SynDate_Begin, SynDate_End, serverCurDate);
                    Log.d(TAG, "appcontext2" + PublicData.appContext2);
                }
                // 通知ui刷新
                broadcastUpdate("cn.selnorex.pedometer.service.DOWNLOAD_SPORTDATA_OK");
                long startDate = 0;
                try {
                    // A missing or wrongly typed value leaves startDate at 0.
                    startDate=(Long) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "BEGIN_SYNSPORTDATE", ConfigHelper.DATA_LONG);
                } catch (Exception e) {
                    
                }
                
                // Another pass runs only while the difference is below 93 (3*30+3). LastStartDate
                // becomes the end of the next 32-day window. Example: a difference of 60 schedules
                // updateLocalData in 10 s; a difference of 100 finishes the activity in 2 s.
                if ((TimesrUtils.getUnixDate((System.currentTimeMillis() + offset) / 1000) - startDate) < (3 * 30 + 3)) { //可同步到最开始日期
                    LastStartDate = startDate;
                    getDataHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // The service's tip flag is cleared before the follow-up request.
                            cloudDataService.isShowMsgTip = false;
                            updateLocalData();
                        }
                    }, 10 * 1000);
                } else {
                    
                    getDataHandler.postDelayed(new Runnable() {
    
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2 * 1000);
                }
                break;
            default:
                getDataHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Skipped if any success has arrived since this retry was scheduled.
                        if (!IsGetDataSuccss) {
                            updateLocalData();
                        }
                    }
                }, 5 * 1000);
                break;
            }
        }

    };

    /**
     * Turns a successful sport response into SportDataCache entries, one per hourly record, and
     * updates the cache in the SynDate_Begin..SynDate_End region with them. The list is cleared
     * before result is checked, so a non-zero result leaves it empty and writes nothing.
     */
    private void parseData(String rst) {
        try {
            if (!(rst.indexOf("\"result\"") != -1 && rst.indexOf("\"message\"") != -1 && rst.indexOf("\"data\"") != -1)) {
                return;
            }
            JSONObject jsonObj = new JSONObject(rst);
            String result = jsonObj.getString("result");
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // GMT makes the yyyyMMdd part parse to UTC midnight whatever the device zone; the
            // seconds then pass through TimesrUtils.getUnixDate.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            mSportDataCacheList.clear();
            if ("0".equals(result)) {
                JSONArray jsonArray = jsonObj.getJSONArray("data");
                Log.d(TAG, ">>jsonArray Length:" + jsonArray.length());

                try {
                    serverCurDate = jsonObj.getLong("servertime");
                    serverCurDate = TimesrUtils.getUnixDate(serverCurDate);
                } catch (Exception e) {
                    // -1 marks a missing or unreadable servertime; getDataHandler passes it on
                    // unchanged.
                    serverCurDate = -1;
                }
                Log.d(TAG, "serverTime is " + serverCurDate);

                // hourly data, "hours" is yyyyMMddHH
                if (jsonArray != null && !"".equals(jsonArray) && jsonArray.length() > 0) {

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        int steps = json.getInt("steps");
                        int cal = json.getInt("cal");

                        float dis = (float) json.getDouble("dist");
                        String mDatetime = json.getString("hours");

                        // Only 10-character values (8 date characters and 2 hour characters) are
                        // used; others are skipped silently. For a value ending in "14", mDate is
                        // the first eight characters and iHours is 14.
                        if (mDatetime.length() != (8 + 2))
                            continue;
                        String mHours = mDatetime.substring(8);
                        String mDate = mDatetime.substring(0, 8);

                        Log.d(TAG, "date :" + mDate + "  >>>hours:" + mHours);
                        long iDate;
                        int iHours;
                        try {
                            iDate = TimesrUtils.getUnixDate(sdf.parse(mDate).getTime()/1000);
                            iHours = Integer.parseInt(mHours);
                            SportDataCache mspData = new SportDataCache(iDate, iHours, steps, cal,
                                    dis);
                            Log.d(TAG, "new cache data : " + mspData);
                            mSportDataCacheList.add(mspData);
                        } catch (ParseException e) {
                            Log.d(TAG, "parse date error");
                        }

                    }
                }

                // update the cached sport data within the synced date region
                try {
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd"); 
                    // Formatted in the device time zone, unlike the GMT parser above. Each day
                    // count becomes milliseconds through 24*3600*1000, so day 1 is 86,400,000 ms
                    // after the epoch.
                    String startTime = sdf1.format(new Date(SynDate_Begin*24*3600*1000L));
                    String endTime = sdf1.format(new Date(SynDate_End*24*3600*1000L));
                    // An exception from the update or the formatting is swallowed, and the list
                    // keeps the parsed entries.
                    dbService.upDateSportsCacheData(mSportDataCacheList, startTime, endTime);
                    Log.d(TAG, "update local date region :" + startTime + "---" + endTime);
                } catch (Exception e) {
                        
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /** get sleep time data from server and set to local  */
    private void parseSleepTimeData(String rst) {
        // Stores the auto-sleep switch (on only when status trims to "1") and the bed and wake
        // times from "H:mm" strings. For example, "23:30" stores hour 23 and minute 30. A time
        // with no ':' leaves that pair unchanged. A non-zero result writes nothing, and an
        // exception keeps whatever was already written before it.
        try {
            if (!(rst.indexOf("\"result\"") != -1 && rst.indexOf("\"message\"") != -1
                    && rst.indexOf("\"data\"") != -1)) {
                return;
            }
            JSONObject jsonObj = new JSONObject(rst);
            String result =jsonObj.getString("result");
            if ("0".equals(result)) {
                JSONObject jsonObj1 = jsonObj.getJSONObject("data");

                if (jsonObj1 == null || "".equals(jsonObj1))
                    return;
                String bedTime = jsonObj1.getString("startTime");
                String awakeTime = jsonObj1.getString("endTime");
                String status = jsonObj1.getString("status");
                Log.d(TAG, "startTime:" + bedTime + "   awaketime:" + awakeTime + "  status:" + status);

                if(status!=null&&status.trim().equals("1"))
                {
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "AUTOSLEEP_SW_ITEM_KEY", true);
                }
                else
                {
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "AUTOSLEEP_SW_ITEM_KEY", false);
                }
                String[] timelist = bedTime.split(":");
                if (timelist == null || timelist.length <= 1) {

                } else {
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "SLEEP_BEDTIMEH_KEY", Integer.parseInt(timelist[0]));

                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "SLEEP_BEDTIMEM_KEY", Integer.parseInt(timelist[1]));
                }
                timelist = awakeTime.split(":");
                if (timelist == null || timelist.length <= 1) {

                } else {
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "SLEEP_AWAKETIMEH_KEY", Integer.parseInt(timelist[0]));
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "SLEEP_AWAKETIMEM_KEY", Integer.parseInt(timelist[1]));
                }
            }
        } catch (Exception e) {

        }
    }

    /** get inactivity time data from server and set to local  */
    private void parseInactivityData(String rst) {
        // Stores the reminder switch (on only for status 1), interval, repeat string, and start
        // and end times as minutes after midnight: "08:30" becomes 8*60+30 = 510. A non-zero
        // result or any exception restores the defaults used by GetInactivityRunnable. A body
        // missing one of the three keys returns without writing.
        try {
            if (!(rst.indexOf("\"result\"") != -1 && rst.indexOf("\"message\"") != -1
                    && rst.indexOf("\"data\"") != -1)) {
                return;
            }
            JSONObject jsonObj = new JSONObject(rst);
            String result =jsonObj.getString("result");
            if ("0".equals(result)) {
                JSONObject jsonObj1 = jsonObj.getJSONObject("data");

                if (jsonObj1 == null || "".equals(jsonObj1))
                    return;
                
                // getInt and getString throw when a field is missing, which sends control to the
                // catch and its defaults.
                int status = jsonObj1.getInt("status");
                int interval = jsonObj1.getInt("interval");
                String startTime = jsonObj1.getString("startTime");
                String endTime = jsonObj1.getString("endTime");
                String repeat=jsonObj1.getString("repeat");
                ConfigHelper.setSharePref(LoginActivity.this, "setting", "INACTIVITY_SW_KEY", status == 1);
                ConfigHelper.setSharePref(LoginActivity.this, "setting", "INACTIVITY_INTERVAL_KEY", interval);
                ConfigHelper.setSharePref(LoginActivity.this, "setting", "INACTIVITY_WEEKS_KEY", repeat);
                
                String[] timelist = startTime.split(":");
                if (timelist == null || timelist.length <= 1) {

                } else {
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "INACTIVITY_START_KEY", Integer.parseInt(timelist[0]) * 60 + Integer.parseInt(timelist[1]));
                }
                timelist = endTime.split(":");
                if (timelist == null || timelist.length <= 1) {

                } else {
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "INACTIVITY_END_KEY", Integer.parseInt(timelist[0]) * 60 + Integer.parseInt(timelist[1]));
                }
            } else {
                ConfigHelper.setSharePref(LoginActivity.this, "setting", "INACTIVITY_SW_KEY", false);
                ConfigHelper.setSharePref(LoginActivity.this, "setting", "INACTIVITY_INTERVAL_KEY", 30);
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "INACTIVITY_START_KEY", 10 * 60);
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "INACTIVITY_END_KEY", 20 * 60);
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "INACTIVITY_WEEKS_KEY", "0000000");
            }
        } catch (Exception e) {
            ConfigHelper.setSharePref(LoginActivity.this, "setting", "INACTIVITY_SW_KEY", false);
            ConfigHelper.setSharePref(LoginActivity.this, "setting", "INACTIVITY_INTERVAL_KEY", 30);
            ConfigHelper.setSharePref(LoginActivity.this, "setting",
                    "INACTIVITY_START_KEY", 10 * 60);
            ConfigHelper.setSharePref(LoginActivity.this, "setting",
                    "INACTIVITY_END_KEY", 20 * 60);
            ConfigHelper.setSharePref(LoginActivity.this, "setting",
                    "INACTIVITY_WEEKS_KEY", "0000000");
        }
    }

    /**
     * ALWAYS_ON_KEY is true only when data.status is exactly "1". The key test sits outside the
     * try, and a non-zero result writes nothing.
     */
    private void parseSyncONSwData(String rst) {
        if (!(rst.indexOf("\"result\"") != -1 && rst.indexOf("\"message\"") != -1
                && rst.indexOf("\"data\"") != -1)) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(rst);
            String result = jsonObj.getString("result");
            if ("0".equals(result)) {
                JSONObject jsonObj1 = jsonObj.getJSONObject("data");

                if (jsonObj1 == null || "".equals(jsonObj1))
                    return;
                String syncON = jsonObj1.getString("status");
                ConfigHelper.setSharePref(PublicData.appContext2, "setting",
                        "ALWAYS_ON_KEY", syncON.equals("1"));
            } 
        } catch (Exception e) {
            ConfigHelper.setSharePref(PublicData.appContext2, "setting",
                    "ALWAYS_ON_KEY", false);
        }
    }

    /**
     * Requests sport data for the 32 days ending at LastStartDate. With LastStartDate 100, the
     * window is days 69 to 100, sent from the first day at 00:00:00 to the last day at 23:59:59.
     * The result comes back through getDataHandler, which may schedule this again with a new
     * LastStartDate.
     */
    private void updateLocalData() {
        if (cloudDataService == null) {
            cloudDataService = new CloudDataService(LoginActivity.this, getDataHandler);
        }

        // The window fields are set before the request, so parseData and getDataHandler later work
        // on the same range.
        SynDate_End = LastStartDate;
        SynDate_Begin = SynDate_End - 31;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String startTime;
        try {
            startTime = sdf.format(new Date(SynDate_Begin*24*3600*1000L)) + " 00:00:00";
            String endTime = sdf.format(new Date(SynDate_End*24*3600*1000L)) + " 23:59:59";
            cloudDataService.setData();
            cloudDataService.getCloudSportData(startTime, endTime, "2");
            Log.d(TAG, "update date regon is " + startTime + "  -- " + endTime);
        } catch (Exception e) {
            
        } 
        
    }

    /** 解析服务器返回json数据，找出新的版本 */
    private String parseServerNewFW(String rst) {
        // Returns data.version when result is "0" and "" otherwise: missing keys, another result,
        // or a JSON error. An empty value makes the GET_NEW_FW case skip the version comparison.
        String server_newver = "";
        try {
            if (!(rst.indexOf("\"result\"") != -1 && rst.indexOf("\"message\"") != -1
                    && rst.indexOf("\"data\"") != -1)) {
                return server_newver;
            }
            JSONObject jsonObj = new JSONObject(rst);
            String result =jsonObj.getString("result");
            if ("0".equals(result)) {
                JSONObject jsonObj1 = jsonObj.getJSONObject("data");
                server_newver = jsonObj1.getString("version");
                Log.d("TAG", "Check Server FW ver :"
                        + server_newver);
            }
        } catch (JSONException e) {
          
        }
        return server_newver;
    }

    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the battery text and the clock in the title bar; the clock text changes only
            // when a battery broadcast arrives.
            String action = intent.getAction();

            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // 获得当前电量
                int level = intent.getIntExtra("level", 0);
                // 获得手机总电量
                int scale = intent.getIntExtra("scale", 100);
                // 获得手机当前电量百分比
                int percent = level * 100 / scale;
                Log.d(TAG, "===电量：" + percent + "%");

                top_title_battery.setText(percent + "%");

                SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
                String date = sDateFormat.format(new Date());

                top_title_time.setText(date);
            }
        }

    };

    /** check the latest firmware version on the server */
    Runnable CheckNewFirmWare = new Runnable() {

        @Override
        public void run() {
            // Fetches the latest server firmware version with a GET and does not check the HTTP
            // status. parseServerNewFW returns "" for any body without the expected keys.
            Log.d(TAG, "---CheckNewFireWare---");
            String url = ConstantURL.URL_FIREWARE_CHECK;
            Log.d(TAG, "请求地址：" + url);

            // 获取到服务端响应的具体内容
            httpUtil.httpGetReq(url);
            String respondBody = httpUtil.httpResponseResult;
            serverFWVer = parseServerNewFW(respondBody);

            // The message goes through the main looper, so the version comparison and preference
            // writes run on the main thread before the success path continues.
            regHandler.obtainMessage(GET_NEW_FW, "GET_NEW_FW!").sendToTarget();

        }
    };

}
