package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.DialogUtilNew;
import apps.utils.PublicData;
import apps.utils.update.AppUpdateManage;
import cn.selnorex.pedometer.UI.SelectWheelPopupWindow;
import cn.selnorex.pedometer.UI.TimeWheelPopupWindow;

import com.prilavik.w03.R;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

/**
 * Advanced settings screen. Its ClickListener routes view clicks to the settings pages
 * and to the orders sent to the device.
 */
public class AdvancedActivity extends Activity {

    private TextView tv_title,tvUnit;
    private TextView tv_save;
    private ImageButton btn_left1, btn_left2;

  /*大布局*/
    private RelativeLayout layout_advanced_setting, layout_timeformat, layout_dateformat, layout_dateform;

  /*功能列表*/
    private RelativeLayout layout_timeformat_24, layout_timeformat_12,
            layout_timeformat_24_date_battery, layout_timeformat_12_date_battery,
            layout_timeformat_24_date, layout_timeformat_12_date;
    private ImageView iv_timeformat_24, iv_timeformat_12,
            iv_timeformat_24_vertical, iv_timeformat_12_vertical,
            iv_timeformat_24_date_battery, iv_timeformat_12_date_battery,
            iv_timeformat_24_date, iv_timeformat_12_date;


    private CheckBox cbxSleepSW;

    /*scrollview*/
    private ScrollView sv_advanced, sv_timeformat, sv_advanced_setting, sv_dateformat, sv_time_format;

    /*display format*/
    private RelativeLayout layout_display_format_timeWeek, layout_display_format_clock,
            layout_display_format_num, layout_display_format_timeDateWeek;
    private ImageView iv_display_format_timeWeek, iv_display_format_clock,
            iv_display_format_num, iv_display_format_timeDateWeek;
    private ScrollView sv_display_format;

    /*date format*/
    private RelativeLayout layout_date_format_date, layout_date_format_dateBat,
            layout_date_format_dateWeek, layout_date_format_dateWeekBat;
    private ImageView iv_date_format_date, iv_date_format_dateBat,
            iv_date_format_dateWeek, iv_date_format_dateWeekBat;
    private ScrollView sv_date_format;

  /*notification*/
    private RelativeLayout layout_notification;
    TimeWheelPopupWindow wheelWindow1 ,wheelWindow2;

  /*sleep bedtime 和wakeup time*/
    private RelativeLayout layout_sleep_bedtime;
    /**
     * Hour and minute pairs read from preferences each time a sleep time row is clicked.
     */
    int wakeupH, wakeupM, bedtimeH, bedTimeM;

    /*heart rate*/
    private RelativeLayout layout_low_limit, layout_high_limit, layout_frequency, layout_heartrate;
    private TextView tv_frequency, tv_low_limit, tv_high_limit;
    /**
     * Filled from the wheel lists: frequency in minutes, limits in beats per minute.
     */
    private int trackFrequency, lowHrLimit, highHrLimit;

    /*Inactivity Alert*/
    private RelativeLayout layout_inactivity, layout_inactivity_interval, layout_inactivity_start, layout_inactivity_end;
    private TextView tv_start, tv_end;
    private Spinner inActInterSpn;
    private TimePickerDialog tmPicker;

    private ScrollView sv_scrollpushView;

    private ScrollView sv_sleepSet, sv_inactivity;

  	/*时间和日期格式设置*/
    private RelativeLayout layout_time_format_12, layout_time_format_24,
            layout_date_mm, layout_date_yy, layout_date_dd;
    private ImageView iv_time_format_12, iv_time_format_24, iv_plan1_img,
            iv_plan2_img, iv_plan3_img, iv_plan4_img, iv_plan_img, iv_datetype_dd,
            iv_datetype_mm, iv_datetype_yy;
    /**
     * Single-slot buffer written just before orders 16, 17 and 18.
     */
    private int[] timeform;

  	/* others setting */
    private ScrollView sv_weightunits, sv_lengthunits;

    private SelectWheelPopupWindow frequency_wheel, lowlimit_wheel, highlimit_wheel;

    private String deviceType;

    /*添加是否显示日期和电池*/
    private boolean isShowDate, isShowBattery, is24H, isSetPush;
    /**
     * 0 for dd, 1 for mm, 2 for yy, matching the date type rows.
     */
    private int showdateType;

