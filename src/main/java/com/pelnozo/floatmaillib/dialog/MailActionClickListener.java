/*
 * Click handler in NoticeActionDialog that passes index 2 to the dialog's listener.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;

class MailActionClickListener implements View.OnClickListener {
	final NoticeActionDialog dialog;

	MailActionClickListener(NoticeActionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Reports choice index 2. Clicks are ignored while no listener is set.
		if (dialog.listener != null)
			dialog.listener.onActionSelected(dialog, 2);
	}
}
