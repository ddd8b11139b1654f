/*
 * Handles the delete button by sending command 1 to the owner's listener. With no listener set,
 * the click is ignored.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;

class DeleteCommandClickListener implements View.OnClickListener {

    final CommandDialog owner;

    DeleteCommandClickListener(CommandDialog commanddialog) {
        owner = commanddialog;
    }

    @Override
    public void onClick(View view) {
        if(owner.listener != null)
            owner.listener.onCommandSelected(owner, 1);
    }
}
