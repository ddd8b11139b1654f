/*
 * Reads the field's text with surrounding whitespace trimmed, so "  box  " becomes "box", and
 * sends it to the listener, adding the checkbox state when the listener implements the with-check
 * interface. With no listener it only logs an error, and the dialog stays open.
 */
package com.pelnozo.floatmaillib.dialog;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

class TextInputOkClickListener implements View.OnClickListener {
	final TextInputDialog dialog;

	private final EditText input;
	private final CheckBox checkBox;

	TextInputOkClickListener(TextInputDialog dialog, EditText input,
			CheckBox checkBox) {
		this.dialog = dialog;
		this.input = input;
		this.checkBox = checkBox;
	}

	@Override
	public void onClick(View v) {
		if (dialog.listener == null) {
			Log.e(TextInputDialog.TAG, "no listener");
		} else if (dialog.listener instanceof TextInputDialog.TextInputWithCheckListener) {
			((TextInputDialog.TextInputWithCheckListener) dialog.listener)
					.onTextConfirmedWithCheck(dialog, input.getText()
							.toString().trim(), checkBox.isChecked());
		} else
			dialog.listener.onTextConfirmed(dialog, input.getText().toString()
					.trim());
	}
}
