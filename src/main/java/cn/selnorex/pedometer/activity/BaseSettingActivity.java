/*
 * Loads the stored profile into fields when the activity is created and shows it in five rows.
 * Each row edits its field through a wheel popup, a date dialog or EditNameActivity, and an edit
 * changes only the fields and the rows. Save writes the prefs, shows a progress dialog and uploads
 * on a worker thread that reads the same fields. mHandler takes the upload's result back on the UI
 * thread. If a watch is bound, it then starts SynBaseInfoActivity with the values converted to cm
 * and kg, and onActivityResult reports that activity's outcome.
 */
package cn.selnorex.pedometer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.PublicData;

import cn.selnorex.pedometer.Contact.ConstantURL;
import cn.selnorex.pedometer.UI.SelectWheelPopupWindow;
import cn.selnorex.pedometer.service.HttpResDataService;

import com.prilavik.w03.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * 用户设置: the profile that login stores (name, gender, birth date, height and weight in the
 * stored units). Save writes it to the "setting" prefs, uploads it to the cloud and, when a watch
 * is bound, sends it to the watch through SynBaseInfoActivity.
 */
public class BaseSettingActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "BaseSettingActivity";

    /**
     * File name of the user's face image under PublicData.SAVE_IMG_PATH. Login deletes it, so a
     * new account does not show the previous user's face.
     */
    public static final String SAVED_FACE_IMG = "face_img.jpg";

    /**
     * Request codes for onActivityResult; they only need to differ from each other.
     */
    private static final int REQUEST_EDIT_NAME = 1;
    private static final int REQUEST_SYN_BASE_INFO = 2;
    /** The result SynBaseInfoActivity sets once the watch has taken the settings. */
    private static final int RESULT_DATA_LOADED = 0x014D;

    /**
     * Message kind for mHandler; arg1 carries the result of commonParse.
     */
    private static final int MSG_UPLOAD_DONE = 1;

    /** Height wheel ranges: centimetres, or inches (3 ft 0 to 7 ft 11). */
    private static final int HEIGHT_CM_MIN = 50, HEIGHT_CM_MAX = 280;
    /**
     * The inch wheel has 95 - 36 + 1 = 60 entries, and its top value 95 is 7 * 12 + 11.
     */
    private static final int HEIGHT_IN_MIN = 36, HEIGHT_IN_MAX = 95;
    /** Weight wheel ranges: kilograms, or pounds (the same 30 to 277 kg). */
    private static final int WEIGHT_KG_MIN = 30, WEIGHT_KG_MAX = 277;
    /**
     * The pound wheel has 545 entries; for example 66 lb is about 29.9 kg.
     */
    private static final int WEIGHT_LB_MIN = 66, WEIGHT_LB_MAX = 610;
    /**
     * The year wheel index is the year minus this value, so 1988 sits at index 88.
     */
    private static final int YEAR_MIN = 1900;

    private TextView tv_name, tv_gender, tv_birthday, tv_height, tv_weight;

    private String name;
    private boolean isMale;
    /**
     * A value of 0 or below counts as unset. showProfile shows no date unless all three parts are
     * positive, and synToDevice sends "" for each part that is not positive.
     */
    private int year, month, day;
    /** Stored as text in the unit of heightUnit / weightUnit, as login stores them. */
    private String height, weight;
    /** "1" metric (cm, kg), "0" imperial (inches, pounds). */
    private String heightUnit, weightUnit;

    /**
     * The last wheel popup opened, replaced on each showWheel; the click handler dismisses through
     * it, and onDestroy closes it if it is still showing.
     */
    private SelectWheelPopupWindow wheelWindow;
    /** Wheel position while a wheel popup is open; taken on OK. */
    private int wheelIndex;

    /**
     * Shown for the length of an upload; handleMessage or onDestroy dismisses it.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.base_setting_view);

        tv_name = (TextView) findViewById(R.id.tv_base_name);
        tv_gender = (TextView) findViewById(R.id.tv_base_gender);
        tv_birthday = (TextView) findViewById(R.id.tv_base_birthday);
        tv_height = (TextView) findViewById(R.id.tv_base_height);
        tv_weight = (TextView) findViewById(R.id.tv_base_weight);

        // The five rows and the save button all route to onClick.
        findViewById(R.id.layout_base_name).setOnClickListener(this);
        findViewById(R.id.layout_base_gender).setOnClickListener(this);
        findViewById(R.id.layout_base_birthday).setOnClickListener(this);
        findViewById(R.id.layout_base_height).setOnClickListener(this);
        findViewById(R.id.layout_base_weight).setOnClickListener(this);
        findViewById(R.id.btn_base_save).setOnClickListener(this);

        // Must come before showProfile, which only formats the fields.
        readProfile();
        showProfile();
    }

    /**
     * Reads the profile as HttpResDataService stores it at login.
     */
    private void readProfile() {
        name = (String) ConfigHelper.getSharePref(this, "setting", "CURRENT_NAME_ITEM", ConfigHelper.DATA_STRING);
        isMale = (Boolean) ConfigHelper.getSharePref(this, "setting", "SEX_ITEM", ConfigHelper.DATA_BOOLEAN);
        year = (Integer) ConfigHelper.getSharePref(this, "setting", "YEAR_ITEM", ConfigHelper.DATA_INT);
        month = (Integer) ConfigHelper.getSharePref(this, "setting", "MONTH_ITEM", ConfigHelper.DATA_INT);
        day = (Integer) ConfigHelper.getSharePref(this, "setting", "DAY_ITEM", ConfigHelper.DATA_INT);
        height = (String) ConfigHelper.getSharePref(this, "setting", "info_height", ConfigHelper.DATA_STRING);
        weight = (String) ConfigHelper.getSharePref(this, "setting", "info_weight", ConfigHelper.DATA_STRING);
        // The units are kept as read; isImperial treats anything but "0", null included, as
        // metric.
        heightUnit = (String) ConfigHelper.getSharePref(this, "setting", "heightunit", ConfigHelper.DATA_STRING);
        weightUnit = (String) ConfigHelper.getSharePref(this, "setting", "weightunit", ConfigHelper.DATA_STRING);
        // A key stored under another type reads as null.
        if (name == null) {
            name = "";
        }
        if (height == null) {
            height = "";
        }
        if (weight == null) {
            weight = "";
        }
        Logger.i(TAG, "profile: name=" + name + " male=" + isMale + " birth=" + year + "-" + month + "-" + day
                + " height=" + height + "(" + heightUnit + ") weight=" + weight + "(" + weightUnit + ")");
    }

    /**
     * Rebuilds all five rows from the fields. It runs after each edit, so the rows show unsaved
     * edits.
     */
    private void showProfile() {
        tv_name.setText(name);
        tv_gender.setText(isMale ? R.string.profile_male : R.string.profile_female);
        if (year > 0 && month > 0 && day > 0) {
            // Locale.US keeps the digits ASCII; 1990, 3, 7 shows as 1990-03-07.
            tv_birthday.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month, day));
        } else {
            tv_birthday.setText("");
        }
        // A height shows only when it parses positive. Imperial rounds before formatting, so "67"
        // shows 5'7"; metric shows the stored text unchanged, as in "170.5 cm".
        if (parseNumber(height) > 0) {
            tv_height.setText(isImperial(heightUnit) ? inchesText(Math.round(parseNumber(height)))
                    : height + " " + getString(R.string.profile_cm));
        } else {
            tv_height.setText("");
        }
        if (parseNumber(weight) > 0) {
            // Weight text is shown unrounded, followed by the unit name.
            tv_weight.setText(weight + " " + getString(isImperial(weightUnit) ? R.string.profile_lbs : R.string.profile_kg));
        } else {
            tv_weight.setText("");
        }
    }

    private static boolean isImperial(String unit) {
        // Only the exact text "0" counts as imperial.
        return "0".equals(unit);
    }

    /**
     * The number in a stored height or weight text, or 0 when it holds none.
     */
    private static float parseNumber(String value) {
        try {
            // A null value throws NullPointerException and empty or non-numeric text throws
            // NumberFormatException; both are caught and give 0. Negative numbers pass through,
            // and callers treat anything at or below 0 as none.
            return Float.parseFloat(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /** 67 inches gives 5'7". */
    private static String inchesText(int inches) {
        // Integer division and remainder: 67 gives 5 and 7, and any value under 12 gives 0'n".
        return (inches / 12) + "'" + (inches % 12) + "\"";
    }

    /**
     * 点击返回
     */
    public void btn_return_clicked(View view) {
        finish();
        // Must follow finish so the slide-out animation applies to this activity's exit.
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_base_name:
                // The new name comes back through onActivityResult.
                startActivityForResult(new Intent(this, EditNameActivity.class), REQUEST_EDIT_NAME);
                break;
            case R.id.layout_base_gender:
                selectGender();
                break;
            case R.id.layout_base_birthday:
                selectBirthday();
                break;
            case R.id.layout_base_height:
                selectHeight();
                break;
            case R.id.layout_base_weight:
                selectWeight();
                break;
            case R.id.btn_base_save:
                saveProfile();
                break;
            default:
                break;
        }
    }

    /**
     * Opens a wheel over items at current. OK (WheelGender) hands the chosen position to onSelected,
     * Cancel (WheelDone) only closes the wheel.
     */
    private void showWheel(String[] items, int current, String title, final WheelSelected onSelected) {
        // Seeded with the start position so that OK without any scrolling picks the item shown at
        // first.
        wheelIndex = current;
        wheelWindow = new SelectWheelPopupWindow(BaseSettingActivity.this, items, 5, current, title,
                new OnWheelScrollListener() {
                    public void onScrollingStarted(WheelView wheel) {

                    }

                    public void onScrollingFinished(WheelView wheel) {
                        // Updated only when a scroll settles, so OK uses the last settled
                        // position.
                        wheelIndex = wheel.getCurrentItem();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.WheelGender:
                                // The picked value lands only in a field, and showProfile
                                // refreshes the rows before the popup closes. Nothing is stored
                                // until Save.
                                onSelected.onSelected(wheelIndex);
                                showProfile();
                                wheelWindow.dismiss();
                                break;
                            case R.id.WheelDone:
                                wheelWindow.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                });
        // Anchored to the bottom of the main layout, centred, with no offset.
        wheelWindow.showAtLocation((View) findViewById(R.id.base_setting_main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Turns a wheel index back into a field value; each select method supplies its own mapping.
     */
    private interface WheelSelected {
        void onSelected(int index);
    }

    private void selectGender() {
        String[] items = new String[] { getString(R.string.profile_male), getString(R.string.profile_female) };
        showWheel(items, isMale ? 0 : 1, getString(R.string.profile_gender), new WheelSelected() {
            @Override
            public void onSelected(int index) {
                // Index 0 is male and 1 is female, matching the item order above.
                isMale = (index == 0);
            }
        });
    }

    private void selectHeight() {
        final boolean imperial = isImperial(heightUnit);
        final int min = imperial ? HEIGHT_IN_MIN : HEIGHT_CM_MIN;
        int max = imperial ? HEIGHT_IN_MAX : HEIGHT_CM_MAX;
        // One entry per whole unit: 280 - 50 + 1 = 231 for cm, 60 for inches.
        String[] items = new String[max - min + 1];
        for (int i = 0; i < items.length; i++) {
            items[i] = imperial ? inchesText(min + i) : (min + i) + " " + getString(R.string.profile_cm);
        }
        // 170 cm (67 in) when nothing is stored, as SynBaseInfoActivity assumes.
        int cur = Math.round(parseNumber(height));
        // A stored value that rounds to 0 or less, such as "0.4" or "", takes the default.
        if (cur <= 0) {
            cur = imperial ? 67 : 170;
        }
        // The start index is cur - min, clamped to the list. For example 170 cm gives 120 and 67
        // in gives 31, while a stored 300 cm clamps to index 230, which is 280 cm.
        showWheel(items, Math.max(0, Math.min(items.length - 1, cur - min)), getString(R.string.profile_height),
                new WheelSelected() {
                    @Override
                    public void onSelected(int index) {
                        // Index 120 in cm gives "170"; the value stays in the stored unit, and the
                        // unit is never changed here.
                        height = String.valueOf(min + index);
                    }
                });
    }

    private void selectWeight() {
        final boolean imperial = isImperial(weightUnit);
        final int min = imperial ? WEIGHT_LB_MIN : WEIGHT_KG_MIN;
        int max = imperial ? WEIGHT_LB_MAX : WEIGHT_KG_MAX;
        // The unit text is fetched once, outside the loop.
        String unit = getString(imperial ? R.string.profile_lbs : R.string.profile_kg);
        String[] items = new String[max - min + 1];
        for (int i = 0; i < items.length; i++) {
            // 248 entries in kg and 545 in pounds.
            items[i] = (min + i) + " " + unit;
        }
        // 75 kg (165 lbs) when nothing is stored, as SynBaseInfoActivity assumes.
        int cur = Math.round(parseNumber(weight));
        if (cur <= 0) {
            cur = imperial ? 165 : 75;
        }
        // 75 kg starts at index 45 and 165 lb at index 99.
        showWheel(items, Math.max(0, Math.min(items.length - 1, cur - min)), getString(R.string.profile_weight),
                new WheelSelected() {
                    @Override
                    public void onSelected(int index) {
                        // The stored weight becomes a whole number in the current unit.
                        weight = String.valueOf(min + index);
                    }
                });
    }

    /**
     * Year, month and day wheels in a dialog. A day past the end of the chosen month becomes the
     * month's last day.
     */
    private void selectBirthday() {
        // Inflated with no parent because the dialog takes it as its view.
        View view = LayoutInflater.from(this).inflate(R.layout.base_setting_date_view, null);
        final WheelView wheelYear = (WheelView) view.findViewById(R.id.wheel_base_year);
        final WheelView wheelMonth = (WheelView) view.findViewById(R.id.wheel_base_month);
        final WheelView wheelDay = (WheelView) view.findViewById(R.id.wheel_base_day);
        // The current year is the top of the year wheel.
        final int maxYear = Calendar.getInstance().get(Calendar.YEAR);

        wheelYear.setViewAdapter(new NumericWheelAdapter(this, YEAR_MIN, maxYear, "%04d"));
        wheelMonth.setViewAdapter(new NumericWheelAdapter(this, 1, 12, "%02d"));
        // The day wheel always has 31 entries whatever the month; the OK handler clamps the day.
        wheelDay.setViewAdapter(new NumericWheelAdapter(this, 1, 31, "%02d"));
        wheelYear.setVisibleItems(5);
        wheelMonth.setVisibleItems(5);
        wheelDay.setVisibleItems(5);

        // 1988-01-01 when nothing is stored, as SynBaseInfoActivity assumes.
        int curYear = (year >= YEAR_MIN && year <= maxYear) ? year : 1988;
        // Each part falls back on its own, so year 0, month 5, day 20 starts at 1988-05-20.
        int curMonth = (month >= 1 && month <= 12) ? month : 1;
        int curDay = (day >= 1 && day <= 31) ? day : 1;
        // Wheel indexes are offsets from the first value: 1988 is index 88, and month 5 is index
        // 4.
        wheelYear.setCurrentItem(curYear - YEAR_MIN);
        wheelMonth.setCurrentItem(curMonth - 1);
        wheelDay.setCurrentItem(curDay - 1);

        new AlertDialog.Builder(this)
                .setTitle(R.string.profile_birthday)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The reverse of the offsets: index 88 is 1988, and month index 4 is 5.
                        int y = YEAR_MIN + wheelYear.getCurrentItem();
                        int m = 1 + wheelMonth.getCurrentItem();
                        Calendar c = Calendar.getInstance();
                        // Clearing leaves only the year, month and day set below, so
                        // getActualMaximum sees no leftover fields.
                        c.clear();
                        c.set(y, m - 1, 1);
                        year = y;
                        month = m;
                        // The day is clamped to the length of the chosen month, leap years
                        // included: day 31 in February 2001 becomes 28, and in February 2000 it
                        // becomes 29.
                        day = Math.min(1 + wheelDay.getCurrentItem(), c.getActualMaximum(Calendar.DAY_OF_MONTH));
                        showProfile();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_EDIT_NAME:
                // An empty name keeps the one shown.
                if (resultCode == RESULT_OK && data != null) {
                    // The edited name travels in the "regName" extra.
                    String regName = data.getStringExtra("regName");
                    if (regName != null && regName.trim().length() > 0) {
                        name = regName.trim();
                        showProfile();
                    }
                }
                break;
            case REQUEST_SYN_BASE_INFO:
                Log.d(TAG, "SynBaseInfoActivity result: " + resultCode);
                // Any other code, including the cancel code from leaving with back, shows
                // sync_failed.
                if (resultCode == RESULT_DATA_LOADED) {
                    Toast.makeText(this, R.string.setting_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.sync_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the profile under the keys login writes, then uploads it; the watch follows when the
     * upload has answered.
     */
    private void saveProfile() {
        // Writes the keys readProfile reads, so the next visit shows the saved profile.
        ConfigHelper.setSharePref(this, "setting", "CURRENT_NAME_ITEM", name);
        ConfigHelper.setSharePref(this, "setting", "SEX_ITEM", isMale);
        ConfigHelper.setSharePref(this, "setting", "YEAR_ITEM", year);
        ConfigHelper.setSharePref(this, "setting", "MONTH_ITEM", month);
        ConfigHelper.setSharePref(this, "setting", "DAY_ITEM", day);
        ConfigHelper.setSharePref(this, "setting", "info_height", height);
        ConfigHelper.setSharePref(this, "setting", "info_weight", weight);
        // Whole-number copies in the stored unit; "170.5" rounds to 171, and unparsable text gives
        // 0.
        ConfigHelper.setSharePref(this, "setting", "HEIGHT_ITEM", Math.round(parseNumber(height)));
        ConfigHelper.setSharePref(this, "setting", "WEIGHT_ITEM", Math.round(parseNumber(weight)));

        // Shown before the thread starts; handleMessage dismisses it.
        mProgressDialog = DialogUtil.comProDialog(this, null, getString(R.string.loading));
        mProgressDialog.show();
        new Thread(SetUserInfoRunnable).start();
    }

    /**
     * Uploads the profile in the form AdvancedActivity's profile upload uses. The units go in the
     * cloud's coding, the one login reads back: "0" for cm and kg, "1" for inches and pounds.
     */
    Runnable SetUserInfoRunnable = new Runnable() {
        @Override
        public void run() {
            String url = ConstantURL.URL_SET_USERINFO;
            // The user id is read with getCommonSharePref, the other values with getSharePref.
            String uid = (String) ConfigHelper.getCommonSharePref(BaseSettingActivity.this, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
            String mail = (String) ConfigHelper.getSharePref(BaseSettingActivity.this, "setting", "CURRENT_EMAIL_ITEM1", ConfigHelper.DATA_STRING);
            // Concatenation turns the Integer into text, so 86 becomes "86".
            String countryCode = "" + (Integer) ConfigHelper.getSharePref(BaseSettingActivity.this, "setting", "country_code_key", ConfigHelper.DATA_INT);
            String regImgUrl = (String) ConfigHelper.getSharePref(BaseSettingActivity.this, "setting", "img_face_key", ConfigHelper.DATA_STRING);

            int respondStatus;
            String respondBody;
            try {
                JSONObject userInfo = new JSONObject();
                userInfo.put("userId", uid);
                userInfo.put("userName", name);
                // Male is sent as "0" and female as "1", the same coding synToDevice uses for the
                // watch.
                userInfo.put("gender", isMale ? "0" : "1");
                userInfo.put("countryCode", countryCode);
                userInfo.put("imgUrl", regImgUrl);
                userInfo.put("email", mail);
                userInfo.put("height", height);
                userInfo.put("heightUnit", isImperial(heightUnit) ? "1" : "0");
                userInfo.put("weight", weight);
                userInfo.put("weightUnit", isImperial(weightUnit) ? "1" : "0");
                // Not zero-padded, so 1988-1-5 is sent where the row shows 1988-01-05.
                userInfo.put("birthDay", year + "-" + month + "-" + day);
                userInfo.put("nickName", name);
                userInfo.put("telephone", "");
                userInfo.put("city", "");
                userInfo.put("QQ", "");
                userInfo.put("weibo", "");
                // The whole JSON object is URL-encoded as one form field, userInfo.
                String params = "userInfo=" + URLEncoder.encode(userInfo.toString(), "UTF-8");
                Log.d(TAG, "update params: " + params);

                HttpUtil mHttpUtil = new HttpUtil(BaseSettingActivity.this);
                respondStatus = mHttpUtil.httpReq("post", url, params);
                // The body is read from the same HttpUtil object after httpReq returns.
                respondBody = mHttpUtil.httpResponseResult;
            } catch (JSONException e) {
                // Either exception is passed to commonParse with status 3 and an empty body, as if
                // the request had run.
                respondStatus = 3;
                respondBody = "";
            } catch (UnsupportedEncodingException e) {
                respondStatus = 3;
                respondBody = "";
            }

            HttpResDataService httpResDataService = new HttpResDataService(getApplicationContext());
            int i = httpResDataService.commonParse(respondStatus, respondBody, "3");
            Log.i(TAG, "------------->>>:" + i);
            // The handler runs on the main thread, so the UI work happens there rather than on
            // this worker thread.
            mHandler.obtainMessage(MSG_UPLOAD_DONE, i, 0).sendToTarget();
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPLOAD_DONE:
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    // A failed upload still goes on to the watch sync when a watch is bound.
                    if (msg.arg1 != 0) {
                        Toast.makeText(BaseSettingActivity.this, R.string.NetWorkError, Toast.LENGTH_SHORT).show();
                    }
                    if (PublicData.isBindingPedometer(BaseSettingActivity.this, false)) {
                        synToDevice();
                    } else if (msg.arg1 == 0) {
                        Toast.makeText(BaseSettingActivity.this, R.string.setting_success, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * SynBaseInfoActivity takes the profile in cm and kg, as text; "" lets it use its defaults.
     * The unit extra is 0 for miles and 1 for km.
     */
    private void synToDevice() {
        String sheight = "";
        float h = parseNumber(height);
        if (h > 0) {
            // Inches are multiplied by 2.54 and truncated, so 67 becomes 170 from 170.18. A metric
            // value is sent as float text, so "170" becomes "170.0".
            sheight = String.valueOf(isImperial(heightUnit) ? (int) (h * 2.54) : h);
        }
        String sweight = "";
        float w = parseNumber(weight);
        if (w > 0) {
            // Pounds are multiplied by 0.4535924, so 165 becomes about 74.84 kg, sent as float
            // text.
            sweight = String.valueOf(isImperial(weightUnit) ? (float) (w * 0.4535924) : w);
        }

        Intent intent = new Intent(this, SynBaseInfoActivity.class);
        intent.putExtra("sex", isMale ? "0" : "1");
        intent.putExtra("height", sheight);
        intent.putExtra("weight", sweight);
        intent.putExtra("year", year > 0 ? String.valueOf(year) : "");
        intent.putExtra("month", month > 0 ? String.valueOf(month) : "");
        intent.putExtra("day", day > 0 ? String.valueOf(day) : "");
        // The unit comes from heightUnit alone: imperial sends 0 and metric sends 1. weightUnit
        // plays no part.
        intent.putExtra("unit", isImperial(heightUnit) ? 0 : 1);
        startActivityForResult(intent, REQUEST_SYN_BASE_INFO);
    }

    @Override
    protected void onDestroy() {
        // Closes the open dialog and popup so they do not outlive the activity's window.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (wheelWindow != null && wheelWindow.isShowing()) {
            wheelWindow.dismiss();
        }
        super.onDestroy();
    }
}
