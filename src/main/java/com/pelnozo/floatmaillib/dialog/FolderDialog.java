/*
 * Lists one account's mail folders as a dialog, with the primary folder checked. Its arguments
 * give account_id and primary_folder_id. Once the activity exists, it restarts a CursorLoader on
 * the host activity's LoaderManager, and onLoadFinished and onLoaderReset swap the delivered
 * cursor into FolderAdapter. Row taps go through FolderItemClickListener and the cancel button
 * through CancelClickListener, and both read the FolderListener held in listener.
 */
package com.pelnozo.floatmaillib.dialog;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.MailUtils;
import com.pelnozo.floatmaillib.provider.MailProviderContract;
import com.pelnozo.floatmaillib.ui.AdDialogFragment;

public class FolderDialog extends AdDialogFragment implements LoaderManager.LoaderCallbacks {
	static final String TAG = FolderDialog.class.getName();
	/**
	 * Derived from the class, so every instance in this process uses the same id; restartLoader
	 * replaces a loader left from an earlier dialog, whose query may be another account's.
	 */
	private static final int loaderId = FolderDialog.class.hashCode();

	/**
	 * Package-private so the click listener classes can read it; it is not saved, so a recreated
	 * dialog has none until setListener runs.
	 */
	FolderListener listener;
	FolderAdapter adapter;
	private ListView listView;
	private int accountId;
	private int primaryFolderId;
	

	public static interface FolderListener {
		public void onFolderSelected(DialogFragment dialog, int folderId, String folderName);
		public void onCancelled(DialogFragment dialog);
	}
	
	/**
	 * Null selects every column, which includes the _id and name read by bindView and the click
	 * listener.
	 */
	private String[] projection = null;
	

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		setCursor(loader, (Cursor) data);
	}
	

	public void setListener(FolderListener listener) {
		this.listener = listener;
	}

	public static FolderDialog newInstance(FolderListener listener) {
		FolderDialog dlg = new FolderDialog();
		dlg.listener = listener;
		return dlg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, 0);

		// getArguments must be non-null; missing keys default to 0, so without primary_folder_id
		// only a folder whose _id is 0 would be checked.
		Bundle b = getArguments();
		accountId = b.getInt("account_id", 0);
		primaryFolderId = b.getInt("primary_folder_id", 0);
		
		// Starts with no cursor; rows appear only after the loader delivers one.
		adapter = new FolderAdapter(getActivity(), null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(AppResources.Layouts.dialog_list, container, false);
		// The int is taken as a string resource id.
		getDialog().setTitle(AppResources.Strings.dialog_folder_title);
		
		listView = (ListView) v.findViewById(AppResources.Ids.lst);
		listView.setSelector(android.R.color.transparent);
		listView.setOnItemClickListener(new FolderItemClickListener(this));
			
		Button btnCancel = (Button) v.findViewById(AppResources.Ids.btn_cancel);
		btnCancel.setOnClickListener(new CancelClickListener(this));


		return v;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView.setAdapter(adapter);
		
		FragmentActivity act = getActivity();
		// This is the activity's LoaderManager, not the fragment's, so the loader outlives this
		// dialog.
		LoaderManager lm = act.getSupportLoaderManager();
		// A loader with this id from an earlier dialog is replaced, so the query is this account's.
		lm.restartLoader(loaderId, null, this);
		
	}


	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
    	Log.i(TAG, "onCreateLoader: Loading");
        // Selects the folders whose account_id equals this dialog's accountId, in the provider's
        // default order.
        CursorLoader loader = new CursorLoader(
        		getActivity(),  
        		MailProviderContract.folderUri, 
        		projection, 
        		"account_id=?", 
        		new String[] {Integer.toString(accountId)}, 
        		null);
        
        return loader;
    }

	public void setCursor(Loader loader, Cursor cursor) {
		Log.i(TAG, "onLoadFinished(): Finishing"); 
		// swapCursor hands back the old cursor without closing it; the loader closes the cursors
		// it delivered.
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		Log.i(TAG, "onLoadFinished(): reseting");
		// Drops the adapter's reference before the loader closes its cursor.
		adapter.swapCursor(null);
	}	
	
	
	public class FolderAdapter extends CursorAdapter {
		public FolderAdapter(Context context, Cursor c) {
			// Flags 0 registers no auto-requery and no content observer, so new data arrives only
			// through the loader.
			super(context, c, 0);
		}

		@Override
		public void bindView(View view, Context ctx, Cursor c) {
			int folderId = c.getInt(c.getColumnIndex("_id"));
			
			CheckBox chk = (CheckBox) view.findViewById(AppResources.Ids.chk);
			// Set on every bind, true or false, because views are recycled; only the row whose _id
			// equals primaryFolderId ends up checked.
			chk.setChecked(folderId == primaryFolderId);
			
			TextView txt = (TextView) view.findViewById(AppResources.Ids.txt);
			txt.setText(c.getString(c.getColumnIndex("name")));
	
			MailUtils.RowViews.applyListBackground (this.getCount(), c.getPosition(), view);
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
	        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View v = li.inflate(AppResources.Layouts.row_checkbox_normal, parent, false);
	        return v;
		}
	}
    
	
}
