/*
 * Draws one daily-progress card: a colored title bar showing the goal, a gray ring with a colored
 * arc for progress toward that goal, an icon, the current value and a caption. The four-argument
 * constructor picks colors, icon and captions from the view type, while the other constructors
 * keep the field defaults. Callers then update the value and the goal through the setters, and
 * each of these calls invalidate so onDraw repaints from the shared fields. Both onDraw and
 * setGoalval branch on viewType, so the type decides the number format (sleep as hours and
 * minutes, distance with decimals) and the fallback goal.
 */
package cn.selnorex.pedometer.UI;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import apps.utils.ConfigHelper;

import com.prilavik.w03.R;

import java.util.Locale;

public class CircleDataView extends View {

    private final static String TAG = "CircleDataView";
    /**
     * View-type codes: they select the setup branch in the four-argument constructor, the fallback
     * goal in setGoalval and the text format in onDraw; any other value gets none of the per-type
     * setup.
     */
    public static final int STEP_VIEW = 0;
    public static final int CALORIES_VIEW = 1;
    public static final int DISTANS_VIEW = 2;
    public static final int ACTIVITY_VIEW = 3;
    public static final int SLEEP_VIEW = 4;
    public static final int HEARTRATE_VIEW = 5;
    private int titlecolor = 0X1EA84E;
    private int bgcolor = 0XA0A09B;
    private int desccolor = 0XFFA0A09B;
    private int drawcolor = 0X5EB749;
    private float goalval;
    private float curval;
    /**
     * Shared by every drawing step in onDraw, which changes color, style, stroke width, text size,
     * typeface and alignment as it goes, so each step must set what it needs before it draws.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String titleDesc = "goal:";
    private String buttomDesc = "STEPS TAKEN";
    private int viewType = STEP_VIEW;
    private int titleico = R.drawable.step_ico;
    private int unit = 0;
    private Context context;

    public CircleDataView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The goal is stored as given, without the per-type fallback that setGoalval applies, so a
     * zero goal with a non-negative current value makes onDraw show a full ring at once.
     */
    public CircleDataView(Context context, float curval, float goalval, int viewType) {
        super(context);
        Log.d("dd","Create DataView");
        this.context = context;
        this.goalval = goalval;
        this.curval = curval;
        this.viewType = viewType;

        paint = new Paint();
        paint.setAntiAlias(true); // 消除锯齿

        switch (viewType) {
            case STEP_VIEW: {
                titlecolor = 0XFF1EA84E;
                bgcolor = getResources().getColor(R.color.gray5);
                drawcolor = 0XFF5EB749;
                titleico = R.drawable.step_ico;
                titleDesc = context.getString(R.string.goal);
                buttomDesc = context.getString(R.string.bar_title_steps);
                break;
            }
            case CALORIES_VIEW: {
                titlecolor = 0XFFE53D0B;
                bgcolor = getResources().getColor(R.color.gray5);
                drawcolor = 0XFFE73F0B;
                titleico = R.drawable.calu_ico;
                titleDesc = context.getString(R.string.goal);
                buttomDesc = context.getString(R.string.bar_title_calories);
                break;
            }
            case DISTANS_VIEW: {
                titlecolor = 0XFF28B8B2;
                bgcolor = getResources().getColor(R.color.gray5);
                drawcolor = 0XFF32B2B3;
                titleico = R.drawable.distan_ico;
                titleDesc = context.getString(R.string.goal);

                // 从Pref中获取显示单位
                String strUnit = (String) ConfigHelper.getSharePref(context,
                        "setting", "UNIT_KEY",
                        ConfigHelper.DATA_STRING);
                // 此处防止strUnit为Null
                if(strUnit==null)
                    strUnit = "1";
                Log.i(TAG , "--->CircleDataView(): viewType = DISTANS_VIEW： unit = " + strUnit);
                // A UNIT_KEY of "0" selects kilometres; any other value, including the "1" used
                // when the preference is missing, selects the feet/miles caption.
                buttomDesc = context
                        .getString(
                                strUnit.equals("0") ? R.string.km
                                        : R.string.feetmiles).toUpperCase();
                break;
            }
            case ACTIVITY_VIEW: {
                titlecolor = 0XFFEA9100;
                bgcolor = getResources().getColor(R.color.gray5);
                drawcolor = 0XFFEB9300;
                titleico = R.drawable.clock_ico;
                titleDesc = context.getString(R.string.goal);
                buttomDesc = context.getString(R.string.minutes);
                break;
            }
            case SLEEP_VIEW: {
                titlecolor = 0XFFA1549E;
                bgcolor = getResources().getColor(R.color.gray5);
                drawcolor = 0XFFA2529F;
                titleico = R.drawable.bedm_ico;
                titleDesc = context.getString(R.string.goal);
                buttomDesc = context.getString(R.string.bar_title_sleep);
                break;
            }
            case HEARTRATE_VIEW: {
                titlecolor = getResources().getColor(R.color.red3);
                bgcolor = getResources().getColor(R.color.gray5);
                drawcolor = 0XFFBC0625;
                titleico = R.drawable.heart_ico;
                titleDesc = "Range";
                buttomDesc = "BPM";
                break;
            }
        }
    }

