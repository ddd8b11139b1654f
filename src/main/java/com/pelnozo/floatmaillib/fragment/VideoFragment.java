/*
 * Shows a fixed list of entries from a string-array resource, and tapping an entry opens a web
 * page for it. onActivityCreated sets the action bar subtitle, adds a spacer header plus a spacer
 * footer and a text footer, and installs an inner ArrayAdapter that inflates a text row for each
 * string. The home button finishes the activity. A tap maps its position, minus the header rows,
 * to one of four hard-coded links, so the resource's order and the switch must stay in step.
 */
package com.pelnozo.floatmaillib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ewhiz.activity.ActivityHelper;
import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.MailUtils;

public class VideoFragment extends SherlockListFragment {
	private static final String TAG = VideoFragment.class.getName();
	
	private View rootView;
	private ActionBar actionBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		// Inflated with no parent; the fragment container attaches the returned view.
		rootView = inflater.inflate(AppResources.Layouts.list, null);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setSubtitle(AppResources.Strings.videos);
		// Header and footers are added before setListAdapter, which older ListView versions
		// require; passing false makes these rows unselectable, so they send no clicks.
		getListView().addHeaderView(MailUtils.RowViews.createSpaceRow(getActivity()), null, false);
		getListView().addFooterView(MailUtils.RowViews.createSpaceRow(getActivity()), null, false);
		getListView().addFooterView(MailUtils.RowViews.createFooterRow(getActivity(), AppResources.Strings.account_delete), null, false);
		String[] videoList = this.getResources().getStringArray(AppResources.Arrays.videos);
		setListAdapter(new VideoTextAdapter(getActivity(), videoList));
		// Without this the fragment does not receive onOptionsItemSelected, and the home button
		// would not reach closeFragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			closeFragment();
			return true;
		}
		// Other items return false so the activity can handle them.
		return false;
	}
	
	private void closeFragment() {
		getActivity().finish();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// With the one spacer header, the first entry arrives as position 1 and maps to case 0;
		// with four entries, the footers give 4 and 5, which match no case and do nothing.
		int realPosition = position - l.getHeaderViewsCount();
		switch (realPosition) {
		case 0:
			ActivityHelper.openWebPage(getActivity(), "http://www.youtube.com/watch?v=K15DAh618n4");
			break;
		case 1:
			ActivityHelper.openWebPage(getActivity(), "http://www.youtube.com/watch?v=F9mn6fVdwhQ");
			break;
		case 2:
			ActivityHelper.openWebPage(getActivity(), "http://www.youtube.com/watch?v=MoUx4AgGjM0");
			break;
		case 3:
			ActivityHelper.openWebPage(getActivity(), "http://www.youtube.com/watch?v=yP6TkmdkHD0");
			break;
		}
	}
	
	private class VideoTextAdapter extends ArrayAdapter<String> {
		private Context context;
		
		public VideoTextAdapter(Context context, String[] objects) {
			// Resource id 0 is passed because getView does its own inflation, so the superclass's
			// default row creation is never used.
			super(context, 0, objects);
			this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// A recycled row is reused when given, and a new one is inflated only otherwise.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(AppResources.Layouts.row_text, null);
			}
			
			TextView txt_text = (TextView) rowView.findViewById(AppResources.Ids.txt_text);
			txt_text.setText(getItem(position));
			
			// Called on every bind, including for recycled rows, so the background always follows
			// the row's current position and the item count.
			MailUtils.RowViews.applyListBackground(getCount(), position, rowView);
			
			return rowView;
		}
	}
}
