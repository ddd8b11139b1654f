/*
 * Shows the command settings screen: a merged list with a notes row and four rows, each showing
 * the label and hint of an int action stored under keys command1 to command4. Clicking a row opens
 * either a notes alert or a CommandDialog fragment with its own tag. The matching pick listener
 * then rewrites that row's two text views and commits the new value. dialogFragment and
 * notesDialog track the open dialogs so dismissDialogs can close them on the next click or in
 * onDestroy. onCreate must run before the list is built, since it assigns the static preferences
 * that every row builder reads.
 */
package com.pelnozo.floatmaillib.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.commonsware.cwac.merge.MergeAdapter;
import com.pelnozo.floatmaillib.ActionResources;
import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.MailUtils;
import com.pelnozo.floatmaillib.dialog.CommandDialog;
import com.pelnozo.floatmaillib.dialog.CommandDialog.CommandListener;

/**
 * Settings list built on a MergeAdapter: a notes row and four command rows, each holding one int
 * preference.
 */
public class CommandsFragment extends SherlockListFragment {
	/**
	 * Log tag for onCreateView and for show failures in showCommandDialog.
	 */
	public static final String TAG = CommandsFragment.class.getName();

	private ActionBar actionBar;

	/**
	 * The four command rows, kept so each pick listener can find txt_preview and txt_secondary
	 * inside its own row; null until buildList adds them.
	 */
	View commandOneView;
	View commandTwoView;
	View commandThreeView;
	View commandFourView;
	private View notesView;

	/**
	 * Set by showNotesDialog and cleared by dismissDialogs once its dismiss returns; null while no
	 * notes alert is tracked.
	 */
	AlertDialog notesDialog;

	/**
	 * Lives as long as the instance; later onActivityCreated calls reattach the same filled
	 * adapter instead of adding rows again.
	 */
	private MergeAdapter adapter = new MergeAdapter();

	/**
	 * Guards buildList so the rows are added to the adapter only once per instance.
	 */
	private boolean built;
	
	/**
	 * The field holds the only strong reference; onDestroy unregisters this same object, so it
	 * must not be replaced between onCreate and onDestroy.
	 */
	public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
	/**
	 * Static field: every instance reads and unregisters through whichever preferences object
	 * onCreate assigned last.
	 */
	private static SharedPreferences preferences;
	
	/**
	 * Field initializers run before onCreate, so these exist when restored dialogs are reattached
	 * there.
	 */
	Command1PickListener command1Listener = new Command1PickListener();
	Command2PickListener command2Listener = new Command2PickListener();
	Command3PickListener command3Listener = new Command3PickListener();
	Command4PickListener command4Listener = new Command4PickListener();

