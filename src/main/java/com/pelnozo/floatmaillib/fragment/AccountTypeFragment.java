/*
 * Lets the user pick a kind of mail account from a list built from the account_type string array,
 * framed by unclickable spacer rows through a MergeAdapter. A row's index in that array decides
 * the action: index 0 opens the exchange dialog, index 7 opens the host type dialog, and every
 * other index starts the account editor with that index as type plus the provider table's server
 * type. Each dialog listener starts the editor with its fixed type and the chosen server type,
 * then dismisses the dialog and clears the dialog field. After recreation, dialogs still held by
 * the fragment manager are found by tag and given this instance's listeners.
 */
package com.pelnozo.floatmaillib.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import com.commonsware.cwac.merge.MergeAdapter;
import com.ewhiz.activity.ActivityHelper;
import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.MailUtils;
import com.pelnozo.floatmaillib.activity.AccountEditActivity;
import com.pelnozo.floatmaillib.dialog.ExchangeDialog;
import com.pelnozo.floatmaillib.dialog.HostTypeDialog;
import com.pelnozo.floatmaillib.provider.MailProviderContract;
import com.pelnozo.floatmaillib.log.Logger;

public class AccountTypeFragment extends SherlockListFragment {

    public static final String TAG = AccountTypeFragment.class.getName();

    private String[] typeNames;
    private ActionBar actionBar;
    private TypeArrayAdapter typeAdapter;
    /**
     * Created at construction and filled in onCreate, in this order: header spacer, type rows,
     * footer spacer.
     */
    private MergeAdapter mergeAdapter = new MergeAdapter();

    // Dialog
    private DialogFragment dialog;
    /**
     * Kept as fields so that the same listener objects go both to new dialogs and, through
     * restoreDialogs, to dialogs restored after recreation.
     */
    private ExchangeDialogListener exchangeListener = new ExchangeDialogListener();
    private OtherDialogListener otherListener = new OtherDialogListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handle restored dialogs
        if (savedInstanceState != null) {
            // Only a recreated fragment can find dialogs left in the fragment manager.
            restoreDialogs(savedInstanceState);
        }

        // Add header
        mergeAdapter.addView(MailUtils.RowViews.createSpaceRow(getActivity()), false);

        // Add body
        typeNames = getResources().getStringArray(AppResources.Arrays.account_type);
        // The order of this array fixes the indices that onListItemClick switches on.
        typeAdapter = new TypeArrayAdapter(getActivity(), typeNames);
        mergeAdapter.addAdapter(typeAdapter);

        // Add footer
        mergeAdapter.addView(MailUtils.RowViews.createSpaceRow(getActivity()), false);

