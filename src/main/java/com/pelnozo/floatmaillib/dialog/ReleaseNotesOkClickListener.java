/*
 * Dismisses the release notes dialog when OK is tapped, ignoring any exception that dismiss
 * throws.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;

class ReleaseNotesOkClickListener implements View.OnClickListener {

    final ReleaseNotesDialog dialog;

    ReleaseNotesOkClickListener(ReleaseNotesDialog releasenotesdialog) {
        super();
        dialog = releasenotesdialog;
    }

    @Override
    public void onClick(View view) {
        try {
            dialog.dismiss();
        } catch(Exception ex) {}
    }
}
