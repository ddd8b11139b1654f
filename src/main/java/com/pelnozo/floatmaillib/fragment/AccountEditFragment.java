/*
 * Edits one mail account, or creates a new one, as a list of tappable setting rows backed by an
 * in-memory Model that survives recreation through a Parcel. onCreate fills the Model from the
 * account table, or from provider defaults after inserting a hidden draft row. buildFormViews then
 * lays out rows for the account's type and server type, and onListItemClick sends each row id to a
 * dialog whose listener writes the Model, sets its changed flag and refreshes that row's preview
 * text. Background tasks check the server connection, sync folder rows and mark the account
 * verified. saveAccount writes encrypted credentials and folder scan flags back and broadcasts the
 * change; onDestroy deletes a draft row that was never saved.
 */
package com.pelnozo.floatmaillib.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.commonsware.cwac.merge.MergeAdapter;
import com.ewhiz.activity.ActivityHelper;
import com.ewhiz.encrypt.SimpleCrypto;
import com.pelnozo.floatmaillib.AppConfig;
import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.MailUtils;
import com.pelnozo.floatmaillib.log.Logger;
import com.pelnozo.floatmaillib.dialog.AppChooserDialog;
import com.pelnozo.floatmaillib.dialog.AppChooserDialog.AppChooserListener;
import com.pelnozo.floatmaillib.dialog.CheckIntervalDialog;
import com.pelnozo.floatmaillib.dialog.FolderDialog;
import com.pelnozo.floatmaillib.dialog.TextInputDialog;
import com.pelnozo.floatmaillib.dialog.TextInputDialog.TextInputListener;
import com.pelnozo.floatmaillib.ews.EwsDriver;
import com.pelnozo.floatmaillib.mail.MailHelper;
import com.pelnozo.floatmaillib.provider.MailProviderContract;

import java.util.Iterator;
import java.util.List;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for editing or creating Account settings
 */
public class AccountEditFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks {
    public final static String TAG = AccountEditFragment.class.getName();
    /**
     * Id passed to initLoader in addFolderList, which makes this fragment the callback for the
     * folder cursor of the account being edited.
     */
    private final static int loaderId = AccountFragment.class.hashCode();
    /**
     * Single list adapter holding every form row in build order, followed by folderAdapter when
     * folders are shown; listeners later find a row by its view id through this adapter's
     * findViewById.
     */
    private MergeAdapter mergeAdapter;
    /**
     * Folder checkbox rows, fed by the loader cursor; created in onCreate with no cursor and
     * filled when setCursor swaps one in.
     */
    private FolderAdapter folderAdapter;

    /**
     * Kept from onPrepareOptionsMenu so refreshWakelockState can update it after the check
     * interval changes; null until the menu has been prepared.
     */
    private MenuItem wakelockItem;

    /**
     * The one open DialogFragment; dismissDialogs closes it before another opens, and each
     * listener sets it back to null when it finishes.
     */
    private DialogFragment currentDialog;
    /**
     * The open plain AlertDialog from showAlertText, showConnectionPrompt or
     * showSaveChangesDialog, also closed by dismissDialogs.
     */
    AlertDialog alertDialog;
    private ActionBar actionBar;

    // ----- Account Editor -----
    private AsyncTask connectionTask;

    /**
     * Read once in onCreate from the default shared preferences; when true each row gets its hint
     * string resource, otherwise -1 is passed so no hint line is shown.
     */
    private boolean secondLineHints;

    /**
     * Set true by any successful check task; together with model.hidden it decides in
     * isNotYetVerified whether saving must prompt first. It is not part of the Model, so it starts
     * false again after recreation.
     */
    boolean connectionVerified = false;

    /**
     * Replaced wholesale in onCreate by the parceled copy when the fragment is recreated, so
     * nothing should hold an earlier reference to it.
     */
    private Model model = new Model();

    /**
     * One listener instance per dialog kind, held in fields so restoreDialogListeners can
     * re-attach the same objects to dialogs that outlived the previous fragment instance.
     */
    private DescriptionListener descriptionListener = new DescriptionListener();
    private DomainListener domainListener = new DomainListener();
    private EmailListener emailListener = new EmailListener();
    private HostListener hostListener = new HostListener();
    private SmtpHostListener smtpHostListener = new SmtpHostListener();
    private SmtpPortListener smtpPortListener = new SmtpPortListener();
    UserNameListener userNameListener = new UserNameListener();
    private PasswordListener passwordListener = new PasswordListener();
    private CheckIntervalListener checkIntervalListener = new CheckIntervalListener();
    private ServiceUrlListener serviceUrlListener = new ServiceUrlListener();
    private ClientListener clientListener = new ClientListener();
    private FolderPickerListener folderListener = new FolderPickerListener();

    /**
     * Holder of every editable account setting plus editor state: hidden marks an unsaved draft
     * row, changed marks unsaved edits, and folderScanStates holds the folder checkboxes. It is
     * stored in the saved-instance Bundle under "model" and read back in onCreate.
     */
    public static class Model implements Parcelable {
        /**
         * Parcelable creator the framework looks up through this exact public static field name
         * when rebuilding a Model.
         */
        public static final Parcelable.Creator CREATOR = new AccountEditModelCreator();
        /**
         * Row id in the account table; -1 when the arguments carried none, replaced by the
         * provider's id once a row is inserted.
         */
        private int accountId;
        private String description;
        private String domain;
        private String host;
        private String smtpHost;
        private String smtpPort;
        private String emailAddress;
        private String userName;
        private String password;
        /**
         * Interval in milliseconds, as passed by CheckIntervalDialog and shown through
         * IntervalLabels.
         */
        private int checkInterval;
        private String serviceUrl;
        private String clientPackageName;
        /**
         * Folder row id picked in the idle folder row; for a new account it becomes the id of the
         * folder row inserted by insertNewAccount.
         */
        private int primaryFolderId;
        private String primaryFolderName;
        private int serverType;
        /**
         * Maps a folder row _id, as a string key, to 1 when that folder is scanned or 0 when not;
         * it is the working copy the checkboxes show and saveFolderStates writes back.
         */
        private JSONObject folderScanStates;
        private int type;
        /**
         * Stored as 1 or 0 rather than boolean so it goes straight into the use_tls column; the
         * same holds for acceptAllCerts and wakelock.
         */
        private int useTls;
        private int acceptAllCerts;
        private int wakelock;
        /**
         * True for the draft row created in onCreate; saveAccount clears it, and a row still
         * hidden when the fragment is destroyed is deleted.
         */
        private boolean hidden;
        /**
         * Set by every edit listener; handleBack reads it to decide between asking to save and
         * closing at once.
         */
        private boolean changed;

