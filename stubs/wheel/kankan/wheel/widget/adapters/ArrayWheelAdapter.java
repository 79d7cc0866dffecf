// Stand-in for the wheel widget library, written for this project from its callers.
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * The items of a wheel, shown as their toString() text.
 */
public class ArrayWheelAdapter<T> {
	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public String getItemText(int index) {
		return String.valueOf(items[index]);
	}
}
