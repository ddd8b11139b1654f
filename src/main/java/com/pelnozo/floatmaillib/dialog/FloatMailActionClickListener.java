/*
 * Click handler in NoticeActionDialog that passes index 1 to the dialog's listener.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;

class FloatMailActionClickListener implements View.OnClickListener {
	final NoticeActionDialog dialog;

	FloatMailActionClickListener(NoticeActionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Reports choice index 1. Clicks are ignored while no listener is set.
		if (dialog.listener != null)
			dialog.listener.onActionSelected(dialog, 1);

	}
}
