/*
 * Shows a dialog listing the e-mail or SMS apps that MailUtils returns, and reports the one the
 * user picks. onCreate reads the type argument. onCreateView inflates the layout with the progress
 * view showing and the list hidden, and onActivityCreated starts LoadAppsTask. The task fetches
 * the apps off the UI thread, then builds ChooserAdapter, swaps the progress view for the list and
 * clears loadTask. Row taps go through AppSelectedClickListener and Cancel through
 * AppChooserCancelClickListener, both to the listener field; onDestroy cancels a task that is
 * still running.
 */
package com.pelnozo.floatmaillib.dialog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.MailUtils;
import com.pelnozo.floatmaillib.ui.AdDialogFragment;

import java.util.List;

public class AppChooserDialog extends AdDialogFragment {

    /**
     * Renders each ResolveInfo as an icon-and-label row, reusing the recycled view when the list
     * passes one in.
     */
    public class ChooserAdapter extends ArrayAdapter {

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            View row = view;
            if(row == null)
                row = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(AppResources.Layouts.row_icon_text, null);
            ResolveInfo resolveinfo = (ResolveInfo) getItem(position);
            PackageManager packagemanager = row.getContext().getPackageManager();
            Context context = row.getContext();
            Drawable drawable;
            // If loadIcon throws or returns null, the launcher icon is tried next; if that also
            // throws, the image is set to null.
            try {
                drawable = resolveinfo.activityInfo.loadIcon(packagemanager);
            } catch(Exception exception) {
                exception.printStackTrace();
                drawable = null;
            }
            if(drawable == null)
                try {
                    drawable = getActivity().getResources().getDrawable(AppResources.Drawables.ic_launcher);
                } catch(Exception exception1) {
                    exception1.printStackTrace();
                }
            ImageView imageview = (ImageView) row.findViewById(AppResources.Ids.img_icon);
            imageview.setImageDrawable(drawable);
            TextView textview = (TextView) row.findViewById(AppResources.Ids.txt_text);
            // Applies when MailUtils finds no label: the package name "None" shows the prompt_me
            // string, and any other non-empty name is shown as is. An empty name leaves the text
            // null.
            String label = MailUtils.getAppLabel(getSherlockActivity(), resolveinfo.activityInfo.packageName);
            if(label == null && !TextUtils.isEmpty(resolveinfo.activityInfo.packageName))
                if(resolveinfo.activityInfo.packageName.equals("None"))
                    label = context.getString(AppResources.Strings.prompt_me);
                else
                    label = resolveinfo.activityInfo.packageName;
            textview.setText(label);
            // The row background depends on the item count and this row's position.
            MailUtils.RowViews.applyListBackground(getCount(), position, row);
            return row;
        }

        public ChooserAdapter(Context context, List list) {
            super(context, AppResources.Layouts.row_icon_text, list);
        }
    }

    /**
     * Runs the app query on a worker thread and fills the list on the UI thread. AsyncTask calls
     * onPostExecute only after doInBackground returns, so apps is set before showApps reads it.
     */
    private class LoadAppsTask extends AsyncTask {
        // Taken while attached: the dialog may be dismissed while the apps load.
        private final Context context = getActivity().getApplicationContext();

        protected Void loadApps(Void params[]) {
            // Type 0 loads e-mail apps; any other value, such as 1, loads SMS apps.
            if(type == 0)
                apps = MailUtils.getEmailApps(context, false);
            else
                apps = MailUtils.getSmsApps(context, false);
            return null;
        }

        protected void showApps(Void result) {
            adapter = new ChooserAdapter(getActivity(), apps);
            listView.setAdapter(adapter);
            contentLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            // Clearing the handle after completion makes onDestroy skip cancelling a task that has
            // already finished.
            loadTask = null;
        }

        @Override
        protected Object doInBackground(Object params[]) {
            return loadApps((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showApps((Void) result);
        }

        private LoadAppsTask() {
        }
    }

    public static interface AppChooserListener {
        public abstract void onCancelled(DialogFragment dialogfragment);
        public abstract void onAppSelected(DialogFragment dialogfragment, String packageName);
    }

    static final String TAG = AppChooserDialog.class.getName();
    View contentLayout;
    ChooserAdapter adapter;
    AppChooserListener listener;
    private ListView listView;
    View progressLayout;
    private List apps;
    /**
     * Set while the list loads; null before onActivityCreated and after the task finishes or is
     * cancelled.
     */
    AsyncTask loadTask;
    /**
     * Read from the "type" argument in onCreate; stays 0 when there are no arguments.
     */
    private int type;

    public AppChooserDialog() {
    }

    public void setListener(AppChooserListener appchooserlistener) {
        listener = appchooserlistener;
    }

    public static AppChooserDialog newInstance(AppChooserListener appchooserlistener) {
        AppChooserDialog appchooserdialog = new AppChooserDialog();
        appchooserdialog.listener = appchooserlistener;
        return appchooserdialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 lets DialogFragment pick its default theme for the normal style.
        setStyle(STYLE_NORMAL, 0);
        Bundle args = getArguments();
        if(args != null)
            type = args.getInt("type", 0);
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        View view = layoutinflater.inflate(AppResources.Layouts.dialog_list, viewgroup, false);
        getDialog().setTitle(AppResources.Strings.dialog_client_title);
        listView = (ListView) view.findViewById(AppResources.Ids.lst);
        contentLayout = view.findViewById(AppResources.Ids.lst_lyt);
        // The list stays hidden behind the progress view until LoadAppsTask shows it.
        contentLayout.setVisibility(View.GONE);
        progressLayout = view.findViewById(AppResources.Ids.prb_lyt);
        progressLayout.setVisibility(View.VISIBLE);
        listView.setSelector(android.R.color.transparent);
        listView.setOnItemClickListener(new AppSelectedClickListener(this));
        Button button = (Button) view.findViewById(AppResources.Ids.btn_cancel);
        button.setOnClickListener(new AppChooserCancelClickListener(this));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The task's field initialiser calls getActivity, so the task must be created while the
        // fragment is attached.
        loadTask = new LoadAppsTask().execute(new Void[0]);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        try {
            if(loadTask != null && !loadTask.isCancelled()) {
                // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask does not
                // call onPostExecute, so showApps never touches the destroyed views.
                loadTask.cancel(true);
                loadTask = null;
            }
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        super.onDestroy();
    }
}
