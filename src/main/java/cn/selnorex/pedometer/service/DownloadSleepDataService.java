/*
 * Downloads sleep records from a cloud service for a time window chosen by the start intent,
 * caches them in the local database and broadcasts whether the download worked. onStartCommand
 * creates a Handler once, computes the window from the GETTYPE extra and calls getCloundSleepData,
 * which passes that Handler to CloudDataService and requests the records. When CloudDataService
 * sends message 0, the handler reads its respondBody, parseData turns the JSON into SleepData
 * entries and saves them, the synced day range is stored, an OK broadcast follows 100 ms later and
 * the service stops itself. Any other message only broadcasts failure. parseData depends on
 * dbService and mSleepDataList, which onCreate creates.
 */
package cn.selnorex.pedometer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import apps.utils.CommonUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SportDataCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 从云服务下载睡眠数据的类，会自行停止
 */
public class DownloadSleepDataService extends Service {
    public static final String TAG = "DSDS";


    /*
     * 下载结果的广播Action
     */
    public static final String DOWNLOAD_DATA_FAIL = "cn.selnorex.pedometer.service.DOWNLOADSLEEP_DATA_FAIL";
    public static final String DOWNLOAD_DATA_OK = "cn.selnorex.pedometer.service.DOWNLOADSLEEP_DATA_OK";



    /**
     * Created in onCreate; parseData reads the cached sleep list from it and saves the new entries
     * through it.
     */
    private DBService dbService;
    /**
     * Filled from cloudDataService.respondBody only when message 0 arrives, just before parsing.
     */
    private String respondBody = "";// 用于存储响应体

    /**
     * Created by the first download attempt that finds a network, then reused with the Handler it
     * was built with.
     */
    private CloudDataService cloudDataService = null;
    private List pkList = new ArrayList();
    private List<SportDataCache> mSportDataCacheList;
    private boolean isSportSave = false;
    /**
     * Day numbers from TimesrUtils.getUnixDate for the window bounds, set for every GETTYPE except
     * 0 and stored after a successful download.
     */
    private long SynDate_End = 0;
    private long SynDate_Begin =0;
    private long serverCurDate = 0;
    /**
     * End of the download window in milliseconds, including the fixed 8-hour shift.
     */
    private long CurTimeMs = 0;


    /**
     * Cleared at the start of every parse, so each save holds only entries from the latest
     * response.
     */
    private List<SleepData> mSleepDataList = null;

    /**
     * Built on the first onStartCommand and kept; CloudDataService reports results to it through
     * msg.what.
     */
    private Handler mHandler = null;

    // 判断网络是否连接
    private boolean isNetConnected() {
        // 获取网络连接管理对象
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // 判断手机网络是否开启
        if (cm != null) {
            // Returns true at the first connected entry; a null manager, a null array or no
            // connected entry all give false.
            NetworkInfo[] infos = cm.getAllNetworkInfo();
            if (infos != null) {
                // 遍历每一个网络连接信息
                for (NetworkInfo ni : infos) {
                    if (ni.isConnected()) {
                        Log.d(TAG, "NetWork is OK....");
                        return true;
                    }
                }
                // 有网络但网络没有连接的情况
                return false;
            }
        }
        // 没有网络的情况
        return false;
    }

