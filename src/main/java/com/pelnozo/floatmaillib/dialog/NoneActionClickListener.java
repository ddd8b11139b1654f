/*
 * Click handler in NoticeActionDialog that passes index 0 to the dialog's listener.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;

class NoneActionClickListener implements View.OnClickListener {
	final NoticeActionDialog dialog;

	NoneActionClickListener(NoticeActionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Reports choice index 0. dialog.listener must be non-null when this row is clicked.
		dialog.listener.onActionSelected(dialog, 0);
	}
}
