package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.NumberUtils;
import apps.utils.PublicData;
import cn.selnorex.pedometer.service.BluetoothLeService;

import com.prilavik.w03.R;
import java.util.Calendar;

public class AdvancedActivity extends Activity {
    private ImageView iv_timeformat_12, iv_lengthunits1, iv_lengthunits2,
            iv_timeformat_24;
    private ScrollView sv_timeformat, sv_lengthunits, sv_weightunits, sv_sleepSet;
    private ImageView iv_weightunits1, iv_weightunits2;
    private TextView tv_title, tv_sleepsw;
    private TextView tv_start, tv_end;
    private ImageButton btn_left1, btn_left2;

    private CheckBox cbxSleepSW;
    private boolean skipSleepSw;

    private String deviceType;

    private boolean mIsBind;
    // 声明ProgressDialog
    private ProgressDialog mProgressDialog;
    String preUnit;

    private ToggleButton togglebutton_time1;
    private ToggleButton togglebutton_time2;
    private ToggleButton togglebutton_time3;
    private ToggleButton togglebutton_time4;
    private ToggleButton togglebutton_time5;
    private ToggleButton togglebutton_time6;
    private ToggleButton togglebutton_time7;
    private ScrollView sv_advanced;

    private RelativeLayout layout_inactivity_end;
    private RelativeLayout layout_inactivity_interval;
    private RelativeLayout layout_inactivity_start;

