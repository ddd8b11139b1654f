/*
 * Offers a choice between two host types plus cancel, with each button backed by its own small
 * listener class that holds this dialog. Those classes read the package-visible listener field at
 * click time, so a listener assigned through setListener after the view is built still receives
 * the click.
 */
package com.pelnozo.floatmaillib.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.ui.AdDialogFragment;

public class HostTypeDialog extends AdDialogFragment {
	static final String TAG = HostTypeDialog.class.getName();

	public void setListener(HostTypeListener listener) {
		this.listener = listener;
	}

	HostTypeListener listener;

	public interface HostTypeListener {
		void onCancel(DialogFragment dialog);

		/**
		 * hostType is 1 from the IMAP button and 2 from the POP3 button.
		 */
		void onHostTypeSelected(DialogFragment dialog, int hostType);
	}

	public static HostTypeDialog newInstance(HostTypeListener listener) {
		HostTypeDialog f = new HostTypeDialog();
		f.listener = listener;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme 0 lets DialogFragment pick the default theme for STYLE_NORMAL, which keeps the
		// title bar that setTitle fills below.
		setStyle(DialogFragment.STYLE_NORMAL, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(AppResources.Layouts.dialog_other, container,
				false);

		getDialog().setTitle(AppResources.Strings.choose_host_type);

		Button btn = (Button) v.findViewById(AppResources.Ids.btn_imap);
		btn.setOnClickListener(new HostImapClickListener(this));

		btn = (Button) v.findViewById(AppResources.Ids.btn_pop3);
		btn.setOnClickListener(new HostPop3ClickListener(this));

		btn = (Button) v.findViewById(AppResources.Ids.btn_cancel);
		btn.setOnClickListener(new HostCancelClickListener(this));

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
