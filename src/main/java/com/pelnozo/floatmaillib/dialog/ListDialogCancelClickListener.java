/*
 * Handles Cancel for a CheckIntervalDialog. With no listener set, it logs a warning and dismisses
 * the dialog itself, ignoring errors. Otherwise it calls onDismissRequested and leaves dismissal
 * to the listener.
 */
package com.pelnozo.floatmaillib.dialog;

import android.util.Log;
import android.view.View;

class ListDialogCancelClickListener implements View.OnClickListener {

    final CheckIntervalDialog owner;

    ListDialogCancelClickListener(CheckIntervalDialog checkintervaldialog) {
        owner = checkintervaldialog;
    }

    @Override
    public void onClick(View view) {
        if(owner.listener == null) {
            Log.w(CheckIntervalDialog.TAG, "no listener");
            try {
                owner.dismiss();
            } catch(Exception exception) {}
        } else {
            owner.listener.onDismissRequested(owner);
        }
    }
}
