/*
 * Shows one activity metric (steps, moving time, distance, calories, sleep or heart rate) as a
 * chart. The user can swipe between metrics and step through days, weeks or months, and each
 * period's figures are fetched from a cloud service. The pager, the category map and the shared
 * fields viewType, viewDateType, calendar and cloudDataService tie the pieces together. A page
 * change, an arrow press or a popup choice calls getsportData, which builds the time range and
 * sends a request whose reply reaches mHandler. The handler runs parseData to fill mDatas,
 * heartRateDataList or mMapSleepTimes, then hands the result to the fragment of the current page.
 * The category map must be filled before the pager is built, and mHandler must exist before the
 * pager's first layout.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.DialogUtilNew;
import apps.utils.HttpUtil;
import apps.utils.NumberUtils;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.UI.DataViewChart;
import cn.selnorex.pedometer.UI.HeartRateChartView;
import cn.selnorex.pedometer.UI.ZoomOutPageTransformer;
import cn.selnorex.pedometer.model.HeartRateData;
import cn.selnorex.pedometer.model.ISetViewVal;
import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SleepTime;
import cn.selnorex.pedometer.service.CloudDataService;
import cn.selnorex.pedometer.service.DBService;
import cn.selnorex.pedometer.service.DataService;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.prilavik.w03.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for the date arrows, the menu button and the popup rows. It
 * is also the ISetViewVal target through which current, goal and sleep-range values are pushed to
 * the chart fragment.
 */
public class DetailDataViewActivity extends Activity implements  OnClickListener,ISetViewVal{

    //step chart
    private ImageView datamenu;
    private TextView tv_dateTime;
    /**
     * The arrows move the browsed period back or forward; both are wired in setListener.
     */
    private ImageView iv_preDate, iv_nextDate ;
    private ImageView iv_menuDay, iv_menuWeek, iv_menuMonth;

    /**
     * These popup rows and the tick images below are looked up again each time the popup is built,
     * so they refer to the newest popup.
     */
    private LinearLayout dataMenuDay;
    private LinearLayout dataMenuWeek;
    private LinearLayout dataMenuMonth;

    private boolean isPopShowing=false;
    private static final String TAG = "DetailDataViewActivity";
    /**
     * 视图界面
     */
    private RelativeLayout layout_fragment;
    /**
     * Holds the fragment last looked up for the current pager position; most methods refresh it
     * with instantiateItem before using it, because the page may have changed since.
     */
    private DataViewFragment dataViewFragment;
    private ViewPager viewPager;


    private DataViewPagerAdapter mPagerAdapter;
    /**
     * Passed to setOffscreenPageLimit, so the pager keeps up to five pages on each side of the
     * current one alive.
     */
    private static final int	FRAGMENTNUM 		   = 5;

    private TextView mTitleTv;

    private ImageView moon;
    private ImageView sun;

    private TextView tv_beginSleep;
    private TextView tv_endSleep;

    /**
     * Sleep detail points for the day view; cleared once at the start of a day-view parse and then
     * built up across every entry of the reply.
     */
    private List<SleepData> mSleepDataList = null;
    /**
     * Set by day-sleep parsing and reset to null once handed to the fragment, so a reply's
     * segments are delivered once.
     */
    private Map<String, List<SleepTime>> mMapSleepTimes = null;

    //本地数据库
    private DBService dbService;
    private PopupWindow popupDataMenu = null;

    /**
     * Static, so the chosen date view is shared by every instance while the class is loaded;
     * onCreate overwrites it from the intent's TIMETYPE extra.
     */
    public static int	viewDateType	       = SearchActivity.DATEVIEW_WEEK;//当前查看的日视图，日，周，月
    /**
     * Category of the page now shown; refreshData and getsportData keep it in step with the
     * current fragment, and parseData picks its branch from it.
     */
    private int			viewType 			   = SearchActivity.CATEGORY_STEP;
    private Handler		mHandler 			   = null;
    /**
     * The date being browsed. The arrows move it, and the day, week and month ranges are all
     * derived from it.
     */
    private Calendar	calendar 			   = null;
    /**
     * getsportData and getCloudHeartRateData replace it with a new instance for each request, so
     * the handler reads the reply of the latest one.
     */
    private CloudDataService cloudDataService;

    /**
     * Closes the screen; it takes a View so that it can serve as a click handler.
     */
    public void btn_return_clicked(View v){
        finish();
    }
    /**
     * Hidden while heart rate is the category and shown for every other category, both here in the
     * handler and in the adapter's instantiateItem.
     */
    private RelativeLayout chocie_arrow;
    private String deviceType;

    /**
     * Fills the map from pager index to category according to the bound device. The first device
     * string gives five pages and the second gives six with heart rate first; any other value
     * gives four. The map is cleared first, so a later call replaces the list rather than adding
     * to it.
     */
    private void initKindMaps() {

        kindMaps.clear();
        Log.i(TAG, "==>>initKindMaps: deviceType: " + deviceType);


        if (deviceType.equals("SWIPE")) {
            kindMaps.put(0, SearchActivity.CATEGORY_STEP);
            kindMaps.put(1, SearchActivity.CATEGORY_MOVINGTIME);
            kindMaps.put(2, SearchActivity.CATEGORY_DISTANCE);
            kindMaps.put(3, SearchActivity.CATEGORY_CALORIE);
            kindMaps.put(4, SearchActivity.CATEGORY_SLEEP);
        } else if (deviceType.equals("ZeFit2 Pulse")) {
            kindMaps.put(0, SearchActivity.CATEGORY_HEART_RATE);
            kindMaps.put(1, SearchActivity.CATEGORY_STEP);
            kindMaps.put(2, SearchActivity.CATEGORY_MOVINGTIME);
            kindMaps.put(3, SearchActivity.CATEGORY_DISTANCE);
            kindMaps.put(4, SearchActivity.CATEGORY_CALORIE);
            kindMaps.put(5, SearchActivity.CATEGORY_SLEEP);
        } else  {
            kindMaps.put(0, SearchActivity.CATEGORY_STEP);
            kindMaps.put(1, SearchActivity.CATEGORY_DISTANCE);
            kindMaps.put(2, SearchActivity.CATEGORY_CALORIE);
            kindMaps.put(3, SearchActivity.CATEGORY_SLEEP);
        }



    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_view);

