/*
 * Screen for exporting and importing app data. Two checkbox rows in a MergeAdapter set bit 2
 * (account data) and bit 4 (alert data) in transferWhat, which is saved across recreation. The
 * export button runs ExportTask with those bits and then offers export.ent on external storage
 * through a share chooser. ImportTask runs on a path from the "import_file" argument at first
 * creation, or on a ".ent" file returned for request code 21, and reports the outcome in an alert.
 * transferTask holds the running task: a new import cancels the previous task, and onDestroy
 * cancels whatever task is still running.
 */
package com.pelnozo.floatmaillib.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.commonsware.cwac.merge.MergeAdapter;
import com.ewhiz.activity.ActivityHelper;
import com.pelnozo.floatmaillib.DataTransfer;
import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.MailUtils.RowViews;

import java.io.File;
import java.util.Locale;

public class TransferFragment extends SherlockListFragment {
    private static final String LOG_TAG = TransferFragment.class.getName();

    private View rootView;
    private ActionBar actionBar;

    /**
     * Bit set of data kinds to transfer: 2 is account data and 4 is alert data, so 6 means both
     * and 0 means nothing is chosen.
     */
    int transferWhat;

    /**
     * Running export or import task; each task resets it to null when it finishes, and a new
     * import cancels it first.
     */
    AsyncTask transferTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        setHasOptionsMenu(true);
        // Runs after restoreState so the checkboxes are built from the restored bits.
        setupOptions();

