/*
 * Reports host type 1 to the dialog's listener when this button is clicked, and does nothing if no
 * listener is set.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;

class HostImapClickListener implements View.OnClickListener {
	final HostTypeDialog dialog;

	HostImapClickListener(HostTypeDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		if (dialog.listener != null)
			dialog.listener.onHostTypeSelected(dialog, 1);
	}
}
