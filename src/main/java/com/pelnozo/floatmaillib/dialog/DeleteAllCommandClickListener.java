/*
 * Handles the delete-all button by sending command 4 to the owner's listener. With no listener
 * set, the click is ignored.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;

class DeleteAllCommandClickListener implements View.OnClickListener {

    final CommandDialog owner;

    DeleteAllCommandClickListener(CommandDialog commanddialog) {
        owner = commanddialog;
    }

    @Override
    public void onClick(View view) {
        if(owner.listener != null)
            owner.listener.onCommandSelected(owner, 4);
    }
}
