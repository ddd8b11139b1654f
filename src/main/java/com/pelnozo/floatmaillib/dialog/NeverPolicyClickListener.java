/*
 * Handles the never sleep-policy button by sending policy 2 to the owner's listener. With no
 * listener set, the click is ignored.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;

class NeverPolicyClickListener implements View.OnClickListener {

    final WifiSleepDialog owner;

    NeverPolicyClickListener(WifiSleepDialog wifisleepdialog) {
        owner = wifisleepdialog;
    }

    @Override
    public void onClick(View view) {
        if(owner.listener != null)
            owner.listener.onPolicySelected(owner, 2);
    }
}
