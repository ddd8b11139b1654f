/*
 * Handles the app chooser's Cancel button. With no listener set, it logs a warning and dismisses
 * the dialog itself, ignoring any error from dismiss. Otherwise it calls onCancelled and leaves
 * dismissal to the listener.
 */
package com.pelnozo.floatmaillib.dialog;

import android.util.Log;
import android.view.View;

class AppChooserCancelClickListener implements View.OnClickListener {

    final AppChooserDialog owner;

    AppChooserCancelClickListener(AppChooserDialog appchooserdialog) {
        owner = appchooserdialog;
    }

    @Override
    public void onClick(View view) {
        if(owner.listener == null) {
            Log.w(AppChooserDialog.TAG, "no listener");
            try {
                owner.dismiss();
            } catch(Exception exception) {}
        } else {
            owner.listener.onCancelled(owner);
        }
    }
}