    public CircleDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Changes only the type code: the colors, icon and captions chosen by the constructor stay as
     * they were, and no redraw is requested. Call it before setGoalval, which reads the type to
     * pick its fallback.
     */
    public void setViewType(int viewType){
        this.viewType = viewType;
    }

    /**
     * A goal of zero or less is replaced by a per-type default; for example 0 on SLEEP_VIEW
     * becomes 480 minutes, drawn as "8h 0m". HEARTRATE_VIEW has no default, so its non-positive
     * goal is kept.
     */
    public void setGoalval(float val) {
        if (val <= 0) {
            switch (viewType) {
                case STEP_VIEW:
                    val = 7000;
                    break;
                case CALORIES_VIEW:
                    val = 350;
                    break;
                case DISTANS_VIEW:
                    val = 5;
                    break;
                case ACTIVITY_VIEW:
                    val = 60;
                    break;
                case SLEEP_VIEW:
                    val = 60 * 8;
                    break;
            }
        }
        this.goalval = val;
        invalidate(); // Triggers the system to redraw this view.
    }

    /**
     * Negative input is clamped to 0, so after this setter the current value is never below zero.
     */
    public void setCurval(float val) {
        Log.i(TAG , "===>>setCurval(): curval = " + val);
        if(val < 0){
            curval = 0;
        } else {
            curval = val;
        }
        invalidate(); // 触发View 重绘
    }

    public void setDrawcolor(int color) {
        drawcolor = color;
        invalidate();
    }

    public void setTitleico(int titleico) {
        this.titleico = titleico;
        invalidate();
    }

    public void setTitleDesc(String titledesc) {
        this.titleDesc = titledesc;
        invalidate();
    }

    public void setButtomDesc(String buttomdesc) {
        this.buttomDesc = buttomdesc;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 绘制标题栏(默认大小为(5,2),(width-5,30)的矩形)
        Rect crect = new Rect(dp2px(5), dp2px(2),
                canvas.getWidth() - dp2px(5), dp2px(30));
        paint.setColor(titlecolor);// 设置画笔颜色
        paint.setStyle(Paint.Style.FILL);// 填充
        canvas.drawRect(crect, paint);
        Log.d(TAG,"draw rect:,l:" + crect.left + "t,:" + crect.top + ",w:" + crect.width() + ",h:" +crect.height());

        paint.setTypeface(Typeface.DEFAULT);// 设置字体
        paint.setTextSize(dp2px(14));// 设置文字大小
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);// 设置文字对齐方式：居中对齐

        String strData;
        if(viewType == DISTANS_VIEW) {
            strData = String.format(Locale.ENGLISH,"%.1f", goalval);
        } else if (viewType == SLEEP_VIEW) {
            // Goal minutes are split into whole hours and the remainder; for example 450 becomes
            // "7h 30m".
            strData = String.format(Locale.ENGLISH,"%d", (int) goalval / 60 )+"h " +
                    String.format(Locale.ENGLISH,"%d", (int) goalval % 60 )+"m";
        } else if (viewType == HEARTRATE_VIEW) {
            strData = String.format(Locale.ENGLISH, "%d", (int) goalval);
            strData += "-" + String.format(Locale.ENGLISH, "%d", (int) goalval);
        } else {
            strData = String.format(Locale.ENGLISH,"%d", (int)goalval);
        }
        // The baseline is 17dp minus half of (ascent + descent); ascent is negative, so this
        // centres the glyph box on y = 17dp inside the bar.
        canvas.drawText(titleDesc + ": " + strData,
                canvas.getWidth() / 2,
                dp2px(17)
                        - (paint.ascent() + paint.descent()) / 2,
                paint);

