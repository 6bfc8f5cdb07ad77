package apps.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * Holds the activities that registered themselves while they are alive; each adds itself in
 * onCreate and removes itself in onDestroy.
 */
public class AppManager {

    public static Stack<Activity> activityStack = new Stack<Activity>();
}
