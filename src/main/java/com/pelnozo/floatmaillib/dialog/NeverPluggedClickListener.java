/*
 * Handles the never-when-plugged sleep-policy button by sending policy 1 to the owner's listener.
 * With no listener set, the click is ignored.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;

class NeverPluggedClickListener implements View.OnClickListener {

    final WifiSleepDialog owner;

    NeverPluggedClickListener(WifiSleepDialog wifisleepdialog) {
        owner = wifisleepdialog;
    }

    @Override
    public void onClick(View view) {
        if(owner.listener != null)
            owner.listener.onPolicySelected(owner, 1);
    }
}
