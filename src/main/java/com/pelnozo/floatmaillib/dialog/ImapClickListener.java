/*
 * Handles the IMAP button by sending type 1 to the owner's listener. With no listener set, the
 * click is ignored.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;

class ImapClickListener implements View.OnClickListener {

    final ExchangeDialog owner;

    ImapClickListener(ExchangeDialog exchangedialog) {
        owner = exchangedialog;
    }

    @Override
    public void onClick(View view) {
        if(owner.listener != null)
            owner.listener.onExchangeTypeSelected(owner, 1);
    }
}
