/*
 * Handles the mark-as-read button by sending command 3 to the owner's listener. With no listener
 * set, the click is ignored.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;

class MarkReadCommandClickListener implements View.OnClickListener {

    final CommandDialog owner;

    MarkReadCommandClickListener(CommandDialog commanddialog) {
        owner = commanddialog;
    }

    @Override
    public void onClick(View view) {
        if(owner.listener != null)
            owner.listener.onCommandSelected(owner, 3);
    }
}
