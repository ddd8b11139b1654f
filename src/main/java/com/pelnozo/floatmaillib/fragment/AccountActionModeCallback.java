/*
 * Runs the contextual action bar used to multi-select accounts in the account list and delete
 * them. The long-click listener starts this mode and shares two pieces of state with it: the
 * fragment's actionMode field and the adapter's checkedIds map. The delete item removes every
 * checked account's rows from three provider tables, then broadcasts an account-change action.
 * Ending the mode clears the selection and redraws the list.
 */
package com.pelnozo.floatmaillib.fragment;

import android.content.ContentResolver;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ewhiz.activity.ActivityHelper;
import com.pelnozo.floatmaillib.AppConfig;
import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.provider.MailProviderContract;

import java.util.Set;

class AccountActionModeCallback implements ActionMode.Callback {
	final AccountFragment fragment;
	
	AccountActionModeCallback(AccountFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(AppResources.Menus.context_history, menu);
		return true;
	}
	
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clear the fragment's reference only when it still points at this mode, so a mode started
		// later is not lost.
		if (fragment.actionMode == mode) {
			fragment.actionMode = null;
		}
		// Clearing here means every way out of the mode, whether back, done or delete, drops the
		// selection.
		fragment.adapter.checkedIds.clear();
		fragment.adapter.notifyDataSetChanged();
		Log.i(AccountFragment.TAG, "destroyed");
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		if (item.getItemId() == AppResources.Ids.menu_delete) {
			Log.i(AccountFragment.TAG, "delete");
			deleteSelectedAccounts();
			return true;
		} else {
			mode.finish();
			return false;
		}
	}
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		fragment.adapter.notifyDataSetChanged();
		// Returning false tells the framework the menu itself was not changed.
		return false;
	}
	
	/**
	 * For each checked id, deletes the account row by _id, its folders by account_id, and the ews
	 * row with the same _id; failures are only logged.
	 */
	private void deleteSelectedAccounts() {
		Set<Integer> accountIds = fragment.adapter.checkedIds.keySet();
		if (!accountIds.isEmpty()) {
			for (int accountId : accountIds) {
				ContentResolver resolver = fragment.getActivity().getContentResolver();
				int deleted = resolver.delete(MailProviderContract.accountUri, "_id=?", new String[] { Integer.toString(accountId) });
				if (deleted <= 0) {
					Log.e(AccountFragment.TAG, "delete failed: " + accountId);
				}
				deleted = resolver.delete(MailProviderContract.folderUri, "account_id=?", new String[] { Integer.toString(accountId) });
				if (deleted <= 0) {
					Log.e(AccountFragment.TAG, "delete failed: " + accountId);
				}
				resolver.delete(MailProviderContract.ewsUri, "_id=?", new String[] { Integer.toString(accountId) });
			}
			ActivityHelper.showToast(fragment.getActivity(), fragment.getString(AppResources.Strings.deleted), Toast.LENGTH_SHORT);
			// Finishing must come after the loop, because onDestroyActionMode clears checkedIds,
			// the map whose keySet is being iterated.
			fragment.actionMode.finish();
			Intent intent = new Intent();
			intent.setAction(AppConfig.actionAccountChange);
			fragment.getActivity().sendBroadcast(intent);
		} else {
			Log.i(AccountFragment.TAG, "nothing selected to delete");
		}
	}
	
}
