/*
 * Builds a text prompt whose title, instructions, initial text, hint, input kind and optional
 * checkbox label all come from the arguments bundle. The OK and cancel buttons go to separate
 * listener classes. OK trims the text and reports it, and adds the checkbox state when the
 * listener implements the with-check variant. The keyboard is requested as soon as the dialog's
 * activity is created.
 */
package com.pelnozo.floatmaillib.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.ui.AdDialogFragment;

public class TextInputDialog extends AdDialogFragment {
	static final String TAG = TextInputDialog.class.getName();

	public interface TextInputWithCheckListener extends TextInputListener {
		void onTextConfirmedWithCheck(DialogFragment dialog, String text,
				boolean checked);
	}

	public interface TextInputListener {
		void onCancel(DialogFragment dialog);

		void onTextConfirmed(DialogFragment dialog, String text);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Asks for the soft keyboard to be shown whenever the dialog window gains focus, so the
		// user can type without tapping the field first.
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		super.onActivityCreated(savedInstanceState);
	}

	public void setListener(TextInputListener listener) {
		this.listener = listener;
	}

	TextInputListener listener;
	/**
	 * -1 means no checkbox; any value from 0 up is used as the string resource id for its label.
	 */
	int checkStringId = -1;

	public static TextInputDialog newInstance(TextInputListener listener) {
		TextInputDialog f = new TextInputDialog();
		f.listener = listener;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(AppResources.Layouts.dialog_text, container,
				false);

		String title = "";
		String instructions = "";
		String text = "";
		String hint = "";
		int inputType = 0;
		Bundle args = getArguments();
		// Without a bundle every value keeps its default above; getString returns null for a
		// missing key, which the isEmpty checks below treat as empty.
		if (args != null) {
			title = args.getString("title");
			instructions = args.getString("instructions");
			text = args.getString("text");
			hint = args.getString("hint");
			inputType = args.getInt("type", 0);
			checkStringId = args.getInt("check_string_id", -1);
		}

		if (TextUtils.isEmpty(title)) {
			title = getString(AppResources.Strings.enter_text);
		}
		getDialog().setTitle(title);

		if (!TextUtils.isEmpty(instructions)) {
			TextView txt = (TextView) v
					.findViewById(AppResources.Ids.txt_instructions);
			txt.setVisibility(View.VISIBLE);
			txt.setText(instructions);
		}

		EditText edt = (EditText) v.findViewById(AppResources.Ids.edt);
		edt.setText(text);
		// 1 selects masked password text and 2 numeric input; any other value leaves the layout's
		// input type unchanged.
		if (inputType == 1) {
			edt.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else if (inputType == 2) {
			edt.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		if (!TextUtils.isEmpty(hint)) {
			edt.setHint(hint);
		}

		CheckBox check = (CheckBox) v.findViewById(AppResources.Ids.chk);
		// The checkbox is only ever made visible here and never hidden, so its layout default
		// applies when no label id is given; the OK listener receives it either way.
		if (checkStringId >= 0) {
			check.setText(checkStringId);
			check.setVisibility(View.VISIBLE);
		}

		Button btn = (Button) v.findViewById(AppResources.Ids.btn_ok);
		btn.setOnClickListener(new TextInputOkClickListener(this, edt, check));

		btn = (Button) v.findViewById(AppResources.Ids.btn_cancel);
		btn.setOnClickListener(new TextInputCancelClickListener(this));

		return v;
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}
}
