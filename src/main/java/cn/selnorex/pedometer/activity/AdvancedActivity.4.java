package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import apps.utils.ConfigHelper;

import com.prilavik.w03.R;

/**
 * Settings screen. Its view fields stay null until findView runs. Which setting rows are visible
 * depends on the device model stored under CURRENT_BIND_DEVICE_ITEM in the "setting" preferences.
 */
public class AdvancedActivity extends Activity {
    /**
     * All view fields start as null and are filled only by findView.
     */
    private ImageButton btn_left1 = null;
    private ImageButton btn_left2 = null;

    // layout
    private ScrollView sv_advanced = null;
    private ScrollView sv_scrollpushView = null;
    private RelativeLayout sv_notifications = null;
    private RelativeLayout layout_country = null;
    private RelativeLayout layout_unitset = null;
    private RelativeLayout layout_notification = null;
    private RelativeLayout layout_dateform = null;
    private RelativeLayout layout_aboutus = null;
    private RelativeLayout layout_timeformat = null;
    private RelativeLayout layout_dateformat = null;
    private RelativeLayout layout_advanced_setting = null;
    private RelativeLayout layout_heartrate = null;

    private RelativeLayout layout_timeformat_12 = null;
    private RelativeLayout layout_timeformat_24 = null;
    private RelativeLayout layout_timeformat_12_date = null;
    private RelativeLayout layout_timeformat_24_date = null;
    private RelativeLayout layout_timeformat_24_date_battery = null;
    private RelativeLayout layout_timeformat_12_date_battery = null;
    private RelativeLayout layout_timeformat_12_vertical = null;
    private RelativeLayout layout_timeformat_24_vertical = null;


    private TextView tvUnit = null;
    private RelativeLayout layout_sleep_bedtime = null;
    private RelativeLayout layout_sleep_awakeTime = null;

    private ScrollView sv_timeformat = null;
    private ScrollView sv_lengthunits = null;
    private ScrollView sv_weightunits = null;
    private ScrollView sv_dateformat = null;
    private ScrollView sv_sleepSet = null;
    private ToggleButton tog_callpush = null;
    private ToggleButton tog_smspush = null;

    private ImageView iv_lengthunits1 = null;
    private ImageView iv_lengthunits2 = null;

    private ImageView iv_weightunits1 = null;
    private ImageView iv_weightunits2 = null;

    private ImageView iv_timeformat_12 = null;
    private ImageView iv_timeformat_24 = null;


    private ImageView iv_timeformat_12_vertical = null;
    private ImageView iv_timeformat_24_vertical = null;
    private ImageView iv_timeformat_12_date = null;
    private ImageView iv_timeformat_12_date_battery = null;

    private ImageView iv_timeformat_24_date = null;
    private ImageView iv_timeformat_24_date_battery = null;

    private ImageView iv_datetype_dd = null;
    private ImageView iv_datetype_mm = null;
    private ImageView iv_datetype_yy = null;
    private RelativeLayout layout_date_dd = null;
    private RelativeLayout layout_date_mm = null;
    private RelativeLayout layout_date_yy = null;


    private RelativeLayout layout_frequency = null;
    private RelativeLayout layout_low_limit = null;
    private RelativeLayout layout_high_limit = null;
    private RelativeLayout layout_sleepsetup = null;

    private RelativeLayout layout_inactivity = null;

    private RelativeLayout layout_inactivity_interval = null;
    private RelativeLayout layout_inactivity_start = null;
    private RelativeLayout layout_inactivity_end = null;

    private ScrollView sv_inactivity = null;
    private CheckBox cbx_inactivitysw = null;

    private TextView tv_end = null;

    private ToggleButton togglebutton_time1 = null;
    private ToggleButton togglebutton_time2 = null;
    private ToggleButton togglebutton_time3 = null;
    private ToggleButton togglebutton_time4 = null;
    private ToggleButton togglebutton_time5 = null;
    private ToggleButton togglebutton_time6 = null;
    private ToggleButton togglebutton_time7 = null;


