/*
 * Shows a list of check-interval choices loaded from a string array, trimmed according to the
 * account type passed in the arguments. Clicks on a row or on cancel go to separate listener
 * classes that are given this dialog. The owner receives results through the CheckIntervalListener
 * set by newInstance or setListener. The inner adapter draws each choice as a text row with a
 * fixed minimum height.
 */
package com.pelnozo.floatmaillib.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.ui.AdDialogFragment;
import com.pelnozo.floatmaillib.MailUtils.RowViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CheckIntervalDialog extends AdDialogFragment {
	static final String TAG = CheckIntervalDialog.class.getName();

	public void setListener(CheckIntervalListener listener) {
		this.listener = listener;
	}

	CheckIntervalListener listener;

	public interface CheckIntervalListener {
		void onOptionSelected(DialogFragment dialog, int intervalMs);

		void onDismissRequested(DialogFragment dialog);
	}

	IntervalAdapter adapter;

	public static CheckIntervalDialog newInstance(CheckIntervalListener listener) {
		CheckIntervalDialog f = new CheckIntervalDialog();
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
		View v = inflater.inflate(AppResources.Layouts.dialog_check_interval,
				container, false);

		getDialog().setTitle(
				AppResources.Strings.dialog_check_interval_title);

		// Requires an arguments bundle, since getArguments() is dereferenced directly; a missing
		// "type" key reads as 0, which keeps the full list.
		int protocol = getArguments().getInt("type");

		ListView list = (ListView) v.findViewById(AppResources.Ids.lst);
		list.setSelector(android.R.color.transparent);
		list.setOnItemClickListener(new IntervalItemClickListener(this));

		// init adapter
		String[] strings = getResources().getStringArray(
				AppResources.Arrays.check_interval);
		// Copied into an ArrayList because the fixed-size list from Arrays.asList would throw on
		// the remove below.
		intervals = new ArrayList<String>(Arrays.asList(strings));

		// account types 2 and 3 don't offer the first interval option
		if (protocol == 3 || protocol == 2) {
			// After the removal, list positions are shifted by one against the string array, so
			// position 0 shows the array's second entry.
			intervals.remove(0);
		}

		adapter = new IntervalAdapter(getActivity(), intervals);

		list.setAdapter(adapter);

		Button cancel = (Button) v.findViewById(AppResources.Ids.btn_cancel);
		cancel.setOnClickListener(new ListDialogCancelClickListener(this));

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

	/**
	 * Replaced in onCreateView, and the adapter is built on that new list.
	 */
	private ArrayList intervals = new ArrayList();

	/**
	 * Inflates row_text only for new rows and reuses convertView otherwise, so every property it
	 * sets must be set again on each call.
	 */
	class IntervalAdapter extends ArrayAdapter {

		public IntervalAdapter(Context context, List objects) {
			super(context, 0, objects);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(AppResources.Layouts.row_text, null);
			}

			// Runs on every bind, recycled rows included, with the current row count and position.
			RowViews.applyListBackground(getCount(), position, view);

			TextView name = (TextView) view
					.findViewById(AppResources.Ids.txt_text);
			name.setText((CharSequence) getItem(position));

			// convert dips to pixels
			int pixels = (int) (45 * getContext().getResources()
					.getDisplayMetrics().density + 0.5f);
			// 45 dp rounded to pixels: at density 1.5, 45*1.5+0.5 = 68.0, giving 68 px; at density
			// 2.0, 90.5 truncates to 90 px.
			view.setMinimumHeight(pixels);

			return view;
		}
	}
}
