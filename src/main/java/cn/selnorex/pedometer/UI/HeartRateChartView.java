/*
 * Plots a day's heart-rate samples as a smoothed curve over a visible time window, with bpm grid
 * lines, a time axis band along the bottom, a one-finger drag to pan, a two-finger pinch to zoom,
 * and a tap that shows the nearest sample's value and time. Callers set the data with setData and
 * then call init. On the first layout, init sets the window to the three hours ending at the
 * calendar's time, or to the whole day when isShowWholeDay is set, then builds the points and
 * redraws. The shared state is the window min_time to max_time in seconds, together with
 * static_min and static_max as the window at the start of a gesture. Touch handling moves the
 * window, convertData2Point rebuilds pointList from it, and onDraw reads both.
 */
package cn.selnorex.pedometer.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;

import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.model.HeartRateData;

import com.prilavik.w03.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 心率图表控件
 */
public class HeartRateChartView extends View {

    /**
     * The paint is static, so every instance shares it. Each drawing step therefore sets its own
     * color, style and size before drawing.
     */
    private static Paint mPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<HeartRateData> heartRateDatas;
    /**
     * MAX_TIME and MIN_TIME are the bounds of the day set by setData, in seconds. Panning and
     * zooming are clamped to them.
     */
    private long MAX_TIME;
    private long MIN_TIME;
    /**
     * The visible window in seconds. total_time is its span and converts drag distance into
     * seconds.
     */
    private long max_time,min_time, total_time;
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private long touch_time;
    private int mode = NONE;
    private int midx;
    /**
     * The bpm range mapped onto the plot height, where 230 bpm sits at the top (y 0) and 20 bpm at
     * the top of the bottom band.
     */
    private int min_val=20;
    private int max_val=230;
    /**
     * The window as it was when the current gesture began. Each move event offsets or scales from
     * these values rather than from the current window, so results do not accumulate between
     * events.
     */
    private long static_min,static_max;

    /**
     * Holds one point per sample in the same order as heartRateDatas, so selectedIndex addresses
     * both lists.
     */
    private List<Point> pointList = new ArrayList<>();

    private float prevd;
    private float curd;
    private float rate;
    private float prevx, prevy;

    public static boolean isShowWholeDay = false;

    /**
     * An index of 0 doubles as "no selection", and onDraw skips the highlight in that case.
     */
    private int selectedIndex;
    private float curx,cury;
    private int self_width;
    private int self_height;
    private int self_left;
    private int self_right;


    SurfaceHolder surfaceHolder;

    private String TAG=getClass().getSimpleName();
    public static final int VIEW_HEARTRATE = 99;
    /**
     * 画点时，距离底端的高度
     * */
    private final int marginBottom = 40;
    /**
     * Makes sure the layout listener sets the initial window and builds the points only once, even
     * though layout can run many times.
     */
    private boolean isFirstDraw = true;
    private Calendar calendar;

    /**
     * This constructor presets the window from TimesrUtils for the current date. The other
     * constructors leave it to setData and init.
     */
    public HeartRateChartView(Context context) {
        super(context);
        max_time = TimesrUtils.getTimesLastSec(Calendar.getInstance());
        min_time = TimesrUtils.getTimesMorning(Calendar.getInstance());
        setFocusable(true);
    }