        paint.setColor(bgcolor);// 设置画笔颜色
        paint.setStyle(Paint.Style.STROKE);// 只画框，不填充
        // Saved so it can be restored before the value text, instead of leaving the 6dp ring
        // stroke in place.
        float savestroke = paint.getStrokeWidth();
        paint.setStrokeWidth(dp2px(6));
        int cx = canvas.getWidth() / 2;
        // The ring is centred in the area below the 30dp bar, and its radius leaves a 5dp margin:
        // for a 200x230 pixel canvas at density 1, cy = 30 + 100 = 130 and cr = 100 - 5 = 95.
        int cy = dp2px(30) + (canvas.getHeight() - dp2px(30)) / 2;
        int cr = (canvas.getHeight() - dp2px(30)) / 2 - dp2px(5);
        canvas.drawCircle(cx, cy, cr, paint);// 画圆圈

        RectF oval = new RectF(cx - cr, cy - cr, cx + cr, cy + cr);// 需要画的弧的所在的椭圆的外边界矩形
        paint.setColor(drawcolor);// 设置画笔颜色
        Log.d(TAG, "onDraw: curval=" + curval+", goalval="+goalval);
        // Reaching or passing the goal draws the whole ring; this branch also skips dividing by a
        // zero goal whenever curval is zero or more.
        if(curval >= goalval){
            canvas.drawArc(oval, 0, 360, false, paint);// 根据进度画圆弧
        } else {
            // The arc starts at the top (-90 degrees) and sweeps clockwise by the fraction
            // reached; for example 3500 of 7000 gives 180 degrees.
            canvas.drawArc(oval, -90, (curval / goalval) * 360, false, paint);
        }

        // The icon resource is decoded on each draw. Its size is 55% of the radius (cr 95 gives 52
        // pixels), it is centred horizontally, and its top sits 52 / 3 = 17 pixels below the bar.
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                titleico);
        int iconSize = (int) ((cr) * 0.55);
        int iconLeft = (canvas.getWidth() - iconSize) / 2;
        int iconTop = dp2px(30) + iconSize / 3;
        canvas.drawBitmap( //绘制图标
                bm,
                new Rect(0, 0, bm.getWidth(), bm.getHeight()),
                new Rect(iconLeft, iconTop, iconLeft + iconSize,iconTop + iconSize), paint);

        int l = canvas.getWidth() / 2 ;
        // For the example canvas, t = 100 + 32 = 132, which puts the value baseline just below the
        // ring centre at 130.
        int t = (canvas.getHeight() - dp2px(30)) / 2 + dp2px(32);// 当前数值的垂直位置
        paint.setColor(Color.BLACK);
        // Restores the stroke width that was saved before the ring was drawn.
        paint.setStrokeWidth(savestroke);
        paint.setTextSize(dp2px(24));// 设置文字大小
        paint.setTypeface(Typeface.DEFAULT_BOLD);// 设置字体
        paint.setTextAlign(Paint.Align.CENTER);
        // Hours come from the integer part and minutes from curval % 60 rounded to whole numbers;
        // for example 500.0 gives "8h 20m".
        if (viewType == SLEEP_VIEW) {
            strData = String
                    .format(Locale.ENGLISH,"%d", (int) curval / 60)
                    + "h "
                    + String.format(Locale.ENGLISH,"%.0f", curval % 60f)
                    + "m";
            Log.i(TAG , "===>>((int) curval) / 60) = " + ((int) curval) / 60);
            canvas.drawText(strData, l, t, paint);
        } else if(viewType == DISTANS_VIEW) {
            //小数点后要截取两位
            strData = String.format("%.2f", curval);
            canvas.drawText(strData.substring(0, strData.length()), l, t, paint);
        } else {
            // Other types drop the fraction by casting; for example 4321.9 shows as 4321.
            strData = String.format("%d", (int) curval);
            canvas.drawText(strData, l, t, paint);
        }

        l = canvas.getWidth() / 2;
        t = t + dp2px(25);// 描述文字的垂直位置
        paint.setColor(desccolor);
        // The view's context must be an Activity, because the cast below reads the screen size
        // through it and any other context makes the cast fail. Screens 480 pixels wide or
        // narrower get a 10dp caption instead of 12.5dp.
        DisplayMetrics dm = new DisplayMetrics();
        float fontsize = 12.5f;
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        if (dm.widthPixels <= 480)
            fontsize = 10;
        paint.setTextSize(dp2px(fontsize));// 设置文字大小
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(buttomDesc, l, t, paint);
        super.onDraw(canvas);
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel: 5dp at density 1.5 gives (int)(7.5 +
     * 0.5) = 8.
     */
    public int dp2px(float width) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (width * scale + 0.5f);
    }

}
