/*
 * Click handler for the end row of TimeRangeDialog. It writes directly to the dialog's views,
 * wheels and activeTab field.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;

import com.pelnozo.floatmaillib.AppResources;

/**
 * Switches the shared time view to the end time: the wheels load endHour and endMin and the end
 * row is highlighted, while the other two rows return to normal style.
 */
class EndTimeClickListener implements View.OnClickListener {

    final TimeRangeDialog owner;

    EndTimeClickListener(TimeRangeDialog timerangedialog) {
        owner = timerangedialog;
    }

    @Override
    public void onClick(View view) {
        owner.startTimeView.setVisibility(View.VISIBLE);
        owner.daysView.setVisibility(View.GONE);
        owner.applySelectedStyle(owner.endRow, AppResources.Drawables.shape_list_pressed_middle);
        owner.applyNormalStyle(owner.startRow, AppResources.Drawables.shape_list_normal_top);
        owner.applyNormalStyle(owner.daysRow, AppResources.Drawables.shape_list_normal_bottom);
        // The wheels are set from the stored end values rather than kept at their current
        // positions. Because start and end share these wheels, the fields endHour and endMin hold
        // the end time between tab switches.
        owner.hourWheel.setCurrentItem(owner.endHour);
        owner.minuteWheel.setCurrentItem(owner.endMin);
        // 1 marks this tab as active; the days tab sets 2.
        owner.activeTab = 1;
    }
}
