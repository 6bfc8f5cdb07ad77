package apps.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.prilavik.w03.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * App-wide state shared by the screens and services of one process.
 */
public class PublicData {
    private static final String TAG = "PublicData";

    /**
     * Key in the "setting" file under which the bound watch's id (its 20-character serial number)
     * is kept; "" means no watch is bound. The model name is kept apart, under
     * CURRENT_BIND_DEVICE_ITEM.
     */
    public static final String CURRENT_BIND_ID_ITEM = "CURRENT_BIND_ID_ITEM";

    /** Model chosen on the select screen: "BASIC", "TIME", "ZeFit2 Pulse", "SWIPE", "skmei" or "". */
    public static String selectDeviceName = "";
    /** Model of the bound watch, copied from selectDeviceName at bind or login. */
    public static String bindDeviceName = "";

    /** Application context, set by CommonUtil.updateGobalcontext. */
    public static Context appContext2;

    /** Last answer of isBindingPedometer as kept by the screens. */
    public static boolean BindingPedometer = false;
    /** True while SynBlueToothDataService runs. */
    public static boolean isSynningSportData = false;
    /** Follows the screen on/off broadcasts; auto sync runs only while the screen is on. */
    public static boolean isScreenOn = true;
    /** Day shown by the detail charts. */
    public static Calendar curShowCal = Calendar.getInstance();
    /** False while the heart-rate chart is being dragged or pinched. */
    public static boolean isScrollable = true;
    /** Earliest day (day number) whose sleep data is synced from the cloud; 0 when none is. */
    public static long synSleep_date_begin = 0;

    /** Goals from the cloud, with the app's usual defaults until the goal list arrives. */
    public static int cloud_goal_step = 7000;
    /** Kilometres. */
    public static int cloud_goal_dis = 5;
    /** Kilocalories. */
    public static int cloud_goal_cal = 350;
    /** Minutes. */
    public static int cloud_goal_activity = 60;
    /** Hours. */
    public static int cloud_goal_sleep = 8;

    /** Heart-rate tracking interval wheel, minutes: 5 to 60 in steps of 5. */
    public static String[] arrFrequency = makeRange(5, 60, 5);
    /** Heart-rate low alert limit wheel, bpm: 40 to 100 in steps of 5. */
    public static String[] arrLowLimit = makeRange(40, 100, 5);
    /** Heart-rate high alert limit wheel, bpm: 100 to 220 in steps of 5. */
    public static String[] arrHightLimit = makeRange(100, 220, 5);

    /** Directory of the saved face image. */
    public static String SAVE_IMG_PATH;

    private static String[] makeRange(int from, int to, int step) {
        String[] items = new String[(to - from) / step + 1];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(from + i * step);
        }
        return items;
    }

    /**
     * Applies the current language of the device to the context's resources, so the screen that
     * calls this first in onCreate shows its texts in that language.
     */
    public static void setCurrentLang(Context context) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = Locale.getDefault();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Called at start and after login with the application context. The app keeps no drag list
     * of its own, so there is nothing to load here.
     */
    public static void InitDragListData(Context context) {
        Logger.i(TAG, "InitDragListData");
    }

    /**
     * True when a watch id is stored under CURRENT_BIND_ID_ITEM. When none is, the user is told.
     */
    public static boolean isBindingPedometer(Context context) {
        return isBindingPedometer(context, true);
    }

    /**
     * True when a watch id is stored under CURRENT_BIND_ID_ITEM. With showTip the user is told
     * when none is; callers off the main thread pass false.
     */
    public static boolean isBindingPedometer(Context context, boolean showTip) {
        String watchId = ConfigHelper.GetBind_DN(context);
        boolean bound = watchId != null && watchId.length() > 0;
        if (!bound && showTip) {
            MyToast.makeText(context, R.string.bound_unbound);
        }
        return bound;
    }
}
