/*
 * A LinearLayout that keeps a checked flag and adds state_checked to its drawable state while the
 * flag is set. This lets list views that check Checkable rows drive its background selector
 * without any further code.
 */
package com.pelnozo.floatmaillib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * Root of the row_text_checked layout: a row that can be checked, showing the state through its
 * background's state_checked.
 */
public class CheckedTextRow extends LinearLayout implements Checkable {
	private static final int[] CHECKED_STATE = { android.R.attr.state_checked };
	private boolean checked;

	public CheckedTextRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked) {
		// The drawable state is rebuilt only on a real change, so repeated calls with the same
		// value cost nothing.
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so that mergeDrawableStates has room to append state_checked.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			mergeDrawableStates(state, CHECKED_STATE);
		}
		return state;
	}
}
