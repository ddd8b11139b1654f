/*
 * Long-press handler for the account list: it maps the row to an account id, toggles that id in
 * the adapter's checked set, starts the shared action mode if none is active, and sets the mode's
 * title to the selection count.
 */
package com.pelnozo.floatmaillib.fragment;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.pelnozo.floatmaillib.AppResources;

class AccountLongClickListener implements AdapterView.OnItemLongClickListener {
	final AccountFragment fragment;
	
	AccountLongClickListener(AccountFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Header rows are subtracted so the position indexes the cursor; for example, one header
		// and position 3 give row 2.
		int realPosition = position - fragment.getListView().getHeaderViewsCount();
		Cursor cursor = (Cursor) fragment.adapter.getItem(realPosition);
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToPosition(realPosition);
			int accountId = cursor.getInt(cursor.getColumnIndex("_id"));
			fragment.adapter.toggleChecked(accountId);
			// A mode is started only when none is active, so later long-presses reuse it.
			if (fragment.actionMode == null) {
				fragment.actionMode = fragment.getSherlockActivity().startActionMode(fragment.actionModeCallback);
			}
			String numSelected = String.format(fragment.getString(AppResources.Strings.num_selected), fragment.adapter.checkedIds.keySet().size());
			fragment.actionMode.setTitle(numSelected);
			return true;
		} else {
			return false;
		}
	}
	
}
