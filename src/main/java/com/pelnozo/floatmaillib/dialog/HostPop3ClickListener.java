/*
 * Reports host type 2 to the dialog's listener when this button is clicked, and does nothing if no
 * listener is set.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;

class HostPop3ClickListener implements View.OnClickListener {
	final HostTypeDialog dialog;

	HostPop3ClickListener(HostTypeDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		if (dialog.listener != null)
			dialog.listener.onHostTypeSelected(dialog, 2);
	}
}
