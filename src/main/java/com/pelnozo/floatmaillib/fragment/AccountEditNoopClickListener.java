/*
 * Dialog button handler whose onClick is empty, so a click does nothing beyond what the dialog
 * itself does.
 */
package com.pelnozo.floatmaillib.fragment;

import android.content.DialogInterface;

class AccountEditNoopClickListener implements DialogInterface.OnClickListener {
	final AccountEditFragment fragment;
	
	AccountEditNoopClickListener(AccountEditFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(DialogInterface dialog, int which) {}
	
}
