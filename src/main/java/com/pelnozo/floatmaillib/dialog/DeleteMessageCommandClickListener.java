/*
 * Handles the delete-message button by sending command 6 to the owner's listener. With no listener
 * set, the click is ignored.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;

class DeleteMessageCommandClickListener implements View.OnClickListener {

    final CommandDialog owner;

    DeleteMessageCommandClickListener(CommandDialog commanddialog) {
        owner = commanddialog;
    }

    @Override
    public void onClick(View view) {
        if(owner.listener != null)
            owner.listener.onCommandSelected(owner, 6);
    }
}
