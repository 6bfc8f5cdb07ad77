package cn.selnorex.pedometer.Contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.util.Log;

/**
 * Counts read from the phone's message and call-log providers.
 */
public class ContactUtils {
    private static final String TAG = "ContactUtils";

    /**
     * Number of unread SMS plus unread MMS in the inboxes.
     */
    public static int UpdateUnreadMmsSms(Context context) {
        int sms = count(context, Uri.parse("content://sms/inbox"), "read=?", new String[] { "0" });
        int mms = count(context, Uri.parse("content://mms/inbox"), "read=?", new String[] { "0" });
        Log.d(TAG, "unread sms=" + sms + " mms=" + mms);
        return sms + mms;
    }

    /**
     * Number of missed calls not yet seen.
     */
    public static int UpdateUnAnsweredCalls(Context context) {
        int calls = count(context, Calls.CONTENT_URI, Calls.TYPE + "=? and " + Calls.NEW + "=?",
                new String[] { String.valueOf(Calls.MISSED_TYPE), "1" });
        Log.d(TAG, "missed calls=" + calls);
        return calls;
    }

    private static int count(Context context, Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        Cursor cursor = context.getContentResolver().query(uri, new String[] { "_id" }, selection,
                selectionArgs, null);
        if (cursor != null) {
            result = cursor.getCount();
            cursor.close();
        }
        return result;
    }
}