    private ScrollView sv_time_format = null;
    private ScrollView sv_date_format = null;
    private ScrollView sv_display_format = null;
    private ScrollView sv_advanced_setting = null;

    private ImageView iv_time_format_12 = null;
    private ImageView iv_time_format_24 = null;

    private ImageView iv_date_format_date = null;
    private ImageView iv_date_format_dateBat = null;
    private ImageView iv_date_format_dateWeek = null;
    private ImageView iv_date_format_dateWeekBat = null;

    private ImageView iv_display_format_timeWeek = null;
    private ImageView iv_display_format_clock = null;
    private ImageView iv_display_format_num = null;
    private ImageView iv_display_format_timeDateWeek = null;

    private ImageView iv_plan_img = null;

    private ImageView iv_plan1_img = null;
    private ImageView iv_plan2_img = null;
    private ImageView iv_plan3_img = null;
    private ImageView iv_plan4_img = null;

    private RelativeLayout layout_time_format_12 = null;
    private RelativeLayout layout_time_format_24 = null;
    private RelativeLayout layout_date_format_date = null;
    private RelativeLayout layout_date_format_dateBat = null;
    private RelativeLayout layout_date_format_dateWeek = null;
    private RelativeLayout layout_date_format_dateWeekBat = null;
    private RelativeLayout layout_display_format_timeWeek = null;
    private RelativeLayout layout_display_format_clock = null;
    private RelativeLayout layout_display_format_num = null;
    private RelativeLayout layout_display_format_timeDateWeek = null;

    private CheckBox cbxSleepSW = null;
    private CheckBox auto_track_btn = null;
    private CheckBox range_alert_btn = null;
    private ToggleButton ring_btn = null;
    private SeekBar sb_sound_unenable = null;

    private TextView top_title_time = null;
    private TextView top_title_battery = null;

    private ImageView img_bri01 = null;
    private ImageView img_bri02 = null;
    private ImageView img_bri03 = null;


    private RelativeLayout  mVersionRl = null;
    private TextView tvVersion = null;
    private RelativeLayout rl_reset_device = null;
    private RelativeLayout rl_help = null;