	/**
	 * The command dialog last shown or reattached; null after a pick, a cancel or a dismiss that
	 * returned normally.
	 */
	DialogFragment dialogFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// After recreation, command dialogs come back by tag; each is pointed at this
			// instance's matching listener.
			restoreDialogListeners(savedInstanceState);
		}
		// Assigned after restoreDialogListeners; the listeners read preferences only when a pick
		// arrives, so that order still works.
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// Kept in a field because SharedPreferences holds registered listeners only weakly.
		preferenceListener = new PreferenceChangeListener();
		preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
		// Without this the fragment gets no onOptionsItemSelected calls, and the home button would
		// not close the activity.
		setHasOptionsMenu(true);
	}
	
	/**
	 * Gives each dialog found by tag this instance's listener, so a pick made after recreation
	 * reaches this instance's row views and the stored value.
	 */
	private void restoreDialogListeners(Bundle savedInstanceState) {
		FragmentManager manager = getActivity().getSupportFragmentManager();
		
		// These tags must match the ones passed in the showCommandNDialog methods. If several
		// dialogs are found, the last one stays in dialogFragment.
		Fragment dialog = manager.findFragmentByTag("DIALOG_TAG_command_1");
		if (dialog != null) {
			// The cast assumes any fragment under these tags is a CommandDialog; another type
			// there would throw ClassCastException.
			dialogFragment = (DialogFragment) dialog;
			((CommandDialog) dialogFragment).setListener(command1Listener);
		}

		dialog = manager.findFragmentByTag("DIALOG_TAG_command_2");
		if (dialog != null) {
			dialogFragment = (DialogFragment) dialog;
			((CommandDialog) dialogFragment).setListener(command2Listener);
		}

		dialog = manager.findFragmentByTag("DIALOG_TAG_command_3");
		if (dialog != null) {
			dialogFragment = (DialogFragment) dialog;
			((CommandDialog) dialogFragment).setListener(command3Listener);
		}

		dialog = manager.findFragmentByTag("DIALOG_TAG_command_4");
		if (dialog != null) {
			dialogFragment = (DialogFragment) dialog;
			((CommandDialog) dialogFragment).setListener(command4Listener);
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		// Inflated with no parent, so the layout's own root becomes the whole fragment view.
		return inflater.inflate(AppResources.Layouts.list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setSubtitle(AppResources.Strings.settings);
		buildList();
		setListAdapter(adapter);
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
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Dialogs are closed and the listener unregistered before the fragment is destroyed.
		dismissDialogs();
		preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
		super.onDestroy();
	}

	/**
	 * Row order: spacer, disabled header, notes, four commands each after a spacer, then a big
	 * spacer, disabled footer and spacer.
	 */
	private void buildList() {
		// built belongs to the instance; a new instance after recreation starts false and builds
		// its own rows into its own adapter.
		if (!built) {
			built = true;
			adapter.addView(MailUtils.RowViews.createSpaceRow(getActivity()));
			// The false flag adds the header as a disabled row, so clicks on it are ignored; the
			// footer below is added the same way.
			adapter.addView(MailUtils.RowViews.createHeaderRow(getActivity(), AppResources.Strings.commands), false);

			adapter.addView(MailUtils.RowViews.createSpaceRow(getActivity()));
			addNotesRow();
			
			adapter.addView(MailUtils.RowViews.createSpaceRow(getActivity()));
			addCommandOneRow();
			adapter.addView(MailUtils.RowViews.createSpaceRow(getActivity()));
			addCommandTwoRow();
			adapter.addView(MailUtils.RowViews.createSpaceRow(getActivity()));
			addCommandThreeRow();
			adapter.addView(MailUtils.RowViews.createSpaceRow(getActivity()));
			addCommandFourRow();
			
			adapter.addView(MailUtils.RowViews.createBigSpaceRow(getActivity()));
			adapter.addView(MailUtils.RowViews.createFooterRow(getActivity(), AppResources.Strings.instructions), false);
			adapter.addView(MailUtils.RowViews.createSpaceRow(getActivity()));
			setListAdapter(adapter);
		}
	}
	
	private void addCommandOneRow() {
		// Unset commands read as 0, 0, 7, 1, the defaults the mail check and the notification
		// table's columns use, so each row shows what its button does.
		int action = preferences.getInt("command1", 0);
		// Label and hint come from the same stored action, matching what Command1PickListener
		// writes when a new one is picked.
		String summary = ActionResources.getActionLabel(getActivity(), action);
		int hintId = ActionResources.getActionHint(getActivity(), action);
		commandOneView = MailUtils.RowViews.createTextPreviewRow(getActivity(), AppResources.Strings.command_1, summary, hintId);
		// The id identifies the row in onListItemClick, so adding spacer rows does not change
		// click handling.
		commandOneView.setId(AppResources.Ids.command_1);
		// Added as enabled, so a tap reaches onListItemClick.
		adapter.addView(commandOneView, true);
	}

	private void addCommandTwoRow() {
		// Key command2, read with default 0; Command2PickListener writes the same key.
		int action = preferences.getInt("command2", 0);
		String summary = ActionResources.getActionLabel(getActivity(), action);
		int hintId = ActionResources.getActionHint(getActivity(), action);
		commandTwoView = MailUtils.RowViews.createTextPreviewRow(getActivity(), AppResources.Strings.command_2, summary, hintId);
		commandTwoView.setId(AppResources.Ids.command_2);
		adapter.addView(commandTwoView, true);
	}

	private void addCommandThreeRow() {
		// Key command3, read with default 7; Command3PickListener writes the same key.
		int action = preferences.getInt("command3", 7);
		String summary = ActionResources.getActionLabel(getActivity(), action);
		int hintId = ActionResources.getActionHint(getActivity(), action);
		commandThreeView = MailUtils.RowViews.createTextPreviewRow(getActivity(), AppResources.Strings.command_3, summary, hintId);
		commandThreeView.setId(AppResources.Ids.command_3);
		adapter.addView(commandThreeView, true);
	}
	
	private void addCommandFourRow() {
		// Key command4, read with default 1; Command4PickListener writes the same key.
		int action = preferences.getInt("command4", 1);
		String summary = ActionResources.getActionLabel(getActivity(), action);
		int hintId = ActionResources.getActionHint(getActivity(), action);
		commandFourView = MailUtils.RowViews.createTextPreviewRow(getActivity(), AppResources.Strings.command_4, summary, hintId);
		commandFourView.setId(AppResources.Ids.command_4);
		adapter.addView(commandFourView, true);
	}
	
	private void addNotesRow() {
		MailUtils.RowViews.createHeaderRow(getActivity(), AppResources.Strings.command_notes);
		// Shows fixed strings rather than a stored action; a tap opens an alert instead of a
		// CommandDialog.
		notesView = MailUtils.RowViews.createTextRow(getActivity(), AppResources.Strings.command_notes, AppResources.Strings.hint_command_notes);
		notesView.setId(AppResources.Ids.command_notes);
		adapter.addView(notesView, true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only home is handled, and it finishes the whole activity, not just this fragment; other
		// items return false so they are passed on.
		switch (item.getItemId()) {
		case android.R.id.home:
			closeFragment();
			return true;
		}
		return false;
	}

	private void closeFragment() {
		getActivity().finish();
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		// Rows are told apart by view id, not by list position.
		long rowId = view.getId();

		if (rowId == AppResources.Ids.command_notes) {
			showNotesDialog();
		} else if (rowId == AppResources.Ids.command_1) {
			showCommand1Dialog();
		} else if ( rowId == AppResources.Ids.command_2) {
			showCommand2Dialog();
		} else if ( rowId == AppResources.Ids.command_3) {
			showCommand3Dialog();
		} else if ( rowId == AppResources.Ids.command_4) {
			showCommand4Dialog();
		}
	}

	private void showNotesDialog() {
		// The returned dialog is kept so dismissDialogs can close it later.
		notesDialog = MailUtils.showAlert(getSherlockActivity(), getString(AppResources.Strings.command_notes), getString(AppResources.Strings.command_notes_text));
	}
	
	private void showCommand1Dialog() {
		// Each tag must match the one restoreDialogListeners looks up, and each listener is the
		// field so a recreated fragment can reattach its own.
		showCommandDialog("DIALOG_TAG_command_1", command1Listener);
	}

	private void showCommand2Dialog() {
		showCommandDialog("DIALOG_TAG_command_2", command2Listener);
	}

	private void showCommand3Dialog() {
		showCommandDialog("DIALOG_TAG_command_3", command3Listener);
	}

	private void showCommand4Dialog() {
		showCommandDialog("DIALOG_TAG_command_4", command4Listener);
	}
	
	@SuppressLint("CommitTransaction")
	private void showCommandDialog(String tag, CommandListener listener) {
		// Only one dialog is open at a time: any open command or notes dialog is closed first.
		dismissDialogs();
		// DialogFragment.show adds the dialog to this transaction and commits it, which is why the
		// lint check for uncommitted transactions is suppressed.
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		dialogFragment = CommandDialog.newInstance(listener);
		try {
			// Failures from show are logged, not rethrown; dialogFragment still refers to the new
			// instance.
			dialogFragment.show(transaction, tag);
		} catch (Exception e) {
			// Only the exception's text is logged, with no stack trace.
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Handles the two fields separately, so a failure closing the command dialog does not stop the
	 * notes alert from closing; null fields are skipped.
	 */
	private void dismissDialogs() {
		if (dialogFragment != null) {
			try {
				dialogFragment.dismiss();
				// The reference is cleared only when dismiss returns normally.
				dialogFragment = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (notesDialog != null) {
			try {
				notesDialog.dismiss();
				notesDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null || data.getExtras() != null) {
		}
	}

	/**
	 * Each listener updates its own row and key. The key must match the one read in the matching
	 * add row method.
	 */
	class Command1PickListener implements CommandListener {
		@Override
		public void onCommandSelected(DialogFragment fragment, int action) {
			// Clearing dialogFragment here keeps dismissDialogs from dismissing the same dialog
			// again.
			fragment.dismiss();
			dialogFragment = null;
			String actionName = ActionResources.getActionLabel(getActivity(), action);
			// findViewById searches only inside commandOneView, so it gets this row's fields even
			// though every command row uses the same child ids.
			TextView txtPreview = ((TextView) commandOneView.findViewById(AppResources.Ids.txt_preview));
			txtPreview.setText(actionName);
			int hintId = ActionResources.getActionHint(getActivity(), action);
			TextView txtDetails = ((TextView) commandOneView.findViewById(AppResources.Ids.txt_secondary));
			// The int overload of setText treats hintId as a string resource id.
			txtDetails.setText(hintId);
			// commit writes synchronously, so the value is stored before this method returns.
			preferences.edit().putInt("command1", action).commit();
		}

		@Override
		public void onCancelled(DialogFragment fragment) {
			fragment.dismiss();
			dialogFragment = null;
		}
	}

	/**
	 * Same steps as Command1PickListener, on commandTwoView and key command2.
	 */
	class Command2PickListener implements CommandListener {
		@Override
		public void onCommandSelected(DialogFragment fragment, int action) {
			fragment.dismiss();
			dialogFragment = null;
			String actionName = ActionResources.getActionLabel(getActivity(), action);
			TextView txtPreview = ((TextView) commandTwoView.findViewById(AppResources.Ids.txt_preview));
			txtPreview.setText(actionName);
			int hintId = ActionResources.getActionHint(getActivity(), action);
			TextView txtDetails = ((TextView) commandTwoView.findViewById(AppResources.Ids.txt_secondary));
			txtDetails.setText(hintId);
			preferences.edit().putInt("command2", action).commit();
		}

		@Override
		public void onCancelled(DialogFragment fragment) {
			fragment.dismiss();
			dialogFragment = null;
		}
	}

	/**
	 * Same steps, on commandThreeView and key command3.
	 */
	class Command3PickListener implements CommandListener {
		@Override
		public void onCommandSelected(DialogFragment fragment, int action) {
			fragment.dismiss();
			dialogFragment = null;
			String actionName = ActionResources.getActionLabel(getActivity(), action);
			TextView txtPreview = ((TextView) commandThreeView.findViewById(AppResources.Ids.txt_preview));
			txtPreview.setText(actionName);
			int hintId = ActionResources.getActionHint(getActivity(), action);
			TextView txtDetails = ((TextView) commandThreeView.findViewById(AppResources.Ids.txt_secondary));
			txtDetails.setText(hintId);
			preferences.edit().putInt("command3", action).commit();
		}

		@Override
		public void onCancelled(DialogFragment fragment) {
			fragment.dismiss();
			dialogFragment = null;
		}
	}

	/**
	 * Same steps, on commandFourView and key command4.
	 */
	class Command4PickListener implements CommandListener {
		@Override
		public void onCommandSelected(DialogFragment fragment, int action) {
			fragment.dismiss();
			dialogFragment = null;
			String actionName = ActionResources.getActionLabel(getActivity(), action);
			TextView txtPreview = ((TextView) commandFourView.findViewById(AppResources.Ids.txt_preview));
			txtPreview.setText(actionName);
			int hintId = ActionResources.getActionHint(getActivity(), action);
			TextView txtDetails = ((TextView) commandFourView.findViewById(AppResources.Ids.txt_secondary));
			txtDetails.setText(hintId);
			preferences.edit().putInt("command4", action).commit();
		}

		@Override
		public void onCancelled(DialogFragment fragment) {
			fragment.dismiss();
			dialogFragment = null;
		}
	}
	
	/**
	 * Has an empty body; it stays registered from onCreate until onDestroy.
	 */
	private class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {}
	}
	
}