        public Model() {
            // Starts as an empty JSON object so setCursor knows to fill it from the loaded folder
            // rows.
            folderScanStates = new JSONObject();
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; a new field must be added
         * at the same position in both, or every later field is read from the wrong slot.
         */
        public Model(Parcel src) {
            // Set to an empty object first so a JSON string that fails to parse still leaves a
            // usable map.
            folderScanStates = new JSONObject();
            accountId = src.readInt();
            description = src.readString();
            domain = src.readString();
            host = src.readString();
            smtpHost = src.readString();
            smtpPort = src.readString();
            emailAddress = src.readString();
            userName = src.readString();
            password = src.readString();
            checkInterval = src.readInt();
            serviceUrl = src.readString();
            clientPackageName = src.readString();
            primaryFolderId = src.readInt();
            primaryFolderName = src.readString();
            serverType = src.readInt();
            type = src.readInt();
            useTls = src.readInt();
            acceptAllCerts = src.readInt();
            wakelock = src.readInt();
            // Booleans travel as ints, and only the value 1 reads back as true.
            hidden = src.readInt() == 1;
            try {
                // Scan states travel as their JSON text, for example {"12":1,"13":0}; a parse
                // failure is only logged and the empty map stays.
                folderScanStates = new JSONObject(src.readString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            changed = src.readInt() == 1;
        }

        @Override
        public int describeContents() {
            return Model.class.hashCode();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(accountId);
            dest.writeString(description);
            dest.writeString(domain);
            dest.writeString(host);
            dest.writeString(smtpHost);
            dest.writeString(smtpPort);
            dest.writeString(emailAddress);
            dest.writeString(userName);
            dest.writeString(password);
            dest.writeInt(checkInterval);
            dest.writeString(serviceUrl);
            dest.writeString(clientPackageName);
            dest.writeInt(primaryFolderId);
            dest.writeString(primaryFolderName);
            dest.writeInt(serverType);
            dest.writeInt(type);
            dest.writeInt(useTls);
            dest.writeInt(acceptAllCerts);
            dest.writeInt(wakelock);
            dest.writeInt(hidden ? 1 : 0);
            dest.writeString(folderScanStates.toString());
            dest.writeInt(changed ? 1 : 0);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        setCursor(loader, (Cursor) data);
    }

    // ----- Activity -----
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dialog fragments kept by the FragmentManager across recreation still point at the old
        // listeners; this re-attaches the current fragment's listener objects.
        if (savedInstanceState != null) {
            restoreDialogListeners(savedInstanceState);
        }
        actionBar = getSherlockActivity().getSupportActionBar();
        Bundle arguments = getArguments();
        // account_id of -1, or a missing key, means a new account; type and server_type pick
        // defaults and which rows are built.
        if (arguments != null) {
            model.accountId = arguments.getInt("account_id", -1);
            model.type = arguments.getInt("type");
            model.serverType = arguments.getInt("server_type");
        } else {
            Log.e(TAG, "no arguments passed");
            // error. this is an invalid configuration.
        }

        // Only on first creation; on recreation the parceled Model already holds everything,
        // including a draft row's id.
        if (savedInstanceState == null) {
            if (model.accountId != -1) {
                loadAccountFromDb();
            } else {
                // A new account gets provider defaults and is marked hidden before insertion, so
                // the draft row is stored hidden and onDestroy removes it if the user never saves.
                loadDefaults();
                model.hidden = true;

                // insertNewAccount already retries once after a 100 ms pause, so a new account
                // gets up to four insert attempts in all.
                if (!insertNewAccount()) {
                    // if it failed, try once more
                    insertNewAccount();
                }

            }
        } else {
            // The restored Model replaces everything, including the values just read from the
            // arguments.
            model = savedInstanceState.getParcelable("model");
        }

        // The subtitle is only set when getServerTypeName returns a non-negative string resource
        // id for model.type.
        int resId = MailProviderContract.AccountSettings.ServerTypeNames.getServerTypeName(model.type);
        if (resId >= 0) {
            String serverTypeString = getString(resId);
            actionBar.setSubtitle(serverTypeString + " " + getString(AppResources.Strings.account_setup));
        }
        // Both adapters are created here but filled in onActivityCreated, which runs after this
        // method.
        mergeAdapter = new MergeAdapter();
        folderAdapter = new FolderAdapter(getActivity(), null);

        // enable options
        setHasOptionsMenu(true);

        secondLineHints = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("second_line_hints",
                false);
    }

    /**
     * For each tag a dialog may have been shown under, finds the live fragment and gives it the
     * matching listener; these tags must stay equal to the ones passed to show. If several are
     * found, currentDialog ends on the last one.
     */
    private void restoreDialogListeners(Bundle savedInstanceState) {
        FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("description_dialog_tag");
        if (fragment != null) {
            currentDialog = (DialogFragment) fragment;
            ((TextInputDialog) currentDialog).setListener(descriptionListener);
        }
        fragment = fm.findFragmentByTag("domain_dialog_tag");
        if (fragment != null) {
            currentDialog = (DialogFragment) fragment;
            ((TextInputDialog) currentDialog).setListener(domainListener);
        }

        fragment = fm.findFragmentByTag("host_dialog_tag");
        if (fragment != null) {
            currentDialog = (DialogFragment) fragment;
            ((TextInputDialog) currentDialog).setListener(hostListener);
        }
        fragment = fm.findFragmentByTag("smtp_host_dialog_tag");
        if (fragment != null) {
            currentDialog = (DialogFragment) fragment;
            ((TextInputDialog) currentDialog).setListener(smtpHostListener);
        }
        fragment = fm.findFragmentByTag("smtp_port_dialog_tag");
        if (fragment != null) {
            currentDialog = (DialogFragment) fragment;
            ((TextInputDialog) currentDialog).setListener(smtpPortListener);
        }

        fragment = fm.findFragmentByTag("email_address_dialog_tag");
        if (fragment != null) {
            currentDialog = (DialogFragment) fragment;
            ((TextInputDialog) currentDialog).setListener(emailListener);
        }

        fragment = fm.findFragmentByTag("user_name_dialog_tag");
        if (fragment != null) {
            currentDialog = (DialogFragment) fragment;
            ((TextInputDialog) currentDialog).setListener(userNameListener);
        }

        fragment = fm.findFragmentByTag("password_dialog_tag");
        if (fragment != null) {
            currentDialog = (DialogFragment) fragment;
            ((TextInputDialog) currentDialog).setListener(passwordListener);
        }

        fragment = fm.findFragmentByTag("check_interval_dialog_tag");
        if (fragment != null) {
            currentDialog = (DialogFragment) fragment;
            ((CheckIntervalDialog) currentDialog).setListener(checkIntervalListener);
        }

        fragment = fm.findFragmentByTag("service_url_dialog_tag");
        if (fragment != null) {
            currentDialog = (DialogFragment) fragment;
            ((TextInputDialog) currentDialog).setListener(serviceUrlListener);
        }

        fragment = fm.findFragmentByTag("client_dialog_tag");
        if (fragment != null) {
            currentDialog = (DialogFragment) fragment;
            ((AppChooserDialog) currentDialog).setListener(clientListener);
        }

        fragment = fm.findFragmentByTag("dialog_folder");
        if (fragment != null) {
            currentDialog = (DialogFragment) fragment;
            ((FolderDialog) currentDialog).setListener(folderListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        return inflater.inflate(AppResources.Layouts.list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Rows are built here because the builders need both the activity and the Model filled in
        // onCreate; the adapter is set after building so the list sees every row at once.
        super.onActivityCreated(savedInstanceState);

        buildFormViews();
        setListAdapter(mergeAdapter);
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
    public void onSaveInstanceState(Bundle outState) {
        // Only the Model goes into the Bundle; connectionVerified, open dialogs and running tasks
        // are not saved.
        super.onSaveInstanceState(outState);
        saveModel(outState);
    }

    private void saveModel(Bundle outState) {
        outState.putParcelable("model", model);
    }

    @Override
    public void onDestroy() {
        if (connectionTask != null) {
            if (!connectionTask.isCancelled()) {
                try {
                    connectionTask.cancel(true);
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        // A still-hidden account was never saved, so its draft row is removed from the account
        // table.
        if (model.hidden) {
            deleteAccount();
        }
        dismissDialogs();

        super.onDestroy();
    }

    // ----- Action Bar -----
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // action bar handling
        inflater.inflate(AppResources.Menus.activity_account_edit, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // action bar handling
        MenuItem certTrust = menu.findItem(AppResources.Ids.menu_accept_all_certificates);
        if (model.acceptAllCerts == 1) {
            certTrust.setChecked(true);
        } else {
            certTrust.setChecked(false);
        }

        // keep awake setting
        wakelockItem = menu.findItem(AppResources.Ids.menu_wakelock);
        refreshWakelockState();
    }

    /**
     * Updates the checked state of the 'keep awake' menu item
     */
    private void refreshWakelockState() {
        if (wakelockItem != null) {
            boolean wakelock = MailUtils.matchesFlag(model.wakelock, model.checkInterval);
            wakelockItem.setChecked(wakelock);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            handleBack();
        } else if (itemId == AppResources.Ids.menu_save) {
            saveAccount();
        } else if (itemId == AppResources.Ids.menu_accept_all_certificates) {
            toggleAcceptAllCerts(item);
        } else if (itemId == AppResources.Ids.menu_wakelock) {
            toggleWakelock(item);
        } else if (itemId == AppResources.Ids.menu_clear_state) {
            clearAccountState();
        } else {
            // not handled
            handled = false;
        }
        return handled;
    }

    /**
     * Toggles the 'accept all certificates' on/off
     */
    private void toggleAcceptAllCerts(MenuItem item) {
        // Flips the item first and then copies its new state into the Model as 1 or 0; the value
        // only reaches the database when the account is saved.
        item.setChecked(!item.isChecked());
        if (item.isChecked()) {
            model.acceptAllCerts = 1;
        } else {
            model.acceptAllCerts = 0;
        }
    }

    /**
     * Toggles the wake lock setting on or off.
     */
    private void toggleWakelock(MenuItem item) {
        // Same flip as toggleAcceptAllCerts, writing 1 or 0 into model.wakelock for the next save.
        item.setChecked(!item.isChecked());
        if (item.isChecked()) {
            model.wakelock = 1;
        } else {
            model.wakelock = 0;
        }
    }

    /**
     * clears the internally saved account state
     */
    private void clearAccountState() {
        // determine type of account and clear it accordingly
        if (model.serverType == 3) {
            Logger.debug(TAG, "user initiated clear EWS account state");
            clearEwsAccountState();
        } else {
            Logger.debug(TAG, "user initiated clear account state");
            clearAccountStateLegacy();
        }
        // let user know it has been done
        ActivityHelper.showToast(getActivity(), getString(AppResources.Strings.cleared), Toast.LENGTH_SHORT);
    }

    // ----- Folders -----
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Selects only this account's folder rows, with just the columns the adapter, the scan map
        // and the idle folder lookup read.
        Log.i(TAG, "onCreateLoader: Loading");
        return new CursorLoader(getActivity(), MailProviderContract.folderUri, new String[] {
                "_id", "name", "scanned" }, "account_id=?",
                new String[] { Integer.toString(model.accountId) }, null);
    }

    @SuppressWarnings("unchecked")
    public void setCursor(Loader loader, Cursor cursor) {
        // Gets each fresh folder cursor from onLoadFinished and updates both the checkbox list and
        // the idle folder preview from it.
        Log.i(TAG, "onLoadFinished(): Finishing");

        folderAdapter.swapCursor(cursor);

        // only populate if nothing there
        if (model.folderScanStates.length() <= 0) {
            folderAdapter.loadScannedStates();
        }

        // update idle folder text
        if (cursor != null) {
            // This row exists only for server type 1, so for other server types the lookup returns
            // null and the preview step is skipped.
            View folderRow = mergeAdapter.findViewById(AppResources.Ids.idle_folder);
            if (folderRow != null && containsId(cursor, model.primaryFolderId)) {
                TextView folder = (TextView) folderRow.findViewById(AppResources.Ids.txt_preview);

                folder.setText(cursor.getString(cursor.getColumnIndex("name")));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Dropping the cursor here keeps the adapter from reading a cursor the loader is about to
        // close.
        Log.i(TAG, "onLoadFinished(): reseting");
        if (folderAdapter != null) {
            folderAdapter.swapCursor(null);
        }

    }

    // ------------- inner classes ------------
    public class FolderAdapter extends CursorAdapter {
        private LayoutInflater mInflater;

        /**
         * Copies each row's scanned column into the map under its _id as a string;
         * moveToPosition(-1) restarts from the first row whatever position earlier code left.
         */
        private void loadScannedStates() {
            Cursor cursor = getCursor();
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                // get field values
                String id = cursor.getString(cursor.getColumnIndex("_id"));
                int scanned = cursor.getInt(cursor.getColumnIndex("scanned"));
                try {
                    model.folderScanStates.put(id, scanned);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public FolderAdapter(Context context, Cursor c) {
            super(context, c, 0);
            mInflater = LayoutInflater.from(context);

        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            TextView txt = (TextView) v.findViewById(AppResources.Ids.txt);
            txt.setText(cursor.getString(cursor.getColumnIndex("name")));
            // Row count and position pick the background so the folder block looks like one
            // grouped list.
            MailUtils.RowViews.applyListBackground(getCount(), cursor.getPosition(), v);

            String id = cursor.getString(cursor.getColumnIndex("_id"));
            int scanned = 0;
            try {
                // A folder with no key in the map throws JSONException and is drawn unchecked.
                scanned = model.folderScanStates.getInt(id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            CheckBox chk = (CheckBox) v.findViewById(AppResources.Ids.chk);
            if (scanned == 1) {
                chk.setChecked(true);
            } else {
                chk.setChecked(false);
            }
            // The tag holds the cursor position so onFolderRowClick can find the row's _id; the
            // shared view id routes every folder row to that handler.
            v.setTag(Integer.valueOf(cursor.getPosition()));
            v.setId(AppResources.Ids.folder);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mInflater.inflate(AppResources.Layouts.row_checkbox, parent, false);
        }
    }

    // ----- Back Button -----
    private void handleBack() {
        // Unsaved edits lead to the save prompt; otherwise the activity closes and onDestroy still
        // removes a draft row.
        if (model.changed) {
            showSaveChangesDialog();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Takes the same path as the home button in the action bar.
     */
    public void onBackPressed() {
        handleBack();
    }

    // ----- Save -----
    final void saveAccount() {
        if (!validateAccount(false)) {
            showAlert(AppResources.Strings.account_incomplete_title, AppResources.Strings.account_incomplete_message);
        } else if (isNotYetVerified()) {
            showConnectionPrompt(true);
        } else {
            // An empty address is filled from the user name; see deriveEmailAddress for which
            // names give one.
            if (TextUtils.isEmpty(model.emailAddress)) {
                model.emailAddress = deriveEmailAddress();
            }
            ContentResolver resolver = getActivity().getContentResolver();

            // Clearing hidden before buildAccountValues stores the row as visible and stops
            // onDestroy from deleting it.
            if (model.hidden) {
                model.hidden = false;
            }

            ContentValues settings = buildAccountValues();

            // remove id, the account is identified by the selection
            if (settings.containsKey("_id")) {
                settings.remove("_id");
            }

            int updated = resolver.update(MailProviderContract.accountUri, settings,
                    "_id=?", new String[] { Integer.toString(model.accountId) });
            // Anything other than one updated row means the row was not found, for example a draft
            // removed by onDestroy before recreation; inserting gives it a new id.
            if (updated != 1) {

                if (!insertAccountRow(resolver, settings)) {
                    Log.e(TAG, "update failed for account " + model.accountId);
                    ActivityHelper.toastGenericProblem(getActivity());
                } else {
                    updated = 1;
                }
            }
            if (updated == 1) {
                ActivityHelper.showToast(getActivity(), getActivity().getString(AppResources.Strings.saved),
                        Toast.LENGTH_SHORT);
                // changed is cleared only on success, so a failed write still leaves the edits
                // marked.
                model.changed = false;
                saveFolderStates();
                // Other parts of the app can react to the AppConfig.actionAccountChange broadcast
                // and reload their settings.
                Intent settingChangeIntent = new Intent();
                settingChangeIntent.setAction(AppConfig.actionAccountChange);
                getActivity().sendBroadcast(settingChangeIntent);
            }

            getActivity().finish();
        }
    }

    /**
     * Reads the new id from the second path segment of the returned URI, so segments [x, 42] give
     * 42; folder rows still keyed to the old id are then moved to the new one. The settings values
     * are cleared and reused for that folder update.
     */
    private boolean insertAccountRow(ContentResolver resolver, ContentValues settings) {
        boolean succeeded;
        int oldAccountId = model.accountId;
        Uri uri = resolver.insert(MailProviderContract.accountUri, settings);
        if (uri != null) {
            Log.i(TAG, "" + uri);
            List<String> segs = uri.getPathSegments();
            model.accountId = Integer.parseInt(segs.get(1));

            settings.clear();
            // update folder record
            settings.put("account_id", model.accountId);
            resolver.update(MailProviderContract.folderUri, settings,
                    "account_id=?",
                    new String[] { Integer.toString(oldAccountId) });

            succeeded = true;
        } else {
            succeeded = false;
        }
        return succeeded;
    }

    // ----- List Rows -----
    private void buildFormViews() {
        // The row order here is the list order. The send section is skipped for server type 3, the
        // idle folder and refresh footer appear only for server type 1, and the folder list only
        // when push is enabled. Spacer, header and footer rows use the one-argument addView;
        // tappable rows pass true, and each one needs a branch in onListItemClick.
        mergeAdapter.addView(MailUtils.RowViews.createSpaceRow(getActivity()));
        addAccountRows();
        if (model.serverType != 3) {
            mergeAdapter.addView(MailUtils.RowViews.createSpaceRow(getActivity()));
            mergeAdapter.addView(MailUtils.RowViews.createHeaderRow(getActivity(), AppResources.Strings.send_optional));
            mergeAdapter.addView(MailUtils.RowViews.createSpaceRow(getActivity()));
            addEmailRow();
            addSmtpHostRow();
            addSmtpPortRow();

            addCheckSmtpRow();

            mergeAdapter.addView(MailUtils.RowViews.createFooterRow(getActivity(), AppResources.Strings.send_instructions));
        }

        mergeAdapter.addView(MailUtils.RowViews.createSpaceRow(getActivity()));
        addIdleFolderRow();
        addFolderList();
        addRefreshRow();
    }

    /**
     * Uses the top background because it opens the send section; the email_address id is built
     * here for non-3 server types or in addEwsEmailRow for type 3, never both, so lookups by that
     * id find one row.
     */
    private void addEmailRow() {
        if (model.serverType != 3) {
            View email = MailUtils.RowViews.createTextPreviewRow(getActivity(), AppResources.Strings.email_address,
                    model.emailAddress, secondLineHints ? AppResources.Strings.hint_email_address : -1);
            email.setBackgroundResource(AppResources.Drawables.selector_list_top);
            email.setId(AppResources.Ids.email_address);
            mergeAdapter.addView(email, true);
        }
    }

    /**
     * Each helper decides for itself whether its row applies; the call order is the order on
     * screen, ending with the check connection row and its bottom background.
     */
    private void addAccountRows() {
        addDescriptionRow();
        addHostRow();
        addDomainRow();
        addEwsEmailRow();
        addUserNameRow();
        addPasswordRow();
        addTlsRow();
        addCheckIntervalRow();
        addServiceUrlRow();
        addClientRow();
        addCheckConnectionRow();
    }

    /**
     * Starts with an empty preview; setCursor fills in the folder name once folder rows are loaded
     * and one of them has primaryFolderId.
     */
    private void addIdleFolderRow() {
        if (model.serverType == 1) {
            View idleFolder = MailUtils.RowViews.createTextPreviewRow(getActivity(), AppResources.Strings.idle_folder,
                    "", secondLineHints ? AppResources.Strings.hint_idle_folder : -1);
            idleFolder.setBackgroundResource(AppResources.Drawables.selector_list_singleton);
            idleFolder.setId(AppResources.Ids.idle_folder);
            mergeAdapter.addView(idleFolder, true);
        }
    }

    /**
     * The loader starts only here, so when push is not enabled setCursor never runs and the scan
     * map stays empty.
     */
    private void addFolderList() {
        if (MailProviderContract.AccountSettings.ProviderTable.isPushEnabled(model.type, model.serverType)) {
            mergeAdapter.addView(MailUtils.RowViews.createHeaderRow(getActivity(), AppResources.Strings.scan_folders));
            mergeAdapter.addAdapter(folderAdapter);
            getActivity().getSupportLoaderManager().initLoader(loaderId, null, this);
        }
    }

    private void addDescriptionRow() {
        View descr = MailUtils.RowViews.createTextPreviewRow(getActivity(), AppResources.Strings.description,
                model.description, secondLineHints ? AppResources.Strings.hint_description : -1);
        descr.setBackgroundResource(AppResources.Drawables.selector_list_top);
        descr.setId(AppResources.Ids.description);
        mergeAdapter.addView(descr, true);
    }

    private void addDomainRow() {
        // Only type 0 gets a domain row, so DomainListener's view lookup only happens for that
        // type.
        if (model.type == 0) {
            View domain = MailUtils.RowViews.createTextPreviewRow(getActivity(), AppResources.Strings.domain,
                    model.domain, secondLineHints ? AppResources.Strings.hint_domain : -1);
            domain.setBackgroundResource(AppResources.Drawables.selector_list_middle);
            domain.setId(AppResources.Ids.domain);
            mergeAdapter.addView(domain, true);
        }
    }

    private void addHostRow() {
        // getHostLabelId returns -1 when the pair has no host setting; then no row is built and
        // HostListener is never reached.
        int hostResId = MailProviderContract.AccountSettings.ProviderTable.getHostLabelId(model.type, model.serverType);
        if (hostResId != -1) {
            View server = MailUtils.RowViews.createTextPreviewRow(getActivity(), hostResId, model.host,
                    secondLineHints ? AppResources.Strings.hint_host : -1);
            server.setBackgroundResource(AppResources.Drawables.selector_list_middle);
            server.setId(AppResources.Ids.host);
            mergeAdapter.addView(server, true);
        }
    }

    private void addSmtpHostRow() {
        // Shown for type 7, or for type 0 with server type 1; addSmtpPortRow uses the same test so
        // host and port appear together.
        if (model.type == 7 || ((model.type == 0) && (model.serverType == 1))) {
            View smtp_server = MailUtils.RowViews.createTextPreviewRow(getActivity(),
                    AppResources.Strings.smtp_host, model.smtpHost,
                    secondLineHints ? AppResources.Strings.hint_smtp_host : -1);
            smtp_server.setBackgroundResource(AppResources.Drawables.selector_list_middle);
            smtp_server.setId(AppResources.Ids.smtp_host);
            mergeAdapter.addView(smtp_server, true);
        }
    }

    private void addSmtpPortRow() {

        if (model.type == 7 || ((model.type == 0) && (model.serverType == 1))) {

            View smtp_port = MailUtils.RowViews.createTextPreviewRow(getActivity(), AppResources.Strings.smtp_port,
                    model.smtpPort, secondLineHints ? AppResources.Strings.hint_smtp_port : -1);
            smtp_port.setBackgroundResource(AppResources.Drawables.selector_list_middle);
            smtp_port.setId(AppResources.Ids.smtp_port);
            mergeAdapter.addView(smtp_port, true);
        }
    }

    /**
     * Server type 3 has its email row in the account section, so it takes the middle background
     * rather than the top one.
     */
    private void addEwsEmailRow() {
        if (model.serverType == 3) {
            View email = MailUtils.RowViews.createTextPreviewRow(getActivity(), AppResources.Strings.email_address,
                    model.emailAddress, secondLineHints ? AppResources.Strings.hint_email_address : -1);
            email.setBackgroundResource(AppResources.Drawables.selector_list_middle);
            email.setId(AppResources.Ids.email_address);
            mergeAdapter.addView(email, true);
        }
    }

    private void addUserNameRow() {
        View user_name = MailUtils.RowViews.createTextPreviewRow(getActivity(), AppResources.Strings.user_name,
                model.userName, secondLineHints ? AppResources.Strings.hint_user_name : -1);
        user_name.setBackgroundResource(AppResources.Drawables.selector_list_middle);
        user_name.setId(AppResources.Ids.user_name);
        mergeAdapter.addView(user_name, true);
    }

    private void addPasswordRow() {
        // The preview shows one asterisk per character, never the password itself;
        // PasswordListener masks the same way.
        View password = MailUtils.RowViews.createTextPreviewRow(getActivity(), AppResources.Strings.password,
                maskPassword(model.password), secondLineHints ? AppResources.Strings.hint_password : -1);
        password.setBackgroundResource(AppResources.Drawables.selector_list_middle);
        password.setId(AppResources.Ids.password);
        mergeAdapter.addView(password, true);
    }

    private void addTlsRow() {
        // Built only when usesSsl is true for the pair; the checkbox starts from useTls and is
        // flipped by onTlsClick.
        if (MailProviderContract.AccountSettings.ProviderTable.usesSsl(model.type, model.serverType)) {
            View use_tls = MailUtils.RowViews.createCheckboxRow(getActivity(), AppResources.Strings.use_tls,
                    secondLineHints ? AppResources.Strings.hint_use_tls : -1);
            use_tls.setBackgroundResource(AppResources.Drawables.selector_list_middle);
            use_tls.setId(AppResources.Ids.use_tls);
            CheckBox chk = (CheckBox) use_tls.findViewById(AppResources.Ids.chk);
            chk.setChecked(model.useTls == 1);
            mergeAdapter.addView(use_tls, true);
        }
    }

    private void addCheckIntervalRow() {
        // The preview shows the label for the interval in milliseconds from IntervalLabels.
        View check_interval = MailUtils.RowViews.createTextPreviewRow(
                getActivity(),
                AppResources.Strings.check_interval,
                MailProviderContract.AccountSettings.IntervalLabels.getIntervalLabel(getActivity(),
                        model.checkInterval),
                secondLineHints ? AppResources.Strings.hint_check_interval : -1);
        check_interval.setBackgroundResource(AppResources.Drawables.selector_list_middle);
        check_interval.setId(AppResources.Ids.check_interval);
        mergeAdapter.addView(check_interval, true);
    }

    private void addServiceUrlRow() {
        if (model.serverType == 3) {
            // An empty URL shows the auto_discover label, but the Model keeps the empty value,
            // which makes the EWS check run autodiscovery.
            String serviceUrl = model.serviceUrl;
            if (TextUtils.isEmpty(serviceUrl)) {
                serviceUrl = getString(AppResources.Strings.auto_discover);
            }
            View service_url = MailUtils.RowViews.createTextPreviewRow(getActivity(), AppResources.Strings.service_url,
                    serviceUrl, secondLineHints ? AppResources.Strings.hint_service_url : -1);
            service_url.setBackgroundResource(AppResources.Drawables.selector_list_middle);
            service_url.setId(AppResources.Ids.service_url);
            mergeAdapter.addView(service_url, true);
        }
    }

    private void addClientRow() {
        // An empty package name is replaced in the Model by "None", which is then saved; the
        // preview shows the app label or, when MailUtils.getAppLabel gives none, the prompt_me
        // text.
        if (TextUtils.isEmpty(model.clientPackageName)) {
            model.clientPackageName = "None";
        }
        View client = MailUtils.RowViews.createTextPreviewRow(getActivity(), AppResources.Strings.client_package_name,
                describeClient(model.clientPackageName), secondLineHints ? AppResources.Strings.hint_email_client : -1);
        client.setBackgroundResource(AppResources.Drawables.selector_list_middle);
        client.setId(AppResources.Ids.client_package_name);
        mergeAdapter.addView(client, true);
    }

    private String describeClient(String packageName) {
        String label = MailUtils.getAppLabel(getActivity(), packageName);
        if (TextUtils.isEmpty(label)) {
            label = getString(AppResources.Strings.prompt_me);
        }
        return label;
    }

    /**
     * A text row with no preview; tapping it runs startConnectionCheck without saving afterwards.
     */
    private void addCheckConnectionRow() {
        View check_connection = MailUtils.RowViews.createTextRow(getActivity(),
                AppResources.Strings.check_connection,
                secondLineHints ? AppResources.Strings.hint_check_connection : -1);

        check_connection.setBackgroundResource(AppResources.Drawables.selector_list_bottom);
        check_connection.setId(AppResources.Ids.check_connection);
        mergeAdapter.addView(check_connection, true);
    }

    /**
     * Closes the send section; tapping it sends a test message through the SMTP settings.
     */
    private void addCheckSmtpRow() {
        View check_smtp_connection = MailUtils.RowViews.createTextRow(getActivity(),
                AppResources.Strings.check_smtp_connection,
                secondLineHints ? AppResources.Strings.hint_check_smtp_connection : -1);

        check_smtp_connection.setBackgroundResource(AppResources.Drawables.selector_list_singleton);
        check_smtp_connection.setId(AppResources.Ids.check_smtp_connection);
        mergeAdapter.addView(check_smtp_connection, true);
    }

    /**
     * A footer with the refresh instructions between spacer rows, only for server type 1.
     */
    private void addRefreshRow() {
        // only add this for IMAP accounts
        if (model.serverType == 1) {
            mergeAdapter.addView(MailUtils.RowViews.createSpaceRow(getActivity()));
            View row = MailUtils.RowViews.createFooterRow(getActivity(), AppResources.Strings.refresh_instructions);
            mergeAdapter.addView(row);
            mergeAdapter.addView(MailUtils.RowViews.createSpaceRow(getActivity()));
        }
    }

    // ----- Database -----
    private ContentValues buildAccountValues() {
        ContentValues settings = new ContentValues();
        try {
            settings.put("_id", model.accountId);
            String userName = model.userName;
            if (!TextUtils.isEmpty(userName)) {
                userName = SimpleCrypto.encrypt(getActivity().getApplicationContext(),
                        "ENCRYPTION_PASSWORD_PLACEHOLDER", userName);
            } else {
                userName = "";
            }
            String pwd = model.password;
            if (!TextUtils.isEmpty(pwd)) {
                pwd = SimpleCrypto.encrypt(getActivity().getApplicationContext(),
                        "ENCRYPTION_PASSWORD_PLACEHOLDER", pwd);
            } else {
                pwd = "";
            }
            String emailAddressEncrypted = model.emailAddress;
            if (!TextUtils.isEmpty(emailAddressEncrypted)) {
                emailAddressEncrypted = SimpleCrypto.encrypt(getActivity().getApplicationContext(),
                        "ENCRYPTION_PASSWORD_PLACEHOLDER", emailAddressEncrypted);
            } else {
                emailAddressEncrypted = "";
            }
            settings.put("checkInterval", model.checkInterval);
            settings.put("serviceUrl", model.serviceUrl);
            settings.put("clientPackageName", model.clientPackageName);
            settings.put("description", model.description);
            settings.put("domain", model.domain);
            settings.put("host", model.host);
            settings.put("smtp_host", model.smtpHost);
            settings.put("smtp_port", model.smtpPort);
            settings.put("userName", userName);
            settings.put("password", pwd);
            settings.put("emailAddress", emailAddressEncrypted);
            settings.put("primaryFolderId", model.primaryFolderId);
            settings.put("primaryFolderName", model.primaryFolderName);
            settings.put("serverType", model.serverType);
            settings.put("type", model.type);
            settings.put("use_tls", model.useTls);
            settings.put("accept_all_certs", model.acceptAllCerts);
            settings.put("wakelock", model.wakelock);
            // Written as a boolean from the Model, so a saved account gets false and a draft gets
            // true.
            settings.put("hidden", model.hidden);
        } catch (Exception e) {
            ActivityHelper.showToast(getActivity(), getString(AppResources.Strings.no_encrypt), Toast.LENGTH_SHORT);
        }
        return settings;
    }

    /**
     * A null or empty cursor is logged and leaves the Model at its field defaults. A decryption
     * failure shows a toast and finishes the activity, but the remaining plain columns are still
     * read, and the cursor is always closed in finally.
     */
    private void loadAccountFromDb() {
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(MailProviderContract.accountUri, null,
                    "_id=?", new String[] { Integer.toString(model.accountId) },
                    null);
            if (cursor == null || cursor.getCount() == 0) {
                Log.e(TAG, "error cursor empty");
                return;
            }
            cursor.moveToFirst();
            model.checkInterval = cursor.getInt(cursor.getColumnIndex("checkInterval"));
            model.serviceUrl = cursor.getString(cursor.getColumnIndex("serviceUrl"));
            model.clientPackageName = cursor.getString(cursor.getColumnIndex("clientPackageName"));
            model.description = cursor.getString(cursor.getColumnIndex("description"));
            model.domain = cursor.getString(cursor.getColumnIndex("domain"));
            model.host = cursor.getString(cursor.getColumnIndex("host"));
            model.smtpHost = cursor.getString(cursor.getColumnIndex("smtp_host"));
            model.smtpPort = cursor.getString(cursor.getColumnIndex("smtp_port"));
            model.primaryFolderId = cursor.getInt(cursor.getColumnIndex("primaryFolderId"));
            model.primaryFolderName = cursor.getString(cursor.getColumnIndex("primaryFolderName"));

            String userName = cursor.getString(cursor.getColumnIndex("userName"));
            String password = cursor.getString(cursor.getColumnIndex("password"));
            // The email column is read under its own guard; after an exception it stays "" and is
            // not decrypted.
            String emailEncrypted = "";
            try {
                // if email is empty just leave blank
                emailEncrypted = cursor
                        .getString(cursor.getColumnIndex("emailAddress"));
            } catch (Exception e) {
                Log.e(TAG, "email address corrupt?");
                e.printStackTrace();
            }
            try {
                // Encrypted columns are decrypted and copied only when non-empty; otherwise the
                // Model fields keep their earlier values.
                if (!TextUtils.isEmpty(userName)) {
                    userName = SimpleCrypto.decrypt(getActivity().getApplicationContext(),
                            "ENCRYPTION_PASSWORD_PLACEHOLDER", userName);
                    model.userName = userName;
                }
                if (!TextUtils.isEmpty(password)) {
                    password = SimpleCrypto.decrypt(getActivity().getApplicationContext(),
                            "ENCRYPTION_PASSWORD_PLACEHOLDER", password);
                    model.password = password;
                }

                if (!TextUtils.isEmpty(emailEncrypted)) {
                    String fromAddressDecrypted = emailEncrypted;
                    fromAddressDecrypted = SimpleCrypto.decrypt(getActivity().getApplicationContext(),
                            "ENCRYPTION_PASSWORD_PLACEHOLDER", fromAddressDecrypted);
                    model.emailAddress = fromAddressDecrypted;
                }
            } catch (Exception e) {
                ActivityHelper.toastGenericProblem(getActivity());

                // close the edit activity
                getActivity().finish();
            }
            // These columns overwrite the type and server type taken from the arguments, so the
            // stored row decides which rows are built.
            model.serverType = cursor.getInt(cursor.getColumnIndex("serverType"));
            model.type = cursor.getInt(cursor.getColumnIndex("type"));
            model.useTls = cursor.getInt(cursor.getColumnIndex("use_tls"));
            model.acceptAllCerts = cursor.getInt(cursor.getColumnIndex("accept_all_certs"));
            model.wakelock = cursor.getInt(cursor.getColumnIndex("wakelock"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Every value comes from ProviderTable keyed by the pair (type, serverType), so both must be
     * set from the arguments first. Credentials start as "" so validation and encryption see empty
     * strings rather than null.
     */
    private void loadDefaults() {
        model.checkInterval = MailProviderContract.AccountSettings.ProviderTable.getPollIntervalMs(model.type,
                model.serverType);
        model.description = MailProviderContract.AccountSettings.ProviderTable.getDescription(model.type,
                model.serverType);
        model.domain = MailProviderContract.AccountSettings.ProviderTable.getDomain(model.type, model.serverType);
        model.hidden = false;
        model.host = MailProviderContract.AccountSettings.ProviderTable.getImapHost(model.type, model.serverType);
        model.smtpHost = MailProviderContract.AccountSettings.ProviderTable.getSmtpHost(model.type,
                model.serverType);
        model.smtpPort = MailProviderContract.AccountSettings.ProviderTable.getSmtpPort(model.type,
                model.serverType);
        model.password = "";
        model.emailAddress = "";
        model.primaryFolderId = MailProviderContract.AccountSettings.ProviderTable.getPrimaryFolderId(model.type,
                model.serverType);
        model.primaryFolderName = MailProviderContract.AccountSettings.ProviderTable.getInboxFolder(model.type,
                model.serverType);
        model.userName = "";
        model.useTls = MailProviderContract.AccountSettings.ProviderTable.getSecurity(model.type, model.serverType);
        model.acceptAllCerts = MailProviderContract.AccountSettings.ProviderTable.getAcceptAllCerts(model.type,
                model.serverType);
        model.wakelock = MailProviderContract.AccountSettings.ProviderTable.getWakelock(model.type,
                model.serverType);
    }

    /**
     * Requires the email address for server type 3 and the host otherwise, then user name and
     * password; a missing field raises the incomplete alert here. When description is empty and
     * checkingConnection is false it returns false without an alert of its own, for example server
     * type 1, host "h" and no description.
     */
    private boolean validateAccount(boolean checkingConnection) {
        boolean success = false;
        // check must have fields
        if (model.serverType == 3) {
            if (TextUtils.isEmpty(model.emailAddress)) {
                showAlert(AppResources.Strings.account_incomplete_title,
                        AppResources.Strings.account_incomplete_message);
            } else {
                success = true;
            }
        } else {
            if (TextUtils.isEmpty(model.host)) {
                showAlert(AppResources.Strings.account_incomplete_title,
                        AppResources.Strings.account_incomplete_message);
            } else {
                success = true;
            }
        }

        if (success) {
            // A connection check needs credentials even before a description exists; a save needs
            // a description as well.
            if (!TextUtils.isEmpty(model.description) || checkingConnection) {
                // user name and password are required
                if (TextUtils.isEmpty(model.userName)) {
                    showAlert(AppResources.Strings.account_incomplete_title,
                            AppResources.Strings.account_incomplete_message);
                    success = false;
                } else if (TextUtils.isEmpty(model.password)) {
                    showAlert(AppResources.Strings.account_incomplete_title,
                            AppResources.Strings.account_incomplete_message);
                    success = false;
                } else {
                    success = true;
                }
            } else {
                success = false;
            }
        }
        return success;
    }

    private boolean isNotYetVerified() {
        // Only a draft account must be checked before saving; an existing account has hidden false
        // and never gets the prompt.
        return model.hidden && !connectionVerified;
    }

    /**
     * For each server folder, an exact name match keeps its row; otherwise a server folder named
     * INBOX in any case that matches a row ignoring case renames that row; anything else is
     * inserted. Server "Inbox" with stored "INBOX" renames that row to "Inbox" and resets its
     * scanned flag to 0.
     */
    private void syncFolders(Folder[] folders, Cursor cursor) {
        for (Folder folder : folders) {
            String folderName = folder.getFullName();
            boolean renameCandidate = false;
            boolean found = false;
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex("name");
                // The cursor is rewound for every server folder, so each folder scans all rows
                // from the start.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    // check if we already have a record (or a candidate for rename)
                    String candidate = cursor.getString(nameIndex);
                    if (folderName.compareTo(candidate) == 0) {
                        found = true;
                        break;
                    } else if (folderName.compareToIgnoreCase("INBOX") == 0 && folderName.compareToIgnoreCase(candidate) == 0) {
                        // the server's INBOX under another case is a rename candidate for our INBOX row
                        found = true;
                        renameCandidate = true;
                        break;
                    }
                }
            }

            // A server folder with no row is inserted unscanned; an INBOX match takes on the
            // server's spelling.
            if (!found) {
                insertFolder(folderName);
            } else if (renameCandidate) {
                // The cursor still sits on the matching row because the loop broke there.
                renameFolder(cursor.getString(cursor.getColumnIndex("_id")), folderName);

                // update inbox cached name if changed
                if (model.primaryFolderName.equalsIgnoreCase(folderName)) {
                    model.primaryFolderName = folderName;
                }
            }
        }

    }

    /**
     * Uses the same cursor snapshot as syncFolders, taken before its inserts and renames, so new
     * rows are not visited and a renamed INBOX row still has its old spelling. The
     * case-insensitive branch matches that row against the server's INBOX, so it is kept rather
     * than deleted.
     */
    private void removeStaleFolders(Cursor cursor, Folder[] folders) {

        if (cursor != null) {
            int nameIndex = cursor.getColumnIndex("name");
            int idIndex = cursor.getColumnIndex("_id");
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                boolean found = false;
                String storedName = cursor.getString(nameIndex);
                String fullName;

                for (Folder folder : folders) {
                    fullName = folder.getFullName();
                    if (storedName.compareTo(fullName) == 0) {
                        found = true;
                        break;
                    } else if (fullName.compareToIgnoreCase("INBOX") == 0 && storedName.compareToIgnoreCase(fullName) == 0) {
                        // the server's INBOX matches our INBOX row whatever its case
                        found = true;
                        break;
                    }
                }

                // if folder does not exist on server, remove it
                if (!found) {
                    deleteFolder(cursor.getString(idIndex));
                }
            }
        }
    }

    /**
     * New folders start unscanned and are tied to the current account id.
     */
    private void insertFolder(String folderName) {
        ContentResolver resolver = getActivity().getContentResolver();
        ContentValues settings = new ContentValues();
        settings.put("account_id", model.accountId);
        settings.put("name", folderName);
        settings.put("scanned", 0);

        Uri uri = resolver.insert(MailProviderContract.folderUri, settings);
        if (uri == null) {
            Log.e(TAG, "insert failed: " + settings.toString());
        }
    }

    /**
     * Also resets scanned to 0 and rewrites account_id; a failed update is logged under the text
     * "insert failed".
     */
    private void renameFolder(String ID, String folderName) {
        ContentResolver resolver = getActivity().getContentResolver();
        ContentValues settings = new ContentValues();
        settings.put("account_id", model.accountId);
        settings.put("name", folderName);
        settings.put("scanned", 0);

        int res = resolver.update(MailProviderContract.folderUri, settings,
                "_id=?", new String[] { ID });
        if (res <= 0) {
            Log.e(TAG, "insert failed: " + settings.toString());
        }
    }

    /**
     * Logged when the count is anything but one row.
     */
    private void deleteFolder(String ID) {
        ContentResolver resolver = getActivity().getContentResolver();
        int count = resolver.delete(MailProviderContract.folderUri, "_id=?",
                new String[] { ID });

        if (count != 1) {
            Log.e(TAG, "delete failed: " + ID);
        }
    }

    /**
     * Dispatches on the view id set by the add-row helpers and by FolderAdapter.bindView; any
     * other id fails an assertion, so every tappable row needs a branch here.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // uses the view id to know the row clicked
        int rowId = v.getId();

        if (rowId == AppResources.Ids.description) {
            onDescriptionClick();
        } else if (rowId == AppResources.Ids.domain) {
            onDomainClick();
        } else if (rowId == AppResources.Ids.email_address) {
            onEmailClick();
        } else if (rowId == AppResources.Ids.host) {
            onHostClick(v);
        } else if (rowId == AppResources.Ids.smtp_host) {
            onSmtpHostClick(v);
        } else if (rowId == AppResources.Ids.smtp_port) {
            onSmtpPortClick(v);
        } else if (rowId == AppResources.Ids.user_name) {
            onUserNameClick();
        } else if (rowId == AppResources.Ids.password) {
            onPasswordClick();
        } else if (rowId == AppResources.Ids.use_tls) {
            onTlsClick();
        } else if (rowId == AppResources.Ids.check_interval) {
            onCheckIntervalClick();
        } else if (rowId == AppResources.Ids.service_url) {
            onServiceUrlClick();
        } else if (rowId == AppResources.Ids.client_package_name) {
            onClientClick();
        } else if (rowId == AppResources.Ids.check_connection) {
            startConnectionCheck(false);
        } else if (rowId == AppResources.Ids.check_smtp_connection) {
            checkSmtpConnection();
        } else if (rowId == AppResources.Ids.idle_folder) {
            onIdleFolderClick();
        } else if (rowId == AppResources.Ids.folder) {
            onFolderRowClick(v);
        } else {
            Assert.assertTrue(false);
        }
    }

    // List Row Click Handlers
    private void onDescriptionClick() {
        showTextDialog("description_dialog_tag", getString(AppResources.Strings.description), model.description,
                descriptionListener);
    }

    private void onDomainClick() {
        showTextDialog("domain_dialog_tag", getString(AppResources.Strings.domain), model.domain, domainListener);
    }

    private void onEmailClick() {
        showTextDialog("email_address_dialog_tag", getString(AppResources.Strings.email_address), model.emailAddress,
                emailListener);
    }

    private void onHostClick(View v) {
        String caption = "";
        // The caption is set only for type 7: the IMAP host label for server type 1, the POP3 host
        // label otherwise; other types get an empty dialog title.
        switch (model.type) {
        case 7:
            if (model.serverType == 1) {
                caption = getString(AppResources.Strings.imap_host);
            } else {
                caption = getString(AppResources.Strings.pop3_host);
            }
            break;
        }
        showTextDialog("host_dialog_tag", caption, model.host, hostListener);
    }

    private void onSmtpHostClick(View v) {
        String caption = "";
        // Only type 7 gets a caption; other types open the dialog with an empty title, as in
        // onSmtpPortClick.
        switch (model.type) {
        case 7:
            caption = getString(AppResources.Strings.smtp_host);
            break;
        }
        showTextDialog("smtp_host_dialog_tag", caption, model.smtpHost, smtpHostListener);
    }

    private void onSmtpPortClick(View v) {
        String caption = "";
        switch (model.type) {
        case 7:
            caption = getString(AppResources.Strings.smtp_port);
            break;
        }
        showTextDialog("smtp_port_dialog_tag", caption, model.smtpPort, smtpPortListener);
    }

    private void onUserNameClick() {
        showTextDialog("user_name_dialog_tag", getString(AppResources.Strings.user_name), model.userName,
                userNameListener);
    }

    private void onPasswordClick() {
        // Passes input type 1 and the password string as the hint, unlike the other text dialogs,
        // which use type 0 and no hint.
        showTextDialog("password_dialog_tag", getString(AppResources.Strings.password), model.password,
                getString(AppResources.Strings.password), 1, passwordListener);
    }

    private void onTlsClick() {
        // Reads the checkbox inside the TLS row and flips it; the Model and the checkbox are
        // updated together and the edit counts as a change.
        CheckBox chk = (CheckBox) mergeAdapter.findViewById(AppResources.Ids.use_tls).findViewById(AppResources.Ids.chk);
        boolean checked = chk.isChecked();
        checked = !checked;
        model.changed = true;

        model.useTls = (checked ? 1 : 0); // flip
        chk.setChecked(checked);
    }

    private void onCheckIntervalClick() {
        showCheckIntervalDialog(model.serverType, checkIntervalListener);
    }

    private void onServiceUrlClick() {
        showTextDialog("service_url_dialog_tag", getString(AppResources.Strings.service_url), model.serviceUrl,
                serviceUrlListener);
    }

    private void onClientClick() {
        showAppChooserDialog(clientListener);
    }

    /**
     * validateAccount(true) asks for credentials even without a description. Server type 3 uses
     * the EWS task, every other type the mail task, and savingAccount is passed along so a success
     * can go on into saveAccount.
     */
    void startConnectionCheck(boolean savingAccount) {
        if (!validateAccount(true)) {
            showAlert(AppResources.Strings.account_no_check_title, AppResources.Strings.account_incomplete_message);
        } else {
            if (model.serverType == 3) {
                connectionTask = new EwsConnectionCheckTask(savingAccount);
                connectionTask.execute(new String[0]);
            } else {
                connectionTask = new ConnectionCheckTask(savingAccount);
                connectionTask.execute(new String[0]);
            }
        }
    }

    private void checkSmtpConnection() {
        // Does nothing for server type 3, where the SMTP row is not built.
        if (model.serverType != 3) {
            connectionTask = new SmtpConnectionCheckTask();
            connectionTask.execute(new String[0]);
        }

    }

    private void onIdleFolderClick() {
        // The dialog gets the account id, to list its folders, and the current primary folder id.
        showFolderDialog(model.accountId, model.primaryFolderId, folderListener);
    }

    /**
     * checked is the state after the tap. Unchecking the only scanned folder is refused with an
     * alert, so at least one stays scanned: with {12:1, 13:0}, tapping 12 gives checked false and
     * a count of 1, so the alert shows. changed is set even when the tap is refused.
     */
    public void onFolderRowClick(View v) {
        model.changed = true;

        CheckBox chk = (CheckBox) v.findViewById(AppResources.Ids.chk);
        boolean checked = chk.isChecked();
        checked = !checked;

        Cursor cursor = folderAdapter.getCursor();

        // check if we go from checked to unchecked
        if (!checked && countSelectedFolders() == 1) {
            showAlert(AppResources.Strings.dialog_no_folder_select_title,
                    AppResources.Strings.dialog_no_folder_select_message);

        } else
        // (it's ok to deselect if it's not the last one!)
        {

            chk.setChecked(checked);
            // The tag is the cursor position stored by bindView, so the _id read next is this
            // row's.
            cursor.moveToPosition((Integer) v.getTag());

            String id = cursor.getString(cursor.getColumnIndex("_id"));

            int scanState = checked ? 1 : 0;

            try {
                model.folderScanStates.put(id, scanState);
                // Re-binds all rows so every checkbox reflects the map.
                folderAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes each map entry to the scanned column of its folder row; a value that is not an int is
     * skipped and an update touching no row is logged. It runs only after the account row was
     * saved.
     */
    private void saveFolderStates() {
        Iterator<String> keys = model.folderScanStates.keys();
        ContentResolver resolver = getActivity().getContentResolver();

        int val;
        String key;
        ContentValues values = new ContentValues();
        while (keys.hasNext()) {
            key = keys.next();
            try {
                val = model.folderScanStates.getInt(key);
            } catch (JSONException e1) {
                e1.printStackTrace();
                continue;
            }
            values.clear();
            values.put("_id", key);
            values.put("scanned", val);

            int count = resolver.update(MailProviderContract.folderUri, values,
                    "_id=?", new String[] { key });
            if (count <= 0) {
                Log.w(TAG, "update failed: " + values);
            }
        }
    }

    /**
     * Counts map entries equal to 1; entries that fail to read are logged and not counted.
     */
    private int countSelectedFolders() {
        Iterator<String> keys = model.folderScanStates.keys();
        int count = 0;
        String key;
        while (keys.hasNext()) {
            key = keys.next();
            try {
                if (model.folderScanStates.getInt(key) == 1) {
                    count++;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    @SuppressLint("CommitTransaction")
    private void showFolderDialog(int accountId, int idleFolderId, FolderDialog.FolderListener listener) {
        dismissDialogs();

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        currentDialog = FolderDialog.newInstance(listener);
        try {
            Bundle args = new Bundle();
            args.putInt("account_id", accountId);
            args.putInt("primary_folder_id", idleFolderId);
            currentDialog.setArguments(args);
            currentDialog.show(ft, "dialog_folder");

        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    // ------------ listeners ------------
    private class FolderPickerListener implements FolderDialog.FolderListener {

        @Override
        public void onFolderSelected(DialogFragment dialog, int folderId, String folderName) {
            // Compares folder names, not ids, so choosing the same name again changes nothing;
            // otherwise both id and name are updated and the preview is refreshed.
            if (!TextUtils.equals(folderName, model.primaryFolderName)) {
                model.changed = true;
                model.primaryFolderId = folderId;
                model.primaryFolderName = folderName;
                TextView text = (TextView) mergeAdapter.findViewById(AppResources.Ids.idle_folder).findViewById(
                        AppResources.Ids.txt_preview);
                text.setText(model.primaryFolderName);
            }
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onCancelled(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }
    }

    @SuppressLint("CommitTransaction")
    private void showCheckIntervalDialog(int serverType, CheckIntervalDialog.CheckIntervalListener listener) {
        dismissDialogs();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        currentDialog = CheckIntervalDialog.newInstance(listener);
        try {
            Bundle args = new Bundle();
            args.putInt("type", serverType);
            currentDialog.setArguments(args);
            currentDialog.show(ft, "check_interval_dialog_tag");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showTextDialog(String tag, String title, String text, String prompt, int inputType,
            TextInputListener listener) {
        dismissDialogs();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        currentDialog = TextInputDialog.newInstance(listener);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("text", text);
        args.putString("hint", prompt);
        args.putInt("type", inputType);

        currentDialog.setArguments(args);
        try {
            currentDialog.show(ft, tag);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showAppChooserDialog(AppChooserListener listener) {
        dismissDialogs();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        currentDialog = AppChooserDialog.newInstance(listener);
        try {
            currentDialog.show(ft, "client_dialog_tag");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * The common case: no hint and input type 0.
     */
    private void showTextDialog(String tag, String title, String text, TextInputListener listener) {
        showTextDialog(tag, title, text, null, 0, listener);
    }

    private void showAlert(int title, int message) {

        showAlertText(getActivity().getString(title), getActivity().getString(message));

    }

    /**
     * Closes other dialogs first and keeps the new alert in alertDialog so the next dismissDialogs
     * closes it too.
     */
    private void showAlertText(String title, String message) {
        dismissDialogs();
        final AlertDialog alertBox = new AlertDialog.Builder(getActivity()).create();
        alertBox.setTitle(title);
        alertBox.setMessage(message);

        alertBox.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new AccountEditNoopClickListener(this));

        alertBox.show();
        alertDialog = alertBox;
    }

    /**
     * Three buttons, each wired to a listener class built with this fragment; the neutral verify
     * button's listener also carries savingAccount.
     */
    private void showConnectionPrompt(boolean savingAccount) {
        dismissDialogs();
        final AlertDialog alertBox = new AlertDialog.Builder(getActivity()).create();
        alertBox.setTitle(AppResources.Strings.dialog_account_no_verified_title);
        alertBox.setMessage(getString(AppResources.Strings.dialog_account_no_verified_message));

        alertBox.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes), new AccountEditConfirmListener(this));

        alertBox.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no), new AccountEditDismissListener(this));
        alertBox.setButton(AlertDialog.BUTTON_NEUTRAL, getString(AppResources.Strings.verify), new AccountEditVerifyListener(this, savingAccount));

        alertBox.show();
        alertDialog = alertBox;
    }

    /**
     * Offers to save or to close without saving, each through a listener class built with this
     * fragment.
     */
    private void showSaveChangesDialog() {
        dismissDialogs();
        final AlertDialog alertBox = new AlertDialog.Builder(getActivity()).create();
        alertBox.setTitle(AppResources.Strings.save);
        alertBox.setMessage(getString(AppResources.Strings.save_changes));

        alertBox.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes), new AccountEditSaveListener(this));

        alertBox.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no), new AccountEditCloseListener(this));
        alertBox.show();
        alertDialog = alertBox;
    }

    /**
     * Each reference is cleared only when its dismiss returns normally; if dismiss throws, the
     * reference is kept and the error is logged.
     */
    private void dismissDialogs() {
        if (alertDialog != null) {
            try {
                alertDialog.dismiss();
                alertDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
                currentDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same pattern as the other text listeners: on a real change, store the text, set changed,
     * update the row preview, then close the dialog and clear currentDialog.
     */
    private class DescriptionListener implements TextInputListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                // just in case
            }
            currentDialog = null;
        }

        @Override
        public void onTextConfirmed(DialogFragment dialog, String text) {
            // TextUtils.equals treats two nulls as equal, so confirming unchanged text leaves
            // changed false.
            if (!TextUtils.equals(text, model.description)) {
                model.changed = true;
                model.description = text;
                TextView textView = (TextView) mergeAdapter.findViewById(AppResources.Ids.description).findViewById(
                        AppResources.Ids.txt_preview);
                textView.setText(model.description);
            }
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                // just in case
            }
            currentDialog = null;
        }
    }

    private class DomainListener implements TextInputListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                // just in case
            }
            currentDialog = null;
        }

        @Override
        public void onTextConfirmed(DialogFragment dialog, String text) {
            // Only reached for type 0, the one type with a domain row to update.
            if (!TextUtils.equals(text, model.domain)) {
                model.changed = true;
                model.domain = text;
                TextView textView = (TextView) mergeAdapter.findViewById(AppResources.Ids.domain).findViewById(
                        AppResources.Ids.txt_preview);
                textView.setText(model.domain);
            }
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                // just in case
            }
            currentDialog = null;
        }
    }

    private class EmailListener implements TextInputListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onTextConfirmed(DialogFragment dialog, String text) {
            // Updates whichever row carries the email_address id, in the account section for
            // server type 3 or the send section otherwise.
            if (!TextUtils.equals(text, model.emailAddress)) {
                model.changed = true;

                model.emailAddress = text;
                TextView textView = (TextView) mergeAdapter.findViewById(AppResources.Ids.email_address).findViewById(
                        AppResources.Ids.txt_preview);
                textView.setText(model.emailAddress);
            }
            dialog.dismiss();
            currentDialog = null;
        }
    }

    private class HostListener implements TextInputListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onTextConfirmed(DialogFragment dialog, String text) {
            // The host row exists whenever this dialog could be opened, since both depend on
            // getHostLabelId.
            if (!TextUtils.equals(text, model.host)) {
                model.changed = true;
                model.host = text;
                TextView hostText = (TextView) mergeAdapter.findViewById(AppResources.Ids.host).findViewById(
                        AppResources.Ids.txt_preview);
                hostText.setText(model.host);
            }
            dialog.dismiss();
            currentDialog = null;
        }
    }

    private class SmtpHostListener implements TextInputListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onTextConfirmed(DialogFragment dialog, String text) {
            if (!TextUtils.equals(text, model.smtpHost)) {
                model.changed = true;
                model.smtpHost = text;
                TextView smtpHostText = (TextView) mergeAdapter.findViewById(AppResources.Ids.smtp_host).findViewById(
                        AppResources.Ids.txt_preview);
                smtpHostText.setText(model.smtpHost);
            }
            dialog.dismiss();
            currentDialog = null;
        }
    }

    private class SmtpPortListener implements TextInputListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onTextConfirmed(DialogFragment dialog, String text) {
            if (!TextUtils.equals(text, model.smtpPort)) {
                model.changed = true;
                model.smtpPort = text;
                TextView smtpPort = (TextView) mergeAdapter.findViewById(AppResources.Ids.smtp_port).findViewById(
                        AppResources.Ids.txt_preview);
                smtpPort.setText(model.smtpPort);
            }
            dialog.dismiss();
            currentDialog = null;
        }
    }

    private class UserNameListener implements TextInputListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onTextConfirmed(DialogFragment dialog, String text) {
            // Unlike the password, the user name is shown in plain text in its preview.
            if (!TextUtils.equals(text, model.userName)) {
                model.changed = true;
                model.userName = text;
                TextView userNameText = (TextView) mergeAdapter.findViewById(AppResources.Ids.user_name).findViewById(
                        AppResources.Ids.txt_preview);
                userNameText.setText(model.userName);
            }
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                // just in case
                ex.printStackTrace();
            }
            currentDialog = null;
        }
    }

    /**
     * The preview shows the masked form of the new password, never the text itself.
     */
    private class PasswordListener implements TextInputListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onTextConfirmed(DialogFragment dialog, String text) {
            if (!TextUtils.equals(text, model.password)) {
                model.changed = true;
                model.password = text;
                TextView passwordText = (TextView) mergeAdapter.findViewById(AppResources.Ids.password).findViewById(
                        AppResources.Ids.txt_preview);
                passwordText.setText(maskPassword(model.password));
            }
            dialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * The new interval also feeds the keep-awake menu state, so refreshWakelockState runs as soon
     * as the interval changes.
     */
    private class CheckIntervalListener implements CheckIntervalDialog.CheckIntervalListener {

        @Override
        public void onOptionSelected(DialogFragment dialog, int intervalMs) {
            if (intervalMs != model.checkInterval) {
                model.changed = true;
                model.checkInterval = intervalMs;
                refreshWakelockState();
                String interval = MailProviderContract.AccountSettings.IntervalLabels.getIntervalLabel(getActivity(),
                        intervalMs);
                TextView intervalText = (TextView) mergeAdapter.findViewById(AppResources.Ids.check_interval)
                        .findViewById(AppResources.Ids.txt_preview);
                intervalText.setText(interval);
            }
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onDismissRequested(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

    }

    /**
     * The preview shows the app label through describeClient, not the raw package name.
     */
    private class ClientListener implements AppChooserListener {

        @Override
        public void onCancelled(DialogFragment dialog) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onAppSelected(DialogFragment dialog, String packageName) {
            if (!TextUtils.equals(packageName, model.clientPackageName)) {
                model.changed = true;
                model.clientPackageName = packageName;
                TextView clientText = (TextView) mergeAdapter.findViewById(AppResources.Ids.client_package_name)
                        .findViewById(AppResources.Ids.txt_preview);
                clientText.setText(describeClient(model.clientPackageName));
            }
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * The preview shows the entered URL; an empty one shows as empty here until the row is rebuilt
     * with the auto_discover label.
     */
    private class ServiceUrlListener implements TextInputListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onTextConfirmed(DialogFragment dialog, String text) {
            if (!TextUtils.equals(text, model.serviceUrl)) {
                model.changed = true;
                model.serviceUrl = text;
                TextView serverText = (TextView) mergeAdapter.findViewById(AppResources.Ids.service_url).findViewById(
                        AppResources.Ids.txt_preview);
                serverText.setText(model.serviceUrl);
            }
            dialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * onPreExecute shows a progress dialog on the UI thread, connect runs on a background thread,
     * and showResult runs back on the UI thread with the outcome held in fields.
     */
    private class ConnectionCheckTask extends AsyncTask {
        private String errorMessage;
        private boolean connected;
        private MailHelper mailHelper;
        private Folder[] folders;
        private boolean saveOnSuccess;

        ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(Object... params) {
            // execute is called with new String[0], which arrives here as the varargs array and is
            // cast back to String[].
            return connect((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Void) result);
        }

        public ConnectionCheckTask(boolean savingAccount) {
            saveOnSuccess = savingAccount;
        }

        @Override
        protected void onPreExecute() {
            dismissDialogs();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(AppResources.Strings.connecting_title);
            progressDialog.setMessage(getActivity().getString(AppResources.Strings.connecting_messsage));
            progressDialog.show();

        }

        protected Void connect(String... params) {
            // Builds the helper from host and credentials with empty domain and service URL, then
            // opens it with the server type and the TLS and certificate flags.
            mailHelper = new MailHelper(model.host, model.userName, model.password, "", "");

            try {
                mailHelper.open(model.serverType, model.useTls == 1, model.acceptAllCerts == 1);

                connected = true;

                // The folder list is fetched and synced only when push is enabled, and this sync
                // runs on the background thread.
                if (MailProviderContract.AccountSettings.ProviderTable
                        .isPushEnabled(model.type, model.serverType)) {
                    folders = mailHelper.getFolderList();
                    syncFolderList();

                }

            } catch (Exception e) {
                // The cause's message is preferred; if the cause exists but has no message,
                // errorMessage stays null and the generic failure text is shown.
                Throwable cause = e.getCause();
                if (cause != null) {
                    String message = cause.getMessage();
                    if (message != null) {
                        errorMessage = message;
                    }
                } else {
                    errorMessage = e.getMessage();
                }
                e.printStackTrace();
                connected = false;
            }
            // Closes the helper after either outcome, then clears connectionTask from the
            // background thread.
            mailHelper.close(false);
            connectionTask = null;

            return null;
        }

        /**
         * Success sets connectionVerified, which makes isNotYetVerified false, so the saveAccount
         * call that follows goes on to write the row. Failure shows errorMessage when present, the
         * generic text otherwise; any exception here is only logged.
         */
        protected void showResult(Void result) {
            try {
                // stop progress indicator
                progressDialog.dismiss();

                // show results

                if (connected) {
                    showAlert(AppResources.Strings.check_connection_success_title,
                            AppResources.Strings.check_connection_success_message);
                    connectionVerified = true;

                    if (saveOnSuccess) {
                        saveAccount();
                    }
                } else {
                    if (TextUtils.isEmpty(errorMessage)) {
                        showAlert(AppResources.Strings.check_connection_fail_title,
                                AppResources.Strings.check_connection_fail_message);
                    } else {
                        showAlertText(getActivity().getString(AppResources.Strings.check_connection_fail_title),
                                errorMessage);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * performs the actual folder sync with the DB
         */
        private void syncFolderList() {
            ContentResolver resolver = getActivity().getContentResolver();
            Cursor cursor = null;
            try {
                cursor = resolver.query(MailProviderContract.folderUri, null,
                        "account_id=?",
                        new String[] { Integer.toString(model.accountId) },
                        "name ASC");

                syncFolders(folders, cursor);
                removeStaleFolders(cursor, folders);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Checks an EWS account: autodiscovers the service URL when none is set, then verifies the
     * URL, remembering enough to explain a failure.
     */
    private class EwsConnectionCheckTask extends AsyncTask {

        ProgressDialog progressDialog;
        private boolean connected;
        private boolean unreachable;
        private boolean autodiscovered;
        private String defaultUrl;
        private boolean saveOnSuccess;

        @Override
        protected Object doInBackground(Object... params) {
            return connect((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Void) result);
        }

        EwsConnectionCheckTask(boolean savingAccount) {
            saveOnSuccess = savingAccount;
        }

        @Override
        protected void onPreExecute() {
            dismissDialogs();

            // Closes a progress dialog left from an earlier run of this instance before showing a
            // new one.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    // ignored
                }
            }
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(AppResources.Strings.ews_connecting_title);
            progressDialog.setMessage(getActivity().getString(AppResources.Strings.ews_connecting_messsage));
            progressDialog.show();
        }

        /**
         * With an empty service URL autodiscovery runs first; a found URL is stored in the Model
         * and marked changed. Verification runs only when a URL is then set.
         */
        protected Void connect(String... params) {

            if (TextUtils.isEmpty(model.serviceUrl)) {
                autodiscovered = true;
                String url = EwsDriver.autodiscover(model.emailAddress, model.domain, model.userName, model.password,
                        model.acceptAllCerts == 1);
                // Autodiscovery failed: the default URL is kept for the error text and serviceUrl
                // stays empty, so verification is skipped and connected stays false.
                if (TextUtils.isEmpty(url)) {
                    Log.d(TAG, "Autodiscover failed.  Using default EWS URL.");
                    EwsDriver.setEmail(model.emailAddress);
                    defaultUrl = EwsDriver.getDefaultUrl();
                    EwsDriver.clearCache();
                } else {
                    model.serviceUrl = url;

                    // update the model field (preference not written yet)
                    model.changed = true;
                }
            }

            // verify
            if (!TextUtils.isEmpty(model.serviceUrl)) {
                // This time the helper gets the domain and service URL, and it is opened with
                // server type 3 and both TLS flags false.
                MailHelper mailHelper = new MailHelper(model.host, model.userName, model.password, model.domain,
                        model.serviceUrl);

                try {
                    mailHelper.open(3, false, false);
                    if (mailHelper.getEwsDriver().verify()) {
                        connected = true;
                    } else {
                        // A false verify marks the URL unreachable and keeps the default URL for
                        // the message; an exception leaves both connected and unreachable false.
                        unreachable = true;
                        defaultUrl = EwsDriver.getDefaultUrl();
                        EwsDriver.clearCache();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        mailHelper.close(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        /**
         * On success the service URL preview is refreshed, since autodiscovery may have set it. On
         * failure the message is the discovery-ok text when a discovered URL was unreachable, else
         * the generic text, with the default URL appended after a blank line when one is known.
         */
        protected void showResult(Void result) {
            try {
                // stop progress indicator
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (connected) {
                    showAlert(AppResources.Strings.check_connection_success_title,
                            AppResources.Strings.check_connection_success_message);
                    connectionVerified = true;

                    if (!TextUtils.isEmpty(model.serviceUrl)) {
                        TextView serverText = (TextView) mergeAdapter.findViewById(AppResources.Ids.service_url)
                                .findViewById(AppResources.Ids.txt_preview);
                        serverText.setText(model.serviceUrl);
                    }

                    if (saveOnSuccess) {
                        saveAccount();
                    }

                } else {
                    String details = "";
                    if (!TextUtils.isEmpty(defaultUrl)) {
                        details = String.format(getString(AppResources.Strings.ews_server_error), defaultUrl);
                    }
                    if (unreachable && autodiscovered) {
                        String msg = getString(AppResources.Strings.check_connection_discovery_ok_fail_message);
                        if (!TextUtils.isEmpty(details)) {
                            msg += "\n\n" + details;
                        }
                        showAlertText(getString(AppResources.Strings.check_connection_fail_title), msg);
                    } else {
                        String msg = getString(AppResources.Strings.check_connection_fail_message);
                        if (!TextUtils.isEmpty(details)) {
                            msg += "\n\n" + details;
                        }
                        showAlertText(getString(AppResources.Strings.check_connection_fail_title), msg);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared on the UI thread, after the result has been shown.
            connectionTask = null;
        }
    }

    /**
     * Sends a test message through the SMTP settings; success also counts as a verified
     * connection.
     */
    private class SmtpConnectionCheckTask extends AsyncTask {

        ProgressDialog progressDialog;
        private boolean success;
        private String errorDetail;

        @Override
        protected Object doInBackground(Object... params) {
            return connect((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Void) result);
        }

        public SmtpConnectionCheckTask() {
        }

        @Override
        protected void onPreExecute() {
            dismissDialogs();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(AppResources.Strings.connecting_title);
            progressDialog.setMessage(getActivity().getString(AppResources.Strings.connecting_messsage));
            progressDialog.show();

        }

        /**
         * Sends the verification subject and message from the account's email address to itself;
         * the message of any exception becomes errorDetail for the alert.
         */
        protected Void connect(String... params) {
            success = false;

            try {
                MailUtils.sendEmail(model.smtpHost, model.smtpPort, model.useTls == 1, model.userName, model.password,
                        model.emailAddress, model.emailAddress,
                        getString(AppResources.Strings.verification_subject),
                        getString(AppResources.Strings.verification_message));

                success = true;

            } catch (AddressException e) {
                errorDetail = e.getMessage();
                e.printStackTrace();
            } catch (MessagingException e) {
                errorDetail = e.getMessage();
                e.printStackTrace();
            } catch (Exception e) {
                errorDetail = e.getMessage();
                e.printStackTrace();
            }
            connectionTask = null;

            return null;
        }

        /**
         * Success sets connectionVerified, so a later save skips the prompt; failure appends
         * errorDetail after a blank line when one is set.
         */
        protected void showResult(Void result) {
            try {
                // stop progress indicator
                progressDialog.dismiss();

                // show results

                if (success) {
                    showAlert(AppResources.Strings.check_smtp_connection_success_title,
                            AppResources.Strings.check_smtp_connection_success_message);
                    connectionVerified = true;
                } else {
                    String msg = getString(AppResources.Strings.check_smtp_connection_fail_message);
                    if (!TextUtils.isEmpty(errorDetail)) {
                        msg += "\n\n" + errorDetail;
                    }

                    showAlertText(getActivity().getString(AppResources.Strings.check_connection_fail_title), msg);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the defaulted Model, without _id, retrying once after 100 ms. It then inserts a
     * folder row named primaryFolderName with scanned 1 and takes its id as primaryFolderId. The
     * return value reports only the account insert; a failed folder insert is just logged.
     */
    private boolean insertNewAccount() {
        ContentValues settings = buildAccountValues();

        // remove id so the provider assigns a new one
        if (settings.containsKey("_id")) {
            settings.remove("_id");
        }
        ContentResolver resolver = getActivity().getContentResolver();
        Uri uri = resolver.insert(MailProviderContract.accountUri, settings);

        if (uri == null) {
            Log.e(TAG, "insert failed for new account");
            try {
                Thread.sleep(100);
                // let's try one more time
                Log.e(TAG, "trying again");
                uri = resolver.insert(MailProviderContract.accountUri, settings);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (uri != null) {
            Log.i(TAG, "" + uri);
            List<String> segs = uri.getPathSegments();
            // The id is the second path segment, as in insertAccountRow.
            model.accountId = Integer.parseInt(segs.get(1));

            settings.clear();

            // insert folder record
            settings.put("account_id", model.accountId);
            settings.put("name", model.primaryFolderName);
            settings.put("scanned", 1); // primary folder is scanned

            Uri folderUri = resolver.insert(MailProviderContract.folderUri, settings);
            if (folderUri == null) {
                Log.e(TAG, "insert failed: " + settings.toString());
            } else {
                segs = folderUri.getPathSegments();
                model.primaryFolderId = Integer.parseInt(segs.get(1));

            }
        } else {
            Logger.error(TAG, "critical error uri null");
        }

        return uri != null;

    }

    /**
     * Removes only the account row for model.accountId; a count other than one is logged.
     */
    private void deleteAccount() {
        ContentResolver resolver = getActivity().getContentResolver();
        int count = resolver.delete(MailProviderContract.accountUri, "_id=?",
                new String[] { Integer.toString(model.accountId) });

        if (count != 1) {
            Log.e(TAG, "delete error" + model.accountId);
        }
    }

    /**
     * Returns with the cursor on the first matching row, which setCursor relies on to read the
     * folder's name; with no match the cursor ends past the last row.
     */
    private boolean containsId(Cursor cursor, int idleFolder) {
        cursor.moveToPosition(-1);
        int columnIndex = cursor.getColumnIndex("_id");
        while (cursor.moveToNext()) {
            if (cursor.getInt(columnIndex) == idleFolder) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives one asterisk per character, so "abc" becomes "***"; null or empty gives "".
     */
    private String maskPassword(String password) {
        if (!TextUtils.isEmpty(password)) {
            int k = 0;
            StringBuilder out = new StringBuilder();
            while (k < password.length()) {
                out.append("*");
                k++;
            }
            return out.toString();
        } else {
            return "";
        }
    }

    private void clearAccountStateLegacy() {
        // Clears stored state for this account through the general cleaner, keyed by the account
        // id as a string.
        String accountId = Integer.toString(model.accountId);
        MailProviderContract.AccountStateCleaner.clearAccountState(getActivity(), accountId);
    }

    private void clearEwsAccountState() {
        MailProviderContract.EwsStateCleaner.clearEwsState(getActivity(), Integer.toString(model.accountId));
    }

    /**
     * A user name containing "@" is used as it is; otherwise types 1 to 6 each append their own
     * fixed domain to the user name. Any other type, or an empty user name, gives "", so "user"
     * with type 7 stays without an address.
     */
    private String deriveEmailAddress() {
        String result = "";
        String userName = model.userName;
        // We'll derive the email address if we can
        if (!TextUtils.isEmpty(userName) && userName.contains("@")) {
            result = userName;
        }

        if (TextUtils.isEmpty(result)) {
            if (!TextUtils.isEmpty(userName)) {
                if (model.type == 1) {
                    result = userName + "@" + "gmail.com";
                } else if (model.type == 2) {
                    result = userName + "@" + "aol.com";
                } else if (model.type == 3) {
                    result = userName + "@" + "aim.com";
                } else if (model.type == 5) {
                    result = userName + "@" + "hotmail.com";
                } else if (model.type == 6) {
                    result = userName + "@" + "icloud.com";
                } else if (model.type == 4) {
                    result = userName + "@" + "yahoo.com";
                }
            }
        }
        return result;
    }
}
