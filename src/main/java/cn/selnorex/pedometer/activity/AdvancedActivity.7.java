package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtilNew;
import apps.utils.NumberUtils;
import apps.utils.PublicData;
import cn.selnorex.pedometer.service.BluetoothLeService;

import com.prilavik.w03.R;
import java.util.Random;

public class AdvancedActivity extends Activity {

	private boolean is24H, isShowBattery, isShowDate;

	/* Values about SLEEP */
	private static int sleep_bedTimeH;
	private static int sleep_bedTimeM;
	private static int sleep_awakeTimeH;
	private static int sleep_awakeTimeM;

	/* Values about sedentary time */
	private boolean isInactivitySwON;
	private int inactivity_start;
	private int inactivity_end;
	private int inactivity_interval;
	private String inactivity_weeks;

	private ImageView iv_time_format_12, iv_time_format_24;

	private ImageView iv_date_format_date, iv_date_format_dateBat,
			iv_date_format_dateWeek, iv_date_format_dateWeekBat;

	private ToggleButton togglebutton_time1, togglebutton_time2,
			togglebutton_time3, togglebutton_time4, togglebutton_time5,
			togglebutton_time6, togglebutton_time7;
	private int ringValue, ringMode;
	private boolean Needresponse;

	private String deviceType, mDeviceAddress, unit;

	private BluetoothLeService mBluetoothLeService;
	private int orderType;
	private int retValue;
	private Boolean isSynTimeFormatSuccess, isSynPushData, IsSyning;
	private ProgressDialog mProgressDialog;
	private int Randomcode;
	private Random rand;

	private Handler mhander;
	private boolean isNeedConnect, isAlreadyReturn, needSynUnit;

	/* Values about push */
	private int synPushType;

	private int firmWareMainVersion;
	private int firmWareSubVersion;
	private boolean isNeedGetVersion;
	private boolean isSynAutoSleepSW;
	private int showdateType;

	private CheckBox auto_track_btn;
	private CheckBox cbx_inactivitysw;

	private int trackFrequency;

	private int timeform[];

	Runnable SetInactivityTimeRunnable;
	Runnable SetHeartRateSwRunnable;

	/**
	 * Static, so the value is shared by every instance of this activity. The sleep times above are
	 * static as well.
	 */
	private static int brinessValue = 0;

