/*
 * Handles the cancel button of NoticeActionDialog. It either hands the cancel to the listener or
 * closes the dialog itself.
 */
package com.pelnozo.floatmaillib.dialog;

import android.util.Log;
import android.view.View;

class NoticeActionCancelClickListener implements View.OnClickListener {
	final NoticeActionDialog dialog;

	NoticeActionCancelClickListener(NoticeActionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Without a listener the dialog dismisses itself, and any exception from dismiss is
		// swallowed.
		if (dialog.listener == null) {
			Log.w(NoticeActionDialog.TAG, "no listener");
			try {
				dialog.dismiss();
			} catch (Exception ignore) {
			}
		} else
			dialog.listener.onActionCancelled(dialog);
	}
}
