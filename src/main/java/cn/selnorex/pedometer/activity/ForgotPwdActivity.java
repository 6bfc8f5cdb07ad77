/*
 * Collects an email address, validates it, and posts it to the password-reset URL on a worker
 * thread, then shows the outcome in dialogs. A click runs check(), then the network test, then
 * shows a progress dialog and starts mThread with mRunnable; without a network it posts code 4
 * straight to mHandler instead. The runnable turns the HTTP status and body into a response type
 * through HttpResDataService and posts that same number, with a text, to mHandler, which shows a
 * dialog and dismisses the progress dialog on the main thread. Separately, a battery receiver
 * registered in onResume and removed in onPause keeps the title bar's battery percent and clock
 * current.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import apps.utils.CommonUtil;
import apps.utils.DialogUtil;
import apps.utils.DialogUtilNew;
import apps.utils.HttpUtil;
import apps.utils.PublicData;

import cn.selnorex.pedometer.Contact.ConstantURL;
import cn.selnorex.pedometer.service.HttpResDataService;

import com.prilavik.w03.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 找回密码
 */
public class ForgotPwdActivity extends Activity {
    private static final String TAG = "ForgotPwdActivity";

    /**
     * Both title-bar views are written only by the battery receiver below.
     */
    private TextView top_title_time;//系统时间
    private TextView top_title_battery;
    /**
     * Stays null until the first online click, which is why every handler branch checks it before
     * dismissing; code 4 can arrive before any progress dialog exists.
     */
    private ProgressDialog mProgressDialog = null;
    private TextView tv_title;

    private EditText reset_email;
    private Button btn_reset_pwd;

    /**
     * Built without a context here, then replaced in onCreate by a context-aware instance before
     * any click can reach it.
     */
    private HttpUtil httpUtil = new HttpUtil();
    private Intent mIntent;

    /**
     * Runs on the main thread, so it can set the title-bar views directly.
     */
    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra("level", 0);// 当前电量
                int scale = intent.getIntExtra("scale", 100);// 总电量
                // Integer percent, e.g. level 45 of scale 100 gives 45, and level 1 of scale 3
                // gives 33; a missing level extra reads as 0.
                int percent = level * 100 / scale;
                Log.d(TAG, "===电量：" + percent + "%");
                top_title_battery.setText(percent + "%");

