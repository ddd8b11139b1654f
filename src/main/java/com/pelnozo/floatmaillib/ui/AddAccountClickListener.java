/*
 * Positive button of the no-accounts prompt: it starts AccountTypeActivity and then closes the
 * dialog. If starting fails, the exception is swallowed and the dialog stays open.
 */
package com.pelnozo.floatmaillib.ui;

import android.content.DialogInterface;

import com.ewhiz.activity.ActivityHelper;
import com.pelnozo.floatmaillib.activity.AccountTypeActivity;

class AddAccountClickListener implements DialogInterface.OnClickListener {
	final BaseActivity activity;
	AddAccountClickListener(BaseActivity a) { this.activity = a; }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			ActivityHelper.startActivity(activity, AccountTypeActivity.class);
			dialog.dismiss();
		} catch(Exception e) {}
	}
}
