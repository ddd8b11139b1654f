// Stand-in for the maker's helper library (com.ewhiz); not the real library.
package com.ewhiz.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog showing pages one at a time, with previous / next buttons and a done button on the last
 * page. The pages come from the callback's onPopulate, asked when the view is first made. A page
 * with a button shows it; a click goes to the callback's onSelected.
 */
public class PagerDialog extends DialogFragment {

	/** Supplies the pages and hears about clicks and dismissal. */
	public interface PagerDialogCallback {
		/** The page button v was clicked. */
		void onSelected(PagerDialog dialog, View v);

		/** Add the pages with addPage. */
		void onPopulate(PagerDialog dialog);

		/** The dialog was dismissed by the user or by code (not when it is only recreated). */
		void onDismiss();
	}

	static final String KEY_PAGE = "com.ewhiz.dialog.PagerDialog.page";

	/** Each page: title, message and button string ids; a button id of 0 means no button. */
	private final List<int[]> pages = new ArrayList<int[]>();
	private PagerDialogCallback listener;
	private int current;
	private boolean destroyingView;

	private TextView titleView;
	private TextView messageView;
	private TextView counterView;
	private Button pageButton;
	private Button previousButton;
	private Button nextButton;

	public PagerDialog() {
	}

	/** Sets the callback; it supplies the pages. */
	public void setListener(PagerDialogCallback listener) {
		this.listener = listener;
	}

	/** Adds a page from string ids; buttonResId 0 gives a page without a button. */
	public void addPage(int titleResId, int messageResId, int buttonResId) {
		pages.add(new int[] { titleResId, messageResId, buttonResId });
		if (titleView != null) {
			showPage(current);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			current = savedInstanceState.getInt(KEY_PAGE, 0);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		destroyingView = false;
		if (pages.isEmpty() && listener != null) {
			listener.onPopulate(this);
		}

		android.content.Context context = inflater.getContext();
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);

		titleView = new TextView(context);
		titleView.setTextSize(20);
		root.addView(titleView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		ScrollView scroll = new ScrollView(context);
		messageView = new TextView(context);
		messageView.setPadding(0, pad / 2, 0, pad / 2);
		scroll.addView(messageView);
		root.addView(scroll, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		pageButton = new Button(context);
		pageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSelected(PagerDialog.this, v);
				}
			}
		});
		root.addView(pageButton, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);

		previousButton = new Button(context);
		previousButton.setText("Previous");
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(current - 1);
			}
		});
		bar.addView(previousButton);

		counterView = new TextView(context);
		counterView.setGravity(Gravity.CENTER);
		bar.addView(counterView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		nextButton = new Button(context);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (current >= pages.size() - 1) {
					dismiss();
				} else {
					showPage(current + 1);
				}
			}
		});
		bar.addView(nextButton);

		root.addView(bar, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		showPage(current);
		return root;
	}

	private void showPage(int index) {
		if (titleView == null) {
			return;
		}
		if (pages.isEmpty()) {
			current = 0;
			titleView.setText("");
			messageView.setText("");
			counterView.setText("");
			pageButton.setVisibility(View.GONE);
			previousButton.setEnabled(false);
			nextButton.setText(android.R.string.ok);
			return;
		}
		current = Math.max(0, Math.min(index, pages.size() - 1));
		int[] page = pages.get(current);
		titleView.setText(page[0]);
		messageView.setText(page[1]);
		if (page[2] != 0) {
			pageButton.setText(page[2]);
			pageButton.setVisibility(View.VISIBLE);
		} else {
			pageButton.setVisibility(View.GONE);
		}
		counterView.setText((current + 1) + " / " + pages.size());
		previousButton.setEnabled(current > 0);
		if (current >= pages.size() - 1) {
			nextButton.setText(android.R.string.ok);
		} else {
			nextButton.setText("Next");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_PAGE, current);
	}

	@Override
	public void onDestroyView() {
		// The dialog is dismissed while its view is torn down (also on recreation); that is no
		// user dismissal.
		destroyingView = true;
		super.onDestroyView();
		titleView = null;
		messageView = null;
		counterView = null;
		pageButton = null;
		previousButton = null;
		nextButton = null;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (!destroyingView && listener != null) {
			listener.onDismiss();
		}
	}
}
