/*
 * Handles the save button of TimeRangeDialog. It reads the time range and days the dialog has
 * stored in its fields, and either reports them to the listener or simply closes the dialog.
 */
package com.pelnozo.floatmaillib.dialog;

import android.util.Log;
import android.view.View;

class SaveTimeClickListener implements View.OnClickListener {

    final TimeRangeDialog owner;

    SaveTimeClickListener(TimeRangeDialog timerangedialog) {
        owner = timerangedialog;
    }

    @Override
    public void onClick(View view) {
        // With no listener set, the dialog just closes and no time range is reported.
        if(owner.listener == null) {
            Log.e(TimeRangeDialog.TAG, "no listener");
            try {
                owner.dismiss();
            } catch(Exception exception) {}
        } else {
            // Sends the stored start and end hour and minute plus days. Dismissing is left to the
            // listener.
            owner.listener.onTimeRangeSaved(owner, owner.startHour, owner.startMin, owner.endHour, owner.endMin, owner.days);
        }
    }
}
