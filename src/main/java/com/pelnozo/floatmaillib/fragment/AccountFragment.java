/*
 * Lists the accounts whose hidden column is 0, loading them from the account provider with a
 * CursorLoader; while no rows are present it shows an empty message instead of the list. Tapping a
 * row opens the account editor with that row's _id, the add menu item opens the account type
 * chooser, and the home item finishes the activity. The inner cursor adapter shows each account's
 * description and keeps a set of checked account ids, which it draws as checked rows. The
 * long-click listener and the action mode callback are both built with this fragment.
 */
package com.pelnozo.floatmaillib.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ewhiz.activity.ActivityHelper;
import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.MailUtils;
import com.pelnozo.floatmaillib.activity.AccountEditActivity;
import com.pelnozo.floatmaillib.activity.AccountTypeActivity;
import com.pelnozo.floatmaillib.customviews.CheckedTextRow;
import com.pelnozo.floatmaillib.provider.MailProviderContract;

import java.util.Hashtable;

public class AccountFragment extends SherlockListFragment implements
        LoaderManager.LoaderCallbacks {

    static final String TAG = AccountFragment.class.getName();

    // LoaderManager constants
    private static final int LOADER_ID = AccountFragment.class.hashCode();

    // Other Members
    ActionMode actionMode;
    private View rootView;
    private ActionBar actionBar;
    AccountCursorAdapter adapter;
    private TextView emptyView;
    /**
     * Created during field initialisation with this fragment, before any view exists.
     */
    ActionMode.Callback actionModeCallback = new AccountActionModeCallback(this);

    // Dialog
    private AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter starts without a cursor; onLoadFinished supplies one through swapCursor.
        adapter = new AccountCursorAdapter(getActivity(), null);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        rootView = inflater.inflate(AppResources.Layouts.list, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Action bar
        actionBar = getSherlockActivity()
            .getSupportActionBar();
        actionBar.setSubtitle(AppResources.Strings.accounts);

        // Header/Footer
        getListView().addHeaderView(MailUtils.RowViews.createSpaceRow(getActivity()), null, false);
        getListView().addFooterView(MailUtils.RowViews.createSpaceRow(getActivity()), null, false);
        getListView()
            .addFooterView(MailUtils.RowViews.createFooterRow(getActivity(),
                AppResources.Strings.account_delete), null, false);
        setListAdapter(adapter);

        // Until the loader delivers rows, the empty text is shown and the list is hidden;
        // updateCursor sets both again on each load.
        emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(AppResources.Strings.no_accounts);
        getListView().setVisibility(View.GONE);

        // Set long click listener
        getListView().setOnItemLongClickListener(new AccountLongClickListener(this));

        // Start loader
        getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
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
        // Dismisses any dialog before the fragment is torn down.
        dismissDialog();
        super.onDestroy();
    }

    /**
     * Create action bar
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(AppResources.Menus.fragment_account, menu);
    }

    /**
     * Prepare action bar
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

    }

    /**
     * Action bar item selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            closeActivity();
        } else if (itemId == AppResources.Ids.menu_add) {
            openAccountTypes();
        } else {
            isHandled = false;
        }
        return isHandled;
    }

    private void closeActivity() {
        getActivity().finish();
    }

    /**
     * Add account
     */
    private void openAccountTypes() {
        ActivityHelper.startActivity(getActivity(), AccountTypeActivity.class);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Converts the list position to a cursor row by removing headers: position 1 with one
        // header is row 0.
        int index = position - listView.getHeaderViewsCount();
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(index);
        // The _id is handed to the editor under the key account_id.
        int accountId = cursor.getInt(cursor.getColumnIndex("_id"));

        Bundle args = new Bundle();
        args.putInt("account_id", accountId);
        ActivityHelper.startActivity(getActivity(), AccountEditActivity.class, args);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");
        // Selects all columns of the rows with hidden=0, in no set order.
        return new CursorLoader(getActivity(),
            MailProviderContract.accountUri,
            null,
            "hidden=0",
            null,
            null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        updateCursor(loader, (Cursor) data);
    }

    public void updateCursor(Loader loader, Cursor data) {
        Log.i(TAG, "onLoadFinished(): Finishing");
        // swapCursor does not close the previous cursor; the loader owns the cursors it delivers.
        adapter.swapCursor(data);
        // A null cursor, or one with no rows, shows the empty text instead of the list.
        if (data != null && data.getCount() > 0) {
            getListView().setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            getListView().setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        Log.i(TAG, "onLoadFinished(): reseting");
        // Drops the adapter's reference to the cursor, which the loader is about to release.
        adapter.swapCursor(null);
    }

    /**
     * Exceptions from dismiss are printed and not rethrown.
     */
    private void dismissDialog() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public class AccountCursorAdapter extends CursorAdapter {

        /**
         * Keys are boxed Integer account ids with the value 1, and only their presence matters.
         * bindView and toggleChecked both box an int, so a lookup matches only Integer keys, not
         * Long ones.
         */
        public Hashtable checkedIds = new Hashtable();

        public AccountCursorAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView text = (TextView) view.findViewById(AppResources.Ids.txt_text);
            text.setText(cursor.getString(cursor.getColumnIndex("description")));

            // Gives the row background helper the total count and this row's position.
            MailUtils.RowViews.applyListBackground(getCount(), cursor.getPosition(), view);

            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            boolean checked = checkedIds.containsKey(id);

            CheckedTextRow ctRow = (CheckedTextRow) view;

            // Assumes the root of the row_text_checked layout is a CheckedTextRow. Because the
            // state comes from checkedIds on each bind, recycled rows do not keep a stale check.
            ctRow.setChecked(checked);
            view.refreshDrawableState();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(AppResources.Layouts.row_text_checked, parent, false);
        }

        /**
         * Adds the id if it is absent and removes it if present; notifyDataSetChanged makes the
         * visible rows rebind and redraw their checked state.
         */
        public void toggleChecked(int id) {
            if (!checkedIds.containsKey(id)) {
                checkedIds.put(id, 1);
            } else {
                checkedIds.remove(id);
            }
            notifyDataSetChanged();
        }
    }

}
