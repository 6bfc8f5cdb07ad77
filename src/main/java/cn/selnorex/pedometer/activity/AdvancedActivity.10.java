package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import apps.utils.ConfigHelper;
import apps.utils.PublicData;

import com.prilavik.w03.R;

public class AdvancedActivity extends Activity {
	private ImageButton btn_left1;
	private ImageButton btn_left2;
	private String deviceType;
	private ImageView iv_display_format_clock;
	private ImageView iv_display_format_num;
	private ImageView iv_display_format_timeDateWeek;
	private ImageView iv_display_format_timeWeek;
	private ScrollView sv_advanced;
	private ScrollView sv_date_format;
	private ScrollView sv_dateformat;
	private ScrollView sv_display_format;
	private ScrollView sv_lengthunits;
	private ScrollView sv_scrollpushView;
	private ScrollView sv_time_format;
	private ScrollView sv_weightunits;
	private boolean isSetPush;

	/*
	 * Switches the advanced settings screen to the date format or time format
	 * page and updates the visible views to match.
	 */
	class ClickListener implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			// Clicks from any other view id are ignored.
			switch(v.getId()) {
			case R.id.tv_date_format: {
				dateFormatClick();
				break;
			}
			case R.id.tv_time_format: {
				timeFormatClick();
				break;
				}
			}			
		}
		
		private void dateFormatClick() {
			// With no stored value this defaults to 2, so the numeric image shows; values other
			// than 0 to 2 leave all four images as they were.
			int date_format = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "DATE_FORMAT", 2);
			Log.i("AdvancedActivity", "==>>date_format: " + date_format);
			switch (date_format) {
			case 0: {
				iv_display_format_timeWeek.setVisibility(View.VISIBLE);
				iv_display_format_clock.setVisibility(View.GONE);
				iv_display_format_num.setVisibility(View.GONE);
				iv_display_format_timeDateWeek.setVisibility(View.GONE);
				break;
			}
			case 1: {
				iv_display_format_timeWeek.setVisibility(View.GONE);
				iv_display_format_clock.setVisibility(View.VISIBLE);
				iv_display_format_num.setVisibility(View.GONE);
				iv_display_format_timeDateWeek.setVisibility(View.GONE);
				break;
			}
			case 2: {
				iv_display_format_timeWeek.setVisibility(View.GONE);
				iv_display_format_clock.setVisibility(View.GONE);
				iv_display_format_num.setVisibility(View.VISIBLE);
				iv_display_format_timeDateWeek.setVisibility(View.GONE);
				break;
			}
			}
			// Only one settings page is visible at a time: the advanced page is hidden and the
			// display format page shown, with btn_left2 replacing btn_left1.
			setTitleName("Date Format");
			btn_left1.setVisibility(View.GONE);
			btn_left2.setVisibility(View.VISIBLE);
			sv_advanced.setVisibility(View.GONE);
			sv_display_format.setVisibility(View.VISIBLE);
			sv_lengthunits.setVisibility(View.GONE);
			sv_weightunits.setVisibility(View.GONE);
			sv_scrollpushView.setVisibility(View.GONE);
			sv_dateformat.setVisibility(View.GONE);
		}
		
		private void timeFormatClick() {
			if (deviceType.equals("skmei")) {
			}
			// isSetPush is cleared whenever the time format page is opened.
			isSetPush = false;
			setTitleName(getString(R.string.timeformat));
			btn_left1.setVisibility(View.GONE);
			btn_left2.setVisibility(View.VISIBLE);
			sv_advanced.setVisibility(View.GONE);
			// The page shown depends on the selected device name; for any other name no format
			// page is made visible here.
			if (PublicData.selectDeviceName.equals("TIME")) {
				sv_date_format.setVisibility(View.VISIBLE);
			} else if (PublicData.selectDeviceName.equals("BASIC") || PublicData.selectDeviceName.equals("skmei")) {
				sv_time_format.setVisibility(View.VISIBLE);
			} else if(PublicData.selectDeviceName.equals("skmei")) {
				sv_display_format.setVisibility(View.VISIBLE);
			}
			sv_lengthunits.setVisibility(View.GONE);
			sv_weightunits.setVisibility(View.GONE);
			sv_scrollpushView.setVisibility(View.GONE);
			sv_dateformat.setVisibility(View.GONE);
			initTimeFormat();
		}
		
	}
	
}
