/*
 * Handles the text dialog's cancel button. With no listener it logs a warning and dismisses the
 * dialog itself, ignoring any exception; otherwise the listener's onCancel decides what happens.
 */
package com.pelnozo.floatmaillib.dialog;

import android.util.Log;
import android.view.View;

class TextInputCancelClickListener implements View.OnClickListener {
	final TextInputDialog dialog;

	TextInputCancelClickListener(TextInputDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		if (dialog.listener == null) {
			Log.w(TextInputDialog.TAG, "no listener");
			try {
				dialog.dismiss();
			} catch (Exception ignore) {
			}
		} else
			dialog.listener.onCancel(dialog);
	}
}
