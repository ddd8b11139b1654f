/*
 * Dialog button handler that dismisses the dialog, clears the edit fragment's alertDialog
 * reference, and finishes the hosting activity.
 */
package com.pelnozo.floatmaillib.fragment;

import android.content.DialogInterface;

class AccountEditCloseListener implements DialogInterface.OnClickListener {
	final AccountEditFragment fragment;
	
	AccountEditCloseListener(AccountEditFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		// A failed dismiss is ignored, so the activity still finishes.
		try {
			dialog.dismiss();
		} catch (Exception e) {}
		fragment.alertDialog = null;
		fragment.getActivity().finish();
	}
	
}
