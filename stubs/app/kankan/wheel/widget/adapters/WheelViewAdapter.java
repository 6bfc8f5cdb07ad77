/*
 * Stand-in for the android-wheel library's kankan.wheel.widget.adapters.WheelViewAdapter (no
 * registry serves that library). Written from the app's calls only: the app hands adapters to
 * WheelView.setViewAdapter and never calls them itself.
 */
package kankan.wheel.widget.adapters;

/**
 * The items of a wheel, as text.
 */
public interface WheelViewAdapter {

    int getItemsCount();

    CharSequence getItemText(int index);
}