    private void broadcastUpdate(final String action) {
        // The intent carries only the action, so receivers learn success or failure and nothing
        // else.
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /*
     * 本方法的返回值作为参数传递给registerReceiver()方法，
     * 用于接收下载成功或失败的广播
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        // Receivers registered with this filter get both result actions.
        final IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(DOWNLOAD_DATA_FAIL);
        intentfilter.addAction(DOWNLOAD_DATA_OK);
        return intentfilter;
    }


    private void parseData(String respondBody) {
        try {
            // Old entries are dropped even when the response later fails to parse.
            mSleepDataList.clear();
            // GMT formatter used only to log each entry's start time.
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
            List<SleepData> mSleepDataList1 = dbService.getAllSleepCacheDataList();
            Log.d(TAG, "before add sleep data,count is "+mSleepDataList1.size());
            // All three keys must appear as raw substrings before JSON parsing; after that, only
            // result "0" leads to saving.
            if (respondBody.indexOf("\"result\"") != -1
                    && respondBody.indexOf("\"message\"") != -1
                    && respondBody.indexOf("\"data\"") != -1) {
                JSONObject jsonObj = new JSONObject(respondBody);
                String result = jsonObj.getString("result");
                if ("0".equals(result)) {
                    //若某段睡眠详情中没有状态16，则在其起始时刻补一个16（id为-1）
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    Log.d(TAG, ">>jsonArray Length:" + jsonArray.length());
                    if (jsonArray != null && !"".equals(jsonArray) && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            JSONArray jsonArray2 = json.getJSONArray("details");
                            if (jsonArray2 != null && !"".equals(jsonArray2) && jsonArray2.length() > 0) {
                                // First pass only checks whether any detail in this record has
                                // status 16.
                                boolean needAdd16flag = true;
                                for (int j = 0; j < jsonArray2.length(); j++) {
                                    JSONObject json2 = jsonArray2.getJSONObject(j);
                                    int sleep_type = json2.getInt("status");
                                    if (sleep_type == 16) {
                                        needAdd16flag = false;
                                    }

                                }
                                // startTime is converted from ms to seconds; if no 16 was found, a
                                // 16 entry with id -1 and the first detail's time goes in before
                                // it. Example: details (status 17, 5000 ms) and (18, 9000 ms)
                                // become (-1,16,5), (id,17,5), (id,18,9).
                                for (int j = 0; j < jsonArray2.length(); j++) {
                                    JSONObject json2 = jsonArray2.getJSONObject(j);
                                    int id = json2.getInt("id");
                                    int sleep_type = json2.getInt("status");
                                        long sleep_time_stamp = json2.getLong("startTime") / 1000L;
                                        if (needAdd16flag == true) {
                                            SleepData mData = new SleepData(-1, 16, sleep_time_stamp);
                                            needAdd16flag = false;
                                            Logger.i(TAG, "getSleep mData.type=" + mData.sleep_type + "date" + sdf1.format(new Date(sleep_time_stamp * 1000L)));
                                            mSleepDataList.add(mData);
                                        }

                                        SleepData mData = new SleepData(id, sleep_type, sleep_time_stamp);
                                        Logger.i(TAG, "getSleep mData.type=" + mData.sleep_type + "date" + sdf1.format(new Date(sleep_time_stamp * 1000L)));
                                        mSleepDataList.add(mData);
                                }
                            }
                        }
                    }
                    // The list built from every record goes through
                    // DataService.getOneDaySleepTimeListByDate before being saved in one call.
                    DataService.getOneDaySleepTimeListByDate(mSleepDataList);
                    dbService.saveSleepCacheDataList(mSleepDataList);
                }
            }else {
                Log.d(TAG,"==>Parse sleep data Fail!");
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "Download Service start");
        super.onStart(intent, startId);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Download Service startCommand");
        // Reused across start commands so the same Handler keeps getting CloudDataService results.
        if(mHandler == null) {
            mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            Log.d("new-test","Download Sleep  data success\n");
                            respondBody = cloudDataService.respondBody;
                            parseData(respondBody);
                            // The stored range comes from the SynDate fields, which GETTYPE 0
                            // leaves as set by earlier commands.
                            CommonUtil.setSynSleepDateToLocal(PublicData.appContext2, SynDate_Begin, SynDate_End, serverCurDate);
                            // 延迟发送广播
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    broadcastUpdate(DOWNLOAD_DATA_OK);
                                }
                            }, 100L);

                            //关闭服务
                            stopSelf();
                            break;
                        // Failure only broadcasts; stopSelf is not called on this path.
                        default:
                            Log.d("new-test", "Download Sleep  data Fail\n");
                            broadcastUpdate(DOWNLOAD_DATA_FAIL);
                            break;
                    }
                }
            };

        }

        // A null intent, missing extras or a non-Integer value throws inside the try and leaves 0.
        int getType = 0;
        try {
            getType = (Integer) intent.getExtras().get("GETTYPE");
        } catch (Exception e) {

        }
        // Raw offset from UTC in ms, without daylight saving.
        int offset = TimeZone.getDefault().getRawOffset();
        if (getType == 0) {
            Calendar c = Calendar.getInstance();
            long startTimeL;
            long endTimeL;
            // In both branches offset plus or minus its absolute value is 0, so only 28800000 ms
            // (8 hours) is added. Example: offset -18000000 gives -18000000 + 28800000 + 18000000
            // = 28800000.
            if(offset < 0){
                // The window is one day: TimesrUtils.getTimesMorning times 1000 plus 8 hours,
                // ending 86400 s later.
                startTimeL = (TimesrUtils.getTimesMorning(c) * 1000L + offset + 28800000L + Math.abs(offset));
                endTimeL = (((TimesrUtils.getTimesMorning(c) + 86400)) * 1000L + offset + 28800000L + Math.abs(offset));
            }else {
                startTimeL = (TimesrUtils.getTimesMorning(c) * 1000L + offset + 28800000L - offset);
                endTimeL = (((TimesrUtils.getTimesMorning(c) + 86400)) * 1000L + offset + 28800000L - offset);
            }
            Log.i(TAG, "onStartCommand: \nstartTimeL=" + NumberUtils.timeStamp2format(startTimeL / 1000L) + "\nendTimeL=" + NumberUtils.timeStamp2format(endTimeL / 1000L));
            getCloundSleepData(startTimeL, endTimeL);
        } else if (getType == 1) {
            // A value of zero or less means no synced range is stored, so the window ends now.
            if(PublicData.synSleep_date_begin <= 0){   //在数据库中没有同步睡眠信息之间的记录
                if(offset < 0){
                    CurTimeMs = System.currentTimeMillis() + offset + 28800000L + Math.abs(offset);
                }else {
                    CurTimeMs = System.currentTimeMillis() + offset + 28800000L - offset;
                }
                // 5529600000 ms is 64 days (64 × 86400000), so the window covers the 64 days
                // before CurTimeMs.
                long start = CurTimeMs - 5529600000L;
                SynDate_Begin = TimesrUtils.getUnixDate(start / 1000L);
                SynDate_End = TimesrUtils.getUnixDate(CurTimeMs / 1000L);
                Log.d(TAG, start+","+CurTimeMs);
                getCloundSleepData(start, CurTimeMs);
            }else {                                     //数据库已经有同步睡眠信息时间，以该日期为终点下载
                if(offset < 0){
                    // Unlike the other branches, offset is not added first, so the stored day is
                    // shifted by 8 hours minus offset. Example: day 10 with offset +3600000 gives
                    // 864000000 + 28800000 - 3600000 = 889200000.
                    CurTimeMs = (PublicData.synSleep_date_begin * 24 * 3600 * 1000L) +28800000L + Math.abs(offset);
                }else {
                    CurTimeMs = (PublicData.synSleep_date_begin * 24 * 3600 * 1000L) + 28800000L - offset;
                }
                // The window ends at the stored day, so each such download covers the 64 days
                // before it.
                long start = CurTimeMs - 5529600000L;
                Log.d(TAG, start+","+CurTimeMs);
                SynDate_Begin = TimesrUtils.getUnixDate(start / 1000L);
                SynDate_End= TimesrUtils.getUnixDate(CurTimeMs / 1000L);
                getCloundSleepData(start, CurTimeMs);
            }

        } else {
            // Same 64-day window ending now as the first branch of GETTYPE 1, but the bounds are
            // also logged in GMT.
            if(offset < 0){
                CurTimeMs = System.currentTimeMillis() + offset + 28800000L +Math.abs(offset);
            }else {
                CurTimeMs = System.currentTimeMillis() + offset + 28800000L - offset;
            }
            long start = CurTimeMs - 5529600000L;
            Log.d(TAG, start+","+CurTimeMs);
            SynDate_Begin = TimesrUtils.getUnixDate(start / 1000L);
            SynDate_End= TimesrUtils.getUnixDate(CurTimeMs / 1000L);
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
            Log.d(TAG, "donnload time region is :"+sdf1.format(new Date(start))+","+sdf1.format(new Date(CurTimeMs)));
            getCloundSleepData(start, CurTimeMs);

        }
        // Returns the value from the base onStartCommand.
        return super.onStartCommand(intent, flags, startId);
    }


    // 获取云端睡眠数据
    private void getCloundSleepData(long startTime, long endTime) {
        // With no connection nothing is requested, so no message, broadcast or stopSelf follows.
        if (isNetConnected()) {
            if (cloudDataService == null)
                cloudDataService = new CloudDataService(getApplicationContext(), mHandler);
            // setData runs before every request, including when the existing instance is reused.
            cloudDataService.setData();
            cloudDataService.getCloudSleepRecordData(startTime, endTime);

            try {
                Log.d(TAG, "download sleep serivcie get date regon is "+startTime +"  -- "+endTime);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onCreate() {

        Log.i(TAG, "DownloadService onCreate().");
        super.onCreate();
        // Created here so parseData can use it whenever a result arrives.
        dbService = new DBService(getApplicationContext());
        mSleepDataList = new ArrayList<SleepData>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService.
        return null;
    }

    @Override
    public void onDestroy() {
        // No listeners or handler callbacks are cleared here; only a log line and the base call.
        Log.i(TAG, "onDestroy().");


        super.onDestroy();
    }

}
