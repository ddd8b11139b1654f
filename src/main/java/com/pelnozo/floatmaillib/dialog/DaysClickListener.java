/*
 * Click handler for the days row of TimeRangeDialog. It writes directly to the dialog's views and
 * its activeTab field, which EndTimeClickListener also writes.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;

import com.pelnozo.floatmaillib.AppResources;

/**
 * Hides the time wheels and shows the day picker. The days row is highlighted and the start and
 * end rows are reset.
 */
class DaysClickListener implements View.OnClickListener {

    final TimeRangeDialog owner;

    DaysClickListener(TimeRangeDialog timerangedialog) {
        owner = timerangedialog;
    }

    @Override
    public void onClick(View view) {
        // The time wheels' container and the days view are toggled together, so exactly one of
        // them is visible.
        owner.startTimeView.setVisibility(View.GONE);
        owner.daysView.setVisibility(View.VISIBLE);
        owner.applySelectedStyle(owner.daysRow, AppResources.Drawables.shape_list_pressed_bottom);
        owner.applyNormalStyle(owner.startRow, AppResources.Drawables.shape_list_normal_top);
        owner.applyNormalStyle(owner.endRow, AppResources.Drawables.shape_list_normal_middle);
        // 2 marks the days tab as active. The wheel positions are left as they were.
        owner.activeTab = 2;
    }
}
