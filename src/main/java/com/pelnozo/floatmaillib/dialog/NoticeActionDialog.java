/*
 * Asks which action to take for a notice, offering None, FloatMail and Mail buttons plus Cancel.
 * Each button gets its own click listener class, each built around this dialog. The
 * NoticeActionListener interface offers onActionSelected with an int action and onActionCancelled.
 * The listener is set by newInstance or setListener and is not saved, so a recreated dialog has
 * none until setListener runs again.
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

public class NoticeActionDialog extends AdDialogFragment  {
	static final String TAG = NoticeActionDialog.class.getName();
	/**
	 * Package-private, so the click listener classes in this package can reach it.
	 */
	NoticeActionListener listener;
	
	public static interface NoticeActionListener {
		public void onActionSelected(DialogFragment dialog, int action);
		public void onActionCancelled(DialogFragment dialog);
	}
	
	
	public void setListener(NoticeActionListener listener) {
		this.listener = listener;
	}

	public static NoticeActionDialog newInstance(NoticeActionListener listener) {
		NoticeActionDialog dlg = new NoticeActionDialog();
		dlg.listener = listener;
		return dlg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NORMAL with theme 0 keeps the default dialog frame, so the title set in
		// onCreateView is shown.
		setStyle(STYLE_NORMAL, 0);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(AppResources.Layouts.dialog_notice_action, container, false);
		
		getDialog().setTitle(AppResources.Strings.dlg_title_notice_action);
		
		// The buttons map in order to the None, FloatMail and Mail listeners; btn_none goes to None.
		Button btnNone = (Button) v.findViewById(AppResources.Ids.btn_none);
		btnNone.setOnClickListener(new NoneActionClickListener(this));
		
	    Button btnEnotify = (Button) v.findViewById(AppResources.Ids.btn_enotify);
	    btnEnotify.setOnClickListener(new FloatMailActionClickListener(this));
	    
	    // Bound to the btn_mail view, which goes to the Mail listener.
	    Button btnMail = (Button) v.findViewById(AppResources.Ids.btn_mail);
	    btnMail.setOnClickListener(new MailActionClickListener(this));
		    
		Button btnCancel = (Button) v.findViewById(AppResources.Ids.btn_cancel);
		// Cancel has its own listener class, separate from the None button's.
		btnCancel.setOnClickListener(new NoticeActionCancelClickListener(this));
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
