package com.pelnozo.floatmaillib.fragment;

import android.content.DialogInterface;

class AccountEditOptionListener implements DialogInterface.OnClickListener {
	final AccountEditFragment fragment;
	private final boolean enabled;
	
	AccountEditOptionListener(AccountEditFragment fragment, boolean enabled) {
		this.fragment = fragment;
		this.enabled = enabled;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		// Starts the check with the option this button was built with, then closes the dialog.
		fragment.startConnectionCheck(enabled);
		try {
			dialog.dismiss();
		} catch (Exception e) {}
		fragment.alertDialog = null;
	}
	
}
