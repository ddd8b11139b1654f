/*
 * Dismisses the dialog whose button was clicked, whichever button it was; TransferFragment uses it
 * for the single button of its result alerts.
 */
package com.pelnozo.floatmaillib.fragment;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final TransferFragment fragment;

    DismissClickListener(TransferFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
