package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtilNew;

import com.prilavik.w03.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Settings screen for the paired device. init() fills the views from the "setting" preferences,
 * and setListeners() wires the controls. Both need every view field bound first.
 */
public class AdvancedActivity extends Activity {


    private ImageButton btn_left1, btn_left2;

    private RelativeLayout layout_advanced_setting, layout_heartrate, layout_country, layout_timeformat, layout_dateformat, layout_unitset, layout_dateform, layout_notification;

    private RelativeLayout sv_notifications;

    private ScrollView sv_advanced, sv_timeformat, sv_lengthunits, sv_weightunits, sv_dateformat, sv_sleepSet;

    private RelativeLayout layout_time_format_12, layout_time_format_24, layout_timeformat_12, layout_timeformat_24, layout_timeformat_24_date, layout_timeformat_24_date_battery, layout_timeformat_24_vertical, layout_timeformat_12_date, layout_timeformat_12_date_battery, layout_timeformat_12_vertical;

    private RelativeLayout layout_date_dd, layout_date_mm, layout_date_yy;

    private TextView tv_save;

    private ImageView iv_timeformat_12, iv_timeformat_24;
    private ImageView iv_timeformat_12_vertical, iv_timeformat_24_vertical;
    private ImageView iv_timeformat_24_date, iv_timeformat_24_date_battery;
    private ImageView iv_timeformat_12_date, iv_timeformat_12_date_battery;


    private ImageView iv_lengthunits1, iv_lengthunits2, iv_weightunits1, iv_weightunits2;

    private RelativeLayout layout_display_format_timeWeek, layout_display_format_clock, layout_display_format_num, layout_display_format_timeDateWeek;
    private RelativeLayout layout_date_format_date, layout_date_format_dateBat, layout_date_format_dateWeek, layout_date_format_dateWeekBat;

    private ImageView iv_plan_img, iv_plan1_img, iv_plan2_img, iv_plan3_img, iv_plan4_img;

    private TextView tvUnit, tvVersion;

    private RelativeLayout layout_aboutus;
    private ToggleButton tog_callpush, tog_smspush;

    private TextView tv_awakeTime, tv_bedTime;

    private RelativeLayout layout_sleep_awakeTime, layout_sleep_bedtime;

    /**
     * These are static, so every instance shares them. Each call to init() overwrites them from
     * preferences.
     */
    private static int sleep_bedTimeH, sleep_bedTimeM, sleep_awakeTimeH, sleep_awakeTimeM;

    private boolean is24H = false, isShowDate = false, isShowBattery = false;
    private CheckBox auto_track_btn;
    private ToggleButton ring_btn;
    private SeekBar sb_sound_unenable;
    private RelativeLayout layout_sleepsetup, layout_inactivity, layout_inactivity_start, layout_inactivity_end, layout_inactivity_interval;
    private CheckBox cbxSleepSW, cbx_inactivitysw;

    private RelativeLayout rl_reset_device, rl_help;
    private CheckBox range_alert_btn;

