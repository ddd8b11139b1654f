/*
 * Handles the time range dialog's cancel button. The choice between reporting to the listener and
 * dismissing directly depends on whether TimeRangeDialog has a listener set at click time.
 */
package com.pelnozo.floatmaillib.dialog;

import android.util.Log;
import android.view.View;

class CancelTimeClickListener implements View.OnClickListener {

    final TimeRangeDialog owner;

    CancelTimeClickListener(TimeRangeDialog timerangedialog) {
        owner = timerangedialog;
    }

    @Override
    public void onClick(View view) {
        // With no listener set, the dialog closes itself and any exception from dismiss is
        // ignored.
        if(owner.listener == null) {
            Log.w(TimeRangeDialog.TAG, "no listener");
            try {
                owner.dismiss();
            } catch(Exception exception) {}
        } else {
            // Only onCancel is reported, and this path leaves dismissing to the listener.
            owner.listener.onCancel(owner);
        }
    }
}