        // The import file is imported once; a recreated fragment keeps its arguments.
        Bundle args = getArguments();
        if (args != null && savedInstanceState == null) {
            if (args.containsKey("import_file")) {
                String path = args.getString("import_file");

                if (!TextUtils.isEmpty(path)) {
                    // Only one transfer runs at a time, so any unfinished task is cancelled before
                    // the import starts.
                    if (transferTask != null && !transferTask.isCancelled()) {
                        transferTask.cancel(true);
                    }

                    transferTask = new ImportTask(path).execute();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView()");
        rootView = inflater.inflate(
                AppResources.Layouts.fragment_transfer, null);

        rootView.findViewById(AppResources.Ids.btn_export).
                setOnClickListener(new ExportClickListener(this));

        rootView.findViewById(AppResources.Ids.btn_import).
                setOnClickListener(new ImportClickListener(this));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.setSubtitle(AppResources.Strings.data_transfer);

        getListView().addHeaderView(RowViews.createSpaceRow(getActivity()), null, false);

        setListAdapter(optionsAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The bits are written before the superclass saves, so they are stored in the same bundle
        // that onCreate receives back.
        saveState(outState);
        super.onSaveInstanceState(outState);
    }

    private void saveState(Bundle outState) {
        outState.putInt("mTransferWhat", transferWhat);
    }

    private void restoreState(Bundle savedInstance) {
        this.transferWhat = savedInstance.getInt("mTransferWhat", 0);
    }

    @Override
    public void onDestroy() {
        if (transferTask != null && !transferTask.isCancelled()) {
            transferTask.cancel(true);
        }

        // This path must match the one onExportDone attaches to the share intent.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "export.ent");
        if (file.exists()) {
            file.deleteOnExit();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 21: file chooser request
        if (requestCode == 21 && data != null) {
            // Only a non-null URI whose path ends in ".ent" reaches ImportTask; every other result
            // shows the generic problem toast.
            Uri imported = data.getData();

            if (imported != null) {
                String path = imported.getPath();

                // The extension is matched case-insensitively. For example,
                // "/sdcard/export.ENT" is accepted and "/sdcard/data.txt" is rejected.
                if (!TextUtils.isEmpty(path) &&
                        path.toLowerCase(Locale.getDefault()).endsWith(".ent")) {

                    if (transferTask != null && !transferTask.isCancelled()) {
                        transferTask.cancel(true);
                    }

                    transferTask = new ImportTask(path).execute();

                } else {
                    ActivityHelper.toastGenericProblem(getActivity());
                }

            } else {
                ActivityHelper.toastGenericProblem(getActivity());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;

        // Only the home button is handled here; other items return false.
        switch (item.getItemId()) {
        case android.R.id.home:
            closeActivity();
            break;

        default:
            rv = false;
        }
        return rv;
    }

    private void closeActivity() {
        getActivity().finish();
    }

    /**
     * Filled by setupOptions during onCreate and attached to the list in onActivityCreated.
     */
    private MergeAdapter optionsAdapter = new MergeAdapter();

    // Flags in transferWhat: 2 = account data, 4 = alert data
    private void setupOptions() {
        optionsAdapter.addView(RowViews.createHeaderRowText(getActivity(),
                                getString(AppResources.Strings.data_transfer_options)));

        View accountRow = RowViews.createCheckboxRowDefault(getActivity(),
                AppResources.Strings.account_data);

        accountRow.setId(AppResources.Ids.account_data);
        accountRow.setBackgroundResource(AppResources.Drawables.selector_list_top);
        // Passing true marks the row enabled, so taps on it reach onListItemClick; the header row
        // above it is not enabled.
        optionsAdapter.addView(accountRow, true);
        CheckBox box = (CheckBox)accountRow.findViewById(AppResources.Ids.chk);
        // For example, a restored transferWhat of 6 gives 6 & 2 == 2, so the account box starts
        // checked, and 6 & 4 == 4 checks the alert box too.
        box.setChecked((transferWhat & 2) == 2);

        View alertRow =  RowViews.createCheckboxRowDefault(getActivity(),
                AppResources.Strings.alert_data);

        alertRow.setId(AppResources.Ids.alert_data);
        alertRow.setBackgroundResource(AppResources.Drawables.selector_list_bottom);
        optionsAdapter.addView(alertRow, true);
        box = (CheckBox)alertRow.findViewById(AppResources.Ids.chk);
        box.setChecked((transferWhat & 4) == 4);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Rows are told apart by the ids set in setupOptions; any other row, such as the spacer
        // header, is ignored.
        int rowId = v.getId();

        if (rowId == AppResources.Ids.account_data) {
            toggleAccountData(v);

        } else if (rowId == AppResources.Ids.alert_data) {
            toggleAlertData(v);
        }

        super.onListItemClick(l, v, position, rowId);
    }

    private void toggleAccountData(View accountRow) {
        CheckBox chk = (CheckBox)accountRow.findViewById(AppResources.Ids.chk);
        // The box is flipped by hand, and its new state then drives the bit.
        boolean checked = chk.isChecked() ? false : true;
        chk.setChecked(checked);

        if (checked) {
            // For example, from 4, OR with 2 gives 6; clearing from 6 with AND ~2 gives 4 and
            // leaves the alert bit untouched.
            transferWhat = transferWhat | 2;
        } else {
            transferWhat = transferWhat & ~2;
        }
    }

    private void toggleAlertData(View alertRow) {
        CheckBox chk = (CheckBox)alertRow.findViewById(AppResources.Ids.chk);
        boolean checked = chk.isChecked() ? false : true;
        chk.setChecked(checked);

        if (checked) {
            // For example, from 2, OR with 4 gives 6; unchecking then applies AND ~4 and returns
            // to 2.
            transferWhat = transferWhat | 4;
        } else {
            transferWhat = transferWhat & ~4;
        }
    }

    /**
     * Shows a blocking progress dialog, writes the chosen data in the background, then opens a
     * share chooser for the exported file.
     */
    class ExportTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;

        private Context context;

        ExportTask(Context context, int what) {
            this.context = context;
            // This writes the outer transferWhat field; ExportClickListener passes that same
            // field, so the value does not change.
            transferWhat = what;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled by the user and stays up until onExportDone dismisses
            // it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(AppResources.Strings.transfer_data_title);
            progressDialog.setMessage(getActivity().getString(
                    AppResources.Strings.transfer_data_message));

            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            onExportDone(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return exportInBackground(params);
        }

        protected Void exportInBackground(Void... params) {
            // cancel(true) interrupts this sleep, and a cancelled export writes nothing.
            try { Thread.sleep(2500); } catch (Exception ex) { return null; }
            // transferWhat is read only after the sleep, so boxes toggled during those 2.5 seconds
            // change what is exported.
            DataTransfer.exportData(context, transferWhat);

            return null;
        }

        protected void onExportDone(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            // The file is taken from the external storage root under the name "export.ent", the
            // same path onDestroy builds.
            i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(
                    Environment.getExternalStorageDirectory().getPath() + "/" + "export.ent") ));
            i.putExtra(Intent.EXTRA_SUBJECT, getString(AppResources.Strings.enotify_transfer_file));
            i.putExtra(Intent.EXTRA_TEXT, getString(AppResources.Strings.enotify_transfer_file));
            startActivity(Intent.createChooser(i, getString(AppResources.Strings.send_transfer_file)));

            // Clearing the field marks that no transfer is running.
            transferTask = null;
        }
    }

    /**
     * Imports the file at filePath in the background behind a blocking progress dialog, then shows
     * a success or failure alert.
     */
    class ImportTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private boolean success;
        private String filePath;
        // Taken while attached: the background import runs on after the fragment is detached.
        private final Context context = getActivity().getApplicationContext();

        ImportTask(String filePath) {
            this.filePath = filePath;
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                try { progressDialog.dismiss(); } catch (Exception ex) { }
            }
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(AppResources.Strings.import_data_title);
            progressDialog.setMessage(getActivity().getString(
                    AppResources.Strings.import_data_message));

            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return importInBackground(params);
        }

        protected Void importInBackground(Void... params) {
            // An interrupt from cancel(true) is swallowed here, so importData still runs for a
            // cancelled task.
            try { Thread.sleep(1000); } catch (Exception ex) {}
            // success stays false unless importData returns true, so onImportDone shows the
            // failure alert in that case.
            success = DataTransfer.importData(context, filePath);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onImportDone(result);
        }

        protected void onImportDone(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            if (success) {
                showAlert(getString(AppResources.Strings.import_success_title),
                        getString(AppResources.Strings.import_success_message));
            } else {
                showAlert(getString(AppResources.Strings.import_fail_title),
                        getString(AppResources.Strings.import_fail_message));
            }
            transferTask = null;
        }
    }

    /**
     * Builds a one-button alert whose positive button, labelled with the platform "yes" string,
     * only closes the dialog.
     */
    private void showAlert(String title, String message) {
        AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
        alert.setTitle(title);
        alert.setMessage(message);

        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes),
                new DismissClickListener(this));

        alert.show();
    }
}
