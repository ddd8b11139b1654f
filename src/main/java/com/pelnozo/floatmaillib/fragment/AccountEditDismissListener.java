/*
 * Dialog button handler that dismisses the dialog and clears the edit fragment's alertDialog
 * reference, leaving the activity open.
 */
package com.pelnozo.floatmaillib.fragment;

import android.content.DialogInterface;

class AccountEditDismissListener implements DialogInterface.OnClickListener {
	final AccountEditFragment fragment;
	
	AccountEditDismissListener(AccountEditFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		try {
			dialog.dismiss();
		} catch (Exception e) {}
		fragment.alertDialog = null;
	}
}
