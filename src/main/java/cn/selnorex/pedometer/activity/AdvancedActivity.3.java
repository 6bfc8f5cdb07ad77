package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtilNew;
import apps.utils.HttpUtil;
import apps.utils.PublicData;
import cn.selnorex.pedometer.service.BluetoothLeService;

import com.prilavik.w03.R;
import java.util.Random;

/**
 * Advanced settings screen. Changes are sent through BluetoothLeService, and mhander saves each
 * setting to "setting" prefs only when its result message arrives.
 */
public class AdvancedActivity extends Activity {
	private String deviceType, mDeviceAddress;
	private ImageButton btn_left1, btn_left2;
	private ScrollView sv_advanced, sv_display_format, sv_time_format,
			sv_date_format, sv_lengthunits, sv_weightunits,
			sv_scrollpushView;
	private static int brinessValue = 0;
	private ImageView iv_datetype_dd, iv_datetype_mm, iv_datetype_yy;
	private ToggleButton tog_callpush, tog_smspush;
	private boolean is24H, isShowDate, isShowBattery;
	private HttpUtil mHttpUtil;
	private String unit;
	private int setupType, gpush_type, showdateType,inactivity_interval,inactivity_start,inactivity_end;
	private String inactivity_weeks;
	private Boolean isSynTimeFormatSuccess, isSynPushData, IsSyning;
	private Random rand;
	private TextView tv_save;
	private CheckBox cbxSleepSW,cbx_inactivitysw;
	private TextView tv_awakeTime, tv_bedTime;
	/**
	 * Static, so these values are shared by all instances and survive when the activity is
	 * recreated.
	 */
	private static int sleep_awakeTimeH, sleep_awakeTimeM;
	private static int sleep_bedTimeH, sleep_bedTimeM;
	private BluetoothLeService mBluetoothLeService;
	private int Randomcode;
	private boolean mIsBind; // 是否绑定蓝牙服务
	private boolean isAlreadyReturn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advanced_view);
		deviceType = (String) ConfigHelper.getSharePref(this, "setting",
				"CURRENT_BIND_DEVICE_ITEM", 1);
		unit = (String) ConfigHelper.getSharePref(this, "setting",
				"UNIT_KEY", 1);
		mHttpUtil = new HttpUtil(this);
		findView();
		init();
		setupType = 0;
		// A fixed seed gives the same number sequence on every launch.
		rand = new Random(25);
		Log.d("AdvancedActivity", "-------->Resume");
		bindLeService();
		// The last argument matches the cast: 1 with String, 2 with Integer, 4 with Boolean.
		// Unboxing fails if the stored value is null.
		is_callpush = (Boolean) ConfigHelper.getSharePref(this, "setting",
				"is_call_push", 4);
		is_smspush = (Boolean) ConfigHelper.getSharePref(this, "setting",
				"is_sms_push", 4);
		Log.d("AdvancedActivity", "<<<==is_push:" + is_callpush);

		tog_callpush.setChecked(is_callpush);
		tog_smspush.setChecked(is_smspush);

		closeProgressDiag();
		// Starts as true, so the guarded cases below ignore messages until a sync clears this
		// flag.
		isAlreadyReturn = true;
		IsSyning = false;
		mhander = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// All messages are dropped while the service is unbound, including result
				// messages.
				if (mIsBind) {
					Log.d("AdvancedActivity", "msg.what:" + msg.what);
					switch (msg.what) {
					case 666:
						mBluetoothLeService.disconnect();
						break;
					case 4641:
						isSynPushData = false;
						// Without the date shown, only "24" or "12" is stored and the battery flag
						// is ignored. With the date, suffixes are added, for example 24h plus date
						// plus battery gives "24_d_b". The date type is saved only in that case.
						if (!isShowDate) {
							if (is24H) {
								ConfigHelper.setSharePref(
										AdvancedActivity.this, "setting",
										"time_format_key", "24");
							} else {
								ConfigHelper.setSharePref(
										AdvancedActivity.this, "setting",
										"time_format_key", "12");
							}
						} else {
							if (is24H) {
								if (isShowBattery) {
									ConfigHelper
											.setSharePref(
													AdvancedActivity.this,
													"setting",
													"time_format_key",
													"24_d_b");
								} else {
									ConfigHelper
											.setSharePref(
													AdvancedActivity.this,
													"setting",
													"time_format_key",
													"24_d");
								}
							} else {
								if (isShowBattery) {
									ConfigHelper
											.setSharePref(
													AdvancedActivity.this,
													"setting",
													"time_format_key",
													"12_d_b");
								} else {
									ConfigHelper
											.setSharePref(
													AdvancedActivity.this,
													"setting",
													"time_format_key",
													"12_d");
								}
							}
							ConfigHelper.setSharePref(AdvancedActivity.this,
									"setting",
									"DATE_TYPE_ITEM_KEY",
									showdateType);
						}

						// The service is closed after each handled result.
						if (mBluetoothLeService != null) {
							mBluetoothLeService.close();
						}
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = true;
						closeProgressDiag();
						DialogUtilNew.displayConfirm(AdvancedActivity.this,
								getString(R.string.success),
								getString(R.string.ok), true, null);
						break;
					case 4642:
						isSynPushData = false;
						if (mBluetoothLeService != null) {
							mBluetoothLeService.close();
						}
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = false;
						closeProgressDiag();
						DialogUtilNew.displayConfirm(AdvancedActivity.this,
								getString(R.string.setting_failed),
								getString(R.string.ok), true, null);
						// Restores the time format views after a failed attempt.
						initTimeFormat();
						break;
					case 4643:
						// Acts only on a message tagged with the current Randomcode, and only if
						// no result was handled yet. This drops late messages from an earlier
						// attempt and duplicates after success.
						if (msg.arg1 == Randomcode && !isAlreadyReturn) {
							isSynPushData = false;
							if (mBluetoothLeService != null) {
								mBluetoothLeService.close();
							}
							IsSyning = false;
							isSynTimeFormatSuccess = false;
							closeProgressDiag();
							DialogUtilNew.displayConfirm(AdvancedActivity.this,
									getString(R.string.setting_failed),
									getString(R.string.ok), true, null);
							initTimeFormat();
						}
						break;
					case 4644:
						isSynPushData = false;
						// gpush_type 1 means the call toggle; any other value means the SMS
						// toggle. The checked state is written to prefs only here, on success.
						if (gpush_type == 1) {
							is_callpush = tog_callpush.isChecked();
							ConfigHelper.setSharePref(AdvancedActivity.this,
									"setting", "is_call_push",
									is_callpush);
						} else {
							is_smspush = tog_smspush.isChecked();
							ConfigHelper.setSharePref(AdvancedActivity.this,
									"setting", "is_sms_push",
									is_smspush);
						}
						if (mBluetoothLeService != null) {
							mBluetoothLeService.close();
						}
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = true;
						closeProgressDiag();
						DialogUtilNew.displayConfirm(AdvancedActivity.this,
								getString(R.string.success),
								getString(R.string.ok), true, null);
						break;
					case 4645:
						isSynPushData = false;
						// Flips the selected toggle back, so it no longer shows the change that
						// failed.
						if (gpush_type == 1) {
							tog_callpush
									.setChecked(!tog_callpush.isChecked());
						} else {
							tog_smspush
									.setChecked(!tog_smspush.isChecked());
						}
						if (mBluetoothLeService != null) {
							mBluetoothLeService.close();
						}
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = false;
						closeProgressDiag();
						DialogUtilNew.displayConfirm(AdvancedActivity.this,
								getString(R.string.setting_failed),
								getString(R.string.ok), true, null);

						break;
					case 4646:
						if (msg.arg1 == Randomcode && !isAlreadyReturn) {
							isSynPushData = false;
							if (gpush_type == 1) {
								tog_callpush
										.setChecked(!tog_callpush.isChecked());
							} else {
								tog_smspush
										.setChecked(!tog_smspush.isChecked());
							}
							if (mBluetoothLeService != null) {
								mBluetoothLeService.close();
							}
							IsSyning = false;
							isSynTimeFormatSuccess = false;
							closeProgressDiag();
							DialogUtilNew.displayConfirm(AdvancedActivity.this,
									getString(R.string.setting_failed),
									getString(R.string.ok), true, null);
						}
						break;
					case 4648:
						isSynPushData = false;
						if (mBluetoothLeService != null) {
							mBluetoothLeService.close();
						}
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = true;
						// Brightness is applied and stored only after success. The value is static
						// and shared by all instances.
						setBrightnessStaus(brinessValue);
						ConfigHelper.setSharePref(AdvancedActivity.this,
								"setting", "BRIGHTNESS_ITEM_KEY",
								brinessValue);
						closeProgressDiag();
						DialogUtilNew.displayConfirm(AdvancedActivity.this,
								getString(R.string.success),
								getString(R.string.ok), true, null);
						break;
					case 4649:
						isSynPushData = false;
						if (mBluetoothLeService != null) {
							mBluetoothLeService.close();
						}
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = true;
						// Pads hours and minutes to two digits, for example 7 and 5 become
						// "07:05".
						tv_awakeTime.setText(String.format("%02d",
								sleep_awakeTimeH)
								+ ":"
								+ String.format("%02d", sleep_awakeTimeM));
						tv_bedTime.setText(String.format("%02d", sleep_bedTimeH)
								+ ":"
								+ String.format("%02d", sleep_bedTimeM));
						ConfigHelper.setSharePref(AdvancedActivity.this,
								"setting", "SLEEP_AWAKETIMEH_KEY",
								sleep_awakeTimeH);
						ConfigHelper.setSharePref(AdvancedActivity.this,
								"setting", "SLEEP_AWAKETIMEM_KEY",
								sleep_awakeTimeM);
						ConfigHelper.setSharePref(AdvancedActivity.this,
								"setting", "SLEEP_BEDTIMEH_KEY",
								sleep_bedTimeH);
						ConfigHelper.setSharePref(AdvancedActivity.this,
								"setting", "SLEEP_BEDTIMEM_KEY",
								sleep_bedTimeM);
						ConfigHelper.setSharePref(AdvancedActivity.this,
								"setting", "AUTOSLEEP_SW_ITEM_KEY",
								cbxSleepSW.isChecked());

						closeProgressDiag();
						DialogUtilNew.displayConfirm(AdvancedActivity.this,
								getString(R.string.success),
								getString(R.string.ok), true, null);
						break;
					case 4657:
					case 4659:
						if (msg.arg1 == Randomcode && !isAlreadyReturn) {
							if (mBluetoothLeService != null) {
								mBluetoothLeService.close();
							}
							IsSyning = false;
							isAlreadyReturn = true;
							// Stores the opposite of the checkbox state. The auto-sleep switch is
							// then reset from AUTOSLEEP_KEY, which is a separate key.
							ConfigHelper.setSharePref(
									AdvancedActivity.this,
									"setting",
									"AUTOSLEEP_SW_ITEM_KEY",
									!cbxSleepSW.isChecked() ? true : false);
							boolean b = (Boolean) ConfigHelper.getSharePref(
									AdvancedActivity.this, "setting",
									"AUTOSLEEP_KEY",
									4);
							setAutoSleepSw(b);
							closeProgressDiag();
							DialogUtilNew.displayConfirm(
									AdvancedActivity.this,
									getString(R.string.setting_failed),
									getString(R.string.ok), true,new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											// Pressing OK flips the checkbox again.
											cbxSleepSW.setChecked(!cbxSleepSW.isChecked());
										}
									});
						}
						break;
					case 4658:
						// Runs on a new thread so the work stays off the UI thread that delivers
						// these messages.
						new Thread(SetSleepTimeRunnable).start();
						break;
					case 4661:
					case 4662:
						if (msg.arg1 == Randomcode && !isAlreadyReturn) {
							if (mBluetoothLeService != null) {
								mBluetoothLeService.close();
							}
							IsSyning = false;
							isAlreadyReturn = true;
							closeProgressDiag();
							DialogUtilNew.displayConfirm(AdvancedActivity.this,
									getString(R.string.setting_failed),
									getString(R.string.ok), true, null);
						}
						break;
					case 4663:
						
						// Saves all five inactivity values together, then puts the button back to
						// "edit" mode.
						isAlreadyReturn = true;
						IsSyning = false;
						ConfigHelper.setSharePref(
								AdvancedActivity.this,
								"setting",
								"INACTIVITY_SW_KEY",
								cbx_inactivitysw.isChecked());
						ConfigHelper.setSharePref(
								AdvancedActivity.this,
								"setting",
								"INACTIVITY_INTERVAL_KEY", inactivity_interval);
						ConfigHelper.setSharePref(
								AdvancedActivity.this,
								"setting",
								"INACTIVITY_START_KEY", inactivity_start);
						ConfigHelper.setSharePref(
								AdvancedActivity.this,
								"setting",
								"INACTIVITY_END_KEY", inactivity_end);
						ConfigHelper.setSharePref(
								AdvancedActivity.this,
								"setting",
								"INACTIVITY_WEEKS_KEY", inactivity_weeks);
						
						closeProgressDiag();
						DialogUtilNew.displayConfirm(AdvancedActivity.this,
								getString(R.string.success),
								getString(R.string.ok), true, null);
						// The label switches back to edit and setClickAble(false) is called.
						tv_save.setText(getResources().getString(R.string.edit));
						setClickAble(false);
						break;
					case 4673:
						if (msg.arg1 == Randomcode && !isAlreadyReturn) {
							
							isAlreadyReturn = true;
							isSynTimeFormatSuccess=false;
							closeProgressDiag();
							DialogUtilNew.displayConfirm(AdvancedActivity.this,
									getString(R.string.setting_failed),
									getString(R.string.ok), true, null);
						}
						break;
					case 4674:
						if (msg.arg1 == Randomcode && !isAlreadyReturn) {
							if (mBluetoothLeService != null) {
								mBluetoothLeService.close();
							}
							isAlreadyReturn = true;
							isSynTimeFormatSuccess=true;
							
							closeProgressDiag();
							DialogUtilNew.displayConfirm(AdvancedActivity.this,
									getString(R.string.success),
									getString(R.string.ok), true, null);
						}
						break;						
					default:
						break;
					}
				}
			}
		};
		// The device address is read after the handler is built and before the listeners are
		// attached.
		mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting",
				"MAC_KEY", 1);
		setListeners();
	}

	private void initDateTypes() {
		// Marks the date-type sub-screen; onCreate sets setupType to 0 for the main screen.
		setupType = 1;
		btn_left2.setVisibility(View.VISIBLE);
		btn_left1.setVisibility(View.GONE);
		setTitleName(getString(R.string.advanced_setting1));
		sv_advanced.setVisibility(View.GONE);
		sv_time_format.setVisibility(View.GONE);
		sv_date_format.setVisibility(View.GONE);
		sv_display_format.setVisibility(View.GONE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.GONE);
		sv_scrollpushView.setVisibility(View.GONE);

		// A value of 0, 1 or 2 shows the dd, mm or yy marker and hides the other two. Any other
		// value leaves the markers unchanged.
		int showDateType = (Integer) ConfigHelper.getSharePref(
				PublicData.appContext2, "setting",
				"DATE_TYPE_ITEM_KEY", 2);
		switch (showDateType) {
		case 0:
			iv_datetype_dd.setVisibility(View.VISIBLE);
			iv_datetype_mm.setVisibility(View.INVISIBLE);
			iv_datetype_yy.setVisibility(View.INVISIBLE);
			break;
		case 1:
			iv_datetype_dd.setVisibility(View.INVISIBLE);
			iv_datetype_mm.setVisibility(View.VISIBLE);
			iv_datetype_yy.setVisibility(View.INVISIBLE);
			break;
		case 2:
			iv_datetype_dd.setVisibility(View.INVISIBLE);
			iv_datetype_mm.setVisibility(View.INVISIBLE);
			iv_datetype_yy.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	private Handler mhander;
	private boolean is_callpush, is_smspush;
	Runnable SetSleepTimeRunnable;
}
