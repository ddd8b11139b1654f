/*
 * Cancel button handler for FolderDialog: with a listener set it reports onCancelled and does not
 * dismiss anything itself; without a listener it dismisses the dialog and ignores any failure.
 */
package com.pelnozo.floatmaillib.dialog;

import android.util.Log;
import android.view.View;

class CancelClickListener implements View.OnClickListener {
	final FolderDialog dialog;
	
	CancelClickListener(FolderDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(View v) {
		if (dialog.listener == null) {
			Log.w(FolderDialog.TAG, "no listener");
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
			return;
		} else {
			dialog.listener.onCancelled(dialog);
		}
	}
}
