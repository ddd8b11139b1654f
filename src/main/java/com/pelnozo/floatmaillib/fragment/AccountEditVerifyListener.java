/*
 * Dialog button handler that has AccountEditFragment run its connection check with a flag fixed at
 * construction, then closes the dialog and clears alertDialog.
 */
package com.pelnozo.floatmaillib.fragment;

import android.content.DialogInterface;

class AccountEditVerifyListener implements DialogInterface.OnClickListener {
	final AccountEditFragment fragment;
	/**
	 * Passed unchanged to startConnectionCheck on every click.
	 */
	private final boolean savingAccount;
	
	AccountEditVerifyListener(AccountEditFragment fragment, boolean savingAccount) {
		this.fragment = fragment;
		this.savingAccount = savingAccount;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		// Starts the check with the option this button was built with, then closes the dialog.
		fragment.startConnectionCheck(savingAccount);
		try {
			dialog.dismiss();
		} catch (Exception e) {}
		fragment.alertDialog = null;
	}
	
}
