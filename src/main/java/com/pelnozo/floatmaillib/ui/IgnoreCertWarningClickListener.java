/*
 * Negative button of the certificate warning. It closes the dialog and writes only
 * accept_all_certs_warnings, one higher than the count shown, to the account row whose _id is
 * accountId, so accept_all_certs is left unchanged. With 2 earlier warnings it writes 3, after
 * which checkCertTrust no longer offers the warning. An update count other than 1 is logged.
 */
package com.pelnozo.floatmaillib.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;

import com.pelnozo.floatmaillib.provider.MailProviderContract;
import com.pelnozo.floatmaillib.log.Logger;

class IgnoreCertWarningClickListener implements DialogInterface.OnClickListener {
	final BaseActivity activity;
	private final int numWarnings;
	private final int accountId;
	/**
	 * numWarnings is the count read by checkCertTrust when it built the dialog, not the value
	 * stored at click time.
	 */
	IgnoreCertWarningClickListener(BaseActivity a, int numWarnings, int accountId) { this.activity = a; this.numWarnings = numWarnings; this.accountId = accountId; }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		try { dialog.dismiss(); } catch(Exception e) { }
		ContentResolver r = activity.getContentResolver();
		ContentValues values = new ContentValues();
		// Bump the number of warnings
		values.put("accept_all_certs_warnings", numWarnings + 1);
		int result = r.update(MailProviderContract.accountUri, values, "_id=?", new String[]{Integer.toString(accountId)});
		if (result != 1) {
			Logger.warn(BaseActivity.TAG, "failed to accept all certificates");
		}
	}
}
