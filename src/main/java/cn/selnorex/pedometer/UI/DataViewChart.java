package cn.selnorex.pedometer.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import cn.selnorex.pedometer.model.SleepTime;

import com.prilavik.w03.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * History chart of one category: a band with the goal, the current value, and below them either
 * one bar per day of a week or month with the goal as a line across the bars, or the sleep stages
 * of one night. The category is given as a CircleDataView view type, whose colours and number
 * formats it shares.
 */
public class DataViewChart extends View {

    /**
     * Week day labels "MM/dd", written by DetailDataViewActivity: [0] is the last day of the
     * shown week, [1] its first day and [2] to [6] the five days after the first. Label i belongs
     * to data slot i (0 = Sunday ... 6 = Saturday), so the week is drawn from slot 1 to slot 6
     * and then slot 0.
     */
    public static String[] curWeek = new String[7];

    private static final String[] SLEEP_KEYS = {"AWAKE", "LIGHT", "DEEP"};
    private static final int DEEP_COLOR = 0XFF5B2C83;
    private static final int AWAKE_COLOR = 0XFFEB9300;

    private static final int MODE_NONE = 0;
    private static final int MODE_BARS = 1;
    private static final int MODE_SLEEP = 2;

    private int viewType = CircleDataView.STEP_VIEW;
    private int mode = MODE_NONE;
    private float curval;
    private float goalval;

    private float[] values;
    private int slotCount;
    private boolean isWeek;
    private Map<String, List<SleepTime>> sleepTimes;

    private int titlecolor = 0XFF1EA84E;
    private int drawcolor = 0XFF5EB749;
    private Paint paint;
    private Context context;