  	/*亮度*/
    private ImageView img_bri01, img_bri02, img_bri03;
    private static int brinessValue = 0;
  	/*获取设备时间格式用到的设置返回值*/
    private int setupType;
    private int[] brights;
    /**
     * inactivity_start and inactivity_end are minutes since midnight, 0 to 1439. setPageMode is 1
     * on the inactivity page and 2 on the sleep page.
     */
    private int inactivity_start, inactivity_end, setPageMode;

    private String unit;
    private TimeClickListener1 clickls1;
    private TimeClickListener2 clickls2;
    OnWheelScrollListener scrollListener1, scrollListener2;

    /**
     * One listener serves every clickable view and dispatches on view id; ids not listed fall to
     * the default branch and do nothing.
     */
    class ClickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_left1:
                    Log.d("AdvancedActivity", "---------onclick return1");
                    finish();
                    // The slide-right animation is set right after finish so the return animates
                    // to the right.
                    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                    break;
                case R.id.btn_left2:
                    Log.d("AdvancedActivity", "left2 click...");
                    // setupType 1 means back returns to the time format page instead of the main
                    // list; it is cleared so the next back goes to the main list.
                    if (setupType == 1) {
                        timeFormatClick();
                        setupType = 0;
                    } else {
                        // Returning to the main list hides every sub-page and the save button,
                        // whichever page was open, then refreshes the unit label from preferences.
                        btn_left1.setVisibility(View.VISIBLE);
                        btn_left2.setVisibility(View.GONE);
                        setTitleName(getString(R.string.advanced_setting1));
                        sv_advanced.setVisibility(View.VISIBLE);
                        sv_time_format.setVisibility(View.GONE);
                        sv_date_format.setVisibility(View.GONE);
                        sv_display_format.setVisibility(View.GONE);
                        sv_lengthunits.setVisibility(View.GONE);
                        sv_weightunits.setVisibility(View.GONE);
                        sv_scrollpushView.setVisibility(View.GONE);
                        sv_dateformat.setVisibility(View.GONE);
                        sv_sleepSet.setVisibility(View.GONE);
                        sv_inactivity.setVisibility(View.GONE);
                        tv_save.setVisibility(View.GONE);
                        sv_advanced_setting.setVisibility(View.GONE);

                        // Each preference read casts to the type matching its last argument: 4
                        // with Boolean, 1 with String, 2 with Integer, here and in the other
                        // reads. This value is only logged.
                        boolean is_cent_kilometers = (Boolean) ConfigHelper
                                .getSharePref(AdvancedActivity.this, "setting",
                                        "is_cent_kilometers_key",
                                        4);
                        Log.i("AdvancedActivity", "==>>is_cent_kilometers : " + is_cent_kilometers);
                        String unit = (String) ConfigHelper.getSharePref(AdvancedActivity.this,
                                "setting", "UNIT_KEY",
                                1);
                        // The unit preference must be a non-null String here; "0" shows pounds and
                        // miles, any other value shows centimetres and kilometres.
                        if (unit.equals("0")) {
                            tvUnit.setText(getString(R.string.pound_miles));
                        } else {
                            tvUnit.setText(getString(R.string.cent_kilometers));
                        }
                    }
                    break;

