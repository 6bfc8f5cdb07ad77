package cn.selnorex.pedometer.activity;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.PublicData;

import cn.selnorex.pedometer.UI.CircleDataView;
import cn.selnorex.pedometer.UI.DataViewChart;
import cn.selnorex.pedometer.UI.HeartRateChartView;
import cn.selnorex.pedometer.model.HeartRateData;
import cn.selnorex.pedometer.model.ISetViewVal;
import cn.selnorex.pedometer.model.SleepTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One page of DetailDataViewActivity's pager: the history of one category. Week and month are
 * drawn as bars with DataViewChart, the sleep day as its stages, the heart-rate day with
 * HeartRateChartView. What the activity hands over is kept, so a view built later shows it too.
 */
public class DataViewFragment extends Fragment {

    private static final String TAG = "DataViewFragment";
    private static final String ARG_PAGE_INDEX = "pageIndex";

    private static final int SHOW_NONE = 0;
    private static final int SHOW_BARS = 1;
    private static final int SHOW_SLEEP = 2;
    private static final int SHOW_HEART_RATE = 3;

    /**
     * The page's category, a SearchActivity.CATEGORY_* value.
     */
    public int viewKindType = SearchActivity.CATEGORY_STEP;
    /**
     * The date view the page draws, a SearchActivity.DATEVIEW_* value.
     */
    public int viewDateType = SearchActivity.DATEVIEW_WEEK;

    private FrameLayout layout;
    private DataViewChart chart;

    private int shown = SHOW_NONE;
    private float curVal;
    private float goalVal;
    private float[] datas;
    private int dataDays;
    private Map<String, List<SleepTime>> sleepTimes;
    private List<HeartRateData> heartRateDatas;

