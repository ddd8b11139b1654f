/*
 * Handles the open button by sending command 0 to the owner's listener. With no listener set, the
 * click is ignored.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;

class OpenCommandClickListener implements View.OnClickListener {

    final CommandDialog owner;

    OpenCommandClickListener(CommandDialog commanddialog) {
        owner = commanddialog;
    }

    @Override
    public void onClick(View view) {
        if(owner.listener != null)
            owner.listener.onCommandSelected(owner, 0);
    }
}
