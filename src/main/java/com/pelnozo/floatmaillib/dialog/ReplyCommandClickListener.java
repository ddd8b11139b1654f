/*
 * Handles the reply button by sending command 2 to the owner's listener. With no listener set, the
 * click is ignored.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;

class ReplyCommandClickListener implements View.OnClickListener {

    final CommandDialog owner;

    ReplyCommandClickListener(CommandDialog commanddialog) {
        owner = commanddialog;
    }

    @Override
    public void onClick(View view) {
        if(owner.listener != null)
            owner.listener.onCommandSelected(owner, 2);
    }
}
