/*
 * Handles the quick-reply button by sending command 7 to the owner's listener. With no listener
 * set, the click is ignored.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;

class QuickReplyCommandClickListener implements View.OnClickListener {

    final CommandDialog owner;

    QuickReplyCommandClickListener(CommandDialog commanddialog) {
        owner = commanddialog;
    }

    @Override
    public void onClick(View view) {
        if(owner.listener != null)
            owner.listener.onCommandSelected(owner, 7);
    }
}
