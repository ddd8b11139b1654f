// Stand-in for the Android wheel widget (kankan.wheel.widget); not the real library.
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Wheel items for the numbers minValue..maxValue; item i shows minValue + i, formatted with the
 * format (a String.format pattern such as "%02d") when one is given.
 */
public class NumericWheelAdapter {

	private final Context context;
	private final int minValue;
	private final int maxValue;
	private final String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	/** Number of items: maxValue - minValue + 1 (0 if max is below min). */
	public int getItemsCount() {
		// Clamped at 0 in this stub, while the library returns maxValue - minValue + 1 even when
		// that is negative.
		return Math.max(0, maxValue - minValue + 1);
	}

	/** Text of item index, or null outside the items. */
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		int value = minValue + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}
}
