/*
 * Handles a row tap in FolderDialog by moving the adapter's cursor to the tapped position and
 * reporting that row's _id and name to the dialog's listener. With no listener it only logs, and
 * with a missing or empty cursor it shows a generic problem toast.
 */
package com.pelnozo.floatmaillib.dialog;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.ewhiz.activity.ActivityHelper;

class FolderItemClickListener implements AdapterView.OnItemClickListener {
	final FolderDialog dialog;
	
	FolderItemClickListener(FolderDialog dialog) {
		this.dialog = dialog;
	}

	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (dialog.listener == null) {
			Log.w(FolderDialog.TAG, "no listener");
			return;
		} 
		
		Cursor c = dialog.adapter.getCursor();
		if (c == null || c.getCount() == 0) {
			Log.e(FolderDialog.TAG, "no data");
			ActivityHelper.toastGenericProblem(dialog.getActivity());
			return;
		}
		
		c.moveToPosition(position);
		int folderId = c.getInt(c.getColumnIndex("_id"));
		String name = c.getString(c.getColumnIndex("name"));
		dialog.listener.onFolderSelected(dialog, folderId, name);
	}
}
