package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtilNew;
import cn.selnorex.pedometer.UI.TimeWheelPopupWindow;
import cn.selnorex.pedometer.service.BluetoothLeService;

import com.prilavik.w03.R;
import java.util.Random;

public class AdvancedActivity extends Activity{
    private static int brinessValue = 0;
    private static int sleep_bedTimeH = 0;
    private static int sleep_bedTimeM = 0;
    private static int sleep_awakeTimeH = 0;
    private static int sleep_awakeTimeM = 0;

    private TextView tv_bedTime;
    private TextView tv_awakeTime;
    private Boolean isSynTimeFormatSuccess;
    private boolean isAlreadyReturn = false;
    private BluetoothLeService mBluetoothLeService;
    private static int ATimeType=0;
    private int orderType;
    private boolean isNeedConnect=false;
    private ProgressDialog mProgressDialog;
    private boolean Needresponse = false;
    private String mDeviceAddress;
    private ToggleButton tog_smspush;
    private ToggleButton tog_callpush;
    private Random rand;
    private int Randomcode = 0;
    private Handler mhander = null;
    private boolean isNeedGetVersion;
    private int gpush_type;//1--- call push    2---sms push
    private boolean is_callpush;
    private boolean is_smspush;
    private boolean isSynAutoSleepSW;
    private int synPushType = 0;           // result of IsNeedSynDevice_PushCall; above 0 means the device must be synced

    private boolean needSynUnit =false;
    private Boolean IsSyning;

    /**
     * Decides from the previously saved push flags whether a toggle change must be sent to the
     * device. The fields are only refreshed from the toggles on the no-sync path, so they still
     * hold the old state here. Both on gives 0, both off gives 1, and turning off the only enabled
     * kind gives 2. For example, if only call push was on and SetType is 1, the result is 2. If
     * the other kind is toggled in that state, the result is 0.
     */
    private int IsNeedSynDevice_PushCall(int SetType) {
           if ((is_callpush) && (is_smspush)) {
                synPushType = 0;
           } else if ((!is_callpush) && (!is_smspush)) {
               synPushType = 1;

           } else if ((is_callpush) && (SetType == 1)) {
               synPushType = 2;
            } else if ((is_smspush) && (SetType == 2)) {
               synPushType = 2;

           } else {
                synPushType = 0;
           }

        return synPushType;
    }

