/*
 * Builds a bottom popup for choosing a sleep time from three wheels: day (yesterday or today),
 * hour and minute. The caller supplies the starting positions, one scroll listener and one click
 * listener. The scroll listener is shared by all three wheels, and the click listener by the Save
 * and Cancel buttons. The setters below move a wheel after the popup has been built.
 */
package cn.selnorex.pedometer.UI;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.prilavik.w03.R;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class SleepTimeWheelPopupWindow extends PopupWindow {//睡眠时间
	private View mMenuView;
	private WheelView wheel_day;
	private WheelView wheel_hour;
	private WheelView wheel_minute;
	private Button btn_save = null;
	private Button btn_Cancel = null;
	/**
	 * Each current*Item argument is a wheel index, not a clock value. visibleItems sets the row
	 * count for all three wheels alike.
	 */
	public SleepTimeWheelPopupWindow(final Activity context,int  visibleItems, int currentDayItem, int currentHourItem, int currentMinuteItem, OnWheelScrollListener scrollListener, View.OnClickListener btnClickListener) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.wheel_time_sleep_view, null);
		// Day index 0 is yesterday and 1 is today, so currentDayItem should be 0 or 1.
		String strday[] = {context.getString(R.string.Yesterday), context.getString(R.string.today1)};
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
				context, strday);
		wheel_day = (WheelView) mMenuView.findViewById(R.id.wheel_sleep_day);
		wheel_day.setViewAdapter(adapter);
		// The ids 1, 2 and 3 replace the layout ids, so the single scroll listener can tell from
		// the wheel's id which one moved.
		wheel_day.setId(1);

		wheel_hour = (WheelView) mMenuView
				.findViewById(R.id.wheel_sleep_hour);
		// Here index equals hour. Index 7 shows as "07" through "%02d".
		wheel_hour.setViewAdapter(new NumericWheelAdapter(context, 0, 23, "%02d"));
		wheel_hour.setId(2);

		wheel_minute = (WheelView) mMenuView
				.findViewById(R.id.wheel_sleep_minute);

		wheel_minute.setViewAdapter(new NumericWheelAdapter(context, 0, 59,
				"%02d"));
		wheel_minute.setId(3);
		wheel_day.setVisibleItems(visibleItems);
		wheel_hour.setVisibleItems(visibleItems);
		wheel_minute.setVisibleItems(visibleItems);
		
		wheel_day.setCurrentItem(currentDayItem);
		wheel_hour.setCurrentItem(currentHourItem);
		wheel_minute.setCurrentItem(currentMinuteItem);
		// Reading the chosen time is left to the listener, which gets the scrolled wheel and can
		// read its current item.
		wheel_day.addScrollingListener(scrollListener);
		wheel_hour.addScrollingListener(scrollListener);
		wheel_minute.addScrollingListener(scrollListener);
		btn_save = (Button) mMenuView.findViewById(R.id.WheelSave);
		btn_Cancel = (Button) mMenuView.findViewById(R.id.WheelCancel);
		// Both buttons share one listener, which must tell Save from Cancel by view id.
		btn_save.setOnClickListener(btnClickListener);
		btn_Cancel.setOnClickListener(btnClickListener);
		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可获取焦点
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xB0000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
	}


	/**
	 * Takes the same index meaning as the constructor, so 1 selects today.
	 */
	public void setWheelDayCurrentItem(int current)
	{
		wheel_day.setCurrentItem(current);
	}
	public void setWheelHourCurrentItem(int current)
	{
		wheel_hour.setCurrentItem(current);
	}
	public void setWheelMinuteCurrentItem(int current)
	{
		wheel_minute.setCurrentItem(current);
	}

}
