// Stand-in for the Android wheel widget (kankan.wheel.widget); not the real library.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * A wheel of items, built on the platform NumberPicker. Items are 0-based: with an adapter for
 * min..max, item i shows the number min + i, so getCurrentItem() is the shown number minus min.
 * Scrolling listeners hear when the user scrolls or steps the wheel (not when setCurrentItem is
 * called); when scrolling finishes, getCurrentItem gives the new item. The NumberPicker's own
 * value-change and scroll listeners are used by this class and must not be replaced.
 */
public class WheelView extends NumberPicker {

	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private NumericWheelAdapter viewAdapter;
	private boolean cyclic;
	private boolean scrolling;

	public WheelView(Context context) {
		super(context);
		init();
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Values are picked by scrolling only, no keyboard.
		setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		setWrapSelectorWheel(false);

		setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// A step without a scroll (e.g. a tap) counts as a whole scroll; during a scroll
				// the finish is reported when the wheel comes to rest.
				if (!scrolling) {
					notifyScrollingStarted();
					notifyScrollingFinished();
				}
			}
		});
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChange(NumberPicker view, int scrollState) {
				if (scrollState != SCROLL_STATE_IDLE) {
					if (!scrolling) {
						scrolling = true;
						notifyScrollingStarted();
					}
				} else if (scrolling) {
					scrolling = false;
					notifyScrollingFinished();
				}
			}
		});
	}

	/** Sets the items: count, and the text shown for each. */
	public void setViewAdapter(NumericWheelAdapter adapter) {
		this.viewAdapter = adapter;
		int count = adapter != null ? adapter.getItemsCount() : 0;
		String[] labels = new String[Math.max(1, count)];
		labels[0] = "";
		for (int i = 0; i < count; i++) {
			CharSequence text = adapter.getItemText(i);
			labels[i] = text != null ? text.toString() : "";
		}
		// Displayed values must be cleared before the range changes, and be at least as long as it.
		setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(Math.max(0, count - 1));
		setDisplayedValues(labels);
		setWrapSelectorWheel(cyclic);
	}

	/** Whether the wheel wraps around from the last item to the first. */
	public void setCyclic(boolean isCyclic) {
		this.cyclic = isCyclic;
		setWrapSelectorWheel(isCyclic);
	}

	/**
	 * Selects item index. Out of range, a cyclic wheel wraps the index around and a non-cyclic one
	 * ignores it. Listeners are not called.
	 */
	public void setCurrentItem(int index) {
		int count = viewAdapter != null ? viewAdapter.getItemsCount() : 0;
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			index = ((index % count) + count) % count;
		}
		setValue(index);
	}

	/** The selected item (0-based). */
	public int getCurrentItem() {
		return getValue();
	}

	/** Adds a listener for scroll start and finish. */
	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private void notifyScrollingStarted() {
		for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
			listener.onScrollingStarted(this);
		}
	}

	private void notifyScrollingFinished() {
		for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
			listener.onScrollingFinished(this);
		}
	}
}