                case R.id.tv_save: {

                    Log.d("AdvancedActivity", "now setpageMode :" + setPageMode);
                    // The save button is a two-state toggle driven only by its label: while it
                    // reads "edit" a click unlocks the fields and relabels it to save, otherwise a
                    // click asks to sync. Changing either string resource or relabelling it
                    // elsewhere changes which branch runs.
                    if (tv_save.getText()
                            .toString()
                            .equals(AdvancedActivity.this.getResources()
                                    .getString(R.string.edit))) {
                        tv_save.setText(AdvancedActivity.this.getResources().getString(
                                R.string.reminder_save));
                        setClickAble(true);
                    } else {
                        DialogUtilNew.displayQuestion(AdvancedActivity.this,
                                getString(R.string.synPedometer), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // setPageMode picks what is synced on confirm: 1 sends the
                                        // inactivity alert, 2 sends the auto-sleep switch, and any
                                        // other value makes the confirm a no-op. The cancel
                                        // handler below does nothing.
                                        if (setPageMode == 1) {
                                            Syn_InactivityToDevice();
                                        } else if (setPageMode == 2) {
                                            setAutoSleepToDevice(cbxSleepSW.isChecked());
                                        }
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                });

                    }
                    break;
                }

                case R.id.layout_reset_device:
                    Intent intent1 = new Intent(AdvancedActivity.this, ReSetDeviceActivity.class);
                    startActivity(intent1);
                    break;

                case R.id.layout_about_app:
                    Intent intent2 = new Intent(AdvancedActivity.this, AboutAppActivity.class);
                    startActivity(intent2);
                    break;

                case R.id.layout_version:
                    //更新app
                    AppUpdateManage aum = new AppUpdateManage(AdvancedActivity.this, AdvancedActivity.this);
                    aum.Start_update();
                    break;

                case R.id.layout_timeformat:
                    // BASIC and TIME devices get order 19, skmei and SWIPE get order 20, and any
                    // other type gets no order; the time format page opens in every case.
                    // deviceType must be set before this row can be clicked, or the first equals
                    // call throws.
                    if (!deviceType.equals("BASIC") && !deviceType.equals("TIME")) {
                        if (deviceType.equals("skmei") || deviceType.equals("SWIPE")) {
                            sendOrderToDevice(20);
                        }
                    } else {
                        sendOrderToDevice(19);
                    }
                    timeFormatClick();
                    break;
                case R.id.layout_dateformat:
                    dateFormatClick();
                    break;
                case R.id.layout_dateform:
                    isSetPush = false;
                    setTitleName(getString(R.string.timeformat));
                    btn_left1.setVisibility(View.GONE);
                    btn_left2.setVisibility(View.VISIBLE);
                    sv_advanced.setVisibility(View.GONE);
                    sv_timeformat.setVisibility(View.GONE);
                    sv_lengthunits.setVisibility(View.GONE);
                    sv_weightunits.setVisibility(View.GONE);
                    sv_scrollpushView.setVisibility(View.GONE);
                    sv_inactivity.setVisibility(View.GONE);
                    break;
                case R.id.layout_advanced_setting:
                    setTitleName(getString(R.string.advanced_setting));
                    btn_left1.setVisibility(View.GONE);
                    btn_left2.setVisibility(View.VISIBLE);
                    sv_advanced_setting.setVisibility(View.VISIBLE);

                    sv_advanced.setVisibility(View.GONE);
                    sv_timeformat.setVisibility(View.GONE);
                    sv_lengthunits.setVisibility(View.GONE);
                    sv_weightunits.setVisibility(View.GONE);
                    sv_dateformat.setVisibility(View.GONE);
                    sv_sleepSet.setVisibility(View.GONE);
                    sv_inactivity.setVisibility(View.GONE);
                    tv_save.setVisibility(View.GONE);
                    break;

                case R.id.layout_timeformat_24: // 24小时制时间格式
                    isSetPush = false;
                    iv_timeformat_12.setVisibility(View.GONE);
                    iv_timeformat_24.setVisibility(View.VISIBLE);
                    iv_timeformat_12_vertical.setVisibility(View.GONE);
                    iv_timeformat_24_vertical.setVisibility(View.GONE);

                    iv_timeformat_24_date.setVisibility(View.GONE);
                    iv_timeformat_24_date_battery.setVisibility(View.GONE);
                    iv_timeformat_12_date.setVisibility(View.GONE);
                    iv_timeformat_12_date_battery.setVisibility(View.GONE);
                    is24H = true;
                    isShowDate = false;
                    isShowBattery = false;
                    // The plain 12/24 hour rows clear date and battery, reset showdateType to 0
                    // and send the format at once: 0 for 24 hours, 1 for 12 hours.
                    showdateType = 0;
                    setTimeFormat(0);
                    break;
                case R.id.layout_timeformat_12: // 12小时制时间格式
                    isSetPush = false;
                    iv_timeformat_12.setVisibility(View.VISIBLE);
                    iv_timeformat_24.setVisibility(View.GONE);
                    iv_timeformat_12_vertical.setVisibility(View.GONE);
                    iv_timeformat_24_vertical.setVisibility(View.GONE);

                    iv_timeformat_24_date.setVisibility(View.GONE);
                    iv_timeformat_24_date_battery.setVisibility(View.GONE);
                    iv_timeformat_12_date.setVisibility(View.GONE);
                    iv_timeformat_12_date_battery.setVisibility(View.GONE);
                    is24H = false;
                    isShowDate = false;
                    isShowBattery = false;
                    showdateType = 0;
                    setTimeFormat(1);
                    break;

                case R.id.layout_timeformat_24_date_battery:
                    isSetPush = false;
                    iv_timeformat_12.setVisibility(View.GONE);
                    iv_timeformat_24.setVisibility(View.GONE);
                    iv_timeformat_12_vertical.setVisibility(View.GONE);
                    iv_timeformat_24_vertical.setVisibility(View.GONE);

                    iv_timeformat_24_date.setVisibility(View.GONE);
                    iv_timeformat_24_date_battery.setVisibility(View.VISIBLE);
                    iv_timeformat_12_date.setVisibility(View.GONE);
                    iv_timeformat_12_date_battery.setVisibility(View.GONE);
                    // The date rows only set flags and show the date type choices; nothing is sent
                    // to the device until a date type row below calls setTimeFormat. showdateType
                    // keeps its previous value meanwhile.
                    initDateTypes();
                    is24H = true;
                    isShowDate = true;
                    isShowBattery = true;
                    break;

                case R.id.layout_timeformat_12_date_battery:
                    isSetPush = false;
                    iv_timeformat_12.setVisibility(View.GONE);
                    iv_timeformat_24.setVisibility(View.GONE);
                    iv_timeformat_12_vertical.setVisibility(View.GONE);
                    iv_timeformat_24_vertical.setVisibility(View.GONE);

                    iv_timeformat_24_date.setVisibility(View.GONE);
                    iv_timeformat_24_date_battery.setVisibility(View.GONE);
                    iv_timeformat_12_date.setVisibility(View.GONE);
                    iv_timeformat_12_date_battery.setVisibility(View.VISIBLE);
                    initDateTypes();
                    is24H = false;
                    isShowDate = true;
                    isShowBattery = true;
                    break;
                case R.id.layout_timeformat_24_date:
                    isSetPush = false;
                    iv_timeformat_12.setVisibility(View.GONE);
                    iv_timeformat_24.setVisibility(View.GONE);
                    iv_timeformat_12_vertical.setVisibility(View.GONE);
                    iv_timeformat_24_vertical.setVisibility(View.GONE);

                    iv_timeformat_24_date.setVisibility(View.VISIBLE);
                    iv_timeformat_24_date_battery.setVisibility(View.GONE);
                    iv_timeformat_12_date.setVisibility(View.GONE);
                    iv_timeformat_12_date_battery.setVisibility(View.GONE);
                    initDateTypes();
                    is24H = true;
                    isShowDate = true;
                    isShowBattery = false;
                    break;

                case R.id.layout_timeformat_12_date:
                    isSetPush = false;
                    iv_timeformat_12.setVisibility(View.GONE);
                    iv_timeformat_24.setVisibility(View.GONE);
                    iv_timeformat_12_vertical.setVisibility(View.GONE);
                    iv_timeformat_24_vertical.setVisibility(View.GONE);

                    iv_timeformat_24_date.setVisibility(View.GONE);
                    iv_timeformat_24_date_battery.setVisibility(View.GONE);
                    iv_timeformat_12_date.setVisibility(View.VISIBLE);
                    iv_timeformat_12_date_battery.setVisibility(View.GONE);
                    initDateTypes();
                    is24H = false;
                    isShowDate = true;
                    isShowBattery = false;
                    break;
                case R.id.layout_date_mm:
                    iv_datetype_dd.setVisibility(View.INVISIBLE);
                    iv_datetype_mm.setVisibility(View.VISIBLE);
                    iv_datetype_yy.setVisibility(View.INVISIBLE);
                    // Date type and the code passed to setTimeFormat differ: mm is type 1 with
                    // code 2, yy is type 2 with code 4, dd is type 0 with code 3.
                    showdateType = 1;
                    setTimeFormat(2);
                    break;
                case R.id.layout_date_yy:
                    iv_datetype_dd.setVisibility(View.INVISIBLE);
                    iv_datetype_mm.setVisibility(View.INVISIBLE);
                    iv_datetype_yy.setVisibility(View.VISIBLE);
                    showdateType = 2;
                    setTimeFormat(4);
                    break;
                case R.id.layout_date_dd:
                    iv_datetype_dd.setVisibility(View.VISIBLE);
                    iv_datetype_mm.setVisibility(View.INVISIBLE);
                    iv_datetype_yy.setVisibility(View.INVISIBLE);
                    showdateType = 0;
                    setTimeFormat(3);
                    break;
                case R.id.layout_time_format_12: // 时间格式
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting",
                            "TIME_FORMAT", 1);
                    iv_time_format_12.setVisibility(View.VISIBLE);
                    iv_time_format_24.setVisibility(View.GONE);
                    timeform[0] = 1;
                    sendOrderToDevice(16);
                    break;

                case R.id.layout_time_format_24: // 时间格式
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting",
                            "TIME_FORMAT", 0);
                    iv_time_format_12.setVisibility(View.GONE);
                    iv_time_format_24.setVisibility(View.VISIBLE);
                    timeform[0] = 0;
                    sendOrderToDevice(16);
                    break;

                case R.id.layout_date_format_date: // 日期显示样式
                    iv_date_format_date.setVisibility(View.VISIBLE);
                    iv_date_format_dateBat.setVisibility(View.GONE);
                    iv_date_format_dateWeek.setVisibility(View.GONE);
                    iv_date_format_dateWeekBat.setVisibility(View.GONE);
                    // timeform[0] is one slot shared by the time format (order 16), date format
                    // (17) and display format (18) rows, so it holds only the last choice made,
                    // whichever page it came from.
                    timeform[0] = 0;
                    sendOrderToDevice(17);
                    break;
                case R.id.layout_date_format_dateBat:
                    iv_date_format_date.setVisibility(View.GONE);
                    iv_date_format_dateBat.setVisibility(View.VISIBLE);
                    iv_date_format_dateWeek.setVisibility(View.GONE);
                    iv_date_format_dateWeekBat.setVisibility(View.GONE);
                    // The date format values follow a pattern: showing the week adds 4 and showing
                    // the battery adds 2, so date alone is 0, date plus battery is 2, date plus
                    // week is 4, and all three is 6.
                    timeform[0] = 2;
                    sendOrderToDevice(17);
                    break;
                case R.id.layout_date_format_dateWeek:
                    iv_date_format_date.setVisibility(View.GONE);
                    iv_date_format_dateBat.setVisibility(View.GONE);
                    iv_date_format_dateWeek.setVisibility(View.VISIBLE);
                    iv_date_format_dateWeekBat.setVisibility(View.GONE);
                    timeform[0] = 4;
                    sendOrderToDevice(17);
                    break;
                case R.id.layout_date_format_dateWeekBat:
                    iv_date_format_date.setVisibility(View.GONE);
                    iv_date_format_dateBat.setVisibility(View.GONE);
                    iv_date_format_dateWeek.setVisibility(View.GONE);
                    iv_date_format_dateWeekBat.setVisibility(View.VISIBLE);
                    timeform[0] = 6;
                    sendOrderToDevice(17);
                    break;

                case R.id.layout_display_format_timeWeek: // 显示样式
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting",
                            "DATE_FORMAT", 0);
                    iv_display_format_timeWeek.setVisibility(View.VISIBLE);
                    iv_display_format_clock.setVisibility(View.GONE);
                    iv_display_format_num.setVisibility(View.GONE);
                    iv_display_format_timeDateWeek.setVisibility(View.GONE);
                    timeform[0] = 0;
                    sendOrderToDevice(18);
                    break;
                case R.id.layout_display_format_clock:
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting",
                            "DATE_FORMAT", 1);
                    iv_display_format_timeWeek.setVisibility(View.GONE);
                    iv_display_format_clock.setVisibility(View.VISIBLE);
                    iv_display_format_num.setVisibility(View.GONE);
                    iv_display_format_timeDateWeek.setVisibility(View.GONE);
                    timeform[0] = 1;
                    sendOrderToDevice(18);
                    break;
                case R.id.layout_display_format_num:
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting",
                            "DATE_FORMAT", 2);
                    iv_display_format_timeWeek.setVisibility(View.GONE);
                    iv_display_format_clock.setVisibility(View.GONE);
                    iv_display_format_num.setVisibility(View.VISIBLE);
                    iv_display_format_timeDateWeek.setVisibility(View.GONE);
                    timeform[0] = 2;
                    sendOrderToDevice(18);
                    break;
                case R.id.layout_display_format_timeDateWeek:
                    iv_display_format_timeWeek.setVisibility(View.GONE);
                    iv_display_format_clock.setVisibility(View.GONE);
                    iv_display_format_num.setVisibility(View.GONE);
                    iv_display_format_timeDateWeek.setVisibility(View.VISIBLE);
                    break;

                case R.id.layout_inactivity:
				/*
				*检查固件版本
				*/
                    if (!DialogUtil.checkFw204(AdvancedActivity.this, false, true)) {
                        tv_save.setText(AdvancedActivity.this.getResources().getString(
                                R.string.reminder_save));
                        setClickAble(true);
                        setTitleName(getString(R.string.inactivity_alert_item));
                        btn_left1.setVisibility(View.GONE);
                        btn_left2.setVisibility(View.VISIBLE);
                        sv_advanced.setVisibility(View.GONE);
                        sv_timeformat.setVisibility(View.GONE);
                        sv_lengthunits.setVisibility(View.GONE);
                        sv_weightunits.setVisibility(View.GONE);
                        sv_dateformat.setVisibility(View.GONE);
                        sv_sleepSet.setVisibility(View.GONE);
                        sv_inactivity.setVisibility(View.VISIBLE);
                        tv_save.setVisibility(View.VISIBLE);
                        setPageMode = 1;
                        initInActivityStatus();
                    }
                    break;
                case R.id.layout_inactivity_interval: {
                    // A click anywhere on the row is forwarded to the spinner so the whole row
                    // opens its drop-down.
                    inActInterSpn.performClick();
                    break;
                }
                case R.id.layout_inactivity_start: {
                    // 时间选择器
                    tmPicker = new TimePickerDialog(AdvancedActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            if (view.isShown()) {
                                // Times are kept as minutes since midnight, 0 to 1439. For example
                                // 7:30 gives 7 * 60 + 30 = 450, shown as 450 / 60 = "07" and 450 %
                                // 60 = "30". The value only changes while the picker view is
                                // shown.
                                inactivity_start = hourOfDay * 60 + minute;
                                tv_start.setText(String.format("%02d", inactivity_start / 60) + ":" + String.format("%02d", inactivity_start % 60));
                            }
                        }
                    }, (int) (inactivity_start / 60), (int) (inactivity_start % 60), true);
                    tmPicker.show();
                    break;
                }
                case R.id.layout_inactivity_end: {
                    // 时间选择器
                    tmPicker = new TimePickerDialog(AdvancedActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            if (view.isShown()) {
                                // Same minutes-since-midnight rule as the start time; the end time
                                // is stored independently, so no ordering between start and end is
                                // enforced here.
                                inactivity_end = hourOfDay * 60 + minute;
                                tv_end.setText(String.format("%02d", inactivity_end / 60) + ":" + String.format("%02d", inactivity_end % 60));
                            }
                        }
                    }, (int) (inactivity_end / 60), (int) (inactivity_end % 60), true);
                    tmPicker.show();
                    break;
                }
                case R.id.layout_heartrate: {
                    setTitleName("Heart-Rate");
                    btn_left1.setVisibility(View.GONE);
                    btn_left2.setVisibility(View.VISIBLE);
                    sv_advanced.setVisibility(View.GONE);
                    sv_timeformat.setVisibility(View.GONE);
                    sv_lengthunits.setVisibility(View.GONE);
                    sv_weightunits.setVisibility(View.GONE);
                    sv_dateformat.setVisibility(View.GONE);
                    sv_sleepSet.setVisibility(View.GONE);
                    sv_inactivity.setVisibility(View.GONE);
                    tv_save.setVisibility(View.GONE);
                    break;
                }
                case R.id.layout_frequency: {
                    // Each heart-rate wheel is built on first use and reused, so its list and
                    // title are fixed at that point.
                    if (frequency_wheel == null) {
                        frequency_wheel = new SelectWheelPopupWindow(AdvancedActivity.this, PublicData.arrFrequency,
                                8, 0, "Frequency", new OnWheelScrollListener() {
                            public void onScrollingStarted(WheelView wheel) {

                            }

                            public void onScrollingFinished(WheelView wheel) {
                                // The value is taken when scrolling stops, not on Done, so closing
                                // the wheel never reverts it. Each entry in the frequency list
                                // must parse as an integer or this throws NumberFormatException.
                                int index = wheel.getCurrentItem();
                                tv_frequency.setText(PublicData.arrFrequency[index] + " min");
                                trackFrequency = Integer.parseInt(PublicData.arrFrequency[index]);
                            }
                        }, new android.view.View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    // Both buttons only dismiss the window; the value was already
                                    // stored by the scroll listener.
                                    case R.id.WheelDone:

                                        frequency_wheel.dismiss();
                                        break;

                                    case R.id.WheelGender:

                                        frequency_wheel.dismiss();
                                        break;

                                    default:
                                        break;
                                }
                            }
                        });
                    }
                    // The popup is anchored to sv_heartrateSet at the bottom centre, so that view
                    // must exist in this layout.
                    frequency_wheel.showAtLocation(findViewById(R.id.sv_heartrateSet), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                }

                case R.id.layout_low_limit: {
                    if (lowlimit_wheel == null) {
                        lowlimit_wheel = new SelectWheelPopupWindow(AdvancedActivity.this, PublicData.arrLowLimit,
                                8, 0, "Low Limit", new OnWheelScrollListener() {
                            public void onScrollingStarted(WheelView wheel) {

                            }

                            public void onScrollingFinished(WheelView wheel) {
                                int index = wheel.getCurrentItem();
                                tv_low_limit.setText(PublicData.arrLowLimit[index] + " bpm");
                                // Same rule as the frequency wheel: low limit entries must be
                                // integer strings, stored in beats per minute.
                                lowHrLimit = Integer.parseInt(PublicData.arrLowLimit[index]);
                            }
                        }, new android.view.View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.WheelDone:

                                        lowlimit_wheel.dismiss();
                                        break;

                                    case R.id.WheelGender:

                                        lowlimit_wheel.dismiss();
                                        break;

                                    default:
                                        break;
                                }
                            }
                        });
                    }
                    lowlimit_wheel.showAtLocation(findViewById(R.id.sv_heartrateSet), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

                    break;
                }
                case R.id.layout_high_limit: {
                    if (highlimit_wheel == null) {
                        highlimit_wheel = new SelectWheelPopupWindow(AdvancedActivity.this, PublicData.arrHightLimit,
                                8, 0, "High Limit", new OnWheelScrollListener() {
                            public void onScrollingStarted(WheelView wheel) {

                            }

                            public void onScrollingFinished(WheelView wheel) {
                                int index = wheel.getCurrentItem();
                                tv_high_limit.setText(PublicData.arrHightLimit[index] + " bpm");
                                // High limit entries must also be integer strings; no check
                                // against the low limit is made here.
                                highHrLimit = Integer.parseInt(PublicData.arrHightLimit[index]);
                            }
                        }, new android.view.View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.WheelDone:

                                        highlimit_wheel.dismiss();
                                        break;

                                    case R.id.WheelGender:

                                        highlimit_wheel.dismiss();
                                        break;

                                    default:
                                        break;
                                }
                            }
                        });
                    }
                    highlimit_wheel.showAtLocation(findViewById(R.id.sv_heartrateSet), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                }

			/* 设备推送 */
                case R.id.togCall: { // call
                    Log.d("AdvancedActivity", "<<==enter tb_push");
                    // Argument 1 selects the call push and 2 the SMS push.
                    set_callPush(1);
                    break;
                }
                case R.id.togSMS: // sms
                    set_callPush(2);
                    break;

			  /* 推送设置 */
                case R.id.layout_pushset:
                    tv_title.setText(getString(R.string.push_callAndSms2));
                    btn_left1.setVisibility(View.GONE);
                    btn_left2.setVisibility(View.VISIBLE);
                    sv_advanced.setVisibility(View.GONE);
                    sv_timeformat.setVisibility(View.GONE);
                    sv_lengthunits.setVisibility(View.GONE);
                    sv_weightunits.setVisibility(View.GONE);
                    sv_scrollpushView.setVisibility(View.VISIBLE);
                    sv_dateformat.setVisibility(View.GONE);
                    break;

                case R.id.layout_lengthunits: {
                    layout_lengthunits_clicked(v);
                    break;
                }

			/* 手环提醒设置 */
                case R.id.layout_notification: {
                    Intent intent = new Intent(AdvancedActivity.this,
                            NotificationActivity.class);
                    startActivity(intent);
                    break;
                }

                case R.id.layout_sleep_wakeuptime:
                    wakeupH = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                            "setting", "SLEEP_AWAKETIMEH_KEY",
                            2);
                    wakeupM = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                            "setting", "SLEEP_AWAKETIMEM_KEY",
                            2);

                    // The stored wake-up time is read on every click, but the popup is built only
                    // on the first click and gets the values read then. scrollListener1 and
                    // clickls1 must already be set by that first click.
                    if (wheelWindow1 == null) {

                        wheelWindow1 = new TimeWheelPopupWindow(
                                AdvancedActivity.this, 6,
                                wakeupH, wakeupM, scrollListener1, clickls1);
                    }

                    // 设置pop的显示位置
                    wheelWindow1.showAtLocation(findViewById(R.id.settinglayout),
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;

                case R.id.layout_sleep_bedtime:
                    bedtimeH = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                            "setting", "SLEEP_BEDTIMEH_KEY",
                            2);
                    bedTimeM = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                            "setting", "SLEEP_BEDTIMEM_KEY",
                            2);

                    // As with the wake-up popup, the bedtime window is built once with the values
                    // read on the first click and reused afterwards; scrollListener2 and clickls2
                    // must be set by then.
                    if (wheelWindow2 == null) {

                        wheelWindow2 = new TimeWheelPopupWindow(
                                AdvancedActivity.this, 6,
                                bedtimeH, bedTimeM, scrollListener2, clickls2);
                    }

                    // 设置pop的显示位置
                    wheelWindow2.showAtLocation(findViewById(R.id.settinglayout),
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;

                case R.id.layout_presetsleep: {
                    setTitleName(getString(R.string.adseting_presetsleep_title));
                    btn_left1.setVisibility(View.GONE);
                    btn_left2.setVisibility(View.VISIBLE);
                    sv_advanced.setVisibility(View.GONE);
                    sv_timeformat.setVisibility(View.GONE);
                    sv_lengthunits.setVisibility(View.GONE);
                    sv_weightunits.setVisibility(View.GONE);
                    sv_dateformat.setVisibility(View.GONE);
                    sv_sleepSet.setVisibility(View.VISIBLE);
                    sv_inactivity.setVisibility(View.GONE);
                    // Mode 2 makes save sync the auto-sleep switch; the switch is filled from the
                    // stored AUTOSLEEP_KEY before the page shows.
                    setPageMode = 2;
                    boolean isAutoSleep = (Boolean) ConfigHelper.getSharePref(AdvancedActivity.this,
                            "setting", "AUTOSLEEP_KEY",
                            4);
                    tv_save.setVisibility(View.VISIBLE);
                    setAutoSleepSw(isAutoSleep);
                    break;
                }

                // These three buttons pass the level straight to synBrightness; they do not touch
                // brights or brinessValue.
                case R.id.img_bri01:
                    synBrightness(1);
                    break;
                case R.id.img_bri02:
                    synBrightness(2);
                    break;
                case R.id.img_bri03:

                    synBrightness(3);
                    break;
                case R.id.iv_plan_img:

                    // brights holds five cells with 1 for a lit step; level N lights the first N
                    // cells and clears the rest. For example level 3 gives 1,1,1,0,0.
                    brights[0] = 1;
                    for (int i = 1; i < 5; i++) {
                        brights[i] = 0;
                    }
                    changeBrightImg();
                    // brinessValue is static, so the chosen level (1 to 5) is shared by every
                    // instance of this screen and outlives a recreated activity within the same
                    // process.
                    brinessValue = 1;
                    sendOrderToDevice(8);
                    break;
                case R.id.iv_plan1_img:
                    brights[0] = 1;
                    brights[1] = 1;
                    for (int i = 2; i < 5; i++) {
                        brights[i] = 0;
                    }
                    changeBrightImg();
                    brinessValue = 2;
                    sendOrderToDevice(8);
                    break;
                case R.id.iv_plan2_img:
                    brights[0] = 1;
                    brights[1] = 1;
                    brights[2] = 1;
                    for (int i = 3; i < 5; i++) {
                        brights[i] = 0;
                    }
                    changeBrightImg();
                    brinessValue = 3;
                    sendOrderToDevice(8);
                    break;
                case R.id.iv_plan3_img:
                    brights[0] = 1;
                    brights[1] = 1;
                    brights[2] = 1;
                    brights[3] = 1;
                    for (int i = 4; i < 5; i++) {
                        brights[i] = 0;
                    }
                    changeBrightImg();
                    brinessValue = 4;
                    sendOrderToDevice(8);
                    break;
                case R.id.iv_plan4_img:
                    // This loop starts at cell 1 and leaves cell 0 as it was; brinessValue is set
                    // to 5 regardless.
                    for (int i = 1; i < 5; i++) {
                        brights[i] = 1;
                    }
                    changeBrightImg();
                    brinessValue = 5;
                    sendOrderToDevice(8);
                    break;
                default:
                    break;
            }
        }
    }

}
