package cn.selnorex.pedometer.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Phone-call receiver; LoginActivity only declares a field of it. Calls are handled by
 * MyPushMsgService's own listener.
 */
public class CallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