    /**
     * PushType 1 is call push and 2 is SMS push. When no sync is needed, the new toggle state is
     * only stored in preferences.
     */
    private void set_callPush(final int PushType)
    {

        gpush_type = PushType;
        if( IsNeedSynDevice_PushCall(PushType)>0)
        {
            DialogUtilNew.displayQuestion(this,getString(R.string.synPedometer), new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    Needresponse = true;

                    BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter mBluetoothAdapter = null;
                    mBluetoothAdapter = bluetoothManager.getAdapter();

                    if (mBluetoothAdapter == null) {
                        Toast.makeText(AdvancedActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                        if(PushType ==1) {
                            // The toggle has already changed by the time this runs, so flipping it
                            // back leaves the screen matching the saved state.
                            tog_callpush.setChecked(tog_callpush.isChecked() ? false : true);

                        }else {
                            tog_smspush.setChecked(tog_smspush.isChecked() ? false : true);

                        }
                    }else {
                        if (!mBluetoothAdapter.isEnabled()) {
                            Intent enableBtIntent = new Intent(
                                    BluetoothAdapter.ACTION_REQUEST_ENABLE);

                            // Bluetooth enabling is requested without a result callback. The
                            // toggle is reverted, so the user has to change it again once
                            // Bluetooth is on.
                            startActivity(enableBtIntent);

                            if(PushType ==1) {
                                tog_callpush.setChecked(tog_callpush.isChecked() ? false : true);

                            }else {
                                tog_smspush.setChecked(tog_smspush.isChecked() ? false : true);

                            }
                        }else {

                            syn_pushtoDevice();

                        }

                    }

                }
            }, new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // Declining the sync undoes the user's toggle change.
                    if(PushType ==1) {
                        tog_callpush.setChecked(tog_callpush.isChecked() ? false : true);

                    }else
                    {
                        tog_smspush.setChecked(tog_smspush.isChecked() ? false : true);

                    }

                }
            });

        }else {


             if(PushType ==1) {
                 is_callpush = tog_callpush.isChecked();
                 ConfigHelper.setSharePref(this, "setting", "is_call_push", is_callpush);
             }else
             {

                 is_smspush = tog_smspush.isChecked();
                 ConfigHelper.setSharePref(this, "setting", "is_sms_push", is_smspush);
             }



        }




    }


    private void  synBrightness(int briness) {
        // The value is kept in a static field before any Bluetooth check, so it survives a failed
        // attempt and outlives this activity instance.
        brinessValue = briness;
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = null;
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 1111 is shared by the brightness, sleep-time and time-format paths.
                this.startActivityForResult(enableBtIntent, 1111);
                return;
            }
            if( mProgressDialog ==null)
                mProgressDialog = ProgressDialog.show(this, null,getString(R.string.syndata), true, true);
            else mProgressDialog.show();
            // The dialog is cancelable, so back can still dismiss it; only outside touches are
            // blocked.
            mProgressDialog.setCanceledOnTouchOutside(false);

            if (mBluetoothLeService != null){
                // orderType 8 marks this request, as opposed to 9 in synSleepTime. The flags below
                // are reset together so that each request starts from the same state.
                orderType = 8;
                isNeedGetVersion = false;
                isSynTimeFormatSuccess = true;
                isNeedConnect = true;
                Needresponse =true;
                isAlreadyReturn = false;
                mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting","MAC_KEY",1);
                BluetoothLeService.NeedSynTime = false;
                mBluetoothLeService.connect(mDeviceAddress,this,true);
                IsSyning = true;

                // Each request gets a fresh tag in 0..9999. The delayed timeout message carries
                // it, so a stale timeout can be told apart from the current request.
                Randomcode = rand.nextInt(10000);

            }
            // timeout check for the sync request
            Message msg = Message.obtain();
            // If the service is null, the message still goes out carrying the last tag.
            msg.arg1 = Randomcode;
            msg.what = 4643;
            // The timeout fires 15 s after posting and uses message code 4643, the same code as in
            // synSleepTime.
            mhander.sendMessageDelayed(msg,15000);
        }


    }



    /**
     * Follows the same sequence as synBrightness, with orderType 9. It sends the bed and awake
     * times held in the static fields.
     */
    private void  synSleepTime() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = null;
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this.startActivityForResult(enableBtIntent, 1111);
                return;
            }
            if( mProgressDialog ==null)
                mProgressDialog = ProgressDialog.show(this, null,getString(R.string.syndata), true, true);
            else mProgressDialog.show();
            mProgressDialog.setCanceledOnTouchOutside(false);

            if (mBluetoothLeService != null){
                orderType = 9;
                isNeedGetVersion = false;
                isSynTimeFormatSuccess = true;
                isNeedConnect = true;
                Needresponse =true;
                isAlreadyReturn = false;
                mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting","MAC_KEY",1);
                BluetoothLeService.NeedSynTime = false;
                mBluetoothLeService.connect(mDeviceAddress,this,true);
                IsSyning = true;

                Randomcode = rand.nextInt(10000);

            }
            // timeout check for the sync request
            Message msg = Message.obtain();
            msg.arg1 = Randomcode;
            msg.what = 4643;
            mhander.sendMessageDelayed(msg,15000);
        }


    }



    /**
     * ATimeType is static, so the chosen format stays in place for the confirm callback and for
     * later instances.
     */
    private void setTimeFormat(int TimeType) {
        ATimeType = TimeType;
         Log.d("AdvancedActivity","timetype :" + ATimeType);

        int MajorVer = (Integer) ConfigHelper.getSharePref(this, "setting","CURRENT_VER_MAJOR_ITEM",2);
        int MinorVer = (Integer) ConfigHelper.getSharePref(this, "setting","CURRENT_VER_MINOR_ITEM",2);
        Log.d("AdvancedActivity", "MinorVer:" + MinorVer);
        // The version values read above are only logged. needSynUnit is cleared on every call.
        needSynUnit = false;

        DialogUtilNew.displayQuestion(this, getString(R.string.synPedometer),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Needresponse = true;


                        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = null;
                        mBluetoothAdapter = bluetoothManager.getAdapter();

                        if (mBluetoothAdapter == null) {
                            Toast.makeText(AdvancedActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                        } else {

                            if (!mBluetoothAdapter.isEnabled()) {
                                Intent enableBtIntent = new Intent(
                                        BluetoothAdapter.ACTION_REQUEST_ENABLE);

                                startActivityForResult(enableBtIntent, 1111);

                            } else {

                                Syn_TimeFormatToDevice(ATimeType);

                            }

                        }

                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Declining the sync hands off to initTimeFormat.
                        initTimeFormat();

                    }

                });


    }

    TimeWheelPopupWindow wheelWindow1;
    TimeWheelPopupWindow wheelWindow2;


    /**
     * Handles the bed-time wheel. TimeClickListener1 is the awake-time counterpart.
     */
    class TimeClickListener2 implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id)
            {
                case R.id.timeWheelCancel:
                    wheelWindow2.dismiss();
                    break;
                case R.id.timeWheelSave:
                    // Saving a manual time turns off automatic sleep detection.
                    isSynAutoSleepSW = false;    // setting the time clears the auto sleep flag
                   Log.d("AdvancedActivity","isSynAutoSleepSW :" + isSynAutoSleepSW);

                    sleep_bedTimeH = wheelWindow2.getHour();
                    sleep_bedTimeM = wheelWindow2.getMinute();
                    // Values are zero-padded, so hour 7 and minute 5 display as "07:05".
                    tv_bedTime.setText(String.format("%02d",wheelWindow2.getHour())+":"+String.format("%02d",wheelWindow2.getMinute()));
                   wheelWindow2.dismiss();
                    break;

            }
        }
    }

    class TimeClickListener1 implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id)
            {
                case R.id.timeWheelCancel:
                    wheelWindow1.dismiss();
                    break;
                case R.id.timeWheelSave:
                    isSynAutoSleepSW = false;    // setting the time clears the auto sleep flag
                    Log.d("AdvancedActivity","isSynAutoSleepSW :" + isSynAutoSleepSW);

                    // Only the static awake-time fields and the label change here; nothing is sent
                    // until synSleepTime runs.
                    sleep_awakeTimeH = wheelWindow1.getHour();
                    sleep_awakeTimeM = wheelWindow1.getMinute();
                    tv_awakeTime.setText(String.format("%02d",wheelWindow1.getHour())+":"+String.format("%02d",wheelWindow1.getMinute()));
                    wheelWindow1.dismiss();

                    break;

            }
        }
    }



}
