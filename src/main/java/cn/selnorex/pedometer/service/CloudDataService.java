package cn.selnorex.pedometer.service;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;

import cn.selnorex.pedometer.Contact.ConstantURL;

import com.prilavik.w03.R;

/**
 * Fetches the user's records from the cloud. Each request runs on its own worker thread; the
 * answer is reported to the handler given at construction: message 0 with the raw body in
 * respondBody on success, the HttpUtil error code otherwise.
 */
public class CloudDataService {
    private static final String TAG = "CloudDataService";
    private static final String WATCH_TYPE = "W03B";

    private Context mContext;
    private Handler mHandler;
    private String userId = "";
    private String watchId = "";

    /**
     * Raw body of the last successful answer, set before message 0 is posted.
     */
    public String respondBody = "";
    /**
     * Whether a failed request shows a network error toast.
     */
    public boolean isShowMsgTip = true;

    public CloudDataService(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Reloads the logged-in user and the bound watch before a request.
     */
    public void setData() {
        userId = (String) ConfigHelper.getCommonSharePref(mContext, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
        watchId = ConfigHelper.GetBind_DN(mContext);
        respondBody = "";
    }

    /**
     * Sport totals; start and end are "yyyy-MM-dd HH:mm:ss", queryType "1" per day, "2" per hour.
     */
    public void getCloudSportData(String startTime, String endTime, String queryType) {
        String params = "watchId=" + watchId + "&watchType=" + WATCH_TYPE + "&startTime=" + startTime
                + "&endTime=" + endTime + "&queryType=" + queryType + "&userId=" + userId;
        request("post", ConstantURL.URL_GET_SPORT_DATA, params);
    }

    /**
     * Sleep totals per day between two times in ms.
     */
    public void getCloudSleepTotalData(long startTime, long endTime, String qryType) {
        String params = "personId=" + userId + "&deviceType=" + WATCH_TYPE + "&startDate=" + startTime
                + "&endDate=" + endTime + "&qryType=" + qryType;
        request("get", ConstantURL.URL_GET_SLEEP_TOTAL_DATA, params);
    }

    /**
     * Sleep sessions with their records between two times in ms.
     */
    public void getCloudSleepRecordData(long startTime, long endTime) {
        String params = "personId=" + userId + "&deviceType=" + WATCH_TYPE + "&startDate=" + startTime
                + "&endDate=" + endTime;
        request("get", ConstantURL.URL_GET_SLEEP_RECORD_DATA, params);
    }

    /**
     * Heart-rate records; start and end come URL-encoded ("yyyy-MM-dd%20HH:mm:ss").
     */
    public void getCloudHeartRateData(String startTime, String endTime, String type) {
        String params = "personId=" + userId + "&deviceId=" + watchId + "&startTime=" + startTime
                + "&endTime=" + endTime + "&type=" + type;
        request("get", ConstantURL.URL_GET_HEARTRATE_DATA, params);
    }

    private void request(final String method, final String url, final String params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUtil httpUtil = new HttpUtil(mContext);
                int reStatus;
                if ("get".equals(method)) {
                    Log.d(TAG, "reqUrl=" + url + "?" + params);
                    reStatus = httpUtil.httpGetReq(url + "?" + params);
                } else {
                    Log.d(TAG, "reqUrl=" + url + " reqParams=" + params);
                    reStatus = httpUtil.httpReq(method, url, params);
                }
                Log.d(TAG, "respondStatus=" + reStatus);
                if (reStatus == 0) {
                    respondBody = httpUtil.httpResponseResult;
                    mHandler.sendEmptyMessage(0);
                } else {
                    mHandler.sendEmptyMessage(reStatus);
                    if (isShowMsgTip) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, R.string.NetWorkError, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }).start();
    }
}
