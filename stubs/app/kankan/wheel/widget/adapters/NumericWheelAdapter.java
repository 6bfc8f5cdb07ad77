/*
 * Stand-in for the android-wheel library's kankan.wheel.widget.adapters.NumericWheelAdapter (no
 * registry serves that library). Written from the app's calls only.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * The whole numbers from minValue to maxValue, index 0 being minValue, each shown with format
 * (e.g. "%02d"), or plainly when format is null.
 */
public class NumericWheelAdapter implements WheelViewAdapter {

    private final int minValue;
    private final int maxValue;
    private final String format;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        int value = minValue + index;
        return format != null ? String.format(format, value) : Integer.toString(value);
    }
}
