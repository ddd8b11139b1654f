/*
 * Handles the host-type dialog's Cancel button. With no listener set, it logs a warning and
 * dismisses the dialog itself, ignoring errors. Otherwise it calls onCancelled and leaves
 * dismissal to the listener.
 */
package com.pelnozo.floatmaillib.dialog;

import android.util.Log;
import android.view.View;

class ExchangeCancelClickListener implements View.OnClickListener {

    final ExchangeDialog owner;

    ExchangeCancelClickListener(ExchangeDialog exchangedialog) {
        owner = exchangedialog;
    }

    @Override
    public void onClick(View view) {
        if(owner.listener == null) {
            Log.w(ExchangeDialog.TAG, "no listener");
            try {
                owner.dismiss();
            } catch(Exception exception) {}
        } else {
            owner.listener.onCancelled(owner);
        }
    }
}
