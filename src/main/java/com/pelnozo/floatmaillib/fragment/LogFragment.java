/*
 * Shows the app log as a list and lets the user email it, freeze live updates or switch verbose
 * logging. onActivityCreated attaches the adapter and starts LoadLogTask, which reads the log off
 * the UI thread and hands logListener to Logger while unlocked. Each line Logger reports to
 * logListener is posted to the UI thread as a LogLineRunnable and inserted at the top of the
 * adapter. Locking sets a null listener, and unlocking restores logListener and reloads the whole
 * log. The locked flag survives recreation through the saved bundle, and onDestroy cancels a
 * pending load and clears the listener.
 */
package com.pelnozo.floatmaillib.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ewhiz.device.DeviceHelper;
import com.pelnozo.floatmaillib.log.Logger;
import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.MailUtils.RowViews;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class LogFragment extends SherlockListFragment {
    private static final String LOG_TAG = LogFragment.class.getName();

    /**
     * When true, onCreate starts PeriodicLogHandler, which writes a test line after 8 seconds and
     * then every 4 seconds.
     */
    private boolean autoRefresh = false;

    private PeriodicLogHandler refreshHandler = new PeriodicLogHandler();

    /**
     * True while live updates are frozen: Logger gets a null listener, so new lines stop appearing
     * until unlock reloads the log. Saved under "mLocked".
     */
    private boolean locked = false;

    private View rootView;
    private ActionBar actionBar;

    /**
     * Last LoadLogTask started; onDestroy cancels it if it is still live, so its onPostExecute
     * does not fill the adapter after the fragment is destroyed.
     */
    private AsyncTask loadTask;

    /**
     * Package-visible so LogLineRunnable can insert into it; it is created in onCreate, before
     * onActivityCreated attaches it to the list.
     */
    LogAdapter adapter;

    LogListener logListener = new LogListener();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        if (icicle != null) {
            restoreState(icicle);
        }

        // Resource id 0 is harmless because LogAdapter.getView inflates row_log_text itself and
        // never uses the ArrayAdapter default view.
        this.adapter = new LogAdapter(getActivity(), 0, new Vector<String>());

        if (autoRefresh) {
            // Start test refresh
            refreshHandler.sendEmptyMessageDelayed(0, 8000);
        }

        setHasOptionsMenu(true);

        Logger.info(LOG_TAG, "create logger view: Verbose on");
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
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    private void saveState(Bundle outState) {
        outState.putBoolean("mLocked", locked);
    }

    private void restoreState(Bundle savedInstance) {
        this.locked = savedInstance.getBoolean("mLocked", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A task that has already finished or been cancelled is left alone.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        // Passing null detaches the listener; otherwise onLogLine would keep calling getActivity()
        // on a fragment that is gone.
        Logger.setLogListener(getActivity(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView()");
        rootView = inflater.inflate(AppResources.Layouts.list, null);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.setSubtitle(AppResources.Strings.view_log);

        // The spacer header is added before setListAdapter and is not selectable, so list
        // positions are shifted by one relative to the adapter.
        getListView().addHeaderView(RowViews.createSpaceRow(getActivity()), null, false);

        setListAdapter(adapter);

        // Manually request log reading.
        loadTask = new LoadLogTask().execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(AppResources.Menus.activity_log, menu);

        // After recreation with a restored lock, the menu must show the unlock label, because
        // toggleLock decides the new state from that title.
        if (locked) {
            MenuItem lockItem = menu.findItem(AppResources.Ids.menu_lock);
            lockItem.setTitle(AppResources.Strings.menu_unlock);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        int verboseSetting = Logger.getVerboseLevel(getActivity());

        MenuItem mi = menu.findItem(AppResources.Ids.menu_verbose);
        // The checkmark mirrors the persisted verbose level each time the menu is shown, not just
        // the last tap.
        if (verboseSetting == Logger.VERBOSE_ON) {
            mi.setChecked(true);
        } else {
            mi.setChecked(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;
        int menuId = item.getItemId();

        if (menuId == android.R.id.home) {
            closeActivity();
        } else if (menuId == AppResources.Ids.menu_email) {
            sendEmail();

        } else if (menuId == AppResources.Ids.menu_lock) {
            toggleLock(item);

        } else if (menuId == AppResources.Ids.menu_verbose) {
            toggleVerbose(item);

        } else {
            // Returning false lets the hosting activity handle menu items this fragment does not
            // own.
            rv = false;
        }

        return rv;
    }

    private void closeActivity() {
        getActivity().finish();
    }

    private void sendEmail() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
        i.putExtra(Intent.EXTRA_SUBJECT, getString(AppResources.Strings.log_email_subject));

        // The body holds only device and app details; the log itself is attached as a file below.
        String body = buildEmailBody();
        i.putExtra(Intent.EXTRA_TEXT, body);
        i.setType("text/plain");

        String logPath = Logger.getLogFilePath();
        // The log file is attached only when Logger reports a path and the file exists; in every
        // other case the email is still sent without it.
        if (TextUtils.isEmpty(logPath)) {
            Log.i(LOG_TAG, "log file name not available");
        } else {
            File logFile = new File(logPath);
            if (logFile.exists()) {
                Uri uri = Uri.parse("file://" + logPath);
                i.putExtra(Intent.EXTRA_STREAM, uri);

            } else {
                Logger.warn(LOG_TAG, "Warning log file does not exist");
            }
        }

        startActivity(Intent.createChooser(i, "Send Email"));
    }

    private void toggleLock(MenuItem item) {
        // The title text is the state: while unlocked the item reads menu_lock, so a tap on it
        // locks, and a tap on menu_unlock unlocks.
        if (item.getTitle().equals(getString(AppResources.Strings.menu_lock))) {
            this.locked = true;
            item.setTitle(AppResources.Strings.menu_unlock);
            Logger.setLogListener(getActivity(), null);
        } else {
            this.locked = false;
            item.setTitle(AppResources.Strings.menu_lock);
            Logger.setLogListener(getActivity(), logListener);
            // Lines logged while locked were never added, so unlocking reloads the full log rather
            // than resuming from the old list.
            loadTask = new LoadLogTask().execute();
        }
    }

    private void toggleVerbose(MenuItem item) {
        // The checkmark is flipped first, and the new checked state then picks the level to store.
        item.setChecked(!item.isChecked());

        if (item.isChecked()) {
            Logger.setVerboseLevel(getActivity(), Logger.VERBOSE_ON);
            Logger.info(LOG_TAG, "Verbose on");
        } else {
            Logger.setVerboseLevel(getActivity(), Logger.VERBOSE_OFF);
            Logger.warn(LOG_TAG, "Verbose off");
        }
    }

    @SuppressLint("StringFormatMatches")
    private String buildEmailBody() {
        StringBuilder sb = new StringBuilder();
        String uuid = DeviceHelper.getOrSetUid(getActivity().getApplicationContext());
        sb.append(String.format(getString(AppResources.Strings.device_uuid), uuid));

        String appInfo = "";
        // If the package lookup fails, appInfo stays empty and the body simply omits the version
        // paragraph.
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);
            String version = packageInfo.versionName;

            appInfo = "\n\n" + String.format(getString(AppResources.Strings.version),
                    getString(AppResources.Strings.app_name), version);

        } catch (Exception ex) {
            Log.v(LOG_TAG, ex.getMessage());
        }

        String deviceInfo = "\n\nDevice: " + Build.DEVICE + ", Model: " + Build.MODEL + ", SDK: "
                + Build.VERSION.SDK_INT + "\n\n";
        sb.append(appInfo).append(deviceInfo);

        String logTitle = getString(AppResources.Strings.log);
        // The body ends with the log heading, so the attached log reads as the section that
        // follows it.
        sb.append(logTitle + ":\n\n");

        return sb.toString();
    }

    /**
     * Receives each new log line from Logger and posts it to the UI thread, since the adapter may
     * only be changed there.
     */
    class LogListener implements Logger.Listener {
        final LogFragment fragment = LogFragment.this;

        private LogListener() {
        }

        @Override
        public void onLogLine(String line) {
            getActivity().runOnUiThread(new LogLineRunnable(this, line));
        }
    }

    class LoadLogTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled on the background thread and read in onPostExecute on the UI thread, after
         * doInBackground has finished.
         */
        private List<String> loadedLines;
        // Taken while attached: the screen may be left while the log is read.
        private final Context context = getActivity().getApplicationContext();

        @Override
        protected void onPostExecute(Void result) {
            showLines(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadLines(params);
        }

        /**
         * Gives Logger.readLog the live listener only while unlocked; when locked it passes null
         * so no line updates arrive.
         */
        protected Void loadLines(Void... params) {
            if (!locked) {
                loadedLines = Logger.readLog(context, logListener);

            } else {
                loadedLines = Logger.readLog(context, null);
            }

            return null;
        }

        protected void showLines(Void result) {
            // Clearing first makes a reload replace the list instead of appending a second copy of
            // the log.
            adapter.clear();

            for (String line : loadedLines) {
                adapter.add(line);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Reuses recycled rows when available and caps each entry at five text lines.
     */
    class LogAdapter extends ArrayAdapter<String> {
        public LogAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(AppResources.Layouts.row_log_text, parent, false);
            }

            TextView txt = (TextView) row.findViewById(AppResources.Ids.txt_text);
            String line = getItem(position);

            txt.setMaxLines(5);
            txt.setText(line);

            // The row background is chosen from the row's position within the total count, so it
            // must be reapplied on every bind of a recycled row.
            RowViews.applyListBackground(getCount(), position, row);

            return row;
        }
    }

    /**
     * Test helper that logs a sample line and then reschedules itself 4 seconds later, so once
     * started it repeats indefinitely; being static, it holds no reference to the fragment.
     */
    private static class PeriodicLogHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Logger.info("LogActivity",
                            "this is some pretty long text that I'm logging.\r\nLet's see what happens");

            sendEmptyMessageDelayed(0, 4000);
        }
    }
}
