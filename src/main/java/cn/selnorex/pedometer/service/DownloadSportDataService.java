package cn.selnorex.pedometer.service;

import android.content.IntentFilter;

/**
 * Holds the filter MainActivity registers its data receiver with.
 */
public class DownloadSportDataService {

    /**
     * A new filter with every action MainActivity's receiver handles: upload done, re-login,
     * upload service ended, and the watch's sleep mode on or off.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(UploadDataService.UPLOAD_DATA_OK);
        intentfilter.addAction("relogin.selnorex.cn.l28h");
        intentfilter.addAction(UploadDataService.UPLOAD_SERVICE_DESTROY);
        intentfilter.addAction(SynBlueToothDataService.CURRENT_SLEEP_MODE_ON);
        intentfilter.addAction(SynBlueToothDataService.CURRENT_SLEEP_MODE_OFF);
        return intentfilter;
    }
}
