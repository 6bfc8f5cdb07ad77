/*
 * Shows the help screen as a Fragment: a header with the clock and battery level, the device's
 * hardware version, the app version and a device number read from saved settings, plus three rows
 * that open a FAQ page, a terms page or an email draft to support. The layout is inflated once and
 * kept in rootView, so the view lookups and listeners are set up only on the first onCreateView. A
 * battery receiver is registered while the fragment is resumed and refreshes the header each time
 * the system reports a battery change.
 */
package cn.selnorex.pedometer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;

import com.prilavik.w03.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HelpActivity extends Fragment {
	private static final String TAG = "HelpActivity";
	private RelativeLayout rl_question, rl_service;
	private RelativeLayout layout_contact_support;

	private WebView webview;
	private Intent mIntent;
	private Bundle bundle;
	private String[] titles;
	private ViewPager viewPager;
	private TextView top_title_time, top_title_battery;
	private TextView tv_hwver;
	private List<ImageView> imageViews;// 滑动的图片集合
	private List<View> dots; // 图片标题正文的那些点
	private TextView tv_SN;

	private int currentItem = 0; // 当前图片的索引号

	private TextView tv_title;

	private View rootView; // 缓存Fragment view

	private int[] imageResId;

	/**
	 * Fills the header from battery broadcasts, so the time text is refreshed only when one
	 * arrives, not on a timer. The percentage uses integer division: level 37 with scale 50 gives
	 * 37 * 100 / 50 = 74, and level 1 of 3 gives 33.
	 */
	private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				int percent = level * 100 / scale;
				Log.d(TAG, "===电量：" + percent + "%");
				top_title_battery.setText(percent + "%");
				SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
				String date = sDateFormat.format(new Date());
				top_title_time.setText(date);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The battery-changed broadcast is sticky, so registering here delivers the current state
		// at once and the header is filled as soon as the fragment resumes.
		getActivity().registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so each resume and pause registers and
		// unregisters the receiver exactly once.
		getActivity().unregisterReceiver(mBatteryInfoReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Because the view is reused, the versions and device number set in initView are read once
		// per fragment instance and are not refreshed on later calls.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.help_view2, container, false);
			initView();
			setListeners();
		}
		return rootView;

	}

	private void initView() {

		TextView tv_top_title = (TextView) rootView.findViewById(R.id.title);
		tv_top_title.setText(R.string.help1);

		top_title_time = (TextView) rootView.findViewById(R.id.top_title_time);
		top_title_battery = (TextView) rootView
				.findViewById(R.id.top_title_battery);

		tv_SN = (TextView) rootView.findViewById(R.id.tv_Deivice_SN);

		rl_question = (RelativeLayout) rootView
				.findViewById(R.id.layout_frequently_asked_questions);

		rl_service = (RelativeLayout) rootView
				.findViewById(R.id.layout_terms_service);
		layout_contact_support = (RelativeLayout) rootView
				.findViewById(R.id.layout_contact_support);

		tv_hwver = (TextView) rootView.findViewById(R.id.tv_help_hwver);

		// Both parts come from the "setting" preferences as ints. The text is shown only if either
		// part is positive, with the minor part padded to two digits, so major 1 and minor 5 read
		// "1.05", while 0 and 0 leave the field empty.
		int majorVer = (Integer) ConfigHelper.getSharePref(getActivity(),
				"setting", "CURRENT_VER_MAJOR_ITEM", ConfigHelper.DATA_INT);
		int minorVer = (Integer) ConfigHelper.getSharePref(getActivity(),
				"setting", "CURRENT_VER_MINOR_ITEM", ConfigHelper.DATA_INT);
		if (majorVer > 0 || minorVer > 0) {
			tv_hwver.setText(String.valueOf(majorVer) + "."
					+ String.format("%02d", minorVer));
		} else {
			tv_hwver.setText("");
		}

		TextView textview_app_ver = (TextView) rootView
				.findViewById(R.id.zefit_version_title);
		// Fallback shown if the package lookup throws.
		String mAppVersion = "1.0";
		try {
			mAppVersion = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0).versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		textview_app_ver.setText(getResources().getString(R.string.zefit_version)
				+ mAppVersion);

		// The bound id is shown after the prefix only when it has exactly 20 characters; any other
		// length shows the prefix alone.
		String Sn = (String) ConfigHelper.getSharePref(getActivity(), "setting",
				PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);
		if (Sn.length() == 20) {
			tv_SN.setText("D/N:" + Sn);
		} else {
			tv_SN.setText("D/N:");
		}

	}

	/**
	 * Each row gets its own ClickListener; the listener keeps no state and branches on the clicked
	 * view's id.
	 */
	public void setListeners() {
		rl_question.setOnClickListener(new ClickListener());
		rl_service.setOnClickListener(new ClickListener());
		layout_contact_support.setOnClickListener(new ClickListener());
	}

	// 点击按钮返回到主界面
	public void btn_return_clicked(View view) {
		// Opens MainActivity with a "dateType" extra of "settings_item_key", then finishes the
		// host activity; the transition call comes after finish so the slide animation applies to
		// this exit.
		Intent mIntent = new Intent(getActivity(), MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("dateType", "settings_item_key");
		mIntent.putExtras(bundle);
		getActivity().startActivity(mIntent);
		getActivity().finish();
		getActivity().overridePendingTransition(R.anim.slide_left_in,
				R.anim.slide_right_out);
	}

	class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layout_frequently_asked_questions:// 帮助－〉常见问题
				// The FAQ address comes from a string resource, so it can differ per locale.
				String url = getString(R.string.qa_website);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				break;

			case R.id.layout_terms_service:// 条款和条件
				// Unlike the FAQ, the terms page address is fixed in code and is the same for
				// every locale.
				String url2 = "http://www.vendor.example/credits-legal-mentions";
				Log.d(TAG, "请求地址：" + url2);
				Intent i2 = new Intent(Intent.ACTION_VIEW);
				i2.setData(Uri.parse(url2));
				startActivity(i2);
				break;
			case R.id.layout_contact_support:
				// The support address is picked by language: a language code ending in "ja"
				// switches to a second address, otherwise the default stays. The draft goes to
				// that address through a mailto URI, copies it again in CC, and has a fixed
				// subject and an empty body.
				String sEmail = "support@vendor.example";
				Locale locale = getResources().getConfiguration().locale;
				String language = locale.getLanguage();
				Log.e(TAG, "language======="+language);
				if(language.endsWith("ja")){
					sEmail = "support_japan@vendor.example";
				}
				Log.d(TAG, "sEmail======="+sEmail);
				String[] email = { sEmail };

				Uri uri = Uri.parse("mailto:" + sEmail);

				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				intent.putExtra(Intent.EXTRA_CC, email);
				intent.putExtra(Intent.EXTRA_SUBJECT,
						"[ZeCircle Android APP] Help request");
				intent.putExtra(Intent.EXTRA_TEXT, "");
				startActivity(intent);
				break;

			}
		}

	}

	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageResId.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		/**
		 * 在这里实现滑动的图片　这个方法类似于 BaseAdapter 中的 getView 方法。
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageViews.get(position));
			return imageViews.get(position);
		}

		/**
		 * 在这里实现销毁
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	/**
	 * 监听图片滑动事件
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		private int oldPosition = 0;

		/**
		 * This method will be invoked when a new page becomes selected. position:
		 * Position index of the new selected page.
		 */
		@Override
		public void onPageSelected(int position) {

			currentItem = position;
			tv_title.setText(titles[position]);
			dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			oldPosition = position;
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	}

}
