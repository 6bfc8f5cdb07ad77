/*
 * Builds a popup from the wheel_select_view layout with a title, one wheel over the caller's
 * strings, and two buttons. It keeps no selection of its own. The caller's scroll listener reads
 * the wheel position as it settles, and the caller's click listener acts on it.
 * setWheelCurrentItem moves the wheel after the popup is built.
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
import android.widget.TextView;

import com.prilavik.w03.R;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * One wheel over a list of texts under a title, with the buttons WheelDone and WheelGender; the
 * caller's click listener decides what each button does.
 */
public class SelectWheelPopupWindow extends PopupWindow {
    private View mMenuView;
    private WheelView wheel;
    private TextView tv_title;
    private Button btn_done = null;
    private Button btn_gender = null;

    /**
     * currentItem is an index into items, and visibleItems sets how many rows the wheel shows at
     * once. Both listeners are attached as given.
     */
    public SelectWheelPopupWindow(final Activity context, String[] items, int visibleItems, int currentItem, String title, OnWheelScrollListener scrollListener, View.OnClickListener btnClickListener) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view becomes the popup's content rather than a child
        // of an activity view.
        mMenuView = inflater.inflate(R.layout.wheel_select_view, null);

        tv_title = (TextView) mMenuView.findViewById(R.id.wheel_select_title);
        tv_title.setText(title);

        wheel = (WheelView) mMenuView.findViewById(R.id.wheel_select);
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

        this.setContentView(mMenuView);
        this.setWidth(LayoutParams.MATCH_PARENT);
        this.setHeight(LayoutParams.WRAP_CONTENT);
        // Focusable lets the popup take key events such as back while it is shown.
        this.setFocusable(true);
        this.setAnimationStyle(R.style.AnimBottom);
        // Half-transparent background.
        ColorDrawable dw = new ColorDrawable(0xB0000000);
        this.setBackgroundDrawable(dw);
    }

    /**
     * Changes only the wheel position, so a caller that keeps its own copy of the index has to
     * update that copy too.
     */
    public void setWheelCurrentItem(int current) {
        wheel.setCurrentItem(current);
    }
}