    /**
     * Looks up every view by id, copies the stored switch states into the check boxes, and hides
     * rows that do not apply to the bound device. The content view must be set before this runs:
     * findViewById returns null for ids that are not in the current hierarchy, and the setChecked,
     * setVisibility and setOnClickListener calls here would then throw NullPointerException.
     */
    private void findView() {
        tv_title = (TextView) findViewById(R.id.title);

        tv_sleepsw = (TextView) findViewById(R.id.tv_sleepsw);
        cbxSleepSW = (CheckBox) findViewById(R.id.btn_sleepsw);
        auto_track_btn = (CheckBox) findViewById(R.id.btn_auto_heartrate);
        range_alert_btn = (CheckBox) findViewById(R.id.btn_heartrate_alert);


        //设置自动休眠开关状态
        boolean isAutoSleep = (Boolean) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "AUTOSLEEP_KEY", 4);
        // isAutoSleep was unboxed from the Boolean cast above, so a null result from getSharePref
        // throws NullPointerException before this line, and a result of another type throws
        // ClassCastException.
        cbxSleepSW.setChecked(isAutoSleep);
        // Both reads are cast to Boolean, so the stored values under these keys must be Booleans.
        // The setChecked calls below take a primitive, so a null value fails there at the latest.
        is_auto_track = (Boolean) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "HEART_RATE_AUTO_TRACKSW_ITEM_KEY", 4);
        is_range_alert = (Boolean) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "HEART_RATE_RANGE_ALERTSW_ITEM_KEY", 4);

        auto_track_btn.setChecked(is_auto_track);
        range_alert_btn.setChecked(is_range_alert);

        top_title_time = (TextView) findViewById(R.id.top_title_time);//屏幕时间
        top_title_battery = (TextView) findViewById(R.id.top_title_battery);

        img_bri01 = (ImageView) findViewById(R.id.img_bri01);//屏幕亮度o1
        img_bri02 = (ImageView) findViewById(R.id.img_bri02);//屏幕亮度o2
        img_bri03 = (ImageView) findViewById(R.id.img_bri03);//屏幕亮度o3

        tv_awakeTime = (TextView) findViewById(R.id.tv_awakeTime);//WakeupTime 时间选项
        tv_bedTime = (TextView) findViewById(R.id.tv_bedtime);//BedTime 时间选项

        tvUnit = (TextView) findViewById(R.id.tv_unit);

        layout_sleep_bedtime = (RelativeLayout) findViewById(R.id.layout_sleep_bedtime);
        layout_sleep_awakeTime = (RelativeLayout) findViewById(R.id.layout_sleep_wakeuptime);

        sv_sleepSet = (ScrollView) findViewById(R.id.sv_sleepSet);
        btn_left1 = (ImageButton) findViewById(R.id.btn_left1);
        btn_left2 = (ImageButton) findViewById(R.id.btn_left2);

        sv_advanced = (ScrollView) findViewById(R.id.sv_advanced);
        sv_lengthunits = (ScrollView) findViewById(R.id.sv_lengthunits);
        sv_weightunits = (ScrollView) findViewById(R.id.sv_weightunits);
        sv_scrollpushView = (ScrollView) findViewById(R.id.scroll_pushView);

        // Each cast here must match the view type declared for that id in the layout, or it throws
        // ClassCastException. This field holds a RelativeLayout, whatever its name suggests.
        sv_notifications = (RelativeLayout) findViewById(R.id.layout_pushset);

        layout_country = (RelativeLayout) findViewById(R.id.layout_country);
        tv_frequency = (TextView) findViewById(R.id.tv_frequency);
        tv_low_limit = (TextView) findViewById(R.id.tv_low_limit);
        tv_high_limit = (TextView) findViewById(R.id.tv_high_limit);
        sv_timeformat = (ScrollView) findViewById(R.id.sv_timeformat);
        sv_dateformat = (ScrollView) findViewById(R.id.sv_DateForm);
        layout_timeformat = (RelativeLayout) findViewById(R.id.layout_timeformat);//time format

        layout_dateformat = (RelativeLayout) findViewById(R.id.layout_dateformat);

        layout_dateform = (RelativeLayout) findViewById(R.id.layout_dateform);

        layout_timeformat_12 = (RelativeLayout) findViewById(R.id.layout_timeformat_12);
        layout_timeformat_24 = (RelativeLayout) findViewById(R.id.layout_timeformat_24);
        layout_timeformat_24_date = (RelativeLayout) findViewById(R.id.layout_timeformat_24_date);
        layout_timeformat_24_date_battery = (RelativeLayout) findViewById(R.id.layout_timeformat_24_date_battery);
        layout_timeformat_24_vertical = (RelativeLayout) findViewById(R.id.layout_timeformat_24_vertical);
        layout_timeformat_12_vertical = (RelativeLayout) findViewById(R.id.layout_timeformat_12_vertical);
        layout_notification = (RelativeLayout) findViewById(R.id.layout_notification);
        layout_unitset = (RelativeLayout) findViewById(R.id.layout_lengthunits);
        layout_aboutus = (RelativeLayout) findViewById(R.id.layout_about_app);
        layout_advanced_setting = (RelativeLayout) findViewById(R.id.layout_advanced_setting);

        layout_heartrate = (RelativeLayout) findViewById(R.id.layout_heartrate);

        layout_timeformat = (RelativeLayout) findViewById(R.id.layout_timeformat);

        // show or hide setting entries depending on the bound device model
        String deviceType = (String) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "CURRENT_BIND_DEVICE_ITEM", 1);
        // deviceType must not be null, since equals is called on it. Matching is exact and
        // case-sensitive: "skmei" is lowercase while "SWIPE" is uppercase, so any other spelling
        // falls through to the last branch, which hides the most rows. Each branch changes only
        // the rows and dividers it names; every other row keeps the visibility set in the layout
        // file. This block reads layout_advanced_setting, layout_dateformat, layout_heartrate and
        // layout_timeformat, so it must stay below their lookups.
        if (deviceType.equals("skmei")) {
            layout_advanced_setting.setVisibility(View.GONE);
            findViewById(R.id.line_adv).setVisibility(View.VISIBLE);
            layout_dateformat.setVisibility(View.GONE);
            findViewById(R.id.line_date_format).setVisibility(View.GONE);
            layout_heartrate.setVisibility(View.GONE);
            findViewById(R.id.line_heart).setVisibility(View.GONE);
            layout_timeformat.setVisibility(View.GONE);
            findViewById(R.id.line_time_format).setVisibility(View.GONE);
        } else if (deviceType.equals("SWIPE")) {
            // For this model, only the time format row and its divider are hidden. The advanced,
            // date format and heart rate rows keep the layout file's visibility.
            layout_timeformat.setVisibility(View.GONE);
            findViewById(R.id.line_time_format).setVisibility(View.GONE);
        } else if (deviceType.equals("ZeFit2 Pulse")) {
            // For this model, only the heart rate row and its divider are touched, and both are
            // made visible. The other rows keep the layout file's visibility.
            layout_heartrate.setVisibility(View.VISIBLE);
            findViewById(R.id.line_heart).setVisibility(View.VISIBLE);
        } else {
            layout_advanced_setting.setVisibility(View.GONE);
            findViewById(R.id.line_adv).setVisibility(View.GONE);
            layout_dateformat.setVisibility(View.GONE);
            findViewById(R.id.line_date_format).setVisibility(View.GONE);
            layout_heartrate.setVisibility(View.GONE);
            findViewById(R.id.line_heart).setVisibility(View.GONE);
            layout_timeformat.setVisibility(View.GONE);
        }


        // The device check above does not read these views, so looking them up after it changes
        // nothing.
        layout_timeformat_12_date = (RelativeLayout) findViewById(R.id.layout_timeformat_12_date);
        layout_timeformat_12_date_battery = (RelativeLayout) findViewById(R.id.layout_timeformat_12_date_battery);

        tog_callpush = (ToggleButton) findViewById(R.id.togCall);
        tog_smspush = (ToggleButton) findViewById(R.id.togSMS);

        iv_timeformat_12 = (ImageView) findViewById(R.id.iv_timeformat_12);
        iv_timeformat_24 = (ImageView) findViewById(R.id.iv_timeformat_24);

        iv_timeformat_24_date = (ImageView) findViewById(R.id.iv_timeformat_24_date);
        iv_timeformat_24_date_battery = (ImageView) findViewById(R.id.iv_timeformat_24_date_battery);
        iv_timeformat_24_vertical = (ImageView) findViewById(R.id.iv_timeformat_24_vertical);
        iv_timeformat_12_vertical = (ImageView) findViewById(R.id.iv_timeformat_12_vertical);
        iv_timeformat_12_date = (ImageView) findViewById(R.id.iv_timeformat_12_date);
        iv_timeformat_12_date_battery = (ImageView) findViewById(R.id.iv_timeformat_12_date_battery);

        iv_lengthunits1 = (ImageView) findViewById(R.id.iv_lengthunits1);
        iv_lengthunits2 = (ImageView) findViewById(R.id.iv_lengthunits2);
        iv_weightunits1 = (ImageView) findViewById(R.id.iv_weightunits1);
        iv_weightunits2 = (ImageView) findViewById(R.id.iv_weightunits2);

        iv_datetype_dd = (ImageView) findViewById(R.id.imgdd);
        iv_datetype_mm = (ImageView) findViewById(R.id.imgmm);
        iv_datetype_yy = (ImageView) findViewById(R.id.imgyy);

        layout_date_dd = (RelativeLayout) findViewById(R.id.layout_date_dd);
        layout_date_mm = (RelativeLayout) findViewById(R.id.layout_date_mm);
        layout_date_yy = (RelativeLayout) findViewById(R.id.layout_date_yy);

        layout_sleepsetup = (RelativeLayout) findViewById(R.id.layout_presetsleep);

        layout_inactivity = (RelativeLayout) findViewById(R.id.layout_inactivity);
        sv_inactivity = (ScrollView) findViewById(R.id.sv_inactivity);

        cbx_inactivitysw = (CheckBox) findViewById(R.id.cbx_inactivitysw);
        layout_inactivity_interval = (RelativeLayout) findViewById(R.id.layout_inactivity_interval);
        layout_inactivity_start = (RelativeLayout) findViewById(R.id.layout_inactivity_start);
        layout_inactivity_end = (RelativeLayout) findViewById(R.id.layout_inactivity_end);

        tv_interval = (TextView) findViewById(R.id.tv_interval);
        tv_start = (TextView) findViewById(R.id.tv_start);
        tv_end = (TextView) findViewById(R.id.tv_end);
        togglebutton_time1 = (ToggleButton) findViewById(R.id.togglebutton_time1);
        togglebutton_time2 = (ToggleButton) findViewById(R.id.togglebutton_time2);
        togglebutton_time3 = (ToggleButton) findViewById(R.id.togglebutton_time3);
        togglebutton_time4 = (ToggleButton) findViewById(R.id.togglebutton_time4);
        togglebutton_time5 = (ToggleButton) findViewById(R.id.togglebutton_time5);
        togglebutton_time6 = (ToggleButton) findViewById(R.id.togglebutton_time6);
        togglebutton_time7 = (ToggleButton) findViewById(R.id.togglebutton_time7);

        inActInterSpn = (Spinner) findViewById(R.id.intervalSpn);
        tv_save = (TextView) findViewById(R.id.tv_save);


        tvVersion = (TextView) findViewById(R.id.tv_version);

        sv_time_format = (ScrollView) findViewById(R.id.sv_time_format);
        sv_date_format = (ScrollView) findViewById(R.id.sv_date_format);
        sv_display_format = (ScrollView) findViewById(R.id.sv_display_format);
        sv_advanced_setting = (ScrollView) findViewById(R.id.sv_advanced_setting);

        iv_time_format_12 = (ImageView) findViewById(R.id.iv_time_format_12);
        iv_time_format_24 = (ImageView) findViewById(R.id.iv_time_format_24);

        iv_date_format_date = (ImageView) findViewById(R.id.iv_date_format_date);
        iv_date_format_dateBat = (ImageView) findViewById(R.id.iv_date_format_dateBat);
        iv_date_format_dateWeek = (ImageView) findViewById(R.id.iv_date_format_dateWeek);
        iv_date_format_dateWeekBat = (ImageView) findViewById(R.id.iv_date_format_dateWeekBat);

        iv_display_format_timeWeek = (ImageView) findViewById(R.id.iv_display_format_timeWeek);
        iv_display_format_clock = (ImageView) findViewById(R.id.iv_display_format_clock);
        iv_display_format_num = (ImageView) findViewById(R.id.iv_display_format_num);
        iv_display_format_timeDateWeek = (ImageView) findViewById(R.id.iv_display_format_timeDateWeek);

        layout_time_format_12 = (RelativeLayout) findViewById(R.id.layout_time_format_12);
        layout_time_format_24 = (RelativeLayout) findViewById(R.id.layout_time_format_24);
        layout_date_format_date = (RelativeLayout) findViewById(R.id.layout_date_format_date);
        layout_date_format_dateBat = (RelativeLayout) findViewById(R.id.layout_date_format_dateBat);
        layout_date_format_dateWeek = (RelativeLayout) findViewById(R.id.layout_date_format_dateWeek);
        layout_date_format_dateWeekBat = (RelativeLayout) findViewById(R.id.layout_date_format_dateWeekBat);
        layout_display_format_timeWeek = (RelativeLayout) findViewById(R.id.layout_display_format_timeWeek);
        layout_display_format_clock = (RelativeLayout) findViewById(R.id.layout_display_format_clock);
        layout_display_format_num = (RelativeLayout) findViewById(R.id.layout_display_format_num);
        layout_display_format_timeDateWeek = (RelativeLayout) findViewById(R.id.layout_display_format_timeDateWeek);

        iv_plan_img = (ImageView) findViewById(R.id.iv_plan_img);
        iv_plan1_img = (ImageView) findViewById(R.id.iv_plan1_img);
        iv_plan2_img = (ImageView) findViewById(R.id.iv_plan2_img);
        iv_plan3_img = (ImageView) findViewById(R.id.iv_plan3_img);
        iv_plan4_img = (ImageView) findViewById(R.id.iv_plan4_img);


        // brightImgs must already have at least five slots, or this throws
        // ArrayIndexOutOfBoundsException. Index 0 holds iv_plan_img and index n holds iv_planN_img
        // for n from 1 to 4, so any code indexing brightImgs depends on this order.
        brightImgs[0] = iv_plan_img;
        brightImgs[1] = iv_plan1_img;
        brightImgs[2] = iv_plan2_img;
        brightImgs[3] = iv_plan3_img;
        brightImgs[4] = iv_plan4_img;




            ring_btn = (ToggleButton) this.findViewById(R.id.ring_btn);
            sb_sound_unenable = (SeekBar) findViewById(R.id.sb_sound_unenable);


        layout_frequency = (RelativeLayout) findViewById(R.id.layout_frequency);
        layout_low_limit = (RelativeLayout) findViewById(R.id.layout_low_limit);
        layout_high_limit = (RelativeLayout) findViewById(R.id.layout_high_limit);

        // Each row gets its own ClickListener instance. These calls must come after the lookups
        // just above, or setOnClickListener is called on null.
        layout_frequency.setOnClickListener(new ClickListener());
        layout_low_limit.setOnClickListener(new ClickListener());
        layout_high_limit.setOnClickListener(new ClickListener());


        mVersionRl = (RelativeLayout)findViewById(R.id.layout_version);
        mVersionRl.setOnClickListener(new ClickListener());
        rl_reset_device = (RelativeLayout)findViewById(R.id.layout_reset_device);
        rl_help = (RelativeLayout) findViewById(R.id.layout_help);
    }


    /**
     * Shows brightness level i, from 1 to 3, across three segment images. Each step switches one
     * more image, left to right, from its "e" drawable to its "f" drawable: level 1 gives lf, me,
     * re; level 2 gives lf, mf, re; level 3 gives lf, mf, rf. img_bri01 gets briness_lf at every
     * level. Any other value, such as 0 or 4, leaves all three images as they were. findView must
     * have run first, or the img_bri fields are still null.
     */
    private void setBrightnessStaus(int i) {
        switch (i) {
            case 1:
                img_bri01.setImageResource(R.drawable.briness_lf);
                img_bri02.setImageResource(R.drawable.briness_me);
                img_bri03.setImageResource(R.drawable.briness_re);
                break;
            case 2:
                img_bri01.setImageResource(R.drawable.briness_lf);
                img_bri02.setImageResource(R.drawable.briness_mf);
                img_bri03.setImageResource(R.drawable.briness_re);
                break;
            case 3:
                img_bri01.setImageResource(R.drawable.briness_lf);
                img_bri02.setImageResource(R.drawable.briness_mf);
                img_bri03.setImageResource(R.drawable.briness_rf);
        }
    }

}