    public HeartRateChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFocusable(true);
    }

    public HeartRateChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setFocusable(true);

    }

    /**
     * The calendar is stored for init's layout listener, which reads it, so setData has to be
     * called before the first layout.
     */
    public void setData(List<HeartRateData> heartRateDatas,Calendar calendar){
        this.heartRateDatas = heartRateDatas;
        this.calendar = calendar;
        MIN_TIME = TimesrUtils.getTimesMorning(calendar);
        MAX_TIME = TimesrUtils.getTimesLastSec(calendar);
        Log.i(TAG, "==>>MIN_TIME: " + MIN_TIME);
        Log.i(TAG, "==>>MAX_TIME: " + MAX_TIME);
    }


    private void convertData2Point() {
        Log.i(TAG, "==>>convertData2Point():rate: ");
        Log.i(TAG, "==>>min_time: " + min_time);
        Log.i(TAG, "==>>max_time: " + max_time);
        Log.i(TAG, "==>>(max_time - min_time): " + (max_time - min_time));
        Log.i(TAG, "==>>total_time: " + total_time);
        // pxPerSecond: 1080 px over a 3-hour window (10800 s) gives 0.1. pxPerBpm is
        // pixels per bpm over the plot area above the band, as the grid lines use, with 230 bpm at
        // y 0; 1000 px over 210 bpm is about 4.76. Points are
        // appended, so callers clear pointList first. Indices stay aligned with heartRateDatas
        // because selectedIndex indexes both lists.
        float pxPerSecond = self_width / (float)(max_time - min_time);
        float pxPerBpm = (self_height - dp2px(marginBottom)) / (float)(max_val - min_val);
        Log.i(TAG, "==>>convertData2Point():rate: " + pxPerSecond + ", " + pxPerBpm);

        for(HeartRateData heartRateData :heartRateDatas){
                // For example, a sample 600 s after min_time at 0.1 px/s gets x = 60, and 100 bpm
                // at 4.76 px/bpm gets y = (230 - 100) * 4.76 = 618. Samples outside the window get
                // x values beyond 0..width.
                int x = (int) ( ( heartRateData.heartRate_time_stamp - min_time) * pxPerSecond);
                int y = (int) ( (max_val - heartRateData.heartRate_value) * pxPerBpm);
                pointList.add(new Point(x, y));
                Log.i(TAG, "==>>point:" + x + ", " + y);
        }
    }

    public void init(){

        /**
         * 监听控件的大小变化
         * */
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                self_width=HeartRateChartView.this.getWidth();
                self_height=HeartRateChartView.this.getHeight();
                self_left = HeartRateChartView.this.getLeft();
                self_right = HeartRateChartView.this.getRight();
                Log.i(TAG, "==>>w,h,l,r: " + self_width + ", " + self_height + ", " + self_left + ", " + self_right);
                if(isFirstDraw){
                    // The default window ends at the calendar's time in seconds and starts 3 * 60
                    // * 60 = 10800 s earlier.
                    max_time = calendar.getTimeInMillis() / 1000;
                    Log.i(TAG, "==>>calendar.getTimeInMillis(): " + calendar.getTimeInMillis() / 1000);
                    min_time = max_time - 3 * 60 * 60; //默认显示3小时的范围
                    if(isShowWholeDay){
                        max_time = MAX_TIME;
                        min_time = MIN_TIME;
                        Log.i(TAG, "==>>MIN_TIME1: " + MIN_TIME);
                        Log.i(TAG, "==>>MAX_TIME1: " + MAX_TIME);
                    }
                    total_time = max_time - min_time;
                    // Records the starting window so the first drag or pinch measures from it.
                    static_min = min_time;
                    static_max = max_time;
                    // Points can only be built once the view's width and height are known, which
                    // is why this happens here rather than in setData.
                    convertData2Point();
                    invalidate();//让视图重新绘制
                    isFirstDraw = false;
                }
            }
        });

        // This paint setup is overwritten by onDraw, which sets its own color and style for each
        // step.
        mPaint.setColor(Color.parseColor("#666666"));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(5);


        performClick();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.d(TAG, "==>>onDraw");
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
        // A black band marginBottom dp tall across the bottom that holds the time axis.
        canvas.drawRect(0, self_height - dp2px(marginBottom), self_width ,self_height,mPaint);

        mPaint.setTextSize(dp2px(12));
        mPaint.setTextAlign(Paint.Align.RIGHT);
        mPaint.setStyle(Paint.Style.FILL);

        float f;
        // Pixels per bpm over the plot area above the band. Grid lines sit at 200, 160, 120, 80
        // and 40 bpm; 200 bpm lies at pxPerBpm * 30.
        float pxPerBpm = (self_height - dp2px(marginBottom)) / (float) (max_val - min_val);
        for (int i = 0; i < 5; i++) {
            f = pxPerBpm * (max_val - (200 - i * 40));
            mPaint.setColor(getResources().getColor(R.color.black));
            canvas.drawText("" + (200 - i * 40), 80f, f, mPaint);
            mPaint.setColor(getResources().getColor(R.color.gray));
            canvas.drawRect(90f, f, self_width, f + dp2px(1), mPaint);
        }


        // Shows the value at y 100 and the time at y 150 next to the selected point, plus a 1 dp
        // vertical line through the plot area. The time shown comes from the point's x through
        // x2Timestamp, not from the sample's own timestamp.
        if (selectedIndex != 0) {
            mPaint.setTextAlign(Paint.Align.LEFT);
            mPaint.setColor(getResources().getColor(R.color.black));
            canvas.drawText(" " + heartRateDatas.get(selectedIndex).heartRate_value + " bpm ", pointList.get(selectedIndex).px, 100f, mPaint);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            canvas.drawText(" " + sdf.format(new Date(x2Timestamp(pointList.get(selectedIndex).px) * 1000)) + " ", pointList.get(selectedIndex).px, 150f, mPaint);
            canvas.drawRect(pointList.get(selectedIndex).px, 0, pointList.get(selectedIndex).px + dp2px(1), self_height - dp2px(marginBottom), mPaint);
        }

        mPaint.setColor(getResources().getColor(R.color.red4));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(5);
        Path path = null;
        Point p1 = new Point();
        Point p2 = new Point();
        // Each neighbouring pair of points is joined by a cubic curve whose two control points
        // share the middle x. This gives a flat tangent at every sample; for points at x 100 and
        // 200, both controls sit at x 150.
        for (int i = 0; i < pointList.size() - 1; i++) {
            p1 = pointList.get(i);
            p2 = pointList.get(i + 1);
            int midX = (p1.px + p2.px) / 2;
            Point p3 = new Point();
            Point p4 = new Point();
            p3.py = p1.py;
            p3.px = midX;
            p4.py = p2.py;
            p4.px = midX;

            path = new Path();
            path.moveTo(p1.px, p1.py);
            path.cubicTo(p3.px, p3.py, p4.px, p4.py, p2.px, p2.py);
            canvas.drawPath(path, mPaint);
        }

        //画横坐标轴
        mPaint.setColor(Color.parseColor("#727296"));
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(dp2px(marginBottom) * 5 / 12);
        int interval_min = 0;
        // The window span chooses the minutes between labels. A 3 h span gives 60, 90 minutes
        // gives 30, and 10 h matches no branch and keeps 120. A span over 12 h gives 240.
        interval_min = 120;//默认每隔2小时显示一个时间戳
        if(max_time - min_time > 12 * 60 * 60){
            interval_min = 240;
        }
        if(max_time - min_time > 2 * 60 * 60 && max_time - min_time <= 5 * 60 * 60){
            interval_min = 60;
        }else if(max_time - min_time > 1 * 60 * 60 && max_time - min_time <= 2 * 60 * 60){
            interval_min = 30;
        }else if(max_time - min_time > 30 * 60 && max_time - min_time <= 1 * 60 * 60){
            interval_min = 15;
        }else if(max_time - min_time > 15 * 60 && max_time - min_time <= 30 * 60){
            interval_min = 5;
        }else if(max_time - min_time > 5 * 60 && max_time - min_time <= 15 * 60){
            interval_min = 2;
        }else if(0 < max_time - min_time && max_time - min_time <= 5 * 60){
            interval_min = 1;
        }

        // Steps through the day's minutes from 00:00 by the chosen interval and maps each one to
        // x. Labels within 15 dp of either edge are skipped, which also drops every time outside
        // the window.
        for(int i = 0; i < 24 * 60; ){
            int h = i / 60;
            int m = i % 60;
            int px = time2coordinateX(h, m);
            Log.i(TAG, "===>>>px = " + px);

            String strH="";
            String strM="";
            if(h < 10){
                strH = "0" + h;
            }else{
                strH = "" + h;
            }

            if(m < 10){
                strM = "0" + m;
            }else{
                strM = "" + m;
            }
            i += interval_min;
            if(px < dp2px(15)){

            }else if(px > self_width - dp2px(15)){

            }else {
                // For each label, draws a tick from the top of the band down a quarter of its
                // height, the HH:mm text, and a tick in the band's bottom quarter.
                canvas.drawRect(px, self_height - dp2px(marginBottom), px + 4, self_height - dp2px(marginBottom) * 3 / 4, mPaint);
                canvas.drawText(strH + ":" + strM, px, self_height - dp2px(marginBottom + 12) / 4, mPaint);
                canvas.drawRect(px, self_height - dp2px(marginBottom) / 4, px + 4, self_height, mPaint);
            }
        }
    }

    /**
     * An alternative drawing routine that uses the full view height for the bpm scale, draws six
     * grid lines and a full-height selection line, and has no bottom band or time axis.
     */
    private void test(Canvas canvas) {
        mPaint.setTextSize(40f);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#666666"));

        float f;
        float pxPerBpm = self_height / (float) (max_val - min_val);
        for (int i = 0; i < 6; i++) {
            f = pxPerBpm * (max_val - (200 - i * 40));
            canvas.drawText("" + (200 - i * 40), 80f, f, mPaint);
            canvas.drawLine(90f, f, self_width, f, mPaint);
        }
        if (selectedIndex != 0) {
            mPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(" " + heartRateDatas.get(selectedIndex).heartRate_value + " bpm ", pointList.get(selectedIndex).px, 100f, mPaint);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            canvas.drawText(" " + sdf.format(new Date(x2Timestamp(pointList.get(selectedIndex).px) * 1000)) + " ", pointList.get(selectedIndex).px, 150f, mPaint);
            canvas.drawLine(pointList.get(selectedIndex).px, 0, pointList.get(selectedIndex).px, self_height, mPaint);
        }

        mPaint.setColor(Color.parseColor("#bb0000"));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(5);
        Path path = null;
        Point p1 = new Point();
        Point p2 = new Point();
        for (int i = 0; i < pointList.size() - 1; i++) {
            p1 = pointList.get(i);
            p2 = pointList.get(i + 1);
            int midX = (p1.px + p2.px) / 2;
            Point p3 = new Point();
            Point p4 = new Point();
            p3.py = p1.py;
            p3.px = midX;
            p4.py = p2.py;
            p4.px = midX;

            path = new Path();
            path.moveTo(p1.px, p1.py);
            path.cubicTo(p3.px, p3.py, p4.px, p4.py, p2.px, p2.py);
            canvas.drawPath(path, mPaint);
        }

    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i(TAG, "==>>event = " + event.getAction());
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                PublicData.isScrollable = false;
                mode = DRAG;
                prevx = event.getX();
                // Selects the point nearest to the touch x. With no points the index stays 0,
                // which means no selection.
                selectedIndex = getClosestValueIndex((int) prevx);
                invalidate();
                Log.i(TAG, "==>>x,y: " + event.getX() + ", " + event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger clears the selection and records the time under the midpoint
                // between the two fingers as the zoom anchor, plus their starting distance.
                selectedIndex=0;
                midx = (int) (event.getX(0) + event.getX(1)) / 2;
                touch_time=x2Timestamp(midx);
                Log.i(TAG, "==>>midx: " + midx);
                Log.i(TAG, "==>>touch_time: " + touch_time);
                Log.i(TAG, "==>>x,y: " + event.getX() + ", " + event.getY());
                Log.i(TAG, "==>>pointCount = " + event.getPointerCount());
                mode =ZOOM;
                if (event.getPointerCount() > 1) {
                    prevd = spacing(event);
                    Log.i(TAG, "==>>space prevd: " + prevd);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;
            case MotionEvent.ACTION_UP:
                PublicData.isScrollable = true;
                // Commits the current window as the base for the next gesture, so that gesture
                // continues from where this one ended.
                static_max=max_time;
                static_min=min_time;
                break;
            case MotionEvent.ACTION_MOVE:
                PublicData.isScrollable = false;
                if (mode == DRAG) {//移动
                    // convertData2Point appends, so the old points are cleared first.
                    pointList.clear();
                    curx = event.getX();
                    // total_time / self_width is seconds per pixel. For example, 10800 / 1080 = 10,
                    // so a 50 px drag to the left moves the window 500 s later. The window keeps
                    // its span when it meets either end of the day.
                    min_time = (int)((float) total_time / self_width * (int) (prevx - curx)) + static_min;
                    max_time = (int)((float) total_time / self_width * (int) (prevx - curx)) + static_max;

                    if(min_time <= MIN_TIME){
                        min_time = MIN_TIME;
                        max_time = MIN_TIME + total_time;
                    }

                    if(max_time >= MAX_TIME){
                        max_time = MAX_TIME;
                        min_time = MAX_TIME - total_time;
                    }
                    convertData2Point();
                    invalidate();
                }

                if (mode == ZOOM) {
                    pointList.clear();
                    curd = spacing(event);
                    Log.i(TAG, "==>>space curd: " + curd);
                    // rate is the starting finger distance divided by the current one. Spreading
                    // the fingers to twice the distance gives 0.5 and halves the window around the
                    // anchor. The rate is clamped to 0.1..10.
                    rate = prevd / curd;
                    if(rate > 10){
                        rate = 10;
                    }
                    if(rate < 0.1){
                        rate = (float) 0.1;
                    }
                    Log.i(TAG, "==>>rate: " + rate);
                    changeTimeRange();
                    convertData2Point();
                    invalidate();
                }
                break;
        }
        return true;
    }

    /**
     * 计算两点之间的距离
     *
     * @param event
     * @return
     */
    private float spacing(MotionEvent event) {
        // Returns the Euclidean distance between the first two pointers.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 计算两点的中间点
     *
     * @param point
     * @param event
     */
    private void midPoint(PointF point, MotionEvent event) {
        // Sets point to the average position of the first two pointers.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * 设置时间范围
     */
    public void setTimeRange(long start,long end){
        // Updates the window and its span only. static_min, static_max and pointList are left as
        // they were.
        min_time=start;
        max_time=end;
        total_time=max_time-min_time;
    }


    private long x2Timestamp(int x){
        // Maps x linearly across the full width to a time. On a 1080 px view showing a 3 h window
        // that starts at T, x 540 gives T + 5400. This uses no edge inset, while time2coordinateX
        // uses 15 dp on each side.
        return  (long) ( (max_time-min_time) * ( (double) x/self_width) + min_time);
    }
    private void changeTimeRange(){
        // Keeps the anchor time fixed and scales each side's distance from it by rate. For
        // example, an anchor 3600 s after static_min with rate 0.5 puts min_time 1800 s before the
        // anchor. The ends are clamped separately, so the span can shrink at the edges of the day,
        // and total_time is recomputed afterwards.
        min_time= (long) (touch_time-(touch_time-static_min)*(double) rate);
        max_time= (long) (touch_time+(static_max-touch_time)*(double) rate);

        if(min_time <= MIN_TIME){
            min_time = MIN_TIME;
        }

        if(max_time >= MAX_TIME){
            max_time = MAX_TIME;
        }
        total_time=max_time-min_time;
    }
    /**
     * A linear scan that keeps the first point with the smallest x distance, since ties use strict
     * <. A point at least self_width away is never chosen, and the result then stays 0.
     */
    private int getClosestValueIndex(int x) {
        int dif = self_width, tmp, res = 0;
        for (int i = 0; i < pointList.size(); i++) {
            tmp = Math.abs(x - pointList.get(i).px);
            if (tmp < dif) {
                dif = tmp;
                res = i;
            }
        }
        return res;
    }

    private int dp2px(float dpValue) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private int time2coordinateX(int hour,int min){
        // Sets the hour and minute on the shared PublicData.curShowCal in place, which changes
        // that calendar for everyone who reads it.
        Calendar calendar = PublicData.curShowCal;
        calendar.set(Calendar.HOUR_OF_DAY,hour);
        calendar.set(Calendar.MINUTE,min);
        long time = calendar.getTimeInMillis() / 1000;
        // Maps into the width minus 30 dp, shifted right by 15 dp. At width 1080 and density 3,
        // the middle of the window gives (1080 - 90) * 0.5 + 45 = 540.
        return  (int) ((self_width-dp2px(30)) * (time - min_time) / (max_time - min_time)) + dp2px(15);
    }

}
