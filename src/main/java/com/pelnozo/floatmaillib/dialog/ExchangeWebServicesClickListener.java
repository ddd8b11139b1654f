/*
 * Handles the Exchange Web Services button by sending type 3 to the owner's listener. With no
 * listener set, the click is ignored.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;

class ExchangeWebServicesClickListener implements View.OnClickListener {

    final ExchangeDialog owner;

    ExchangeWebServicesClickListener(ExchangeDialog exchangedialog) {
        owner = exchangedialog;
    }

    @Override
    public void onClick(View view) {
        if(owner.listener != null)
            owner.listener.onExchangeTypeSelected(owner, 3);
    }
}
