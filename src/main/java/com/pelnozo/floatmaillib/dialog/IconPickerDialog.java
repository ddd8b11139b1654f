/*
 * Offers a grid of launcher icon colours as a dialog. onCreate fills icons with drawable resource
 * ids in a fixed order and wraps them in IconAdapter. onCreateView binds the grid and an
 * IconItemClickListener, which reports a tap's position to the listener. The reported index is a
 * position in that list, so a caller maps it back by the same order.
 */
package com.pelnozo.floatmaillib.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.ui.AdDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class IconPickerDialog extends AdDialogFragment {
	IconPickerListener listener; 	
	IconAdapter adapter;

	/**
	 * Holds drawable resource ids boxed as Integer; eight are added, so indexes run from 0 to 7.
	 */
	private ArrayList icons = new ArrayList(32);
	
	public static interface IconPickerListener {
		public void onIconSelected(DialogFragment dialog, int iconIndex);
	}
	
	public void setListener(IconPickerListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener lives only in a field, so a recreated dialog has none until setListener.
	 */
	public static IconPickerDialog newInstance(IconPickerListener listener) {
		IconPickerDialog dlg = new IconPickerDialog();
		dlg.listener = listener;
		return dlg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, 0);
		
		// This order fixes the index each colour is reported under: 0 is ic_launcher, 1 is
		// ic_launcher_red, and so on to 7 for ic_launcher_yellow.
		icons.add(AppResources.Drawables.ic_launcher);
		icons.add(AppResources.Drawables.ic_launcher_red);
		icons.add(AppResources.Drawables.ic_launcher_gray);
		icons.add(AppResources.Drawables.ic_launcher_purple);
		icons.add(AppResources.Drawables.ic_launcher_green);
		icons.add(AppResources.Drawables.ic_launcher_pink);
		icons.add(AppResources.Drawables.ic_launcher_brown);
		icons.add(AppResources.Drawables.ic_launcher_yellow);
		
		adapter = new IconAdapter(getActivity(), icons);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(AppResources.Layouts.dialog_icon, container, false);
		GridView grd = (GridView) v.findViewById(AppResources.Ids.grd);
		grd.setAdapter(adapter);
		grd.setOnItemClickListener(new IconItemClickListener(this));
		
		getDialog().setTitle(AppResources.Strings.choose_icon);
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

	class IconAdapter extends ArrayAdapter {
		public IconAdapter(Context context, List items) {
			// Resource 0 is never inflated by the base class, because getView is overridden and
			// inflates row_icon itself.
			super(context, 0, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(AppResources.Layouts.row_icon, null);
			}

			Integer iconId = (Integer) this.getItem(position);
			ImageView img = (ImageView) v.findViewById(AppResources.Ids.img);
			// The item is a resource id, not a drawable, so the image is loaded by id on each
			// bind.
			img.setImageResource(iconId);
			// Tags the view with its grid position; a recycled view gets the new position on each
			// bind.
			v.setTag(position);
			return v;
		}
	}

}
