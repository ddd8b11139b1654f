/*
 * Handles the command dialog's Cancel button. With no listener set, it logs a warning and
 * dismisses the dialog itself, ignoring errors. Otherwise it calls onCancelled and leaves
 * dismissal to the listener.
 */
package com.pelnozo.floatmaillib.dialog;

import android.util.Log;
import android.view.View;

class CommandCancelClickListener implements View.OnClickListener {

    final CommandDialog owner;

    CommandCancelClickListener(CommandDialog commanddialog) {
        owner = commanddialog;
    }

    @Override
    public void onClick(View view) {
        if(owner.listener == null) {
            Log.w(CommandDialog.TAG, "no listener");
            try {
                owner.dismiss();
            } catch(Exception exception) {}
        } else {
            owner.listener.onCancelled(owner);
        }
    }
}
