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

/**
 * One wheel over a list of texts, with the buttons WheelDone and WheelGender, and an optional
 * listener told whenever the popup closes.
 */
public class SelectWheelPopupWindow2 extends PopupWindow {
    private View mMenuView;
    private WheelView wheel;
    private Button btn_done = null;
    private Button btn_gender = null;

    public SelectWheelPopupWindow2(final Activity context, String[] items, int visibleItems, int currentItem, OnWheelScrollListener scrollListener, OnDismissListener dismissListener, View.OnClickListener btnClickListener) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.wheel_select_view2, null);

        wheel = (WheelView) mMenuView.findViewById(R.id.wheel_select2);
        // The item index is the index into items.
        wheel.setViewAdapter(new ArrayWheelAdapter<String>(context, items));
        wheel.setVisibleItems(visibleItems);
        wheel.setCurrentItem(currentItem);
        wheel.addScrollingListener(scrollListener);

        btn_done = (Button) mMenuView.findViewById(R.id.WheelDone);
        btn_gender = (Button) mMenuView.findViewById(R.id.WheelGender);
        // Both buttons share one handler.
        btn_done.setOnClickListener(btnClickListener);
        btn_gender.setOnClickListener(btnClickListener);

        // Null leaves the popup without a dismiss listener.
        this.setOnDismissListener(dismissListener);
        this.setContentView(mMenuView);
        this.setWidth(LayoutParams.MATCH_PARENT);
        this.setHeight(LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.AnimBottom);
        // Half-transparent background.
        ColorDrawable dw = new ColorDrawable(0xB0000000);
        this.setBackgroundDrawable(dw);
    }

    public void setWheelCurrentItem(int current) {
        wheel.setCurrentItem(current);
    }
}