    /**
     * The fragment of page pageIndex (0 to the number of categories - 1), drawing the date view
     * the activity shows now.
     */
    public static DataViewFragment create(int pageIndex) {
        DataViewFragment fragment = new DataViewFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_INDEX, pageIndex);
        fragment.setArguments(args);
        fragment.viewKindType = pageKind(PublicData.appContext2, pageIndex);
        fragment.viewDateType = DetailDataViewActivity.viewDateType;
        return fragment;
    }

    /**
     * Category of a page in the bound device's page order, the same order as
     * DetailDataViewActivity.initKindMaps: SWIPE five pages, ZeFit2 Pulse six with heart rate
     * first, any other device four.
     */
    private static int pageKind(Context context, int pageIndex) {
        String deviceType = (String) ConfigHelper.getSharePref(context,
                "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);
        int[] kinds;
        if ("SWIPE".equals(deviceType)) {
            kinds = new int[]{SearchActivity.CATEGORY_STEP, SearchActivity.CATEGORY_MOVINGTIME,
                    SearchActivity.CATEGORY_DISTANCE, SearchActivity.CATEGORY_CALORIE,
                    SearchActivity.CATEGORY_SLEEP};
        } else if ("ZeFit2 Pulse".equals(deviceType)) {
            kinds = new int[]{SearchActivity.CATEGORY_HEART_RATE, SearchActivity.CATEGORY_STEP,
                    SearchActivity.CATEGORY_MOVINGTIME, SearchActivity.CATEGORY_DISTANCE,
                    SearchActivity.CATEGORY_CALORIE, SearchActivity.CATEGORY_SLEEP};
        } else {
            kinds = new int[]{SearchActivity.CATEGORY_STEP, SearchActivity.CATEGORY_DISTANCE,
                    SearchActivity.CATEGORY_CALORIE, SearchActivity.CATEGORY_SLEEP};
        }
        return kinds[pageIndex % kinds.length];
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read again with the activity, also for a fragment the framework rebuilt from its state.
        if (getArguments() != null) {
            viewKindType = pageKind(context, getArguments().getInt(ARG_PAGE_INDEX));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = new FrameLayout(getActivity());
        showData();
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        layout = null;
        chart = null;
    }

    /**
     * Switches the page to another category or date view; the page stays empty until the data
     * for it is handed over.
     */
    public void setViewType(int kindCategory, int dateType) {
        viewKindType = kindCategory;
        viewDateType = dateType;
        shown = SHOW_NONE;
        datas = null;
        sleepTimes = null;
        heartRateDatas = null;
        showData();
    }

    /**
     * Sleep day: the spans of one night by stage ("AWAKE", "LIGHT", "DEEP"), in epoch seconds;
     * null when there is none. The first and the last time go to the activity's sleep range.
     */
    public void initData(Map<String, List<SleepTime>> mapSleepTimes) {
        sleepTimes = mapSleepTimes;
        shown = SHOW_SLEEP;
        showData();

        long begin = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        if (mapSleepTimes != null) {
            for (List<SleepTime> spans : mapSleepTimes.values()) {
                for (SleepTime span : spans) {
                    begin = Math.min(begin, span.startTime);
                    end = Math.max(end, span.endTime);
                }
            }
        }
        String sleepBegin = "";
        String sleepEnd = "";
        if (end >= begin) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            sleepBegin = sdf.format(new Date(begin * 1000L));
            sleepEnd = sdf.format(new Date(end * 1000L));
        }
        Log.d(TAG, "initData: sleep range " + sleepBegin + " - " + sleepEnd);
        ((ISetViewVal) getActivity()).setSleepRange(sleepBegin, sleepEnd);
    }

    /**
     * Heart-rate day: the records of today, drawn by a new HeartRateChartView (its view window is
     * set up on its first layout).
     */
    public void initData(List<HeartRateData> heartRateDataList) {
        // A copy, because the activity refills its list for the next reply.
        heartRateDatas = new ArrayList<HeartRateData>(heartRateDataList);
        shown = SHOW_HEART_RATE;
        showData();
    }

    /**
     * Week or month: one value per day, slot DAY_OF_WEEK - 1 for a week (0 = Sunday), day - 1 for a
     * month of maxDays days. The current value handed back to the activity is the average of the
     * days that have data, to compare with the daily goal.
     */
    public void initData(float[] data, int maxDays) {
        dataDays = viewDateType == SearchActivity.DATEVIEW_MONTH ? maxDays : 7;
        // A copy, because the activity clears its array before the next reply.
        datas = Arrays.copyOf(data, data.length);
        if (viewKindType == SearchActivity.CATEGORY_DISTANCE) {
            // Metres, shown in km, or in miles when UNIT_KEY is "0", as the main screen does.
            String unit = (String) ConfigHelper.getSharePref(getActivity(), "setting", "UNIT_KEY", ConfigHelper.DATA_STRING);
            for (int i = 0; i < datas.length; i++) {
                datas[i] = "0".equals(unit) ? (float) CommonUtil.KM2Mile(datas[i] / 1000)
                        : datas[i] / 1000;
            }
        } else if (viewKindType == SearchActivity.CATEGORY_MOVINGTIME) {
            // Seconds, as the main screen reads them, shown in minutes like the goal.
            for (int i = 0; i < datas.length; i++) {
                datas[i] = datas[i] / 60;
            }
        }
        shown = SHOW_BARS;
        showData();

        float total = 0;
        int days = 0;
        for (int i = 0; i < dataDays && i < datas.length; i++) {
            if (datas[i] > 0) {
                total += datas[i];
                days++;
            }
        }
        ((ISetViewVal) getActivity()).setCurVal(days > 0 ? total / days : 0);
    }

    public void setCurVal(float val) {
        curVal = val;
        if (chart != null) {
            chart.setCurVal(val);
        }
    }

    /**
     * A goal of 0 or less stands for the daily goal set for the category.
     */
    public void setGoalval(float val) {
        if (val <= 0) {
            val = getCategoryGoal();
        }
        goalVal = val;
        if (chart != null) {
            chart.setGoalval(val);
        }
    }

    /**
     * The daily goal of the page's category as GoalsActivity stores it, in the chart's unit (sleep
     * in minutes), with GoalsActivity's defaults when none is stored.
     */
    private float getCategoryGoal() {
        String key;
        int defaultGoal;
        switch (viewKindType) {
            case SearchActivity.CATEGORY_STEP:
                key = "total_target_steps_key";
                defaultGoal = 7000;
                break;
            case SearchActivity.CATEGORY_CALORIE:
                key = "total_target_calories_key";
                defaultGoal = 350;
                break;
            case SearchActivity.CATEGORY_DISTANCE:
                key = "total_target_distance_key";
                defaultGoal = 5;
                break;
            case SearchActivity.CATEGORY_MOVINGTIME:
                key = "total_target_active_minutes_key";
                defaultGoal = 60;
                break;
            case SearchActivity.CATEGORY_SLEEP:
                key = "total_target_sleep_key";
                defaultGoal = 8;
                break;
            default:
                return 0;
        }
        int goal = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", key, ConfigHelper.DATA_INT);
        if (goal <= 0) {
            goal = defaultGoal;
        }
        if (viewKindType == SearchActivity.CATEGORY_SLEEP) {
            return goal * 60;
        }
        return goal;
    }

    private static int chartViewType(int category) {
        switch (category) {
            case SearchActivity.CATEGORY_CALORIE:
                return CircleDataView.CALORIES_VIEW;
            case SearchActivity.CATEGORY_DISTANCE:
                return CircleDataView.DISTANS_VIEW;
            case SearchActivity.CATEGORY_MOVINGTIME:
                return CircleDataView.ACTIVITY_VIEW;
            case SearchActivity.CATEGORY_SLEEP:
                return CircleDataView.SLEEP_VIEW;
            default:
                return CircleDataView.STEP_VIEW;
        }
    }

    /**
     * Builds the page's chart for what was handed over last.
     */
    private void showData() {
        if (layout == null) {
            return;
        }
        layout.removeAllViews();
        chart = null;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (shown == SHOW_HEART_RATE) {
            HeartRateChartView heartRateChart = new HeartRateChartView(getActivity());
            // The activity always fetches today's records.
            heartRateChart.setData(heartRateDatas, Calendar.getInstance());
            heartRateChart.init();
            layout.addView(heartRateChart, params);
            return;
        }
        if (viewKindType == SearchActivity.CATEGORY_HEART_RATE) {
            return;
        }
        chart = new DataViewChart(getActivity());
        chart.setViewType(chartViewType(viewKindType));
        // Until the activity hands a goal over, the category's own goal is shown.
        chart.setGoalval(goalVal > 0 ? goalVal : getCategoryGoal());
        chart.setCurVal(curVal);
        if (shown == SHOW_BARS) {
            chart.setBars(datas, dataDays, viewDateType != SearchActivity.DATEVIEW_MONTH);
        } else if (shown == SHOW_SLEEP) {
            chart.setSleepTimes(sleepTimes);
        }
        layout.addView(chart, params);
    }
}