    private void init() {
        setTitleName(getString(R.string.advanced_setting1));
        btn_left1.setVisibility(View.VISIBLE);
        btn_left2.setVisibility(View.GONE);
        sv_advanced.setVisibility(View.VISIBLE);
        sv_timeformat.setVisibility(View.GONE);
        sv_lengthunits.setVisibility(View.GONE);
        sv_weightunits.setVisibility(View.GONE);
        sv_dateformat.setVisibility(View.GONE);
        sv_sleepSet.setVisibility(View.GONE);

        try {
            // The trailing 2 goes with an Integer cast, just as 1 goes with String and 4 with
            // Boolean in this class. A missing value that comes back as null throws on unboxing to
            // int, and the catch below handles that.
            sleep_bedTimeH = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "SLEEP_BEDTIMEH_KEY", 2);
            sleep_bedTimeM = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "SLEEP_BEDTIMEM_KEY", 2);
            sleep_awakeTimeH = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "SLEEP_AWAKETIMEH_KEY", 2);
            sleep_awakeTimeM = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "SLEEP_AWAKETIMEM_KEY", 2);
        } catch (Exception e) {
            sleep_bedTimeH = 23;
            sleep_bedTimeM = 0;
            sleep_awakeTimeH = 7;
            sleep_awakeTimeM = 0;
        }
        // One negative field resets all four, so a bedtime and wake time from different sources
        // are never mixed.
        if (sleep_bedTimeH < 0 || sleep_bedTimeM < 0 || sleep_awakeTimeH < 0 || sleep_awakeTimeM < 0) {


            sleep_bedTimeH = 23;
            sleep_bedTimeM = 0;
            sleep_awakeTimeH = 7;
            sleep_awakeTimeM = 0;
        }

        // Zero-padded to two digits, so 7 and 0 display as "07:00".
        tv_awakeTime.setText(String.format("%02d", sleep_awakeTimeH) + ":"
                + String.format("%02d", sleep_awakeTimeM));
        tv_bedTime.setText(String.format("%02d", sleep_bedTimeH) + ":"
                + String.format("%02d", sleep_bedTimeM));


        // This read sits outside the try, so a failed cast or unboxing here is not caught. A value
        // of 0 or below leaves the brightness state untouched.
        brinessValue = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "BRIGHTNESS_ITEM_KEY", 2);
        if (brinessValue > 0x00)
            setBrightnessStaus(brinessValue);

        initTimeFormat();
        boolean is_cent = (Boolean) ConfigHelper.getSharePref(this, "setting", "is_cent_kilometers_key", 4);
        String ss = (String) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "UNIT_KEY", 1);
        // Only "0" selects pound/miles. Any other stored value shows centimetres/kilometres.
        if (ss.equals("0")) {
            iv_lengthunits1.setVisibility(View.GONE);
            iv_lengthunits2.setVisibility(View.VISIBLE);
            tvUnit.setText(getString(R.string.pound_miles));
        } else {
            iv_lengthunits1.setVisibility(View.VISIBLE);
            iv_lengthunits2.setVisibility(View.GONE);
            tvUnit.setText(getString(R.string.cent_kilometers));
        }
        boolean is_kg = (Boolean) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "is_kilograms_key", 4);
        if (is_kg) {
            iv_weightunits1.setVisibility(View.VISIBLE);
            iv_weightunits2.setVisibility(View.GONE);
        } else {
            iv_weightunits1.setVisibility(View.GONE);
            iv_weightunits2.setVisibility(View.VISIBLE);
        }
        try {
            String versionName = getVersionName();
            int versionCode = getVersionCode();
            // A versionName X with versionCode N displays as "X (build N) Test".
            versionName = versionName + " (build " + versionCode + ")" + " Test";
            tvVersion.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        int bright = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "BRIGHTNESS_KEY", 2);
        // These are locals. The ringMode field below is written only by the ring toggle listener,
        // never here.
        int ringMode = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "RINGMODE_KEY", 2);
        int volue = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "VOLUE_KEY", 2);

        // Marks the first `bright` entries of brights as on, for example bright 2 sets [0] and
        // [1]. brights must already hold at least `bright` entries. Entries past that are not
        // cleared.
        for (int i = 0; i < bright; i++) {
            brights[i] = 1;
        }
        changeBrightImg();
        // Only mode 1 checks the toggle; any other value leaves it as it is. If listeners are
        // already attached, setChecked(true) fires the ring listener, which sends order 14.
        if (ringMode == 1) {
            ring_btn.setChecked(true);
        }
        // If the progress actually changes, this fires onProgressChanged, which sends order 15.
        sb_sound_unenable.setProgress(volue);


    }


    /**
     * Set to true around programmatic changes to the inactivity box so its listener does not ask
     * to sync.
     */
    private boolean isSkip_inactivitysw = false;


    /**
     * While true, changes to the sleep switch are not saved to AUTOSLEEP_KEY.
     */
    private boolean skipSleepSw = false;

    /**
     * Set to true only while auto_track_btn is reverted in code, so the revert does not open the
     * dialog again.
     */
    private boolean skipAutoTrack = false;


    private int showdateType;




    /**
     * Looks up this app's own package. A lookup failure propagates to init(), which catches it.
     */
    private String getVersionName() throws PackageManager.NameNotFoundException {

        return this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;

    }


    private int getVersionCode() throws PackageManager.NameNotFoundException {

        return this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;

    }

    /**
     * Maps the stored format key to exactly one visible checkmark and the three flags. The keys
     * are "12", "24", "24_d", "24_d_b", "12_d" and "12_d_b". Null or empty is treated as "24". Any
     * other value changes no image and no flag. Every recognised key hides both vertical images.
     */
    private void initTimeFormat() {
        String time_format = (String) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "time_format_key", 1);
        if (time_format == null || time_format.equals("")) {
            time_format = "24";
        }
        Log.d("AdvancedActivity", "timeformat read :" + time_format);

        // The Integer cast and unboxing throw if this preference is missing or not an int.
        showdateType = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "DATE_TYPE_ITEM_KEY", 2);

        if ("12".equals(time_format)) {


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
        } else if ("24".equals(time_format)) {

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

        } else if ("24_d".equals(time_format)) {

            iv_timeformat_12.setVisibility(View.GONE);
            iv_timeformat_24.setVisibility(View.GONE);

            iv_timeformat_12_vertical.setVisibility(View.GONE);
            iv_timeformat_24_vertical.setVisibility(View.GONE);

            iv_timeformat_24_date.setVisibility(View.VISIBLE);
            iv_timeformat_24_date_battery.setVisibility(View.GONE);

            iv_timeformat_12_date.setVisibility(View.GONE);
            iv_timeformat_12_date_battery.setVisibility(View.GONE);

            is24H = true;
            isShowDate = true;
            isShowBattery = false;
        } else if ("24_d_b".equals(time_format)) {

            iv_timeformat_12.setVisibility(View.GONE);
            iv_timeformat_24.setVisibility(View.GONE);

            iv_timeformat_12_vertical.setVisibility(View.GONE);
            iv_timeformat_24_vertical.setVisibility(View.GONE);

            iv_timeformat_24_date.setVisibility(View.GONE);
            iv_timeformat_24_date_battery.setVisibility(View.VISIBLE);

            iv_timeformat_12_date.setVisibility(View.GONE);
            iv_timeformat_12_date_battery.setVisibility(View.GONE);

            is24H = true;
            isShowDate = true;
            isShowBattery = true;
        } else if ("12_d".equals(time_format)) {
            iv_timeformat_12.setVisibility(View.GONE);
            iv_timeformat_24.setVisibility(View.GONE);

            iv_timeformat_12_vertical.setVisibility(View.GONE);
            iv_timeformat_24_vertical.setVisibility(View.GONE);

            iv_timeformat_24_date.setVisibility(View.GONE);
            iv_timeformat_24_date_battery.setVisibility(View.GONE);

            iv_timeformat_12_date.setVisibility(View.VISIBLE);
            iv_timeformat_12_date_battery.setVisibility(View.GONE);

            is24H = false;
            isShowDate = true;
            isShowBattery = false;
        } else if ("12_d_b".equals(time_format)) {
            iv_timeformat_12.setVisibility(View.GONE);
            iv_timeformat_24.setVisibility(View.GONE);

            iv_timeformat_12_vertical.setVisibility(View.GONE);
            iv_timeformat_24_vertical.setVisibility(View.GONE);

            iv_timeformat_24_date.setVisibility(View.GONE);
            iv_timeformat_24_date_battery.setVisibility(View.GONE);

            iv_timeformat_12_date.setVisibility(View.GONE);
            iv_timeformat_12_date_battery.setVisibility(View.VISIBLE);

            is24H = false;
            isShowDate = true;
            isShowBattery = true;
        }

        // The spinner adapter is built here, so inActInterSpn must be bound before init() runs.
        inActInterList = getIntervalData();
        inActInterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, inActInterList);
        //设置spinner的下拉选择项的样式
        inActInterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inActInterSpn.setAdapter(inActInterAdapter);


    }

    /**
     * Sixteen entries in 15-minute steps from 15 minutes to 4 hours. The spinner listener converts
     * position p to (p + 1) * 15 minutes, for example index 3 ("1 hour") gives 60. Inserting,
     * removing or reordering entries breaks that mapping.
     */
    private List<String> getIntervalData() {
        List<String> list1 = new ArrayList<String>();

        list1.add("15 minutes");
        list1.add("30 minutes");
        list1.add("45 minutes");
        list1.add("1 hour");
        list1.add("1h 15 min");
        list1.add("1h 30 min");
        list1.add("1h 45 min");
        list1.add("2 hours");
        list1.add("2h 15 min");
        list1.add("2h 30 min");
        list1.add("2h 45 min");
        list1.add("3  hours");
        list1.add("3h 15 min");
        list1.add("3h 30 min");
        list1.add("3h 45 min");
        list1.add("4  hours");

        return list1;

    }


    /**
     * Static, so the last brightness read is shared across instances.
     */
    private static int brinessValue = 0;

    private ImageView img_bri01, img_bri02, img_bri03;
    private int[] brights;

    private Spinner inActInterSpn;
    private ArrayAdapter<String> inActInterAdapter;
    private List<String> inActInterList;
    private Handler mhander;
    private int Randomcode;

    public void setListeners() {

        btn_left2.setOnClickListener(new ClickListener());

        layout_country.setOnClickListener(new ClickListener());
        layout_timeformat.setOnClickListener(new ClickListener());
        layout_dateformat.setOnClickListener(new ClickListener());

        layout_dateform.setOnClickListener(new ClickListener());
        sv_notifications.setOnClickListener(new ClickListener());

        tog_callpush.setOnClickListener(new ClickListener());
        tog_smspush.setOnClickListener(new ClickListener());

        layout_timeformat_12.setOnClickListener(new ClickListener());
        layout_timeformat_24.setOnClickListener(new ClickListener());
        layout_timeformat_24_date.setOnClickListener(new ClickListener());
        layout_timeformat_24_date_battery.setOnClickListener(new ClickListener());
        layout_timeformat_24_vertical.setOnClickListener(new ClickListener());
        layout_timeformat_12_vertical.setOnClickListener(new ClickListener());
        layout_timeformat_12_date.setOnClickListener(new ClickListener());
        layout_timeformat_12_date_battery.setOnClickListener(new ClickListener());


        layout_date_dd.setOnClickListener(new ClickListener());
        layout_date_mm.setOnClickListener(new ClickListener());
        layout_date_yy.setOnClickListener(new ClickListener());
        img_bri01.setOnClickListener(new ClickListener());
        img_bri02.setOnClickListener(new ClickListener());
        img_bri03.setOnClickListener(new ClickListener());

        layout_sleep_awakeTime.setOnClickListener(new ClickListener());
        layout_sleep_bedtime.setOnClickListener(new ClickListener());


        layout_sleepsetup.setOnClickListener(new ClickListener());
        layout_inactivity.setOnClickListener(new ClickListener());
        layout_inactivity_end.setOnClickListener(new ClickListener());
        layout_inactivity_interval.setOnClickListener(new ClickListener());
        layout_inactivity_start.setOnClickListener(new ClickListener());

        tv_save.setOnClickListener(new ClickListener());
        layout_aboutus.setOnClickListener(new ClickListener());
        layout_notification.setOnClickListener(new ClickListener());
        layout_unitset.setOnClickListener(new ClickListener());
        layout_advanced_setting.setOnClickListener(new ClickListener());
        layout_heartrate.setOnClickListener(new ClickListener());

        // Only unchecking asks for confirmation. Confirming syncs to the device, and cancelling
        // flips the box back. Checking does nothing here.
        cbx_inactivitysw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Programmatic changes made while isSkip_inactivitysw is true are ignored.
                if (!isSkip_inactivitysw) {
                    if (!isChecked) {
                        DialogUtilNew.displayQuestion(AdvancedActivity.this, getString(R.string.synPedometer), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Syn_InactivityToDevice();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                set_inactivitysw(!cbx_inactivitysw.isChecked());
                            }
                        });
                    }
                }
            }
        });
        inActInterSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // each spinner entry is 15 minutes longer than the previous one
                inactivity_interval = (position + 1) * 15;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        cbxSleepSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!skipSleepSw) {
                    // Saved as soon as the switch changes, with no confirmation and no device
                    // order.
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "AUTOSLEEP_KEY", cbxSleepSW.isChecked());

                }
            }
        });
        // Every user change asks before syncing. "No" reverts the box, and "Yes" sends order 21
        // and shows progress.
        auto_track_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!skipAutoTrack) {


                    AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedActivity.this);
                    builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            sendOrderToDevice(21);

                            showProgressDiag(getString(R.string.loading));

                            Message msg = Message.obtain();
                            // A random tag in 0..9999 is kept in Randomcode and sent as arg1 of
                            // message 4673. rand and mhander must be set before the user confirms.
                            Randomcode = rand.nextInt(10000);
                            msg.what = 4673;
                            msg.arg1 = Randomcode;
                            mhander.sendMessage(msg);


                        }
                    });
                    builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            // The flag must be raised before setChecked and lowered after it.
                            // Otherwise the revert re-enters this listener and shows the dialog
                            // again.
                            skipAutoTrack = true;
                            auto_track_btn.setChecked(!auto_track_btn.isChecked());
                            skipAutoTrack = false;


                        }
                    });
                    builder.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
                    builder.setMessage(getString(R.string.synPedometer)).setTitle(getString(R.string.app_name));
                    AlertDialog b = builder.create();
                    b.show();

                }

            }
        });
        range_alert_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
        layout_time_format_12.setOnClickListener(new ClickListener());
        layout_time_format_24.setOnClickListener(new ClickListener());
        layout_date_format_date.setOnClickListener(new ClickListener());
        layout_date_format_dateBat.setOnClickListener(new ClickListener());
        layout_date_format_dateWeek.setOnClickListener(new ClickListener());
        layout_date_format_dateWeekBat.setOnClickListener(new ClickListener());





        layout_display_format_timeWeek.setOnClickListener(new ClickListener());
        layout_display_format_clock.setOnClickListener(new ClickListener());
        layout_display_format_num.setOnClickListener(new ClickListener());
        layout_display_format_timeDateWeek.setOnClickListener(new ClickListener());

        iv_plan_img.setOnClickListener(new ClickListener());
        iv_plan1_img.setOnClickListener(new ClickListener());
        iv_plan2_img.setOnClickListener(new ClickListener());
        iv_plan3_img.setOnClickListener(new ClickListener());
        iv_plan4_img.setOnClickListener(new ClickListener());

        // Both states send the same order 14; only the ringMode value set just before differs.
        ring_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i("AdvancedActivity", "==>>onCheckedChanged: isChecked = " + isChecked);
                if (isChecked) {
                    ringMode = 1;
                    sendOrderToDevice(14);
                } else {
                    ringMode = 0;
                    sendOrderToDevice(14);

                }
            }
        });

        // Every progress change sends order 15, including programmatic setProgress calls and each
        // step of a drag.
        sb_sound_unenable.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("AdvancedActivity", "==>>onProgressChanged: progress = " + progress);
                ringValue = progress;
                sendOrderToDevice(15);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        rl_reset_device.setOnClickListener(new ClickListener());
        rl_help.setOnClickListener(new ClickListener());

    }


    private Random rand;
    private int inactivity_interval;
    /**
     * Written only by the ring toggle and the volume seek bar listeners. Until those fire, both
     * stay at 0.
     */
    private int ringMode,ringValue;

}
