/*
 * Stand-in for the android-wheel library's kankan.wheel.widget.adapters.ArrayWheelAdapter (no
 * registry serves that library). Written from the app's calls only.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * The items of an array, each shown as its toString().
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {

    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index < 0 || index >= items.length) {
            return null;
        }
        T item = items[index];
        if (item instanceof CharSequence) {
            return (CharSequence) item;
        }
        return item.toString();
    }
}
