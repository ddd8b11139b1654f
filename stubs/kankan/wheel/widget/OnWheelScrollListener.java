// Stand-in for the Android wheel widget (kankan.wheel.widget); not the real library.
package kankan.wheel.widget;

/**
 * Hears when a wheel starts and stops scrolling.
 */
public interface OnWheelScrollListener {
	/** The wheel started scrolling. */
	void onScrollingStarted(WheelView wheel);

	/** The wheel stopped scrolling; getCurrentItem gives the new item. */
	void onScrollingFinished(WheelView wheel);
}
