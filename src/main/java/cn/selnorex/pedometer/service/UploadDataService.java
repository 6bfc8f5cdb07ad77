/*
 * Runs as a started service that does all its work once, on one worker thread begun in onCreate.
 * That thread calls uploadAll, which sends the sport, sleep and heart-rate batches in that order.
 * For each batch it turns the rows into a JSON array, posts it through upload, and marks the rows
 * only after the cloud accepts them. The dbService and httpUtil fields are set in onCreate before
 * the thread starts, and userId and watchId are set in uploadAll before any upload reads them. The
 * thread then broadcasts success only if every sent batch was accepted, and always calls stopSelf.
 */
package cn.selnorex.pedometer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;

import cn.selnorex.pedometer.Contact.ConstantURL;
import cn.selnorex.pedometer.model.HeartRateData;
import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SportsData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started by SynBlueToothDataService when a watch sync ends. On a worker thread it sends the sport,
 * sleep and heart-rate records the sync stored and the cloud has not had yet, marks what the cloud
 * accepted, broadcasts UPLOAD_DATA_OK when nothing failed, and stops itself; UPLOAD_SERVICE_DESTROY
 * goes out when it is destroyed.
 */
public class UploadDataService extends Service {
    private static final String TAG = "UploadDataService";
    public static final String UPLOAD_DATA_OK = "cn.selnorex.pedometer.service.UPLOAD_DATA_OK";
    public static final String UPLOAD_SERVICE_DESTROY = "cn.selnorex.pedometer.service.UPLOAD_SERVICE_DESTROY";

    private DBService dbService;
    private HttpUtil httpUtil;
    private String userId;
    private String watchId;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        dbService = new DBService(this);
        httpUtil = new HttpUtil(this);
        // One upload per service instance; a start while it runs is served by the running upload.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = uploadAll();
                Log.d(TAG, "upload finished, ok=" + ok);
                if (ok) {
                    sendBroadcast(new Intent(UPLOAD_DATA_OK));
                }
                // Reached on success and on failure alike, so onDestroy sends
                // UPLOAD_SERVICE_DESTROY after every run, whether or not UPLOAD_DATA_OK went out.
                stopSelf();
            }
        }).start();
    }

    /**
     * No work happens here; if the process is killed, the system does not restart the service, and
     * the upload waits for the next start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        sendBroadcast(new Intent(UPLOAD_SERVICE_DESTROY));
        super.onDestroy();
    }

    /**
     * Each batch is sent on its own, so a failed batch does not stop the ones after it. An empty
     * list sends no request and leaves ok unchanged. Example: sport accepted, sleep refused, heart
     * accepted gives false; sport and heart rows are marked, and sleep rows stay unmarked.
     */
    private boolean uploadAll() {
        // Both ids are read on every run, so a run sends whatever user and bound watch are stored
        // at that moment.
        userId = (String) ConfigHelper.getCommonSharePref(this, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
        watchId = ConfigHelper.GetBind_DN(this);
        boolean ok = true;
        try {
            List<SportsData> sportsList = dbService.getNotUploadedSportsDataList();
            if (sportsList.size() > 0) {
                JSONArray array = new JSONArray();
                for (SportsData mData : sportsList) {
                    JSONObject json = new JSONObject();
                    json.put("timestamp", mData.sport_time_stamp);
                    json.put("steps", mData.sport_steps);
                    json.put("cal", mData.sport_cal);
                    json.put("duration", mData.sport_timeTotal);
                    json.put("energy", mData.sport_energy);
                    array.put(json);
                }
                if (upload(ConstantURL.URL_UPLOAD_SPORT_DATA, array)) {
                    dbService.setSportsDataUploaded(sportsList);
                } else {
                    ok = false;
                }
            }

            List<SleepData> sleepList = dbService.getNotUploadedSleepDataList();
            if (sleepList.size() > 0) {
                JSONArray array = new JSONArray();
                for (SleepData mData : sleepList) {
                    JSONObject json = new JSONObject();
                    json.put("type", mData.sleep_type);
                    json.put("timestamp", mData.sleep_time_stamp);
                    array.put(json);
                }
                if (upload(ConstantURL.URL_UPLOAD_SLEEP_DATA, array)) {
                    dbService.setSleepDataUploaded(sleepList);
                } else {
                    ok = false;
                }
            }

            List<HeartRateData> heartList = dbService.getNotUploadedHeartRateDataList();
            if (heartList.size() > 0) {
                JSONArray array = new JSONArray();
                for (HeartRateData mData : heartList) {
                    JSONObject json = new JSONObject();
                    json.put("timestamp", mData.heartRate_time_stamp);
                    json.put("value", mData.heartRate_value);
                    array.put(json);
                }
                if (upload(ConstantURL.URL_UPLOAD_HEARTRATE_DATA, array)) {
                    dbService.setHeartRateDataUploaded(heartList);
                } else {
                    ok = false;
                }
            }
        } catch (JSONException e) {
            // A JSONException from any put leaves the catch with the later batches unsent. Batches
            // already accepted stay marked.
            Log.e(TAG, "uploadAll: " + e);
            ok = false;
        }
        return ok;
    }

    /**
     * POSTs userId, watchId and the records as form values; true when the cloud answers result "0".
     */
    private boolean upload(String url, JSONArray data) {
        String params;
        try {
            // Each value is URL-encoded so the JSON's own characters cannot break the form. For
            // example, [{"steps":5}] is sent as %5B%7B%22steps%22%3A5%7D%5D.
            params = "userId=" + URLEncoder.encode(userId, "UTF-8")
                    + "&watchId=" + URLEncoder.encode(watchId, "UTF-8")
                    + "&data=" + URLEncoder.encode(data.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java platforms always support UTF-8, so this branch exists only for the checked
            // exception. Reaching it counts as a failed batch.
            return false;
        }
        Log.d(TAG, "upload " + url + " records=" + data.length());
        int reStatus = httpUtil.httpReq("post", url, params);
        int result = new HttpResDataService(this).commonParse(reStatus, httpUtil.httpResponseResult, "200");
        Log.d(TAG, "upload " + url + " respondStatus=" + reStatus + " result=" + result);
        // Only a parsed result of 0 counts as accepted; any other value makes the caller leave the
        // batch unmarked.
        return result == 0;
    }
}
