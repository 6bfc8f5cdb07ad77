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
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Hour (00-23) and minute (00-59) wheels with Save and Cancel buttons.
 */
public class TimeWheelPopupWindow extends PopupWindow {
    private View mMenuView;
    private WheelView wheel_hour;
    private WheelView wheel_minute;
    private Button btn_save = null;
    private Button btn_Cancel = null;

    public TimeWheelPopupWindow(final Activity context, int visibleItems, int currentHourItem, int currentMinuteItem, OnWheelScrollListener scrollListener, View.OnClickListener btnClickListener) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.wheel_time_view, null);

        wheel_hour = (WheelView) mMenuView.findViewById(R.id.wheel_time_hour);
        // The item index equals the hour or minute itself.
        wheel_hour.setViewAdapter(new NumericWheelAdapter(context, 0, 23, "%02d"));
        // Ids 1 (hour) and 2 (minute) replace the layout ids: the callers' scroll listeners tell
        // the wheels apart by getId().
        wheel_hour.setId(1);

        wheel_minute = (WheelView) mMenuView.findViewById(R.id.wheel_time_minute);
        wheel_minute.setViewAdapter(new NumericWheelAdapter(context, 0, 59, "%02d"));
        wheel_minute.setId(2);

        wheel_hour.setVisibleItems(visibleItems);
        wheel_minute.setVisibleItems(visibleItems);

        wheel_hour.setCurrentItem(currentHourItem);
        wheel_minute.setCurrentItem(currentMinuteItem);
        // One listener serves both wheels.
        wheel_hour.addScrollingListener(scrollListener);
        wheel_minute.addScrollingListener(scrollListener);

        btn_save = (Button) mMenuView.findViewById(R.id.timeWheelSave);
        btn_Cancel = (Button) mMenuView.findViewById(R.id.timeWheelCancel);
        // Both buttons share one handler.
        btn_save.setOnClickListener(btnClickListener);
        btn_Cancel.setOnClickListener(btnClickListener);

        this.setContentView(mMenuView);
        this.setWidth(LayoutParams.MATCH_PARENT);
        this.setHeight(LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.AnimBottom);
        // Half-transparent background.
        ColorDrawable dw = new ColorDrawable(0xB0000000);
        this.setBackgroundDrawable(dw);
    }

    /**
     * The hour the hour wheel shows, 0 to 23.
     */
    public int getHour() {
        return wheel_hour.getCurrentItem();
    }

    /**
     * The minute the minute wheel shows, 0 to 59.
     */
    public int getMinute() {
        return wheel_minute.getCurrentItem();
    }
}