    public DataViewChart(Context context) {
        super(context);
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    /**
     * @param viewType one of CircleDataView's view types, STEP_VIEW to SLEEP_VIEW
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
        switch (viewType) {
            case CircleDataView.STEP_VIEW:
                titlecolor = 0XFF1EA84E;
                drawcolor = 0XFF5EB749;
                break;
            case CircleDataView.CALORIES_VIEW:
                titlecolor = 0XFFE53D0B;
                drawcolor = 0XFFE73F0B;
                break;
            case CircleDataView.DISTANS_VIEW:
                titlecolor = 0XFF28B8B2;
                drawcolor = 0XFF32B2B3;
                break;
            case CircleDataView.ACTIVITY_VIEW:
                titlecolor = 0XFFEA9100;
                drawcolor = 0XFFEB9300;
                break;
            case CircleDataView.SLEEP_VIEW:
                titlecolor = 0XFFA1549E;
                drawcolor = 0XFFA2529F;
                break;
        }
        invalidate();
    }

    /**
     * Bars for the first count slots of data; a week is drawn in the order of curWeek (slot 1 to
     * 6, then 0), a month from day 1.
     */
    public void setBars(float[] data, int count, boolean isWeek) {
        this.values = data;
        this.slotCount = Math.min(count, data.length);
        this.isWeek = isWeek;
        this.mode = MODE_BARS;
        invalidate();
    }

    /**
     * The sleep stages of one night, spans in epoch seconds under "AWAKE", "LIGHT" and "DEEP";
     * null draws no stages.
     */
    public void setSleepTimes(Map<String, List<SleepTime>> sleepTimes) {
        this.sleepTimes = sleepTimes;
        this.mode = MODE_SLEEP;
        invalidate();
    }

    public void setCurVal(float val) {
        curval = val < 0 ? 0 : val;
        invalidate();
    }

    public void setGoalval(float val) {
        goalval = val;
        invalidate();
    }

    private String formatValue(float val, boolean isGoal) {
        if (viewType == CircleDataView.SLEEP_VIEW) {
            // Minutes shown as hours and minutes.
            return String.format(Locale.ENGLISH, "%d", (int) val / 60) + "h "
                    + String.format(Locale.ENGLISH, "%d", (int) val % 60) + "m";
        } else if (viewType == CircleDataView.DISTANS_VIEW) {
            return String.format(Locale.ENGLISH, isGoal ? "%.1f" : "%.2f", val);
        }
        return String.format(Locale.ENGLISH, "%d", (int) val);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        // Goal band along the top.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(titlecolor);
        canvas.drawRect(dp2px(5), dp2px(2), width - dp2px(5), dp2px(30), paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(dp2px(14));
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(context.getString(R.string.goal) + ": " + formatValue(goalval, true),
                width / 2, dp2px(16) - (paint.ascent() + paint.descent()) / 2, paint);

        // Current value under the band.
        paint.setColor(Color.BLACK);
        paint.setTextSize(dp2px(24));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(formatValue(curval, false), width / 2, dp2px(64), paint);
        paint.setTypeface(Typeface.DEFAULT);

        float left = dp2px(15);
        float right = width - dp2px(15);
        float top = dp2px(84);
        float bottom = height - dp2px(30);
        if (bottom <= top || right <= left) {
            return;
        }
        if (mode == MODE_BARS) {
            drawBars(canvas, left, top, right, bottom);
        } else if (mode == MODE_SLEEP) {
            drawSleep(canvas, left, top, right, bottom);
        }
    }

    private void drawBars(Canvas canvas, float left, float top, float right, float bottom) {
        if (slotCount <= 0) {
            return;
        }
        float max = goalval;
        for (int i = 0; i < slotCount; i++) {
            max = Math.max(max, values[i]);
        }
        if (max <= 0) {
            max = 1;
        }
        // Headroom above the tallest bar or the goal line.
        max = max * 1.1f;
        float chartHeight = bottom - top;
        float slotWidth = (right - left) / slotCount;
        float barWidth = slotWidth * 0.6f;

        paint.setTextSize(dp2px(isWeek ? 12 : 10));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int pos = 0; pos < slotCount; pos++) {
            int slot = isWeek ? (pos + 1) % 7 : pos;
            float cx = left + slotWidth * pos + slotWidth / 2;
            float barHeight = values[slot] / max * chartHeight;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(drawcolor);
            canvas.drawRect(cx - barWidth / 2, bottom - barHeight, cx + barWidth / 2, bottom, paint);

            String label;
            if (isWeek) {
                label = curWeek[slot] == null ? "" : curWeek[slot];
            } else {
                // Day 1 and every fifth day, so month labels do not run into each other.
                int day = slot + 1;
                label = (day == 1 || day % 5 == 0) ? String.valueOf(day) : "";
            }
            paint.setColor(Color.GRAY);
            canvas.drawText(label, cx, bottom + dp2px(18), paint);
        }

        // Base line and the goal line.
        paint.setColor(Color.GRAY);
        canvas.drawRect(left, bottom, right, bottom + dp2px(1), paint);
        if (goalval > 0) {
            float goalY = bottom - goalval / max * chartHeight;
            paint.setColor(titlecolor);
            canvas.drawRect(left, goalY, right, goalY + dp2px(1), paint);
        }
    }

    private void drawSleep(Canvas canvas, float left, float top, float right, float bottom) {
        if (sleepTimes == null) {
            return;
        }
        long begin = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        for (String key : SLEEP_KEYS) {
            List<SleepTime> spans = sleepTimes.get(key);
            if (spans != null) {
                for (SleepTime span : spans) {
                    begin = Math.min(begin, span.startTime);
                    end = Math.max(end, span.endTime);
                }
            }
        }
        if (end <= begin) {
            return;
        }
        float chartHeight = bottom - top;
        float scale = (right - left) / (float) (end - begin);
        paint.setStyle(Paint.Style.FILL);
        // Deep sleep is the tallest stage, light two thirds and awake one third of the height.
        for (String key : SLEEP_KEYS) {
            List<SleepTime> spans = sleepTimes.get(key);
            if (spans == null) {
                continue;
            }
            float stageHeight;
            if (key.equals("DEEP")) {
                paint.setColor(DEEP_COLOR);
                stageHeight = chartHeight;
            } else if (key.equals("LIGHT")) {
                paint.setColor(drawcolor);
                stageHeight = chartHeight * 2 / 3;
            } else {
                paint.setColor(AWAKE_COLOR);
                stageHeight = chartHeight / 3;
            }
            for (SleepTime span : spans) {
                float x1 = left + (span.startTime - begin) * scale;
                float x2 = left + (span.endTime - begin) * scale;
                canvas.drawRect(x1, bottom - stageHeight, x2, bottom, paint);
            }
        }

        paint.setColor(Color.GRAY);
        canvas.drawRect(left, bottom, right, bottom + dp2px(1), paint);
        paint.setTextSize(dp2px(12));
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(sdf.format(new Date(begin * 1000L)), left, bottom + dp2px(18), paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(sdf.format(new Date(end * 1000L)), right, bottom + dp2px(18), paint);
    }

    private int dp2px(float dpValue) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