        setListAdapter(mergeAdapter);
        setHasOptionsMenu(true);
    }

    /**
     * Looks up the tags used by showExchangeDialog and showOtherDialog. When both are found, the
     * dialog field ends up holding the host type dialog.
     */
    private void restoreDialogs(Bundle savedInstanceState) {
        FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("exchange_dialog_tag");
        if (fragment != null) {
            dialog = (DialogFragment) fragment;
            ((ExchangeDialog) dialog).setListener(exchangeListener);
        }
        fragment = fm.findFragmentByTag("other_dialog_tag");
        if (fragment != null) {
            dialog = (DialogFragment) fragment;
            ((HostTypeDialog) dialog).setListener(otherListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        return inflater.inflate(AppResources.Layouts.list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Action bar
        actionBar = getSherlockActivity()
            .getSupportActionBar();
        actionBar.setSubtitle(AppResources.Strings.select_account_type);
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
        dismissDialog();
        super.onDestroy();
    }

    /**
     * Create action bar
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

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
        switch (item.getItemId()) {
            case android.R.id.home:
                closeActivity();
                break;

            default:
                isHandled = false;
                break;
        }
        return isHandled;
    }

    private void closeActivity() {
        getActivity().finish();
    }

    class TypeArrayAdapter extends ArrayAdapter {

        public TypeArrayAdapter(Context context, String[] objects) {
            // Resource id 0 is passed because getView inflates row_text itself instead of using
            // ArrayAdapter's own layout.
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(AppResources.Layouts.row_text, null);
            }

            // The background depends on the count and position within this adapter only, not on
            // the spacer rows.
            MailUtils.RowViews.applyListBackground(getCount(), position, v);

            TextView text = (TextView) v.findViewById(AppResources.Ids.txt_text);
            text.setText((CharSequence) getItem(position));
            // The tag keeps the position within the type array, which differs from the list
            // position because of the leading spacer.
            v.setTag(position);
            return v;
        }

    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Reading the tag instead of the position means the second type row, at list position 2,
        // gives index 1.
        int index = (Integer) view.getTag();
        switch (index) {
            case 0:
                Log.d(TAG, "show exchange dialog");
                showExchangeDialog();
                break;
            // An index outside the listed cases is logged and then handled like the generic types;
            // for example, index 9 looks up getProviderType(9).
            default:
                Logger.d(TAG, "Unsupported account option: "
                    + index);
                // falls through to the generic account setup
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
                // The type extra carries the array index, and server_type carries the provider
                // type for that index.
                int providerType = MailProviderContract.AccountSettings.ProviderTable.getProviderType(index);
                Bundle typeArgs = new Bundle();
                typeArgs.putInt("type", index);
                typeArgs.putInt("server_type", providerType);
                ActivityHelper.startActivity(getActivity(), AccountEditActivity.class, typeArgs);
                break;
            case 7:
                showOtherDialog();
                break;
        }
    }

    /**
     * show(ft, tag) commits the transaction itself, which is why the lint warning is suppressed.
     */
    @SuppressLint("CommitTransaction")
    private void showExchangeDialog() {
        // Any open dialog is dismissed first, so the field tracks one dialog at a time.
        dismissDialog();
        FragmentTransaction ft = getActivity()
            .getSupportFragmentManager()
            .beginTransaction();
        dialog = ExchangeDialog.newInstance(exchangeListener);
        try {
            // A failing show is only logged, and the dialog field still refers to the new
            // instance.
            dialog.show(ft, "exchange_dialog_tag");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showOtherDialog() {
        dismissDialog();
        FragmentTransaction ft = getActivity()
            .getSupportFragmentManager()
            .beginTransaction();
        dialog = HostTypeDialog.newInstance(otherListener);
        try {
            dialog.show(ft, "other_dialog_tag");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Exceptions from dismiss are printed, and the field is not cleared here.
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

    /**
     * On a selection, starts the editor with type 0 (the exchange row) and the chosen server type,
     * then dismisses the dialog. Both callbacks null the dialog field, so dismissDialog later
     * skips a dialog that is already closed.
     */
    private class ExchangeDialogListener implements ExchangeDialog.ExchangeListener {

        @Override
        public void onExchangeTypeSelected(DialogFragment dialog, int typeId) {
            Bundle typeArgs = new Bundle();
            typeArgs.putInt("type", 0);
            typeArgs.putInt("server_type", typeId);
            ActivityHelper.startActivity(AccountTypeFragment.this.getActivity(), AccountEditActivity.class, typeArgs);
            dialog.dismiss();
            AccountTypeFragment.this.dialog = null;
        }

        @Override
        public void onCancelled(DialogFragment dialog) {
            dialog.dismiss();
            AccountTypeFragment.this.dialog = null;
        }

    }

    /**
     * Works like the exchange listener but uses type 7, the row that opens this dialog.
     */
    private class OtherDialogListener implements HostTypeDialog.HostTypeListener {

        @Override
        public void onHostTypeSelected(DialogFragment dialog, int typeId) {
            Bundle typeArgs = new Bundle();
            typeArgs.putInt("type", 7);
            typeArgs.putInt("server_type", typeId);
            ActivityHelper.startActivity(AccountTypeFragment.this.getActivity(), AccountEditActivity.class, typeArgs);
            dialog.dismiss();
            AccountTypeFragment.this.dialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            AccountTypeFragment.this.dialog = null;
        }

    }

}
