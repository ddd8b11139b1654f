/*
 * Handles the default sleep-policy button by sending policy 0 to the owner's listener. It does
 * nothing when no listener is set.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;

class DefaultPolicyClickListener implements View.OnClickListener {

    final WifiSleepDialog owner;

    DefaultPolicyClickListener(WifiSleepDialog wifisleepdialog) {
        owner = wifisleepdialog;
    }

    @Override
    public void onClick(View view) {
        if(owner.listener != null)
            owner.listener.onPolicySelected(owner, 0);
    }
}
