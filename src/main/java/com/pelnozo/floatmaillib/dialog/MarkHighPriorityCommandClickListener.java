/*
 * Handles the mark-high-priority button by sending command 5 to the owner's listener. With no
 * listener set, the click is ignored.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;

class MarkHighPriorityCommandClickListener implements View.OnClickListener {

    final CommandDialog owner;

    MarkHighPriorityCommandClickListener(CommandDialog commanddialog) {
        owner = commanddialog;
    }

    @Override
    public void onClick(View view) {
        if(owner.listener != null)
            owner.listener.onCommandSelected(owner, 5);
    }
}
