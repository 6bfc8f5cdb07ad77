package apps.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.prilavik.w03.R;

/**
 * Progress dialogs, which the caller shows itself, a plain message box, and the firmware check
 * for features that need firmware 2.04 or later.
 */
public class DialogUtil {
    private static final String TAG = "DialogUtil";

    /**
     * An indeterminate progress dialog with the given title and message, not yet shown.
     */
    public static ProgressDialog comProDialog(Context context, String title, String msg) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * The "syncing" progress dialog, not yet shown.
     */
    public static ProgressDialog syncing(Context context) {
        return comProDialog(context, null, context.getString(R.string.syndata));
    }

    /**
     * The "logging in" progress dialog, not yet shown. It stays until the login answer dismisses
     * it.
     */
    public static ProgressDialog logining(Context context) {
        ProgressDialog dialog = comProDialog(context, null, context.getString(R.string.login_loading));
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Shows a message box with a title and one OK button.
     */
    public static void commonDialog(Context context, String title, String msg) {
        DialogUtilNew.displayWarning(context, title, msg, context.getString(R.string.ok), true, null);
    }

    /**
     * True when the bound watch's firmware is older than 2.04 (major 2, minor 4, as stored in
     * CURRENT_VER_MAJOR_ITEM and CURRENT_VER_MINOR_ITEM) and so has no inactivity reminder.
     * unknownIsOld decides the answer when no version is stored (both parts 0 or less). With
     * showTip the user is told in a dialog when the answer is true.
     */
    public static boolean checkFw204(Context context, boolean unknownIsOld, boolean showTip) {
        int majorVer = (Integer) ConfigHelper.getSharePref(context, "setting", "CURRENT_VER_MAJOR_ITEM",
                ConfigHelper.DATA_INT);
        int minorVer = (Integer) ConfigHelper.getSharePref(context, "setting", "CURRENT_VER_MINOR_ITEM",
                ConfigHelper.DATA_INT);
        boolean isOld;
        if (majorVer <= 0 && minorVer <= 0) {
            isOld = unknownIsOld;
        } else {
            isOld = majorVer * 100 + minorVer < 204;
        }
        Logger.i(TAG, "checkFw204: version=" + majorVer + "." + minorVer + ", isOld=" + isOld);
        if (isOld && showTip) {
            DialogUtilNew.displayConfirm(context, context.getString(R.string.firmware_update_needed),
                    context.getString(R.string.ok), true, null);
        }
        return isOld;
    }
}
