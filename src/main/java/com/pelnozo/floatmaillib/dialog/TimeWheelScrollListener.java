package com.pelnozo.floatmaillib.dialog;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

class TimeWheelScrollListener implements OnWheelScrollListener {

	final TimeRangeDialog owner;

	TimeWheelScrollListener(TimeRangeDialog owner) {
		this.owner = owner;
	}

	public void onScrollingStarted(WheelView wheel) {

	}

	/**
	 * Only the wheel that stopped updates its field, but the row text uses both wheels' current
	 * values. activeTab 0 targets the start fields, and anything else the end fields.
	 */
	public void onScrollingFinished(WheelView wheel) {
		int hour = owner.hourWheel.getCurrentItem();
		int min = owner.minuteWheel.getCurrentItem();

		if (wheel == owner.hourWheel) {
			if (owner.activeTab == 0) {
				owner.startHour = hour;
			} else {
				owner.endHour = hour;
			}
		} else {
			if (owner.activeTab == 0) {
				owner.startMin = min;
			} else {
				owner.endMin = min;
			}
		}

		if (owner.activeTab == 0) {
			owner.setTimeText(owner.startRow, hour, min);
		} else {
			owner.setTimeText(owner.endRow, hour, min);
		}

	}
}
