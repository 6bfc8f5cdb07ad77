/*
 * Stand-in for the android-wheel library's kankan.wheel.widget.OnWheelScrollListener (no
 * registry serves that library). Written from the app's calls only.
 */
package kankan.wheel.widget;

/**
 * Told when a wheel starts scrolling and when it has come to rest on an item.
 */
public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    /**
     * Called once the wheel has stopped on an item; getCurrentItem() gives that item.
     */
    void onScrollingFinished(WheelView wheel);
}