                //格式化24小时制时间
                SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
                // The clock changes only when a battery broadcast arrives, not on a timer, so it
                // can show a stale minute until the next one.
                String date = sDateFormat.format(new Date());
                top_title_time.setText(date);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PublicData.setCurrentLang(this);
        setContentView(R.layout.forgot_pwd_view);
        httpUtil = new HttpUtil(this);
        initView();
        setListeners();
    }

    private void initView() {
        tv_title = (TextView) findViewById(R.id.title);
        tv_title.setText(getString(R.string.login_forgot_password));

        top_title_time = (TextView) findViewById(R.id.top_title_time);
        top_title_battery = (TextView) findViewById(R.id.top_title_battery);
        reset_email = (EditText) findViewById(R.id.reset_email);
        btn_reset_pwd = (Button) findViewById(R.id.btn_reset_pwd);
    }

    public void setListeners() {
        btn_reset_pwd.setOnClickListener(new ClickListener());
    }

    class ClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Only the reset button is registered with this listener, so the switch has a single
            // case.
            switch (v.getId()) {
                case R.id.btn_reset_pwd:
                    // Nothing happens past a failed check() because check() already showed its own
                    // dialog.
                    if (check()){
                        if (httpUtil.isNetworkConnected()) {
                            String title = getString(R.string.app_name);
                            String message = getString(R.string.loading);
                            mProgressDialog = DialogUtil.comProDialog(ForgotPwdActivity.this, title, message);
                            mProgressDialog.show();

                            // Each accepted click starts a new thread and overwrites mThread.
                            mThread = new Thread(mRunnable);
                            mThread.start();
                        } else {
                            // Sent from the main thread without starting the worker, so the
                            // handler shows the no-network dialog directly.
                            mHandler.obtainMessage(4, "Not NetworkConnected!").sendToTarget();
                        }
                    }
                    break;
            }
        }
    }
    public void btn_return_clicked(View view){
        finish();
    }

    /**
     * 检查填写信息是否符合要求
     */
    private boolean check() {
        boolean isRight = false;
        // The empty test uses the untrimmed text, so a space-only entry passes it and reaches
        // emailFormat as an empty trimmed string.
        if ("".equals(reset_email.getText().toString())){
            // Both error dialogs use listeners that do nothing and leave isRight false, so the
            // user only dismisses and edits the field.
            DialogUtilNew.displayConfirm(ForgotPwdActivity.this, getString(R.string.reg_email_null), getString(R.string.text_confirm), true, new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }else if(!CommonUtil.emailFormat(reset_email.getText().toString().trim())){
            DialogUtilNew.displayConfirm(ForgotPwdActivity.this, getString(R.string.reg_email_wrong), getString(R.string.text_confirm), true, new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }else {
            isRight = true;
        }
        return isRight;
    }

    private Thread mThread;
    /**
     * Does the network call off the main thread and reports back only through mHandler messages.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "---mRunnable---");
            String SERVER_url = ConstantURL.URL_FORGOT_PWD;
            String REQUEST_METHOD = "post";
            // The field is read again on the worker thread and trimmed, matching the value that
            // check() validated, and sent form-encoded.
            String email = reset_email.getText().toString().trim();
            try {
                email = URLEncoder.encode(email, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            String postInfo = "email=" + email;

            Log.d(TAG, "mRunnable: url=" + SERVER_url);
            Log.d(TAG, "mRunnable: params=" + postInfo);

            // httpReq returns the status and leaves the body in httpResponseResult, which is read
            // right after the call.
            int respondStatus = httpUtil.httpReq(REQUEST_METHOD, SERVER_url, postInfo);
            String responseBody = httpUtil.httpResponseResult;
            HttpResDataService resParser = new HttpResDataService(getApplicationContext());
            // The status and body are reduced to one response type; "3" is passed through as
            // given.
            int respondType = resParser.commonParse(respondStatus, responseBody, "3");
            Log.i(TAG, "------------->>>:" + respondType);
            String info = "";
            // Each response type is posted under the same number as the message code, so the
            // handler's cases mirror these; a type not listed here posts nothing.
            switch (respondType) {
                case -2:
                    mHandler.obtainMessage(-2, "ClientProtocolException!").sendToTarget();
                    break;
                case -4:
                    mHandler.obtainMessage(-4, "IOException!").sendToTarget();
                    break;
                case -3:
                    mHandler.obtainMessage(-3, "ParseException!").sendToTarget();
                    break;
                case -1:
                    mHandler.obtainMessage(-1, "SERVER IS NOT RESPOND!").sendToTarget();
                    break;
                case 2:
                    mHandler.obtainMessage(2, "ERROR RESPOND INFO!").sendToTarget();
                    break;
                case 0:
                    //请求成功,服务器返回数据也成功
                    info = getString(R.string.get_pwd_success);
                    mHandler.obtainMessage(0, info).sendToTarget();
                    Intent intent = new Intent();
                    break;
                case 1:
                    //服务器返回数据失败
                    String errorCode = resParser.getResultCode();
                    info = "";
                    if ("4000".equals(errorCode)) {
                        info = getString(R.string.send_email_failed);
                    } else if ("4001".equals(errorCode)) {
                        info = getString(R.string.login_username_exist);
                    } else if ("1102".equals(errorCode)) {
                        info = getString(R.string.account_name_not_exist);
                    }
                    if ("".equals(info)) {
                        // E.g. an unmapped code "5000" produces "[5000]ERROR!".
                        info = "[" + errorCode + "]ERROR!";
                    }
                    Log.e(TAG, "msg=>>" + info);
                    mHandler.obtainMessage(1, info).sendToTarget();
                    break;
                case 3:
                    mHandler.obtainMessage(3, "JSONException!").sendToTarget();

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Created during the activity's construction on the main thread, so handleMessage runs there
     * and may show dialogs.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Codes 0 and 1 show the text built by the runnable; the other codes show fixed
                // dialog text and ignore msg.obj except for logging.
                case 0:
                    Log.d(TAG, (String) msg.obj);
                    DialogUtilNew.displayConfirm(ForgotPwdActivity.this, (String) msg.obj, getString(R.string.ok), true, null);
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case 1:
                    Log.d(TAG, (String) msg.obj);
                    DialogUtilNew.displayConfirm(ForgotPwdActivity.this, (String) msg.obj, getString(R.string.ok), true, null);
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case 4:
                    Log.d(TAG, (String) msg.obj);
                    DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), "Not Network Connection");
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case -4:
                    Log.d(TAG, (String) msg.obj);
                    DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), "IOException");
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case -3:
                    Log.d(TAG, (String) msg.obj);
                    DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), "ParseException");
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case -2:
                    Log.d(TAG, (String) msg.obj);
                    DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), "ClientProtocolException");
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case 3:
                    Log.d(TAG, (String) msg.obj);
                    DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), "JSONException");
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case 2:
                    Log.d(TAG, (String) msg.obj);
                    DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), "ERROR RESPOND INFO");
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case -1:
                    Log.d(TAG, (String) msg.obj);
                    // A server that did not respond is shown with the localized busy message
                    // rather than the raw text.
                    DialogUtil.commonDialog(ForgotPwdActivity.this,
                            getString(R.string.app_name), getString(R.string.ServerBusy));
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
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
        // Paired with the registration in onResume so the receiver is only active while the
        // activity is in the foreground and each unregister matches a register.
        unregisterReceiver(mBatteryInfoReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Battery-changed is a sticky broadcast, so registering delivers the current state at once
        // and the title bar fills in without waiting for a change.
        registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
