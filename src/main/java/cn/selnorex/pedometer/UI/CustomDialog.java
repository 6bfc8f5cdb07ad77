/*
 * Shows either a caller-supplied view or a centered message inside a scroll area, with a negative
 * button, a positive button and any buttons passed to addButton laid out in a bar beneath it. The
 * setters only store values, and onCreate reads them when the dialog is first created, so
 * setMessage, setPositiveButton, setNegativeButton, setDescHeight and addButton have to be called
 * before show. The width is fixed at 85% of the screen width in the constructor, and the buttons
 * split that width equally. The public close flag lets the positive listener keep the dialog open,
 * and setDelayHide dismisses it after a number of seconds.
 */
package cn.selnorex.pedometer.UI;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.prilavik.w03.R;

import java.util.ArrayList;
import java.util.List;

public class CustomDialog extends Dialog {
    private LinearLayout confirm_layout, confirm_buttonBar;
    private ScrollView confirm_scroll;

    private String cancelButtonName;
    private String confirmButtonName;
    private View.OnClickListener cancelListener, confirmListener;
    private Context mContext;

    private View view;
    private int width, height;
    private String message;
    private Button confirm_negativeButton, confirm_positiveButton;
    private Handler handler;

    private int displayHeight = 0;

    public boolean close = true;

    /**
     * Stores 85% of the display width as the dialog width, so a 1080 px wide screen gives 918. The
     * display height is kept so the view constructors can size the scroll area from it.
     */
    public CustomDialog(Context context) {
        super(context, R.style.confirm_dialog);
        this.mContext = context;
        WindowManager manager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        getWindow().setBackgroundDrawable(null);
        width = (int)(display.getWidth() * 0.85);
        displayHeight = display.getHeight();
    }

    public CustomDialog(Context context, View view) {
        this(context);
        this.view = view;
        // Custom views get a fixed scroll height of 70% of the screen, so 1920 px gives 1344.
        // Message-only dialogs keep a height of 0, and their scroll area wraps its content.
        this.setDescHeight((int)(displayHeight * 0.7));
    }

    public CustomDialog(Context context, int viewLayoutId) {
        this(context, LayoutInflater.from(context).inflate(viewLayoutId, null));
    }

    /**
     * Buttons are laid out in list order. Buttons added through addButton before show come first,
     * because onCreate appends the negative and positive buttons after them.
     */
    private List<Button> buttonList = new ArrayList<Button>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);

        LinearLayout dialog_layout = (LinearLayout)findViewById(R.id.dialog_layout);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)dialog_layout.getLayoutParams();
        // Changes the root's existing FrameLayout params in place and sets their width to the
        // stored dialog width.
        lp.leftMargin = -1;
        lp.rightMargin = -1;
        lp.width = width;

        // With no custom view, a text view is built from message at this point. This is why
        // setMessage has to run before the dialog is created.
        if(null == view) {
            TextView confirm_message = new TextView(getContext());
            confirm_message.setVisibility(View.VISIBLE);
            confirm_message.setTextColor(getContext().getResources().getColor(R.color.black));
            confirm_message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

            confirm_message.setPadding(10, 10, 10, 10);

            confirm_message.setText(message);
            confirm_message.setGravity(Gravity.CENTER);
            confirm_message.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
            view = confirm_message;
        }

        confirm_buttonBar = (LinearLayout)findViewById(R.id.dialog_buttonBar);
        confirm_layout = (LinearLayout)findViewById(R.id.dialog_layout);
        confirm_scroll = (ScrollView)findViewById(R.id.dialog_scroll);

        if(!TextUtils.isEmpty(cancelButtonName)) {
            confirm_negativeButton = new Button(getContext());
            confirm_negativeButton.setText(cancelButtonName);
            // The cancel click runs the listener, if any, and then always dismisses the dialog.
            confirm_negativeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(null != cancelListener) {
                        cancelListener.onClick(v);
                    }
                    dismiss();
                }
            });
            buttonList.add(confirm_negativeButton);
        }
        if(!TextUtils.isEmpty(confirmButtonName)) {
            confirm_positiveButton = new Button(getContext());
            confirm_positiveButton.setText(confirmButtonName);
            confirm_positiveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // close is reset to true before every call, so the listener must set it to
                    // false on each click that should leave the dialog open.
                    close = true;
                    if(null != confirmListener) {
                        confirmListener.onClick(v);

                    }
                    if(close) {
                        dismiss();
                    }
                }
            });
            buttonList.add(confirm_positiveButton);
        }

        // The minimum width is 6/7 of the dialog width, for example 918 - 918 / 7 = 918 - 131 =
        // 787.
        confirm_layout.setMinimumWidth(width - width / 7);

        confirm_scroll.addView(view);

        // height is above 0 only when it was set by a view constructor or setDescHeight. The
        // scroll area then gets that fixed height, and fillViewport stretches short content to
        // fill it.
        if(height > 0) {
            confirm_scroll.getLayoutParams().height = height;
            confirm_scroll.setFillViewport(true);
        }

        if(buttonList.size() > 0) {
            findViewById(R.id.dialog_buttonBar_topLine).setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp1.gravity = Gravity.CENTER_HORIZONTAL;
            // Every button shares one params object with an equal share of the width, for example
            // 918 / 2 = 459 px each. With no buttons this block is skipped, so the division by
            // zero never happens.
            int bw = width / buttonList.size();
            lp1.width = bw;
            for(int i = 0; i < buttonList.size(); i++) {
                Button button = buttonList.get(i);
                button.setBackgroundResource(R.color.transparent);
                int color = getContext().getResources().getColor(R.color.btn_blue);
                button.setTextColor(color);
                button.setMinHeight(dp2px(mContext, 50));
                confirm_buttonBar.addView(button, lp1);
                // From the second button on, a 2 px wide line is appended after each button is
                // added.
                if(i > 0) {
                    LinearLayout.LayoutParams vLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

                    vLp.gravity = Gravity.CENTER_HORIZONTAL;
                    vLp.width = 2;

                    View v = new View(getContext());
                    v.setBackgroundResource(R.color.yellow);
                    confirm_buttonBar.addView(v, vLp);
                }
            }
        }

    }

    /**
     * Only appends to the list, which is read solely in onCreate. A button added after the dialog
     * has been created does not appear.
     */
    public void addButton(Button button) {
        buttonList.add(button);
    }

    /**
     * 设置描述内容、提示内容的高度 px
     * @param height
     */
    public void setDescHeight(int height) {
        this.height = height;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositiveButton(String buttonName, View.OnClickListener listener) {
        confirmButtonName = buttonName;
        confirmListener = listener;
    }

    public void setNegativeButton(String buttonName, View.OnClickListener listener) {
        cancelButtonName = buttonName;
        cancelListener = listener;
    }

    public ScrollView getScrollView() {
        return confirm_scroll;
    }

    public View getView() {
        return view;
    }

    /**
     * 延遲指定的秒數后自動消失
     */
    public void setDelayHide(int second) {
        // The handler is created on the calling thread, so this has to be called from a thread
        // with a Looper, such as the UI thread. After second * 1000 ms the posted runnable sends
        // message 1, and any message the handler receives dismisses the dialog.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                dismiss();
            }

        };

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        }, second * 1000);
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest integer by adding 0.5
     * before truncating. For example, 50 dp at density 3 gives 150.5, which becomes 150.
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