        // Category requested by the caller, defaulting to steps; only the four categories with a
        // title string change the title here.
        viewType	 = getIntent().getIntExtra("VIEWTYPE", SearchActivity.CATEGORY_STEP);
        mTitleTv = (TextView) findViewById(R.id.tv_title);
        switch (viewType){
            case SearchActivity.CATEGORY_STEP:
                mTitleTv.setText(R.string.step_desc);
                break;
            case SearchActivity.CATEGORY_CALORIE:
                mTitleTv.setText(R.string.calories_desc);
                break;
            case SearchActivity.CATEGORY_DISTANCE:
                mTitleTv.setText(R.string.distance_desc);
                break;
            case SearchActivity.CATEGORY_SLEEP:
                mTitleTv.setText(R.string.sleep_desc);
                break;
        }
         chocie_arrow=(RelativeLayout) findViewById(R.id.chocie_arrow);
        Toast.makeText(this, "test toast", Toast.LENGTH_LONG);
        // Read before initKindMaps, which branches on it.
        deviceType = (String) ConfigHelper.getSharePref(this,
                "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);

        tv_beginSleep=(TextView)findViewById(R.id.tv_beginSleep);
        tv_endSleep=(TextView)findViewById(R.id.tv_endSleep);

        dbService = new DBService(this);
        mSleepDataList = new ArrayList<SleepData>();
        heartRateDataList = new ArrayList<HeartRateData>();

        // getItem and onPageSelected divide by the size of kindMaps, so the map has to be filled
        // before findView builds the pager.
        initKindMaps();


        findView();

        setListener();


        // Receives replies from CloudDataService. On message 0 the reply text is read and parsed;
        // any other message only resets the current value to zero.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // An answer that comes after the screen has closed finds no pages to fill.
                if (isDestroyed()) {
                    return;
                }
                switch (msg.what){
                    case 0:
                    {
                        // The response text is read from the newest service, the request for the
                        // page now shown. Current and goal values are zeroed before parsing so the
                        // day-sleep branch can then set its total.
                        respondBody = cloudDataService.respondBody;
                        Log.d(TAG, ">>结果："+respondBody);
                        setCurVal(0);
                        setGoalval(0);
                        parseData(respondBody);

                        // For a position the adapter already holds, instantiateItem returns the
                        // existing fragment rather than building a new one.
                        dataViewFragment = (DataViewFragment) mPagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                        if(dataViewFragment == null){
                            Toast.makeText(DetailDataViewActivity.this, "dataView is Null", Toast.LENGTH_SHORT).show();
                        }else {
                            // The day view exists only for sleep, so it takes the sleep-time map.
                            // Other views take either the heart-rate points or the per-day array
                            // together with maxDays.
                            if (viewDateType == SearchActivity.DATEVIEW_DAY) {
                                dataViewFragment.initData(mMapSleepTimes);
                                mMapSleepTimes = null;
                            }  else {
                                if (viewType==SearchActivity.CATEGORY_HEART_RATE)
                                {
                                    dataViewFragment.initData(heartRateDataList);
                                    chocie_arrow.setVisibility(View.GONE);

                                }else
                                {
                                    dataViewFragment.initData(mDatas, maxDays);
                                    chocie_arrow.setVisibility(View.VISIBLE);

                                }

                            }
                            // The progress dialog is closed only here, after the fragment has its
                            // data.
                            closeProgreeDialog();
                        }
                        break;
                    }
                    default:
                        setCurVal(0);
                        break;
                }
            }
        };

        // Browsing starts at the present moment.
        calendar = Calendar.getInstance();
        // Read after findView, but the first data load is posted from setPrimaryItem and runs
        // later, so that load sees this value.
        viewDateType = getIntent().getIntExtra("TIMETYPE", SearchActivity.DATEVIEW_WEEK);

        // Opens on the page of the requested category by looking it up in the inverse map. With
        // the four-page default list and distance requested, this gives position 1.
        int currentPos = kindMaps.inverse().get(viewType);
        viewPager.setCurrentItem(currentPos);

        Log.e(TAG, "==>>viewType, viewDateType: " + viewType + ", " + viewDateType);
    }
    private ProgressDialog mProgressDialog = null;
    //显示进度条对话框
    private void showProgressDialog(){
        HttpUtil httpUtil = new HttpUtil(this);
        if(!httpUtil.isNetworkConnected()){
            DialogUtilNew.displayConfirm(this, getString(R.string.NetWorkError), getString(R.string.ok), true,  null);
        }else{
            if(mProgressDialog == null){
                String title = getString(R.string.app_name);
                String message = getString(R.string.login_loading);
                mProgressDialog = DialogUtil.comProDialog(this, title, message);
                mProgressDialog.setCanceledOnTouchOutside(false);

            }
            if(!mProgressDialog.isShowing()){
                mProgressDialog.show();
            }
        }
    }

    //关闭进度条对话框
    private void closeProgreeDialog(){
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
        }
    }

    /**
     * Relies on findView having looked these views up first.
     */
    private void setListener(){

        datamenu.setOnClickListener(this);
        iv_nextDate.setOnClickListener(this);
        iv_preDate.setOnClickListener(this);
    }
    /**
     * Looks up the header views and builds the pager with its adapter and a zoom-out page
     * animation. It also registers a page listener that keeps the title in step and triggers data
     * refreshes.
     */
    private void findView(){

        iv_preDate 	= (ImageView)findViewById(R.id.iv_datePre);
        iv_nextDate 	= (ImageView)findViewById(R.id.iv_dateNext);
        tv_dateTime 	= (TextView) findViewById(R.id.tv_dateTime);
        datamenu 	    = (ImageView) findViewById(R.id.datamenu);
        viewPager 	    = (ViewPager) findViewById(R.id.pageView1);

        viewPager.setOffscreenPageLimit(FRAGMENTNUM);

        mPagerAdapter = new DataViewPagerAdapter(getFragmentManager(),this);
        viewPager.setAdapter(mPagerAdapter);
        viewPager.setPageTransformer(false,new ZoomOutPageTransformer());
        viewPager.setOnPageChangeListener(new SimpleOnPageChangeListener(){

            @Override
            public void onPageSelected(int position) {
                // Titles follow the page's category; moving time and heart rate have no title
                // string, so the title is left as it is for them.
                mTitleTv = (TextView) findViewById(R.id.tv_title);
                // The position is folded onto the category list the same way getItem does. With
                // four categories, position 6 gives index 2, which is calories.
                switch (kindMaps.get(position % kindMaps.size())){
                    case SearchActivity.CATEGORY_STEP:
                        mTitleTv.setText(R.string.step_desc);
                        break;
                    case SearchActivity.CATEGORY_DISTANCE:
                        mTitleTv.setText(R.string.distance_desc);
                        break;
                    case SearchActivity.CATEGORY_CALORIE:
                        mTitleTv.setText(R.string.calories_desc);
                        break;
                    case SearchActivity.CATEGORY_SLEEP:
                        mTitleTv.setText(R.string.sleep_desc);
                        break;
                    default:
                        break;
                }
                // Makes the system rebuild the options menu through onCreateOptionsMenu.
                invalidateOptionsMenu(); //实现onCreateOptionsMenu()
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                refreshData();
            }

        });
    }

    /**
     * -1 means no page has been loaded yet; while it holds, setPrimaryItem keeps posting refreshes
     * until refreshData sets a real index.
     */
    private int curPageIndex = -1;
    /**
     * Loads data for the current page if it differs from the last one loaded. It first closes the
     * date popup and switches a day view to week on any non-sleep page. It then copies the
     * fragment's category into viewType, sets the fragment's date type and fetches. For example,
     * moving from the sleep day view to the steps page fetches steps over the week built from
     * calendar.
     */
    private void refreshData() {
        Log.d(TAG, "-->refreshData()");

        if(popupDataMenu != null){
            if(popupDataMenu.isShowing()){
                popupDataMenu.dismiss();
            }
        }

        if(viewPager.getCurrentItem() != curPageIndex) {

            curPageIndex = viewPager.getCurrentItem();
            dataViewFragment = (DataViewFragment) mPagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
            int viewType = dataViewFragment.viewKindType;
            if(viewDateType == SearchActivity.DATEVIEW_DAY && viewType != SearchActivity.CATEGORY_SLEEP) {//只有睡眠才有日视图
                viewDateType = SearchActivity.DATEVIEW_WEEK;
            }

            // The local viewType shadows the field, so the field has to be set through this.
            this.viewType = viewType;
            Log.i(TAG, "viewType = " + viewType);
            if (dataViewFragment != null) {
                changeCurPageFace(viewDateType);
                getsportData(calendar, viewType, viewDateType);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_step_view, menu);
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the given date type in viewDateType and makes the current fragment use it.
     * setViewType is called only when the fragment's own date type differs, so repeating a call
     * with the same type leaves the fragment alone.
     */
    private void changeCurPageFace(int aViewDayType) {
        dataViewFragment = (DataViewFragment) mPagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());

        viewDateType = aViewDayType;
        int	viewMode	= dataViewFragment.viewKindType;
        if(dataViewFragment != null) {
            if(aViewDayType != dataViewFragment.viewDateType) {
                dataViewFragment.setViewType(viewMode, aViewDayType);
                Log.i(TAG, "-->changeCurPageFace():viewDateType = " + viewDateType);
            }
        }}

    /**
     * Pager adapter that appears endless: getCount is Integer.MAX_VALUE and each position is
     * folded onto the category list, so swiping keeps cycling through the same categories.
     */
    private class DataViewPagerAdapter extends FragmentStatePagerAdapter implements OnPageChangeListener{
        public DataViewFragment curFragment;
        private Context context;

        public DataViewPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        /**
         * While curPageIndex is -1, each call posts refreshData to the handler with zero delay.
         * The refresh therefore runs after the current layout pass instead of inside it, and this
         * is how the opening page gets its data.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position,
                                   Object object) {
            super.setPrimaryItem(container, position, object);

            if(curPageIndex == -1){
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        refreshData();
                    }

                }, 0);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.d(TAG, "on instantiateItem" + position);
            // The arrow strip follows viewType, the category last loaded, which is not necessarily
            // the category of the page being built.
            if(viewType==SearchActivity.CATEGORY_HEART_RATE)
            {   Log.e(TAG,"==>>viewType: "+viewType);
                chocie_arrow.setVisibility(View.GONE);

            }else
                chocie_arrow.setVisibility(View.VISIBLE);

            return super.instantiateItem(container, position);
        }

        /**
         * Adding the size before taking the remainder keeps the index inside the list; with five
         * categories, position 7 gives (5 + 7) % 5 = 2.
         */
        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "-->getItem()" + position);


            return DataViewFragment.create((kindMaps.size() + position) % kindMaps.size());
        }

        /**
         * Integer.MAX_VALUE pages let the user swipe on and on; positions beyond the list only
         * repeat its categories.
         */
        @Override
        public int getCount() { //返回要显示的视图数目
            return Integer.MAX_VALUE;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }


        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "-->onPageSlected()" + position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }


    /**
     * Number of days passed to the chart with mDatas. getsportData sets it to the length of the
     * browsed month in month view, and it keeps its last value in other views.
     */
    private int maxDays = 31;

    /**
     * One slot per day of a month. Week views use slots 0 to 6, Sunday to Saturday, and month
     * views use slot day minus 1; every slot is zeroed at the start of each parse.
     */
    private float[]	mDatas 	 = new float[31];

    /**
     * Text of the last reply, copied from the cloud service.
     */
    private String respondBody = "";

    /**
     * Maps pager index in the category list to category constant. As a BiMap it allows each
     * category once, and inverse() gives the index for a category.
     */
    private BiMap<Integer, Integer> kindMaps = HashBiMap.create();//双向的hash表



    /**
     * Turns a reply into chart data, choosing the branch from viewType. Heart rate fills
     * heartRateDataList, sleep fills the day-sleep map or per-day minutes, and the other
     * categories fill mDatas per day. A reply is used only if its text contains the "result",
     * "message" and "data" keys and result is "0". A JSON or date parse error is printed and
     * leaves whatever was filled so far.
     */
    private void parseData(String respondBody) {
        try {

            // Cleared first so that days missing from the reply show zero instead of values from
            // the previous period.
            Arrays.fill(mDatas, 0);
            if (viewType == SearchActivity.CATEGORY_HEART_RATE) {
                if (respondBody.indexOf("\"result\"") != -1 &&
                        respondBody.indexOf("\"message\"") != -1
                        && respondBody.indexOf("\"data\"") != -1) {
                    JSONObject jsonObj = new JSONObject(respondBody);
                    String result = jsonObj.getString("result");
                    if ("0".equals(result)) {
                        JSONArray jsonArray = jsonObj.getJSONArray("data");
                        Log.d(TAG,">>jsonArray Length:"+jsonArray.length());
                        TimeZone tz = TimeZone.getDefault();
                        int rawOffset = tz.getRawOffset();

                        int	hourOffset	 = rawOffset/1000/3600;
                        Map<String, SleepData> mapSleepData = new HashMap<String, SleepData>();


                        // Cleared only once the reply passes the checks, so a rejected reply
                        // leaves the previous points in place.
                        heartRateDataList.clear();
                        if (jsonArray != null && !"".equals(jsonArray)
                                && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json = jsonArray.getJSONObject(i);
                                int heartMin=  json.getInt("heartMin");
                                int heartMax = json.getInt("heartMax");


                                int heartAvg = json.getInt("heartAvg");
                                 String startTime = json.getString("startTime");
                                 String endTime = json.getString("endTime");

                                // From each record only the average rate and the start time are
                                // kept. The start time is parsed in the device's zone and stored
                                // as whole seconds since the epoch.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date  date=sdf.parse(startTime);
                                HeartRateData heartRateData=new HeartRateData();
                                heartRateData.heartRate_value=heartAvg;
                                heartRateData.heartRate_time_stamp=date.getTime()/1000;
                                Log.e(TAG,"aaaa:"+heartRateData.heartRate_time_stamp);

                                heartRateDataList.add(heartRateData);
                            }

                        }


                        Log.e(TAG,"----------a");
                        // A static flag read by the heart-rate chart, set here so the chart does
                        // not show a whole day.
                        HeartRateChartView.isShowWholeDay=false;
                    }

                }
            }
            else if (viewType != SearchActivity.CATEGORY_SLEEP){
                if (respondBody.indexOf("\"result\"") != -1 &&
                        respondBody.indexOf("\"message\"") != -1
                        && respondBody.indexOf("\"data\"") != -1) {
                    JSONObject jsonObj = new JSONObject(respondBody);
                    String result = jsonObj.getString("result");
                    if ("0".equals(result)) {
                        JSONArray jsonArray = jsonObj.getJSONArray("data");
                        Log.d(TAG,">>jsonArray Length:"+jsonArray.length());
                        Map<String, SleepData> mapSleepData = new HashMap<String, SleepData>();


                        if (jsonArray != null && !"".equals(jsonArray)
                                && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json = jsonArray.getJSONObject(i);
                                // Each record's "days" value is yyyyMMdd. Week view indexes by
                                // Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for
                                // Saturday, so Sunday lands in slot 0. Month view takes the last
                                // two characters as the day of month, so day 15 lands in slot 14.
                                String day = json.getString("days");
                                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
                                Date date = sdf1.parse(day);
                                Calendar calendar=Calendar.getInstance();
                                calendar.setTime(date);

                                // setFirstDayOfWeek does not change the DAY_OF_WEEK value read
                                // next; it affects only week-numbering fields.
                                calendar.setFirstDayOfWeek(Calendar.SUNDAY);//以周日为首日

                                int weekIndex=calendar.get(Calendar.DAY_OF_WEEK);//获取星期方法

                                int days = Integer.parseInt(json.getString("days").substring(6));
                                // The JSON key read depends on the category: steps, cal, dist or
                                // sportDuration. Records for any other category are skipped.
                                switch (viewType) {
                                    case SearchActivity.CATEGORY_STEP:
                                        if(viewDateType==SearchActivity.DATEVIEW_WEEK) {
                                            mDatas[weekIndex-1] = json.getInt("steps");
                                        }else
                                        {
                                            mDatas[days-1] = json.getInt("steps");
                                        }
                                        break;
                                    case SearchActivity.CATEGORY_CALORIE:
                                        if(viewDateType == SearchActivity.DATEVIEW_WEEK) {
                                            mDatas[weekIndex-1] = json.getInt("cal");
                                        }else{
                                            mDatas[days-1] = json.getInt("cal");
                                        }
                                        break;
                                    case SearchActivity.CATEGORY_DISTANCE:
                                        if(viewDateType == SearchActivity.DATEVIEW_WEEK) {
                                            mDatas[weekIndex-1]  = json.getInt("dist");
                                        }else {
                                            mDatas[days-1]  = json.getInt("dist");
                                        }
                                        break;
                                    case SearchActivity.CATEGORY_MOVINGTIME:
                                        if(viewDateType == SearchActivity.DATEVIEW_WEEK) {
                                            mDatas[weekIndex-1]  = json.getInt("sportDuration");
                                        }else{
                                            mDatas[days-1]  = json.getInt("sportDuration");
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                        }
                    }
                }
            }else {
                double sleepDuration = 0;
                double awakeDuration = 0;
                double lightDuration = 0;
                double deepDuration  = 0;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                if (respondBody.indexOf("\"result\"") != -1 &&
                        respondBody.indexOf("\"message\"") != -1
                        && respondBody.indexOf("\"data\"") != -1) {
                    JSONObject jsonObj = new JSONObject(respondBody);
                    String result = jsonObj.getString("result");
                    SimpleDateFormat sdf_ymd = new SimpleDateFormat("yyyyMMdd");

                    String curDay = sdf_ymd.format(calendar.getTime());
                    if ("0".equals(result)) {
                        JSONArray jsonArray = jsonObj.getJSONArray("data");
                        Log.d(TAG,">>jsonArray Length:"+jsonArray.length());

                        if (jsonArray != null && !"".equals(jsonArray)
                                && jsonArray.length() > 0) {
                            // Day view: for each entry, its status points are appended to
                            // mSleepDataList, saved to the local sleep cache and turned into
                            // sleep-time segments. The light and deep durations of all entries add
                            // up to the current value.
                            if(viewDateType == SearchActivity.DATEVIEW_DAY){
                                mSleepDataList.clear();
                                //当视图为睡眠日视图时
                                int dayTotolSleep=0;
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject jsonobject = jsonArray.getJSONObject(i);
                                    //根据Key值取数组
                                    JSONArray jsonArray1 = jsonobject.getJSONArray("details");

                                    List<SleepData> cachedSleepDataList=dbService.getAllSleepCacheDataList();

                                    Log.d(TAG, "before add sleep data,count is " + cachedSleepDataList.size());
                                    // If none of an entry's points has status 16, a point with id
                                    // -1 and status 16 is inserted ahead of its first point, using
                                    // that point's time. The flag is cleared after that one
                                    // insert, so each entry's list opens with a status-16 point.
                                    boolean needAdd16flag = true;
                                    for (int j = 0; j<jsonArray1.length() ; j ++) {
                                        JSONObject json = jsonArray1.getJSONObject(j);
                                        int sport_type = json.getInt("status");
                                        if (sport_type == 16) {
                                            needAdd16flag = false;
                                        }
                                    }
                                    for (int j = 0; j<jsonArray1.length() ; j ++) {
                                        JSONObject json = jsonArray1.getJSONObject(j);
                                        int id = json.getInt("id");
                                        int sport_type = json.getInt("status");
                                        // startTime is divided by 1000, turning milliseconds into
                                        // seconds.
                                        long time_stamp;
                                                if (TimeZone.getDefault().getRawOffset() < 0) {
                                                    time_stamp = json.getLong("startTime")/ 1000;
                                                } else {
                                                    time_stamp = (json.getLong("startTime"))/ 1000;
                                                }
                                        Log.d(TAG, "parseData: sleep_time_stamp=" + NumberUtils.timeStamp2format(time_stamp));
                                        SleepData mData;
                                        if (needAdd16flag) {
                                            mData = new SleepData(-1, 16, time_stamp);
                                            needAdd16flag = false;
                                            mSleepDataList.add(mData);
                                        }
                                        mData = new SleepData(id, sport_type, time_stamp);
                                        mSleepDataList.add(mData);
                                       }
                                    // These calls work on the whole list built so far, which grows
                                    // across entries because it is cleared only before the loop;
                                    // the map from the last entry is the one kept.
                                    DataService.getOneDaySleepTimeListByDate(mSleepDataList);
                                    dbService.saveSleepCacheDataList(mSleepDataList);
                                    mMapSleepTimes = DataService.getOneDaySleepTimeList2local(mSleepDataList);




                                    JSONObject json = jsonArray.getJSONObject(i);


                                    int lightSleep = json.getInt("lightDuration");
                                    int deepSleep = json.getInt("deepDuration");
                                    int totalSleep = json.getInt("totalDuration");
                                    // Only light and deep durations count toward the total.
                                    // Entries with light 120 and deep 90 and with light 30 and
                                    // deep 0 give 240.
                                    dayTotolSleep = dayTotolSleep + lightSleep + deepSleep;
                                }


                                setCurVal(dayTotolSleep);

                            }else {
                                // Week and month sleep: each day's light plus deep duration is
                                // multiplied by 60 and stored in its slot. Light 3.5 and deep 2.0
                                // give 330, and days whose sleepDuration is null keep zero.
                                for (int i = 0; i < jsonArray.length(); i++) {


                                    JSONObject json = jsonArray.getJSONObject(i);

                                    String day = json.getString("days");
                                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
                                     Calendar calendar=Calendar.getInstance();
                                    calendar.setTime(sdf1.parse(day));

                                    calendar.setFirstDayOfWeek(Calendar.SUNDAY);//以周日为首日

                                    int weekIndex=calendar.get(Calendar.DAY_OF_WEEK);//获取星期方法
                                    // Here the day of month comes from the parsed calendar rather
                                    // than from the string.
                                    int days=calendar.get(Calendar.DAY_OF_MONTH);
                                    Log.d(TAG, "parseData: " + "\n"
                                            + "days=" + days + "\n"
                                            + "weekindex=" + weekIndex);

                                    if( !json.isNull("sleepDuration")){
                                        sleepDuration = json.getDouble("sleepDuration");
                                        awakeDuration = json.getDouble("awakeDuration");
                                        lightDuration = json.getDouble("lightDuration");
                                        deepDuration  = json.getDouble("deepDuration");

                                        double sleepMinutes = (lightDuration + deepDuration) * 60;
                                        if(viewDateType==SearchActivity.DATEVIEW_WEEK) {
                                            mDatas[weekIndex-1] = (float) sleepMinutes;
                                        }else{
                                            mDatas[days-1] = (float) sleepMinutes;
                                        }
                                    }
                                }
                            }
                        }else{
                            Log.d(TAG, "==>>HIDDEN_DIALOG!");
                        }

                    }else{
                        Log.d(TAG, "==>>HIDDEN_DIALOG!");
                    }
                }else{
                    Log.d(TAG, "==>>HIDDEN_DIALOG!");
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private List<HeartRateData> heartRateDataList;

    /**
     * Handles the menu button, the two date arrows and the three popup rows.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.datamenu://顶部右侧菜单
                // Pressing the menu button while the popup is up closes it; otherwise a new popup
                // is built from the layout.
                if(popupDataMenu != null){
                    if(popupDataMenu.isShowing()){
                        isPopShowing = false;
                        popupDataMenu.dismiss();
                        return;
                    }else{
                        isPopShowing = true;
                    }
                }
                popupDataMenu = null;

                if(popupDataMenu == null){

                    View menuView =
                            ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                    R.layout.datamenu, null);

                    Log.i(TAG, "viewType = " + viewType);
                    // The sleep popup is 180 dp tall instead of 120 dp, leaving room for the day
                    // row, which is made visible only for sleep. At density 2.0 the 110 dp width
                    // becomes 220 px.
                    if(viewType == SearchActivity.CATEGORY_SLEEP) {//睡眠视图
                        popupDataMenu = new PopupWindow(menuView,dp2px(110), dp2px(180));
                    }else{
                        popupDataMenu = new PopupWindow(menuView,
                                dp2px(110), dp2px(120));
                    }

                    dataMenuDay   = (LinearLayout) menuView.findViewById(R.id.datamenu_day);
                    dataMenuWeek  = (LinearLayout) menuView.findViewById(R.id.datamenu_week);
                    dataMenuMonth = (LinearLayout) menuView.findViewById(R.id.datamenu_month);

                    iv_menuDay 	  = (ImageView)menuView.findViewById(R.id.iv_datamenu_day);
                    iv_menuWeek   = (ImageView)menuView.findViewById(R.id.iv_datamenu_week);
                    iv_menuMonth  = (ImageView)menuView.findViewById(R.id.iv_datamenu_month);

                    dataMenuDay.setOnClickListener(this);
                    dataMenuWeek.setOnClickListener(this);
                    dataMenuMonth.setOnClickListener(this);
                    popupDataMenu.setOutsideTouchable(true);

                    if(viewType == SearchActivity.CATEGORY_SLEEP){
                        dataMenuDay.setVisibility(View.VISIBLE);
                    }

                    // The tick image marks the date view now in use.
                    switch (viewDateType) {
                        case SearchActivity.DATEVIEW_DAY:
                            iv_menuDay.setVisibility(View.VISIBLE);
                            iv_menuWeek.setVisibility(View.INVISIBLE);
                            iv_menuMonth.setVisibility(View.INVISIBLE);
                            break;
                        case SearchActivity.DATEVIEW_WEEK:
                            iv_menuDay.setVisibility(View.INVISIBLE);
                            iv_menuWeek.setVisibility(View.VISIBLE);
                            iv_menuMonth.setVisibility(View.INVISIBLE);
                            break;
                        case SearchActivity.DATEVIEW_MONTH:
                            iv_menuDay.setVisibility(View.INVISIBLE);
                            iv_menuWeek.setVisibility(View.INVISIBLE);
                            iv_menuMonth.setVisibility(View.VISIBLE);
                            break;
                    }
                    // Opens the popup just below the menu button.
                    popupDataMenu.showAsDropDown(datamenu);
                }else{
                    if(popupDataMenu.isShowing()){
                        popupDataMenu.dismiss();
                    }else{
                        popupDataMenu.showAsDropDown(datamenu);
                    }
                }
                break;

            // Moves calendar back one day, seven days or one month, with no lower limit. It then
            // updates the fragment's date type and fetches the new period.
            case R.id.iv_datePre://前一时段按钮
                Log.i(TAG, "===>>calendar: " + new SimpleDateFormat("MM/dd").format(calendar.getTime()));

                if(viewDateType == SearchActivity.DATEVIEW_DAY){
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                }else if(viewDateType == SearchActivity.DATEVIEW_WEEK){
                    calendar.add(Calendar.DAY_OF_MONTH, -7);
                }else if(viewDateType == SearchActivity.DATEVIEW_MONTH){
                    // Calendar.add with MONTH clamps the day, so the 31st moved back into a 30-day
                    // month becomes the 30th.
                    calendar.add(Calendar.MONTH, -1);
                }
                changeCurPageFace(viewDateType);
                getsportData(calendar, viewType,viewDateType);
                Log.i(TAG, "===>>calendar: " + new SimpleDateFormat("MM/dd").format(calendar.getTime()));
                break;
            // Moves forward one period but refuses to go past today, showing a toast instead.
            case R.id.iv_dateNext://后一时段按钮
                Log.i(TAG, "===>>calendar: " + new SimpleDateFormat("MM/dd").format(calendar.getTime()));
                Calendar calendar1 = Calendar.getInstance();

                if(viewDateType == SearchActivity.DATEVIEW_DAY){
                    // Day view stops once calendar's day is today or later.
                    if(isBigerorEqualDay(calendar, Calendar.getInstance())){
                        Toast.makeText(this, getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    calendar.add(Calendar.DATE, 1);
                }else if(viewDateType == SearchActivity.DATEVIEW_WEEK){
                    // calendar1 is calendar moved forward by the days left until today, at most 7.
                    // If it lands in the same Sunday-to-Saturday week as calendar, no later week
                    // exists. For a Tuesday with today the Thursday of the same week, the gap is 2
                    // and the move is refused. For a Wednesday with today the following Monday,
                    // the gap is 5, so calendar moves to that Monday.
                    calendar1.setTime(calendar.getTime());
                    int diffDate = diffDate(Calendar.getInstance(), calendar1);
                    if(diffDate > 7){
                        diffDate = 7;
                    }
                    calendar1.add(Calendar.DATE,  diffDate);
                    if(isBigerorEqualDay(calendar, Calendar.getInstance()) || isinSameWeek(calendar, calendar1)){
                        Toast.makeText(this, getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    calendar.add(Calendar.DATE,  diffDate);

                }else if(viewDateType == SearchActivity.DATEVIEW_MONTH) {
                    // Refused while calendar is in the current month and year. Otherwise calendar
                    // moves one month on and to its 1st, so a 31st does not clamp into a shorter
                    // month.
                    if(isBigerorEqualDay(calendar, Calendar.getInstance()) || isinSameMonth(calendar,calendar1)){
                        Log.i(TAG, "===>>calendar: " + new SimpleDateFormat("MM/dd").format(calendar.getTime()));
                        Toast.makeText(this, getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    calendar.add(Calendar.MONTH, 1);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                }
                changeCurPageFace(viewDateType);
                getsportData(calendar, viewType, viewDateType);
                Log.i(TAG, "===>>calendar: " + new SimpleDateFormat("MM/dd").format(calendar.getTime()));
                break;
            case R.id.datamenu_day://日
                iv_menuDay.setVisibility(View.VISIBLE);
                iv_menuWeek.setVisibility(View.INVISIBLE);
                iv_menuMonth.setVisibility(View.INVISIBLE);
                viewDateType = SearchActivity.DATEVIEW_DAY;
                //重置viewpager的adapter
                int pageindex= viewPager.getCurrentItem();
                // Detaching the adapter lets the new one build fresh fragments for the new date
                // type. The saved position is restored so the user stays on the same category.
                viewPager.setAdapter(null);
                mPagerAdapter = new DataViewPagerAdapter(getFragmentManager(),this);
                viewPager.setAdapter(mPagerAdapter);
                viewPager.setCurrentItem(pageindex);
                // getsportData stores this third argument into viewDateType, replacing the
                // constant set above, so it has to be the day-view value.
                getsportData(calendar, viewType,SearchActivity.DATEVIEW_DAY);

                popupDataMenu.dismiss();
                break;
            case R.id.datamenu_week://周
                iv_menuDay.setVisibility(View.INVISIBLE);
                iv_menuWeek.setVisibility(View.VISIBLE);
                iv_menuMonth.setVisibility(View.INVISIBLE);
                viewDateType = SearchActivity.DATEVIEW_WEEK;
                int pageindex0= viewPager.getCurrentItem();
                // Same reset as for the day row, here for the week view.
                viewPager.setAdapter(null);
                mPagerAdapter = new DataViewPagerAdapter(getFragmentManager(),this);
                viewPager.setAdapter(mPagerAdapter);
                viewPager.setCurrentItem(pageindex0);
                getsportData(calendar, viewType,SearchActivity.DATEVIEW_WEEK);

                popupDataMenu.dismiss();
                break;
            case R.id.datamenu_month://月
                iv_menuDay.setVisibility(View.INVISIBLE);
                iv_menuWeek.setVisibility(View.INVISIBLE);
                iv_menuMonth.setVisibility(View.VISIBLE);
                viewDateType = SearchActivity.DATEVIEW_MONTH;
                int pageindex2= viewPager.getCurrentItem();
                // Same reset as for the day row, here for the month view.
                viewPager.setAdapter(null);
                mPagerAdapter = new DataViewPagerAdapter(getFragmentManager(),this);
                viewPager.setAdapter(mPagerAdapter);
                viewPager.setCurrentItem(pageindex2);
                getsportData(calendar, viewType,SearchActivity.DATEVIEW_MONTH);

                popupDataMenu.dismiss();
                break;
        }

    }

    /**
     * Divides epoch milliseconds by 86,400,000 to count whole days since 1970, so the time of day
     * is ignored but days split at UTC midnight, not local midnight. Returns true when cal1 falls
     * on the same day as cal2 or a later one.
     */
    private boolean isBigerorEqualDay(Calendar cal1, Calendar cal2) {
        long day1 = cal1.getTimeInMillis() / (24*60*60*1000);
        long day2 = cal2.getTimeInMillis() / (24*60*60*1000);
        return day1 >= day2;
    }

    /**
     * Subtracts the same UTC day counts; day 1005 against day 1000 gives 5, and the result is
     * negative when cal1 is earlier.
     */
    private int  diffDate(Calendar cal1, Calendar cal2) {
        long day1 = cal1.getTimeInMillis() / (24*60*60*1000);
        long day2 = cal2.getTimeInMillis() / (24*60*60*1000);
        return (int) (day1 - day2);
    }

    /**
     * Compares only WEEK_OF_YEAR, with weeks starting on Sunday; the years are not compared.
     * Setting the first day of week changes both calendars passed in.
     */
    private boolean isinSameWeek(Calendar cal1, Calendar cal2) {
        cal1.setFirstDayOfWeek(Calendar.SUNDAY); //设置每周从星期日开始
        cal2.setFirstDayOfWeek(Calendar.SUNDAY);
        int week1 = cal1.get(Calendar.WEEK_OF_YEAR); //今年的第几周
        long week2 = cal2.get(Calendar.WEEK_OF_YEAR);
        return week1 == week2;
    }

    /**
     * True only when both month and year match.
     */
    private boolean isinSameMonth(Calendar cal1, Calendar cal2) {
        int mon1 = cal1.get(Calendar.MONTH);
        long mon2 = cal2.get(Calendar.MONTH);
        return mon1 == mon2 && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    /**
     * 从服务器获取运动数据，
     */
    private void getsportData(Calendar calendar, int aviewType, int aViewTimeType) {
        showProgressDialog();
        viewType = aviewType;
        viewDateType = aViewTimeType;
        Log.i(TAG, "==>>viewDateType = " + viewDateType);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        showDataRegion(calendar);
        String curDay = sdf.format(calendar.getTime());
        String startTime = curDay + " 00:00:00";
        String endTime = curDay + " 23:59:59";
        long startTimeL = 0;
        long endTimeL = 0;
        TimeZone tz = TimeZone.getDefault();
        // Raw offset of the default zone in milliseconds, ignoring daylight saving.
        int offset = tz.getRawOffset();
        Calendar c = Calendar.getInstance();
        String queryTimeType = "1";
        if(viewDateType == SearchActivity.DATEVIEW_DAY){
            startTime = curDay + " 00:00:00";
            endTime = curDay + " 23:59:59";
            queryTimeType = "1";

            c.setTimeZone(tz);
            c.setTime(calendar.getTime());
            // Math.abs of a negative offset equals minus the offset, so both branches compute (M +
            // 28800 - o/1000) * 1000 + o, with M = getTimesMorning(c). For an offset in whole
            // seconds this reduces to M * 1000 + 28,800,000. The end lies 86,400 s, one day,
            // later.
            if (offset < 0) {
                startTimeL = ((TimesrUtils.getTimesMorning(c) + 28800 + Math.abs(offset / 1000L)) * 1000L + offset);
                endTimeL = (TimesrUtils.getTimesMorning(c) + 86400 + 28800 + Math.abs(offset / 1000L)) * 1000L + offset;
            } else {
                startTimeL = ((TimesrUtils.getTimesMorning(c) + 28800 - offset / 1000L) * 1000L + offset);
                endTimeL = ((TimesrUtils.getTimesMorning(c) + 86400 + 28800 - offset / 1000L) * 1000L + offset);
            }
            Log.d(TAG, "getsportData: DATEVIEW_DAY: "+ "\n"
                    +"startTimeL=" + NumberUtils.timeStamp2format(startTimeL / 1000) + "\n"
                    +"endTimeL=" + NumberUtils.timeStamp2format(endTimeL / 1000));

        }
        else if(viewDateType == SearchActivity.DATEVIEW_WEEK){
            // The week starts on CommonUtil's first day of the week containing calendar. The
            // millisecond end lies 604,800 s, seven days, after the start, while the text end
            // comes from getLastDayOfWeek.
            Date firstDayOfWeek = CommonUtil.getFirstDayOfWeek(calendar.getTime());
            Date w_begin;
             w_begin = firstDayOfWeek;
            c.setTime(w_begin);
            if (offset < 0) {
                startTimeL = ((TimesrUtils.getTimesMorning(c) + 28800 + Math.abs(offset / 1000L)) * 1000L + offset);
                endTimeL = (TimesrUtils.getTimesMorning(c) + 604800 + 28800 + Math.abs(offset / 1000L)) * 1000L + offset;
            } else {
                startTimeL = ((TimesrUtils.getTimesMorning(c) + 28800 - offset / 1000L) * 1000L + offset);
                endTimeL = ((TimesrUtils.getTimesMorning(c) + 604800 + 28800 - offset / 1000L) * 1000L + offset);
            }
            Date w_end = CommonUtil.getLastDayOfWeek(w_begin);
            c.setTime(w_end);
            Log.d(TAG, "getsportData: DATEVIEW_WEEK: " + "\n"
                    +"startTimeL=" + NumberUtils.timeStamp2format(startTimeL / 1000) + "\n"
                    +"endTimeL=" + NumberUtils.timeStamp2format(endTimeL / 1000));
            startTime = sdf.format(w_begin) + " 00:00:00";
            endTime = sdf.format(w_end) + " 23:59:59";
            queryTimeType = "1";
        }else if(viewDateType == SearchActivity.DATEVIEW_MONTH){
            // Month view: the text range runs from the 1st at 00:00:00 to the last day at
            // 23:59:59. The millisecond range starts on the 1st and spans 86,400 s per day, so a
            // 30-day month covers 2,592,000 s; maxDays takes the month length.
            DateFormat sdf2 = new SimpleDateFormat("yyyy-MM");
            DateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            //获取月末日期
            int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            maxDays = days;
            // A month has 28 to 31 days, so the padding never has to add a digit.
            String sdays = String.format(Locale.ENGLISH,"%02d", days);
            //获取年月（格式是yyyy-MM）
            String y_m = sdf2.format(calendar.getTime());
            startTime = y_m + "-01 00:00:00";
            endTime = y_m + "-" + sdays + " 23:59:59";
            //把月初,月末日期分别转换为日期
            Date d1 = null;
            Date d2 = null;
            try {
                d1 = sdf3.parse(startTime);
            } catch (Exception e) {}
            try {
                d2 = sdf3.parse(endTime);
            } catch (Exception e) {}
            c.setTime(d1);//月初

            int currentMonthDay = days;
            if (offset < 0) {
                startTimeL = ((TimesrUtils.getTimesMorning(c) + 28800 + Math.abs(offset / 1000L)) * 1000L + offset);
                endTimeL = ((TimesrUtils.getTimesMorning(c) + 86400 * currentMonthDay + 28800 + Math.abs(offset / 1000L)) * 1000L + offset);
            } else {
                startTimeL = ((TimesrUtils.getTimesMorning(c) + 28800 - offset / 1000L) * 1000L + offset);
                endTimeL = ((TimesrUtils.getTimesMorning(c) + 86400*currentMonthDay+ 28800 - offset / 1000L) * 1000L + offset);
            }
            c.setTime(d2);//月末
            Log.d(TAG, "getsportData: DATEVIEW_MONTH: " + "\n"
                    + "startTimeL=" + NumberUtils.timeStamp2format(startTimeL / 1000) + "\n"
                    + "endTimeL=" + NumberUtils.timeStamp2format(endTimeL / 1000));
            queryTimeType = "1";
        }

        // A new service per request; setData is called before each request is sent.
        cloudDataService = new CloudDataService(this, mHandler);
        cloudDataService.setData();
        // Sleep day view asks for records by milliseconds, and sleep week and month ask for totals
        // with query type "1". Heart rate uses today's date, not calendar. Every other category
        // uses the text range.
        if (aviewType == SearchActivity.CATEGORY_SLEEP) {//睡眠视图
            if(viewDateType == SearchActivity.DATEVIEW_DAY){
                Log.d(TAG, "-->getsportData: call getCloudSleepData");
                getCloundSleepData(startTimeL, endTimeL);
            }else {
                cloudDataService.getCloudSleepTotalData(startTimeL, endTimeL, "1");
            }
        }else if(aviewType == SearchActivity.CATEGORY_HEART_RATE){//心率
          getCloudHeartRateData(Calendar.getInstance());
        }
        else{
                cloudDataService.getCloudSportData(startTime, endTime, queryTimeType);
            }

      }
    /**
     * Multiplies by display density and adds 0.5 before truncating, so it rounds to the nearest
     * pixel; 120 dp at density 1.5 gives 180.5, truncated to 180.
     */
    public int dp2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * Publishes cal1 to PublicData.curShowCal, which is the same object, so later moves of
     * calendar show there too. It then writes the header for the current date type. Day view shows
     * "MM/dd" with the weekday on a second line and shows the sleep labels. Week view shows
     * start-end and fills DataViewChart.curWeek, and month view shows "yyyy/MM"; both hide the
     * sleep labels.
     */
    private void showDataRegion(Calendar cal1){
        PublicData.curShowCal = cal1;
        Log.i(TAG, "===>>curShowCal: " + new SimpleDateFormat("MM/dd").format(PublicData.curShowCal.getTime()));
        switch (viewDateType) {
            case SearchActivity.DATEVIEW_DAY:
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
                String startDate = sdf.format(cal1.getTime());
                switch (cal1.get(Calendar.DAY_OF_WEEK)) {
                    case Calendar.MONDAY:
                        startDate = startDate + "\n" + getString(R.string.view_chart_day_monday);
                        break;
                    case Calendar.TUESDAY:
                        startDate = startDate + "\n" + getString(R.string.view_chart_day_tuesday);
                        break;
                    case Calendar.WEDNESDAY:
                        startDate = startDate + "\n" + getString(R.string.view_chart_day_wednesday);
                        break;
                    case Calendar.THURSDAY:
                        startDate = startDate + "\n" + getString(R.string.view_chart_day_thursday);
                        break;
                    case Calendar.FRIDAY:
                        startDate = startDate + "\n" + getString(R.string.view_chart_day_friday);
                        break;
                    case Calendar.SATURDAY:
                        startDate = startDate + "\n" + getString(R.string.view_chart_day_saturday);
                        break;
                    case Calendar.SUNDAY:
                        startDate = startDate + "\n" + getString(R.string.view_chart_day_sunday);
                        break;
                    default:
                        break;
                }

                tv_dateTime.setText(startDate);

                tv_beginSleep.setVisibility(View.VISIBLE);
                tv_endSleep.setVisibility(View.VISIBLE);
                break;
            case SearchActivity.DATEVIEW_WEEK:
                SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd");
                String startDate1 = sdf1.format(CommonUtil.getFirstDayOfWeek(cal1.getTime()));
                String endDate = sdf1.format(CommonUtil.getLastDayOfWeek(cal1.getTime()));

                // curWeek gets seven labels: slot 0 holds the week's last day and slot 1 its
                // first. Slots 2 to 6 hold getDayOfWeek(first, i) for i from 1 to 5.
                DataViewChart.curWeek[0] = endDate;
                DataViewChart.curWeek[1] = startDate1;
                for (int i = 1; i <= 5; i++) {
                    DataViewChart.curWeek[i + 1] = sdf1.format(CommonUtil.getDayOfWeek(CommonUtil.getFirstDayOfWeek(cal1.getTime()), i));

                }
                tv_dateTime.setText(startDate1 + "-" + endDate);

                tv_beginSleep.setVisibility(View.GONE);
                tv_endSleep.setVisibility(View.GONE);
                break;
            case SearchActivity.DATEVIEW_MONTH:
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM");
                String startDate2 = sdf2.format(cal1.getTime());
                tv_dateTime.setText(startDate2);

                tv_beginSleep.setVisibility(View.GONE);
                tv_endSleep.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Forwards to the fragment of the current page, looked up again on each call because the page
     * may have changed.
     */
    @Override
    public void setCurVal(float appear) {
        dataViewFragment = (DataViewFragment) mPagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        dataViewFragment.setCurVal(appear);
    }

    @Override
    public void setGoalval(float appear) {
        dataViewFragment = (DataViewFragment) mPagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        dataViewFragment.setGoalval(appear);
    }

    @Override
    public void setTimeDisplay(String appear) {

    }

    /**
     * Makes both labels visible even in week or month view, where showDataRegion hides them.
     */
    @Override
    public void setSleepRange(String sleepBegin, String sleepEnd) {
        tv_beginSleep.setVisibility(View.VISIBLE);
        tv_endSleep.setVisibility(View.VISIBLE);

        tv_beginSleep.setText(sleepBegin);
        tv_endSleep.setText(sleepEnd);
    }

    /**
     * 从上服务器读取夜睡眠数据
     */
    private void getCloundSleepData(long startTime, long endTime) {
        if(cloudDataService == null){
            cloudDataService = new CloudDataService(this, mHandler);
        }
        cloudDataService.setData();
        cloudDataService.getCloudSleepRecordData(startTime, endTime);
    }


    /**
     * Requests one day's heart rate with query type "2"; the reply arrives through mHandler. The
     * space between date and time is written as %20, the URL-encoded form of a space.
     */
    public void getCloudHeartRateData(Calendar calendar) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String curDay = sdf.format(calendar.getTime());
        String startTime = curDay + "%2000:00:00";
        String endTime = curDay + "%2023:59:59";
        cloudDataService = new CloudDataService(this, mHandler);
        cloudDataService.setData();
        cloudDataService.getCloudHeartRateData(startTime, endTime, "2");
        respondBody = cloudDataService.respondBody;
        Log.d(TAG, ">>respondBody:" + respondBody);

    }


}