    /**
     * One dialog is kept and shown again on later calls. On reuse, msg is not applied. The dialog
     * can be cancelled with back but not by touching outside it.
     */
    private void showProgressDiag(String msg) {
        if (mProgressDialog == null) {

            mProgressDialog = ProgressDialog.show(AdvancedActivity.this, null, msg, true, true);
        } else {
            mProgressDialog.show();
        }

        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    private boolean isSkip_inactivitysw;

    /**
     * isSkip_inactivitysw is true only while the box is being set from code. A change handler that
     * checks it can tell this apart from a user tap.
     */
    private void set_inactivitysw(boolean b) {
        isSkip_inactivitysw = true;
        cbx_inactivitysw.setChecked(b);
        isSkip_inactivitysw = false;
    }

    @Override
    public void onStart() {
        Log.d("AdvancedActivity", "-------->Start");
        super.onStart();

    }

    @Override
    public void onPause() {
        Log.d("AdvancedActivity", "-------->Pause");
        super.onPause();
    }

    @Override
    public void onDestroy() {

        // Needresponse is cleared before the service is closed.
        Needresponse = false;
        // The receiver is unregistered and the service unbound only if bindLeService ran.
        // Unregistering a receiver that was never registered throws IllegalArgumentException.
        if (mIsBind) {
            Log.d("AdvancedActivity", "STOP bind servcie / unreg recver");
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }
            mBluetoothLeService = null;
            mIsBind = false;
        }
        Log.d("AdvancedActivity", "--NeedResponse is false");
        Log.d("AdvancedActivity", "----------->Destroy");
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        Log.d("AdvancedActivity", "--->onRestart()");
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void btn_return1_clicked(View view) {
        Log.d("AdvancedActivity", ">>>>>>>>>>>return1");
        finish();
    }

    /**
     * Goes back from any sub panel to the main list, and swaps the back buttons so that the next
     * return closes the activity.
     */
    public void btn_return2_clicked(View view) {
        btn_left1.setVisibility(View.VISIBLE);
        btn_left2.setVisibility(View.GONE);
        sv_advanced.setVisibility(View.VISIBLE);
        sv_timeformat.setVisibility(View.GONE);
        sv_lengthunits.setVisibility(View.GONE);
        sv_weightunits.setVisibility(View.GONE);
        sv_sleepSet.setVisibility(View.GONE);
    }

    public void layout_country_clicked(View view) {
    }

    public void layout_timeformat_clicked(View view) {
        setTitleName(getString(R.string.timeformat));
        btn_left1.setVisibility(View.GONE);
        btn_left2.setVisibility(View.VISIBLE);
        sv_scrollpushView.setVisibility(View.GONE);
        sv_advanced.setVisibility(View.GONE);
        sv_timeformat.setVisibility(View.VISIBLE);
        sv_lengthunits.setVisibility(View.GONE);
        sv_weightunits.setVisibility(View.GONE);
    }

    public void layout_pushset_clicked(View view) {
        this.tv_title.setText(getString(R.string.push_callAndSms2));
        btn_left1.setVisibility(View.GONE);
        btn_left2.setVisibility(View.VISIBLE);
        sv_advanced.setVisibility(View.GONE);
        sv_timeformat.setVisibility(View.GONE);
        sv_lengthunits.setVisibility(View.GONE);
        sv_weightunits.setVisibility(View.GONE);
        sv_scrollpushView.setVisibility(View.VISIBLE);
    }

    public void layout_lengthunits_clicked(View view) {
        tv_title.setText(getString(R.string.lengthunits));
        btn_left1.setVisibility(View.GONE);
        btn_left2.setVisibility(View.VISIBLE);
        sv_advanced.setVisibility(View.GONE);
        sv_timeformat.setVisibility(View.GONE);
        sv_lengthunits.setVisibility(View.VISIBLE);
        sv_weightunits.setVisibility(View.GONE);
    }

    public void layout_weightunits_clicked(View view) {
        tv_title.setText(getString(R.string.weightunits));
        btn_left1.setVisibility(View.GONE);
        btn_left2.setVisibility(View.VISIBLE);
        sv_advanced.setVisibility(View.GONE);
        sv_timeformat.setVisibility(View.GONE);
        sv_lengthunits.setVisibility(View.GONE);
        sv_weightunits.setVisibility(View.VISIBLE);
    }

    /**
     * Only the check mark changes here. Nothing is stored or sent.
     */
    public void layout_timeformat_12_clicked(View view) {
        Log.d("AdvancedActivity", "-------------layout_timeformat_12_clicked");
        iv_timeformat_12.setVisibility(View.VISIBLE);
        iv_timeformat_24.setVisibility(View.GONE);
    }

    public void layout_timeformat_24_clicked(View view) {
        Log.d("AdvancedActivity", "-------------layout_timeformat_24_clicked");
        iv_timeformat_12.setVisibility(View.GONE);
        iv_timeformat_24.setVisibility(View.VISIBLE);
    }

    public void layout_unitkm_clicked(View view) {
        Log.d("AdvancedActivity", "-------------layout_lengthunits1_clicked");
        iv_lengthunits1.setVisibility(View.VISIBLE);
        iv_lengthunits2.setVisibility(View.GONE);
        ConfigHelper.setSharePref(this, "setting",
                "is_cent_kilometers_key", true);
        ConfigHelper.setSharePref(this, "setting",
                "length_unit_key", getString(R.string.cent_kilometers));
        // The previous height unit is read before it is overwritten, so preUnit holds the value
        // from before this click.
        preUnit = (String) ConfigHelper.getSharePref(this, "setting",
                "heightunit", 1);
        Log.i("AdvancedActivity", "--->layout_unitmile_clicked(): preUnit = " + preUnit);
        // Units are stored as strings, with "1" for metric and "0" for imperial. Choosing a length
        // unit also sets the height, weight and UNIT_KEY settings, so they all match.
        ConfigHelper.setSharePref(this, "setting", "heightunit", "1");
        heightUnit = 1;

        ConfigHelper.setSharePref(this, "setting",
                "weightunit", "1");
        weightUnit = 1;
        ConfigHelper.setSharePref(this, "setting", "UNIT_KEY",
                "1");
        new Thread(mRunnable).start();

        // The unit command depends on the device type. Types other than BASIC, TIME, skmei and
        // SWIPE get no command, though the preferences are still written. deviceType must not be
        // null here.
        if (deviceType.equals("BASIC")) {
            sendOrderToDevice(16);
        } else if (deviceType.equals("TIME")) {
            sendOrderToDevice(17);
        } else if (deviceType.equals("skmei") || deviceType.equals("SWIPE")) {
            sendOrderToDevice(18);
        }
    }

    public void layout_unitmile_clicked(View view) {
        Log.d("AdvancedActivity", "-------------layout_lengthunits2_clicked");
        iv_lengthunits1.setVisibility(View.GONE);
        iv_lengthunits2.setVisibility(View.VISIBLE);
        ConfigHelper.setSharePref(this, "setting",
                "is_cent_kilometers_key", false);
        ConfigHelper.setSharePref(this, "setting",
                "length_unit_key", getString(R.string.pound_miles));
        preUnit = (String) ConfigHelper.getSharePref(this, "setting",
                "heightunit", 1);
        Log.i("AdvancedActivity", "--->layout_unitmile_clicked(): preUnit = " + preUnit);
        ConfigHelper.setSharePref(this, "setting", "heightunit", "0");
        heightUnit = 0;

        ConfigHelper.setSharePref(this, "setting",
                "weightunit", "0");
        weightUnit = 0;
        ConfigHelper.setSharePref(this, "setting", "UNIT_KEY",
                "0");
        new Thread(mRunnable).start();

        if (deviceType.equals("BASIC")) {
            sendOrderToDevice(16);
        } else if (deviceType.equals("TIME")) {
            sendOrderToDevice(17);
        } else if (deviceType.equals("skmei") || deviceType.equals("SWIPE")) {
            sendOrderToDevice(18);
        }
    }

    /**
     * 设置公制/英制
     */
    private byte[] SetDisPlayUnit(int unit) {
        boolean is24H = false;
        boolean isShowDate = false;
        boolean isShowBattery = false;
        boolean isKm = true;//is cm,km
        String time_format = (String) ConfigHelper.getSharePref(this,
                "setting", "time_format_key", 1);
        int dateType = (Integer) ConfigHelper.getSharePref(PublicData.appContext2,
                "setting", "DATE_TYPE_ITEM_KEY", 2);
        // An unknown or missing time_format keeps the defaults: 12-hour, no date, no battery.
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
        // Only 0 selects imperial. Any other value keeps the km default.
        if (unit == 0) {
            isKm = false;
        }

        byte[] bytes = getTimeorderBytesWithUnit(this, is24H, isShowDate, isShowBattery, dateType, isKm);
        Log.d("AdvancedActivity", "now set device Unit : data :" + NumberUtils.binaryToHexString(bytes));
        return bytes;
    }

    /**
     * Selecting kilograms stores the unit and sends the display-unit packet from SetDisPlayUnit(0)
     * to the device.
     */
    public void layout_weightunits1_clicked(View view) {
        Log.d("AdvancedActivity", "-------------layout_weightunits1_clicked");
        iv_weightunits1.setVisibility(View.VISIBLE);
        iv_weightunits2.setVisibility(View.GONE);
        ConfigHelper.setSharePref(this, "setting",
                "is_kilograms_key", true);
        ConfigHelper.setSharePref(this, "setting",
                "is_pounds_key", false);
        ConfigHelper.setSharePref(this, "setting",
                "weight_unit_key", getString(R.string.kilograms));
        ConfigHelper.setSharePref(this, "setting", "heightunit",
                1);
        heightUnit = 0;

        ConfigHelper.setSharePref(this, "setting",
                "weightunit", 1);
        weightUnit = 0;
        new Thread(mRunnable).start();

        byte[] bytes_cm = SetDisPlayUnit(0);
        Log.d("AdvancedActivity", "layout_weightunits1_clicked: bytes="
                + NumberUtils.binaryToHexString(bytes_cm));
        mBluetoothLeService.sendDataToPedometer(bytes_cm);
    }

    /**
     * Selecting pounds only updates the stored weight preferences. Nothing is sent to the device.
     */
    public void layout_weightunits2_clicked(View view) {
        Log.d("AdvancedActivity", "-------------layout_weightunits2_clicked");
        iv_weightunits1.setVisibility(View.GONE);
        iv_weightunits2.setVisibility(View.VISIBLE);
        ConfigHelper.setSharePref(this, "setting",
                "is_kilograms_key", false);
        ConfigHelper.setSharePref(this, "setting",
                "is_pounds_key", true);
        ConfigHelper.setSharePref(this, "setting",
                "weight_unit_key", getString(R.string.pounds));
    }

    /**
     * The email is checked for empty before format, so only one dialog is shown. The result is
     * true only when both checks pass.
     */
    private boolean check() {
        boolean isIegal = false;
        if ("".equals(reset_email.getText().toString())) {
            DialogUtil.commonDialog(this, getString(R.string.app_name),
                    getString(R.string.reg_email_null));
        } else if (!CommonUtil.emailFormat(reset_email.getText().toString())) {
            DialogUtil.commonDialog(this, getString(R.string.app_name),
                    getString(R.string.reg_email_wrong));
        } else {
            isIegal = true;
        }
        return isIegal;
    }

    private void setTitleName(String sTitle) {
        tv_title.setText(sTitle);
    }

    /**
     * 开启/关闭所有可点击项
     */
    public void setClickAble(boolean clickable) {
        // Turns every inactivity control on or off together: the switch, the three time rows, the
        // spinner and all seven day toggles.
        if (clickable) {
            cbx_inactivitysw.setClickable(true);
            layout_inactivity_interval.setClickable(true);
            layout_inactivity_start.setClickable(true);
            layout_inactivity_end.setClickable(true);
            inActInterSpn.setClickable(true);

            togglebutton_time1.setClickable(true);
            togglebutton_time2.setClickable(true);
            togglebutton_time3.setClickable(true);
            togglebutton_time4.setClickable(true);
            togglebutton_time5.setClickable(true);
            togglebutton_time6.setClickable(true);
            togglebutton_time7.setClickable(true);
        } else {
            cbx_inactivitysw.setClickable(false);
            layout_inactivity_interval.setClickable(false);
            layout_inactivity_start.setClickable(false);
            layout_inactivity_end.setClickable(false);
            inActInterSpn.setClickable(false);

            togglebutton_time1.setClickable(false);
            togglebutton_time2.setClickable(false);
            togglebutton_time3.setClickable(false);
            togglebutton_time4.setClickable(false);
            togglebutton_time5.setClickable(false);
            togglebutton_time6.setClickable(false);
            togglebutton_time7.setClickable(false);
        }
    }

    private int[] brights;

    private ImageView[] brightImgs;

    private boolean Needresponse;

    private void changeBrightImg() {

        // There are five brightness segments, so brights and brightImgs need at least five
        // entries. Index 0 and index 4 use the end images, and the rest use the middle image. A
        // value other than 0 or 1 leaves that image unchanged.
        for (int i = 0; i < 5; i++) {
            Log.i("AdvancedActivity", "==>>changeBrightImg()");
            if (brights[i] == 1) {
                if (i == 0) {
                    Log.i("AdvancedActivity", "==>>0");
                    brightImgs[i].setImageResource(R.drawable.img_plan_blue_left);
                } else if (i == 4) {
                    Log.i("AdvancedActivity", "==>>4");
                    brightImgs[i].setImageResource(R.drawable.img_plan_blue_right);
                } else {
                    Log.i("AdvancedActivity", "==>>123");
                    brightImgs[i].setImageResource(R.drawable.img_plan_blue_middle);
                }
            } else if (brights[i] == 0) {
                if (i == 0) {
                    Log.i("AdvancedActivity", "==>>00");
                    brightImgs[i].setImageResource(R.drawable.img_plan_gray_left);
                } else if (i == 4) {
                    Log.i("AdvancedActivity", "==>>04");
                    brightImgs[i].setImageResource(R.drawable.img_plan_gray_right);

                } else {
                    Log.i("AdvancedActivity", "==>>0123");
                    brightImgs[i].setImageResource(R.drawable.img_plan_gray_middle);
                }
            }
        }
    }

    private void initInActivityStatus() {

        // In these reads the last argument always matches the cast: 1 with String, 2 with Integer
        // and 4 with Boolean.
        isInactivitySwON = (Boolean) ConfigHelper.getSharePref(PublicData.appContext2,
                "setting", "INACTIVITY_SW_KEY", 4);
        set_inactivitysw(isInactivitySwON);
        inactivity_interval = (Integer) ConfigHelper.getSharePref(PublicData.appContext2,
                "setting", "INACTIVITY_INTERVAL_KEY", 2);

        if (inactivity_interval < 15) {
            inactivity_interval = 15;
        }
        // The spinner lists intervals in steps of 15 minutes, so a stored 15 selects item 0, 30
        // selects item 1 and 60 selects item 3. Any stored value under 15, including a missing 0,
        // is raised to 15 first so the index is never negative.
        inActInterSpn.setSelection(inactivity_interval / 15 - 1);

        // Start and end are minutes since midnight. A value under 1 falls back to 600, shown as
        // "10:00". The end falls back to 1200, shown as "20:00".
        inactivity_start = (Integer) ConfigHelper.getSharePref(PublicData.appContext2,
                "setting", "INACTIVITY_START_KEY", 2);
        if (inactivity_start < 1) {
            inactivity_start = 10 * 60;
        }
        tv_start.setText(String.format("%02d", inactivity_start / 60) + ":"
                + String.format("%02d", inactivity_start % 60));

        inactivity_end = (Integer) ConfigHelper.getSharePref(PublicData.appContext2,
                "setting", "INACTIVITY_END_KEY", 2);
        if (inactivity_end < 1) {
            inactivity_end = 20 * 60;
        }
        tv_end.setText(String.format("%02d", inactivity_end / 60) + ":"
                + String.format("%02d", inactivity_end % 60));

        // The weeks setting is a 7-character string of '0' and '1', one character per toggle
        // button from togglebutton_time1 to togglebutton_time7. A null string or one of any other
        // length is replaced with all zeros, which leaves every day unchecked and keeps charAt
        // from going out of range.
        inactivity_weeks = (String) ConfigHelper.getSharePref(
                PublicData.appContext2, "setting",
                "INACTIVITY_WEEKS_KEY", 1);
        if (inactivity_weeks == null || inactivity_weeks.length() != 7) {
            inactivity_weeks = "0000000";
        }

        if (inactivity_weeks.charAt(0) == '1') {
            togglebutton_time1.setChecked(true);
        } else {
            togglebutton_time1.setChecked(false);
        }

        if (inactivity_weeks.charAt(1) == '1') {
            togglebutton_time2.setChecked(true);
        } else {
            togglebutton_time2.setChecked(false);
        }

        if (inactivity_weeks.charAt(2) == '1') {
            togglebutton_time3.setChecked(true);
        } else {
            togglebutton_time3.setChecked(false);
        }

        if (inactivity_weeks.charAt(3) == '1') {
            togglebutton_time4.setChecked(true);
        } else {
            togglebutton_time4.setChecked(false);
        }

        if (inactivity_weeks.charAt(4) == '1') {
            togglebutton_time5.setChecked(true);
        } else {
            togglebutton_time5.setChecked(false);
        }

        if (inactivity_weeks.charAt(5) == '1') {
            togglebutton_time6.setChecked(true);
        } else {
            togglebutton_time6.setChecked(false);
        }

        if (inactivity_weeks.charAt(6) == '1') {
            togglebutton_time7.setChecked(true);
        } else {
            togglebutton_time7.setChecked(false);
        }

    }

    /**
     * skipSleepSw is raised around setChecked in the same way as isSkip_inactivitysw. The label
     * text is changed only when the switch goes on.
     */
    private void setAutoSleepSw(boolean b) {
        skipSleepSw = true;
        if (b) {
            cbxSleepSW.setChecked(true);
            tv_sleepsw.setText(R.string.adseting_presetsleep_disable);
        } else {
            cbxSleepSW.setChecked(false);
        }
        skipSleepSw = false;

        // The text size is chosen after the text may have changed, so labels longer than 20
        // characters get the smaller 14 size.
        if (tv_sleepsw.getText().length() > 20) {
            tv_sleepsw.setTextSize(14);
        } else {
            tv_sleepsw.setTextSize(18);
        }

    }

    private ServiceConnection mServiceConnection;

    private boolean isInactivitySwON;
    private int inactivity_interval;
    private int inactivity_start;
    private int inactivity_end;
    private String inactivity_weeks;

    private EditText reset_email;
    private Spinner inActInterSpn;
    private ScrollView sv_scrollpushView;

    private void setAutoTrack(boolean isAutoTrack) {
    }

    private CheckBox cbx_inactivitysw;
    int heightUnit;
    int weightUnit;
    Runnable mRunnable;

    public void bindLeService() {

        // mIsBind is set before binding, so onDestroy will undo both the binding and the receiver
        // registration.
        mIsBind = true;
        Log.d("AdvancedActivity", "bind le Service");
        Intent serviceIntent = new Intent(this, BluetoothLeService.class);

        bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
        registerReceiver(mGattUpdateReceiver,
                BluetoothLeService.makeGattUpdateIntentFilter());
    }

    private BluetoothLeService mBluetoothLeService;
    private BroadcastReceiver mGattUpdateReceiver;

    @Override
    public void onStop() {
        Log.d("AdvancedActivity", "STOP...................");

        super.onStop();
    }

    /**
     * Builds an 11-byte packet holding the current local date and time between fixed leading and
     * trailing bytes. Every field is cut to one byte with a plain cast.
     */
    private byte[] SynTimeToZefit() {
        Calendar cal = Calendar.getInstance();
        int syear = cal.get(Calendar.YEAR);
        byte[] mbytes = new byte[11];
        mbytes[0] = (byte) 0x6e;
        mbytes[1] = (byte) 0x01;
        mbytes[2] = (byte) 0x0E;
        // The year is split into two bytes, low byte first, so 0x07D0 is sent as 0xD0 then 0x07.
        // Only the low 16 bits of the year are kept.
        mbytes[3] = (byte) syear;
        mbytes[4] = (byte) (syear >> 8);
        // Calendar.MONTH counts from 0, so 1 is added to send January as 1.
        mbytes[5] = (byte) (cal.get(Calendar.MONTH) + 1);
        mbytes[6] = (byte) cal.get(Calendar.DAY_OF_MONTH);
        mbytes[7] = (byte) cal.get(Calendar.HOUR_OF_DAY);
        mbytes[8] = (byte) cal.get(Calendar.MINUTE);
        mbytes[9] = (byte) cal.get(Calendar.SECOND);
        mbytes[10] = (byte) 0x8f;

        return mbytes;
    }

}
