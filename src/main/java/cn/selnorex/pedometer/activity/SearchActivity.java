package cn.selnorex.pedometer.activity;

/**
 * Categories and date views of the history screens. The category values are the VIEWTYPE extras
 * MainActivity's tiles send to DetailDataViewActivity; the date views are the TIMETYPE values.
 */
public class SearchActivity {

    public static final int DATEVIEW_DAY = 0;
    public static final int DATEVIEW_WEEK = 1;
    public static final int DATEVIEW_MONTH = 2;

    public static final int CATEGORY_STEP = 3;
    public static final int CATEGORY_CALORIE = 4;
    public static final int CATEGORY_DISTANCE = 5;
    public static final int CATEGORY_SLEEP = 6;
    public static final int CATEGORY_MOVINGTIME = 7;
    // Same value as HeartRateChartView.VIEW_HEARTRATE.
    public static final int CATEGORY_HEART_RATE = 99;
}