	private void sendOrderToDevice(int order) {
		if (mBluetoothLeService != null) {
			byte orderToPedometer[] = null;
			// This local shadows the field of the same name. Cases 16-18 test the stored pref, not
			// the field.
			String unit = (String) ConfigHelper.getSharePref(
					this, "setting", "heightunit", 1);
			Log.d("AdvancedActivity", "unit,needsys:" + unit + ","
					+ needSynUnit);
			switch (order) {
			case 0:
				orderToPedometer = new byte[] { (byte) 0x6E, (byte) 0x01,
						(byte) 0b10, (byte) 0b11, (byte) 0x8f };
				break;
			case 1:// 同步当前时间
				orderToPedometer = SynTimeToZefit();
				break;
			case 2:// 同步时间模式，千米或者英里，日期格式，电池格式（ 同步显示格式命令 ）：
				orderToPedometer = getTimeorderBytes(this,
						is24H, isShowDate, isShowBattery, showdateType);
				break;
			case 4:// 推送

				if (synPushType == 1) {
					orderToPedometer = new byte[] { (byte) 0x6E, (byte) 0x01,
							(byte) 0xB0, (byte) 0x09, (byte) 0x8f };
				} else {
					orderToPedometer = new byte[] { (byte) 0x6E, (byte) 0x01,
							(byte) 0xB0, (byte) 0x00, (byte) 0x8f };
				}
				break;
			case 5:
				orderToPedometer = new byte[] { (byte) 0x6E, (byte) 0x01,
						(byte) 0xb1, (byte) 0x02, (byte) 0x8f };
				break;
			case 6:// 通知未接电话
				orderToPedometer = new byte[] { (byte) 0x6E, (byte) 0x01,
						(byte) 0xb2, (byte) 0x31, (byte) 0x33, (byte) 0x38,
						(byte) 0x30, (byte) 0x30, (byte) 0x31, (byte) 0x33,
						(byte) 0x38, (byte) 0x30, (byte) 0x30, (byte) 0x30,
						(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
						(byte) 0x8f };
				break;
			case 8:// 同步背光亮度命令：
				// Brightness is persisted before the frame is sent, so it is saved even if the
				// device never acknowledges it.
				ConfigHelper.setSharePref(this, "setting",
						"BRIGHTNESS_KEY", brinessValue);
				orderToPedometer = new byte[] { (byte) 0x6E, (byte) 0x01,
						(byte) 0x33, (byte) brinessValue, (byte) 0x8f };
				break;
			case 9:// 同步自动睡眠
				boolean is_sleepON = (Boolean) ConfigHelper.getSharePref(this,
						"setting", "AUTOSLEEP_KEY", 4);
				if (is_sleepON) {
					// BASIC and TIME use command 0x36 and other devices use 0x20. parseBytesArray
					// accepts replies for both.
					if (deviceType.equals("BASIC")
							|| deviceType.equals("TIME")) {
						orderToPedometer = new byte[] { (byte) 0x6E,
								(byte) 0x01, (byte) 0x36,
								(byte) sleep_bedTimeH, (byte) sleep_bedTimeM,
								(byte) sleep_awakeTimeH,
								(byte) sleep_awakeTimeM, (byte) 0x8f };
					} else {
						orderToPedometer = new byte[] { (byte) 0x6E,
								(byte) 0x01, (byte) 0x20,
								(byte) sleep_bedTimeH, (byte) sleep_bedTimeM,
								(byte) sleep_awakeTimeH,
								(byte) sleep_awakeTimeM, (byte) 0x8f };
					}
				} else {
					if (deviceType.equals("BASIC")
							|| deviceType.equals("TIME")) {
						orderToPedometer = new byte[] { (byte) 0x6E,
								(byte) 0x01, (byte) 0x36, (byte) 0,
								(byte) 0, (byte) 0, (byte) 0, (byte) 0x8f };
					} else {
						orderToPedometer = new byte[] { (byte) 0x6E,
								(byte) 0x01, (byte) 0x20, (byte) 0,
								(byte) 0, (byte) 0, (byte) 0, (byte) 0x8f };
					}
				}
				break;
			case 10:// 同步久坐模式

				// Bit 7 is the on/off switch and bits 0-6 follow toggles 1-7. With the switch on
				// and toggles 1 and 3 checked, v1 = 0b1000_0101 = 133. The cast to byte keeps the
				// same bits. inactivity_weeks holds one character per toggle in the same order,
				// e.g. "1010000".
				int v1 = 0;
				isInactivitySwON = cbx_inactivitysw.isChecked();
				StringBuilder sb = new StringBuilder();
				if (isInactivitySwON) {
					v1 |= 0b1000_0000;
				}
				if (togglebutton_time1.isChecked()) {
					v1 |= 0b1;
					sb.append('1');
				} else {
					sb.append('0');
				}
				if (togglebutton_time2.isChecked()) {
					sb.append('1');
					v1 |= 0b10;
				} else {
					sb.append('0');
				}
				if (togglebutton_time3.isChecked()) {
					sb.append('1');
					v1 |= 0b100;
				} else {
					sb.append('0');
				}
				if (togglebutton_time4.isChecked()) {
					sb.append('1');
					v1 |= 0b1000;
				} else {
					sb.append('0');
				}
				if (togglebutton_time5.isChecked()) {
					sb.append('1');
					v1 |= 0b10000;
				} else {
					sb.append('0');
				}
				if (togglebutton_time6.isChecked()) {
					sb.append('1');
					v1 |= 0b100000;
				} else {
					sb.append('0');
				}
				if (togglebutton_time7.isChecked()) {
					sb.append('1');
					v1 |= 0b1000000;
				} else {
					sb.append('0');
				}
				inactivity_weeks = sb.toString();
				Log.d("AdvancedActivity", "inactivity v1 :" + v1);
				// Start and end are minutes since midnight, split into hour and minute bytes. For
				// example, 570 becomes 9 and 30.
				orderToPedometer = new byte[] { 0x6E, 0x01, 0x22, 0x01,
						(byte) v1, (byte) inactivity_interval,
						(byte) (inactivity_start / 60),
						(byte) (inactivity_start % 60),
						(byte) (inactivity_end / 60),
						(byte) (inactivity_end % 60), 100, 00, (byte) 0x8F };
				break;
			case 14:// 震动类型
				ConfigHelper.setSharePref(this, "setting",
						"RINGMODE_KEY", ringMode);
				orderToPedometer = new byte[] { 0x6E, 0x01, 0x32,
						(byte) ringMode, (byte) 0x8F };
				break;
			case 15:// 铃声音量模式
				ConfigHelper.setSharePref(this, "setting",
						"VOLUE_KEY", ringValue);
				orderToPedometer = new byte[] { 0x6E, 0x01, 0x2E,
						(byte) ringValue, (byte) 0x8F };
				break;
			case 16:
				timeform[0] = (Integer) ConfigHelper.getSharePref(
						this, "setting",
						"TIME_FORMAT", 2);
				if (unit.equals("0")) {
					// The stored TIME_FORMAT is raised by 2 when the unit pref is "0".
					timeform[0] = timeform[0] + 2;
				}
				orderToPedometer = new byte[] { 0x6E, 0x01, 0x34,
						(byte) timeform[0], (byte) 0x8F };
				break;
			case 17:
				if (unit.equals("0")) {
					// Adds 1 to whatever timeform[0] already holds, so the result depends on what
					// was last written there.
					timeform[0] = timeform[0] + 1;
				}
				orderToPedometer = new byte[] { 0x6E, 0x01, 0x34,
						(byte) timeform[0], (byte) 0x8F };
				break;
			case 18:
				timeform[1] = 1;
				if (unit.equals("0")) {
					timeform[2] = 1;
				} else {
					timeform[2] = 0;
				}
				orderToPedometer = new byte[] { 0x6E, 0x01, 0x23,
						(byte) timeform[0], (byte) timeform[1],
						(byte) timeform[2], (byte) 0x8F };
				break;
			case 19:
				orderToPedometer = new byte[] { 0x6E, 0x01, 0x34, (byte) 0xFF,
						(byte) 0x8F };
				break;
			case 20:
				orderToPedometer = new byte[] { 0x6E, 0x01, 0x24, (byte) 0x01,
						(byte) 0x8F };
				break;
			case 21:
				// An unchecked box sends frequency 0.
				if (auto_track_btn.isChecked()) {
					orderToPedometer = new byte[] { 0x6E, 0x01, 0x44,
							(byte) trackFrequency, (byte) 0x8F };

				} else {
					orderToPedometer = new byte[] { 0x6E, 0x01, 0x44, (byte) 0,
							(byte) 0x8F };
				}

				break;
			case 22:
				orderToPedometer = new byte[] {};
				break;
			}
			// This block overrides whatever frame the switch built. While a firmware version read
			// is pending, the bytes sent are the order 0 frame, whatever `order` was. The version
			// reply handler clears the flag and then sends order 2.
			if (isNeedGetVersion) {// 需要先获取固件版本号 适用于用户升级固件时会先获取手环信息
				orderToPedometer = new byte[] { (byte) 0x6E, (byte) 0x01,
						(byte) 0b10, (byte) 0b11, (byte) 0x8f };
			}

			mBluetoothLeService.sendDataToPedometer(orderToPedometer);
			Log.d("AdvancedActivity", "sendOrderToDevice: bytes="
					+ NumberUtils.bytes2HexString(orderToPedometer));
		}
	}

	/**
	 * 获取时间命令
	 * 
	 * @param isKm
	 *            true-千米 false-英里
	 * @param dateType
	 *            日期类型
	 */
	public static byte[] getTimeorderBytesWithUnit(Context context, boolean is24H,
			boolean isShowDate, boolean isShowBattery, int dateType, boolean isKm) {

		// Same bit layout as getTimeorderBytes, but the unit comes from the caller and the command
		// byte is always 0x1A.
		byte atime = 0;
		if (!is24H)
			atime |= 1;
		if (!isKm) {
			atime |= 2;
		}
		if (isShowDate) {
			atime |= 4;
		}
		if (isShowBattery) {
			atime |= 32;
		}

		switch (dateType) {
		case 1:
			atime |= 8;
			break;
		case 2:
			atime |= 16;
			break;
		}
		byte[] time = new byte[] { 0x6E, 0x01, 0x1A, atime,
				(byte) 0x8F };
		return time;
	}

	public static byte[] getTimeorderBytes(Context context, boolean is24H,
			boolean isShowDate, boolean isShowBattery, int dateType) {
		// Km is the default when the pref is null or empty. Only the exact string "0" selects
		// miles.
		boolean isKm = true;
		String temp = (String) ConfigHelper.getSharePref(context, "setting",
				"heightunit", 1);
		if (temp != null && temp.length() > 0) {
			if ("0".equals(temp)) {
				isKm = false;
			} else {
				isKm = true;
			}
		}
		// Flag layout: bit 0 = 12-hour, bit 1 = miles, bit 2 = show date, bit 3 or 4 = dateType 1
		// or 2, bit 5 = battery. Other dateType values add no bit. For example, 12-hour, km, date
		// shown, battery and dateType 2 give 1|4|16|32 = 53.
		byte atime = 0;
		if (!is24H)
			atime |= 1;
		if (!isKm) {
			atime |= 2;
		}
		if (isShowDate) {
			atime |= 4;
		}
		if (isShowBattery) {
			atime |= 32;
		}

		switch (dateType) {
		case 1:
			atime |= 8;
			break;
		case 2:
			atime |= 16;
			break;
		}
		byte[] time;
		// BASIC and TIME devices get command 0x34 and all others get 0x1A. selectDeviceName must
		// be non-null here.
		if (PublicData.selectDeviceName.equals("BASIC")
				|| PublicData.selectDeviceName.equals("TIME")) {
			time = new byte[] { 0x6E, 0x01, 0x34, atime, (byte) 0x8F };
		} else {
			time = new byte[] { 0x6E, 0x01, 0x1A, atime, (byte) 0x8F };
		}
		return time;
	}

	private void parseBytesArray(byte[] mBytesArray) {
		Log.i("AdvancedActivity", "==>>parseBytesArray: "
				+ NumberUtils.bytes2HexString(mBytesArray));

		// Replies are routed by length and by the byte at index 2. A 6-byte frame with 0x01 is an
		// acknowledgement: byte 3 names the command and byte 4 is the status, where 0 is treated
		// as success. A 6-byte frame with 0x06 carries the firmware version. 8-byte and 7-byte
		// frames with 0x18 carry time format data.
		if (mBytesArray.length == 6 && mBytesArray[0] == 0x6e
				&& mBytesArray[2] == 0x01) {
			// The first 0x0E acknowledgement resends the current order once. retValue then stays
			// 1, so later 0x0E replies with status 0 switch to order 2 instead.
			if (retValue == 0 && mBytesArray[3] == 0x0e) {
				retValue = 1;
				sendOrderToDevice(orderType);
			} else if (mBytesArray[4] == 0 && mBytesArray[3] == 0x0E) {
				orderType = 2;
				sendOrderToDevice(orderType);
			} else if (mBytesArray[3] == 0x35) {
				if (mBytesArray[4] == 0) {
					mhander.sendEmptyMessage(4641);
				} else {
					mhander.sendEmptyMessage(4642);
				}
			} else if (mBytesArray[3] == 0x36 || mBytesArray[3] == 0x20) {
				if (mBytesArray[4] == 0) {
					Log.d("AdvancedActivity", "isSynAutoSleepSw:"
							+ isSynAutoSleepSW);
					mhander.sendEmptyMessage(4658);
				} else {
					// A failure is reported as 4659 only after setAutoSleepToDevice has started
					// the sync. Otherwise it is reported as the generic 4642.
					if (isSynAutoSleepSW) {
						mhander.sendEmptyMessage(4659);
					} else {
						mhander.sendEmptyMessage(4642);
					}

				}
			} else if (mBytesArray[3] == 0x37) {
				if (mBytesArray[4] == 0) {
					mhander.sendEmptyMessage(4648);
				} else {
					mhander.sendEmptyMessage(4642);
				}
			} else if (mBytesArray[3] == 0x1A) {
				if (mBytesArray[4] == 0) {
					mhander.sendEmptyMessage(4641);
				} else {
					mhander.sendEmptyMessage(4642);
				}
			} else if (mBytesArray[3] == 0x22) {
				if (mBytesArray[4] == 0) {
					new Thread(SetInactivityTimeRunnable).start();
				} else {
					mhander.sendEmptyMessage(4662);
				}
			} else if (mBytesArray[3] == 0x44) {
				// On success the checkbox state is persisted. On failure the opposite value is
				// persisted and the checkbox is flipped to match it, so the pref and the checkbox
				// end up equal.
				if (mBytesArray[4] == 0) {
					// 设置成功
					ConfigHelper.setSharePref(this,
							"setting",
							"HEART_RATE_AUTO_TRACKSW_ITEM_KEY",
							auto_track_btn.isChecked());
					new Thread(SetHeartRateSwRunnable).start();
					closeProgressDiag();
					DialogUtilNew.displayConfirm(this,
							getString(R.string.success),
							getString(R.string.ok), true, null);
				} else {
					ConfigHelper.setSharePref(this,
							"setting",
							"HEART_RATE_AUTO_TRACKSW_ITEM_KEY",
							!auto_track_btn.isChecked());
					auto_track_btn.setChecked(!auto_track_btn.isChecked());
					DialogUtilNew.displayConfirm(this,
							getString(R.string.setting_failed),
							getString(R.string.ok), true, null);
				}
			}
		} else if (mBytesArray.length == 6 && mBytesArray[0] == 0x6E
				&& mBytesArray[2] == 0x06 && mBytesArray[5] == (byte) 0x8F) {// （ 获取固件版本号命令 ）：
			// These are signed Java bytes, so a version byte above 127 is read as negative.
			firmWareMainVersion = mBytesArray[3];
			firmWareSubVersion = mBytesArray[4];

			ConfigHelper.setSharePref(this, "setting",
					"CURRENT_VER_MAJOR_ITEM",
					(int) mBytesArray[3]);
			ConfigHelper.setSharePref(this, "setting",
					"CURRENT_VER_MINOR_ITEM",
					(int) mBytesArray[4]);
			// The flag must be cleared before the call below. Otherwise the override in
			// sendOrderToDevice would send the version request again instead of the time format.
			isNeedGetVersion = false;
			Log.d("AdvancedActivity", "FireVersion is " + firmWareMainVersion
					+ ":" + firmWareSubVersion);
			// After the version is stored, order 2 (time format) is always sent next, whatever
			// order was pending before.
			orderType = 2;
			if (firmWareMainVersion < 2 && firmWareSubVersion < 16
					&& orderType > 3) {
			}
			sendOrderToDevice(orderType);
		} else if (mBytesArray.length == 8 && mBytesArray[0] == 0x6E
				&& mBytesArray[2] == 0x18 && mBytesArray[7] == (byte) 0x8F) {

			if (deviceType.equals("BASIC")) {
				// The values 1 and 3 both have bit 0 set, the bit getTimeorderBytes uses for
				// 12-hour.
				if (mBytesArray[3] == 1 || mBytesArray[3] == 3) {
					// 显示12小时
					iv_time_format_12.setVisibility(View.VISIBLE);
					iv_time_format_24.setVisibility(View.GONE);
				} else {
					// 显示24小时
					iv_time_format_12.setVisibility(View.GONE);
					iv_time_format_24.setVisibility(View.VISIBLE);
				}
			} else if (deviceType.equals("TIME")) {
				// Values are paired, so bit 0 does not change the chosen view. Values outside 0-7
				// leave all four views as they were.
				if (mBytesArray[3] == 0 || mBytesArray[3] == 1) {
					// 显示月-日
					iv_date_format_date.setVisibility(View.VISIBLE);
					iv_date_format_dateBat.setVisibility(View.GONE);
					iv_date_format_dateWeek.setVisibility(View.GONE);
					iv_date_format_dateWeekBat.setVisibility(View.GONE);

				} else if (mBytesArray[3] == 2 || mBytesArray[3] == 3) {
					// 显示月-日-电量
					iv_date_format_date.setVisibility(View.GONE);
					iv_date_format_dateBat.setVisibility(View.VISIBLE);
					iv_date_format_dateWeek.setVisibility(View.GONE);
					iv_date_format_dateWeekBat.setVisibility(View.GONE);
				} else if (mBytesArray[3] == 4 || mBytesArray[3] == 5) {
					// 显示月-日-星期
					iv_date_format_date.setVisibility(View.GONE);
					iv_date_format_dateBat.setVisibility(View.GONE);
					iv_date_format_dateWeek.setVisibility(View.VISIBLE);
					iv_date_format_dateWeekBat.setVisibility(View.GONE);
				} else if (mBytesArray[3] == 6 || mBytesArray[3] == 7) {
					// 显示月-日-星期-电量
					iv_date_format_date.setVisibility(View.GONE);
					iv_date_format_dateBat.setVisibility(View.GONE);
					iv_date_format_dateWeek.setVisibility(View.GONE);
					iv_date_format_dateWeekBat.setVisibility(View.VISIBLE);

				}
			}
		} else if (mBytesArray.length == 7 && mBytesArray[0] == 0x6E
				&& mBytesArray[2] == 0x18 && mBytesArray[6] == (byte) 0x8F) {// （ 获取时间格式回复命令 ）：
			ConfigHelper.setSharePref(this, "setting",
					"DATE_FORMAT", (int) mBytesArray[3]);
			ConfigHelper.setSharePref(this, "setting",
					"TIME_FORMAT", (int) mBytesArray[4]);
			// The switch has only a default branch, so every value of byte 5 refreshes the format
			// display.
			switch (mBytesArray[5]) {
			default:
				initTimeFormat();
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d("AdvancedActivity", "ONActivityReslutrequestcode:" + requestCode);
		switch (requestCode) {
		case 1111:
			// For request 1111, a cancel only shows a toast and skips the superclass call.
			if (resultCode == RESULT_CANCELED) {
				Toast.makeText(AdvancedActivity.this,
						R.string.open_bluetooth_device, Toast.LENGTH_SHORT)
						.show();
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void closeProgressDiag() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	private void showProressDiag() {
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, null,
					getString(R.string.loading), true, true);
		} else {
			mProgressDialog.show();
		}
		// The dialog is created cancelable, so the back key can still close it. Touches outside it
		// do not.
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	private void setAutoSleepToDevice(boolean isEnable) {
		isSynAutoSleepSW = true;
		Log.d("AdvancedActivity", "is synAutoSleepSw :" + isSynAutoSleepSW);
		Log.d("AdvancedActivity", "now begin Syn autosleep parameter.");
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, null,
					getString(R.string.syndata), true, true);
		} else {
			mProgressDialog.show();
		}
		mProgressDialog.setCanceledOnTouchOutside(false);
		if (mBluetoothLeService != null) {
			isNeedGetVersion = false;
			isSynTimeFormatSuccess = true;
			orderType = 9;// 同步自动睡眠
			isNeedConnect = true;
			Needresponse = true;
			isAlreadyReturn = false;
			mDeviceAddress = (String) ConfigHelper.getSharePref(this,
					"setting", "MAC_KEY", 1);
			BluetoothLeService.NeedSynTime = false;
			mBluetoothLeService.connect(mDeviceAddress, this, true);
			IsSyning = true;
			// Each sync gets a new token, which is copied into the timeout message's arg1. Each
			// timeout therefore carries the token that was current when its sync began. Without a
			// bound service the previous token is reused.
			Randomcode = rand.nextInt(10000);
		}

		Message msg = Message.obtain();
		msg.arg1 = Randomcode;
		msg.what = 4657;
		// The 15-second timeout is posted even when no service is bound.
		mhander.sendMessageDelayed(msg, 15000);
	}

	/**
	 * 同步时间格式
	 */
	private void Syn_TimeFormatToDevice(int TimeType) {
		Log.d("AdvancedActivity", "now begin Syn_time");
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, null,
					getString(R.string.syndata), true, true);
		} else {
			mProgressDialog.show();
		}
		mProgressDialog.setCanceledOnTouchOutside(false);
		if (mBluetoothLeService != null) {
			isNeedGetVersion = false;
			isSynTimeFormatSuccess = true;
			orderType = 2;// 同步时间格式
			isNeedConnect = true;
			isAlreadyReturn = false;
			mDeviceAddress = (String) ConfigHelper.getSharePref(this,
					"setting", "MAC_KEY", 1);
			BluetoothLeService.NeedSynTime = false;
			mBluetoothLeService.connect(mDeviceAddress, this, true);
			IsSyning = true;
			Randomcode = rand.nextInt(10000);

		}
		Message msg = Message.obtain();
		msg.arg1 = Randomcode;
		msg.what = 4643;
		mhander.sendMessageDelayed(msg, 15000);
	}

	/**
	 * 同步久坐提醒
	 */
	private void Syn_InactivityToDevice() {
		// At least one day must be selected. Otherwise a toast is shown, no dialog opens and
		// nothing is sent.
		if (!togglebutton_time1.isChecked() && !togglebutton_time2.isChecked()
				&& !togglebutton_time3.isChecked()
				&& !togglebutton_time4.isChecked()
				&& !togglebutton_time5.isChecked()
				&& !togglebutton_time6.isChecked()
				&& !togglebutton_time7.isChecked()) {
			Toast.makeText(this, R.string.select_day_no, Toast.LENGTH_SHORT)
					.show();
		} else {
			if (mProgressDialog == null) {
				mProgressDialog = ProgressDialog.show(this, null,
						getString(R.string.syndata), true, true);
			} else {
				mProgressDialog.show();
			}
			mProgressDialog.setCanceledOnTouchOutside(false);
			if (mBluetoothLeService != null) {
				isNeedGetVersion = false;
				isSynTimeFormatSuccess = true;
				orderType = 10;// 久坐提醒
				isNeedConnect = true;
				Needresponse = true;
				isAlreadyReturn = false;
				mDeviceAddress = (String) ConfigHelper.getSharePref(this,
						"setting", "MAC_KEY", 1);
				BluetoothLeService.NeedSynTime = false;
				mBluetoothLeService.connect(mDeviceAddress, this, true);
				IsSyning = true;
				Randomcode = rand.nextInt(10000);
			}
			Message msg = Message.obtain();
			msg.arg1 = Randomcode;
			msg.what = 4661;
			mhander.sendMessageDelayed(msg, 15000);
		}
	}

	/**
	 * 同步Push
	 */
	private void syn_pushtoDevice() {
		Log.d("AdvancedActivity", "now begin syn push");
		// Only the push sync checks IsSyning. The other sync methods start regardless of it.
		if (IsSyning) {
			Log.d("AdvancedActivity", "--already Syning..");
		} else {

			if (mProgressDialog == null) {
				mProgressDialog = ProgressDialog.show(this, null,
						getString(R.string.syndata), true, true);
			} else {
				mProgressDialog.show();
			}
			mProgressDialog.setCanceledOnTouchOutside(false);
			if (mBluetoothLeService != null) {
				orderType = 4;
				isSynPushData = true;
				// Unlike the other syncs, a push leaves isSynTimeFormatSuccess false.
				isSynTimeFormatSuccess = false;
				isNeedConnect = true;// 连接标志位置true
				isAlreadyReturn = false;
				mDeviceAddress = (String) ConfigHelper.getSharePref(this,
						"setting", "MAC_KEY", 1);
				BluetoothLeService.NeedSynTime = false;
				mBluetoothLeService.connect(mDeviceAddress, this, true);
				IsSyning = true;
				Randomcode = rand.nextInt(10000);
			}

			// 15秒后还是没有回应，就当连接失败
			Message msg = Message.obtain();
			msg.arg1 = Randomcode;
			msg.what = 4646;
			mhander.sendMessageDelayed(msg, 15000);
		}
	}
}
