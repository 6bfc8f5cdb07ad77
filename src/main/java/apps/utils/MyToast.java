package apps.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short toast for a string resource. Callers never call show() themselves.
 */
public class MyToast {

    public static void makeText(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
