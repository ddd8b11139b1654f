/*
 * Dialog button handler that marks the edit fragment's connection as verified and saves the
 * account, then dismisses the dialog and clears alertDialog.
 */
package com.pelnozo.floatmaillib.fragment;

import android.content.DialogInterface;

class AccountEditConfirmListener implements DialogInterface.OnClickListener {
	final AccountEditFragment fragment;
	
	AccountEditConfirmListener(AccountEditFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		// The flag is set before saveAccount so the save sees it.
		fragment.connectionVerified = true;
		fragment.saveAccount();
		try {
			dialog.dismiss();
		} catch (Exception e) {}
		fragment.alertDialog = null;
	}

}
