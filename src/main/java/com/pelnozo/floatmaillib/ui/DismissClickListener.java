/*
 * Closes the dialog it is attached to and nothing else; it serves as the no-accounts prompt's
 * negative button, and any dismiss error is ignored.
 */
package com.pelnozo.floatmaillib.ui;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	final BaseActivity activity;
	DismissClickListener(BaseActivity a) { this.activity = a; }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		try { dialog.dismiss(); } catch(Exception e) { }
	}
}
