package com.pelnozo.floatmaillib.dialog;

import android.view.View;

import com.pelnozo.floatmaillib.AppResources;

class StartTimeClickListener implements View.OnClickListener {
	final TimeRangeDialog dialog;

	StartTimeClickListener(TimeRangeDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Shows the time wheels and hides the day list.
		dialog.startTimeView.setVisibility(View.VISIBLE);
		dialog.daysView.setVisibility(View.GONE);

		dialog.applySelectedStyle(dialog.startRow,
				AppResources.Drawables.shape_list_pressed_top);
		dialog.applyNormalStyle(dialog.endRow,
				AppResources.Drawables.shape_list_normal_middle);
		dialog.applyNormalStyle(dialog.daysRow,
				AppResources.Drawables.shape_list_normal_bottom);

		// Wheel items equal hour and minute values, so the stored start time loads directly.
		// activeTab 0 then routes later scrolls to the start fields.
		dialog.hourWheel.setCurrentItem(dialog.startHour);
		dialog.minuteWheel.setCurrentItem(dialog.startMin);
		dialog.activeTab = 0;
	}
}
