/*
 * Reports a tapped grid cell's position to the IconPickerDialog listener as the icon index, so
 * index 0 is the first icon added in the dialog's onCreate.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;
import android.widget.AdapterView;

class IconItemClickListener implements AdapterView.OnItemClickListener {
	final IconPickerDialog dialog;

	IconItemClickListener(IconPickerDialog dialog) {
		this.dialog = dialog;
	}

	public void onItemClick(AdapterView parent, View view, int position, long id) {
		dialog.listener.onIconSelected(dialog, position);
	}

}
