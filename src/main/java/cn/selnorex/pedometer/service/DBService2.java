package cn.selnorex.pedometer.service;

import android.content.Context;

/**
 * Second database service; SynBlueToothDataService only constructs it.
 */
public class DBService2 {
    private Context context;

    public DBService2(Context context) {
        this.context = context;
    }
}
