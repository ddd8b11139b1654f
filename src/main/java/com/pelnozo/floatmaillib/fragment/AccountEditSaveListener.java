/*
 * Save-button handler for AccountEditFragment's dialog: closes the dialog, clears alertDialog,
 * then calls saveAccount.
 */
package com.pelnozo.floatmaillib.fragment;

import android.content.DialogInterface;

class AccountEditSaveListener implements DialogInterface.OnClickListener {
	final AccountEditFragment fragment;
	
	AccountEditSaveListener(AccountEditFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		// The dialog is closed and its reference cleared before saveAccount runs.
		try {
			dialog.dismiss();
		} catch (Exception e) {}
		fragment.alertDialog = null;
		fragment.saveAccount();
	}
	
}
