/*
 * Builds and runs a settings list screen. On activity creation it puts header, checkbox and text
 * rows into one MergeAdapter, plus a nested adapter that shows a do-not-disturb time row only
 * while that option is on. List clicks are routed by the clicked row's view id to handlers that
 * either flip a checkbox and write a SharedPreferences key, open another activity, or show a
 * dialog fragment whose callback stores the choice and updates the row's preview text. A
 * preference listener keeps some rows in step with changes made elsewhere, and a CursorLoader
 * counts non-hidden accounts for the email accounts row. The single `dialog` field tracks the
 * dialog on screen, so each show method first dismisses the previous one.
 */
package com.pelnozo.floatmaillib.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.commonsware.cwac.merge.MergeAdapter;
import com.ewhiz.activity.ActivityHelper;
import com.pelnozo.floatmaillib.AppConfig;
import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.MailUtils;
import com.pelnozo.floatmaillib.dialog.AppChooserDialog;
import com.pelnozo.floatmaillib.dialog.IconPickerDialog;
import com.pelnozo.floatmaillib.dialog.NoticeActionDialog;
import com.pelnozo.floatmaillib.dialog.TimeRangeDialog;
import com.pelnozo.floatmaillib.dialog.WifiSleepDialog;
import com.pelnozo.floatmaillib.activity.AccountActivity;
import com.pelnozo.floatmaillib.activity.CmdsActivity;
import com.pelnozo.floatmaillib.activity.LogActivity;
import com.pelnozo.floatmaillib.activity.TransferActivity;
import com.pelnozo.floatmaillib.provider.MailProviderContract;
import robj.floating.notifications.NotificationHelper;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

import junit.framework.Assert;

public class SettingsFragment extends SherlockListFragment 
	implements LoaderManager.LoaderCallbacks {
	public static final String TAG = SettingsFragment.class.getName() ;
	
	/**
	 * Derived from the class hash code, so every instance in one process uses the same id;
	 * initLoader, onCreateLoader and updateAccountCount all compare against it.
	 */
	private static final int LOADER_ID = SettingsFragment.class.hashCode();
	
	private MergeAdapter adapter;
	/**
	 * Static, so it is shared by every instance and reassigned in each onCreate; the inner
	 * listener and adapter classes read it directly rather than through the activity.
	 */
	private static SharedPreferences prefs;
	/**
	 * Kept in a field because the preferences object does not hold a strong reference to
	 * registered listeners; without this field the listener could be garbage collected and stop
	 * firing.
	 */
	public SharedPreferences.OnSharedPreferenceChangeListener prefListener;

	/**
	 * The dialog fragment currently shown; show methods replace it, and callbacks and
	 * dismissDialogs set it back to null after dismissing.
	 */
	private DialogFragment dialog;
	/**
	 * Set only by the lite-build warning in togglePopupNotifications; dismissDialogs closes it
	 * together with `dialog`.
	 */
	private AlertDialog alertDialog;
	/**
	 * Set when onCreateOptionsMenu runs before onActivityCreated has fetched the action bar;
	 * onActivityCreated then applies the subtitle and clears the flag.
	 */
	private boolean subtitlePending;
    private ActionBar actionBar;
    private boolean secondLineHints;
    /**
     * Guards buildList so that if onActivityCreated runs again for this instance, the rows are not
     * appended to the adapter a second time.
     */
    private boolean initialized;
	
	/**
	 * Created in addDoNotDisturbAdapter during buildList; toggleDoNotDisturb and TimeListener call
	 * it, so they depend on the list having been built first.
	 */
	private DoNotDisturbAdapter doNotDisturbAdapter = null;	
	/**
	 * Row views are kept in fields so handlers and listeners can later find their checkbox or
	 * preview text by id without searching the list.
	 */
	private View noticeActionRow;
	// personalize section
	View iconRow;
	private View systemTrayRow;
	private View popupRow;
	private View emailAccountsRow;
	private View smsRow;
	View metawatchRow = null;
	View pebbleRow = null;
	View sonyRow = null;
	View liveViewRow = null;
    private View wifiSleepRow;
    private View environmentRow;
    private View logFileRow;

	/**
	 * The listeners are created once per fragment instance, so restoreDialogs can attach these
	 * same objects to dialogs that the FragmentManager recreates.
	 */
	private NoticeActionCallback noticeActionListener = new NoticeActionCallback();
	private TimeListener timeListener = new TimeListener();
	WifiSleepCallback wifiSleepListener = new WifiSleepCallback();
	IconListener iconListener = new IconListener();
	private SmsAppListener smsAppListener = new SmsAppListener();
	
	// ***************************************************************
	// 				LoaderCallbacks
	// ***************************************************************
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The loader callbacks are declared raw, so the data arrives as Object; onCreateLoader
		// only ever builds a CursorLoader, which makes the cast hold.
		updateAccountCount(loader, (Cursor) data);
	}
	
	
	// ***************************************************************
	// 				lifecycle
	// ***************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // A non-null bundle means the activity is being recreated, and any dialog that was showing
	    // already exists again in the FragmentManager without a listener.
	    if (savedInstanceState!= null) {
	    	// restore dialog as fragment
	    	restoreDialogs(savedInstanceState);
	    }
	    prefs = PreferenceManager.getDefaultSharedPreferences(
	    		getActivity().getApplicationContext());
	    prefListener = new PrefChangeListener();
	    // Registered here and unregistered in onDestroy, so the two calls bracket the fragment's
	    // whole lifetime.
	    prefs.registerOnSharedPreferenceChangeListener(prefListener);

	    // Starts empty; rows are added only later, in buildList, which onActivityCreated calls
	    // before setting it as the list adapter.
	    adapter = new MergeAdapter();

	    // Needed so onCreateOptionsMenu is called at all, which is where the action bar subtitle
	    // gets set.
	    setHasOptionsMenu(true);
	}	

	/**
	 * Looks up each tag used by the show methods and reattaches this instance's listener to any
	 * dialog found. The tags here must match the ones passed to show, or a restored dialog's
	 * callbacks would go to a listener from the destroyed instance. If several are found, `dialog`
	 * ends up holding the last one checked.
	 */
	private void restoreDialogs(Bundle savedInstanceState) {
		// The activity's support manager is the same one the show methods use, so the tagged
		// dialogs are found here.
		FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag("wifiSleep");
		if (null != fragment) {
			dialog = (DialogFragment) fragment;
			((WifiSleepDialog)dialog).setListener(wifiSleepListener);
		}
		fragment = fm.findFragmentByTag("tag_notice_action_dialog");
		if (null != fragment) {
			dialog = (DialogFragment) fragment;
			((NoticeActionDialog)dialog).setListener(noticeActionListener);
		}
		fragment = fm.findFragmentByTag("timeDialog");
		if (null != fragment) {
			dialog = (DialogFragment) fragment;
			((TimeRangeDialog)dialog).setListener(timeListener);
		}
		fragment = fm.findFragmentByTag("client_dialog_tag");
		if (null != fragment) {
			dialog = (DialogFragment) fragment;
			((AppChooserDialog)dialog).setListener(smsAppListener);
		}
		fragment = fm.findFragmentByTag("tag_icon");
		if (null != fragment) {
			dialog = (DialogFragment) fragment;
			((IconPickerDialog)dialog).setListener(iconListener);
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		// The layout is inflated without a parent; the returned view is used as the list
		// fragment's content.
		return inflater.inflate(AppResources.Layouts.list, null);
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // Fetched here because the activity is ready at this point; onCreateOptionsMenu may have
        // run earlier and left subtitlePending set.
        actionBar = getSherlockActivity().getSupportActionBar();
        if (subtitlePending) {
            actionBar.setSubtitle(AppResources.Strings.settings);  		
    		subtitlePending = false; 
        }
        // Runs before setListAdapter so the adapter already holds every row when the list first
        // lays out.
        buildList();
        
	    setListAdapter(adapter);
	    getListView().forceLayout();
	    
	    // Uses the activity's loader manager with this fragment as callback; the cursor arrives in
	    // onLoadFinished, which passes it to updateAccountCount.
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
    public void onPause() {
    	super.onPause();
    }
    
	@Override
	public void onDestroy() {
	    if (dialog != null) {
	        // Any exception from dismissing is swallowed so that destruction still reaches the
	        // unregister call below.
	        try {
	    	    dialog.dismiss();
	        }
	        catch (Exception e) {}
	    }
		prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
		super.onDestroy();
	}    

	@Override 
	public void setUserVisibleHint(boolean isVisibleToUser) { 
		super.setUserVisibleHint(isVisibleToUser);
	    if (isVisibleToUser) {
			Log.i(TAG, "settings fragment visibible");
	    } 
	 }
	
	// ***************************************************************
	// 				build list
	// ***************************************************************
	private void buildList() {		
		// only initialized once per fragment creation
		if (initialized) return;
		initialized = true;

		// Read once per build; when false, each builder passes -1 as the hint resource.
		// DoNotDisturbAdapter reads the same key again on every getView.
		secondLineHints = prefs.getBoolean("second_line_hints", false);
		// The order of these three calls fixes the order of the sections in the list: global,
		// personalize, diagnostics.
		buildGlobalSection();
		buildPersonalizeSection();
		buildDiagnosticsSection();
		// spacing
		adapter.addView(MailUtils.RowViews.createSpaceRow(getActivity()));
	}

	private void buildGlobalSection() {
		adapter.addView(MailUtils.RowViews.createHeaderRow(getActivity(), AppResources.Strings.global_settings));

		buildAlertsRow();
		buildEmailAccountsRow();
		// addDoNotDisturbRow returns its view so addDoNotDisturbAdapter can change its background;
		// the nested adapter is added right after it, so the time row appears directly below the
		// checkbox.
		addDoNotDisturbAdapter(addDoNotDisturbRow());
	}

	private void buildPersonalizeSection() {
		// spacing
		adapter.addView(MailUtils.RowViews.createSpaceRow(getActivity()));

		adapter.addView(MailUtils.RowViews.createHeaderRow(getActivity(), AppResources.Strings.personalize));		

		// Icon
		buildIconRow();
		// show email body
		buildShowEmailBodyRow();
		// commands
		buildCommandsRow();
	}

	private void buildIconRow() {
		iconRow = getActivity().getLayoutInflater().inflate(AppResources.Layouts.row_text_icon, null);
		((TextView)iconRow.findViewById(AppResources.Ids.txt_text))
		.setText(AppResources.Strings.icon);
    	TextView secondary = (TextView)iconRow.findViewById(AppResources.Ids.txt_secondary);
    	secondary.setText(AppResources.Strings.choose_icon_hint);
    	secondary.setVisibility(View.VISIBLE);        		
    	// The preference stores an icon index, default 0, that getLauncherIcon turns into a
    	// drawable resource; IconListener writes the same key when the user picks a new icon.
    	int iconId = MailProviderContract.getLauncherIcon(prefs.getInt("icon_id", 0));
    	ImageView imageView = (ImageView)iconRow.findViewById(AppResources.Ids.img_icon);
    	imageView.setImageResource(iconId);
    	imageView.setVisibility(View.VISIBLE);
    	// The view id is what onListItemClick dispatches on, so every clickable row needs a unique
    	// id here.
    	iconRow.setId(AppResources.Ids.icon);
    	// The true argument marks the row as enabled in the MergeAdapter, so clicks on it reach
    	// onListItemClick.
    	adapter.addView(iconRow, true);        	
	}

	private void buildAlertsRow() {
		
	 	// -1 tells the row factory there is no hint line to show.
	 	int resId = secondLineHints ? AppResources.Strings.hint_alerts_enabled : -1;
		View v = MailUtils.RowViews.createCheckboxRow(getActivity(), 
				AppResources.Strings.alerts_enabled, resId);
        v.setBackgroundResource(AppResources.Drawables.selector_list_top);            		
        v.setId(AppResources.Ids.alerts_enabled);
        adapter.addView(v, true);
        ((CheckBox)v.findViewById(AppResources.Ids.chk))
        .setChecked(NotificationHelper.isEnabled(getActivity(), 781288));
        
        // The row itself is made non-focusable and non-clickable so it does not consume touches,
        // letting the ListView deliver the click to onListItemClick.
        v.setFocusableInTouchMode(false);
        v.setFocusable(false);
        v.setClickable(false);
	}
	
	private void buildShowEmailBodyRow() {
		int resId = secondLineHints ? AppResources.Strings.hint_show_email_body : -1;
		View v = MailUtils.RowViews.createCheckboxRow(getActivity(), 
				AppResources.Strings.show_email_body, resId);
        v.setBackgroundResource(AppResources.Drawables.selector_list_top);            		
        v.setId(AppResources.Ids.show_email_body);
        adapter.addView(v, true);
        ((CheckBox)v.findViewById(AppResources.Ids.chk))
        .setChecked(prefs.getBoolean("show_email_body", true));
        v.setFocusableInTouchMode(false);
        v.setFocusable(false);
        v.setClickable(false);
	}

	private void buildCommandsRow() {
		int resId = secondLineHints ? AppResources.Strings.hint_commands : -1;
		View row = MailUtils.RowViews.createTextRow(getActivity(), AppResources.Strings.commands, resId);
		row.setId(AppResources.Ids.commands);
	    adapter.addView(row, true);		
	}

	View addDoNotDisturbRow() {
		int resId = secondLineHints ? AppResources.Strings.hint_enable_do_not_disturb : -1;
        View v = MailUtils.RowViews.createCheckboxRow(getActivity(), 
    			AppResources.Strings.enable_do_not_disturb, resId);
    	((CheckBox)v.findViewById(AppResources.Ids.chk))
    	.setChecked(prefs.getBoolean("enable_do_not_disturb", false));
        v.setId(AppResources.Ids.enable_do_not_disturb);
        adapter.addView(v, true);
        return v;
	}
	
	private void addDoNotDisturbAdapter(View v) {
        boolean doNotDisturb = prefs.getBoolean("enable_do_not_disturb", false);
        // Starts with no items, so the time row is hidden until setDoNotDisturbActive(true, ...)
        // adds one.
        doNotDisturbAdapter = new DoNotDisturbAdapter(getActivity(), new Vector<Integer>(1));
        if (doNotDisturb) {
        	// No animation on the initial build; the middle background makes the checkbox row join
        	// visually with the time row below it.
        	doNotDisturbAdapter.setDoNotDisturbActive(true, false);
        	v.setBackgroundResource(AppResources.Drawables.selector_list_middle);
        } else {
        	doNotDisturbAdapter.setDoNotDisturbActive(false, false);
        }
        // Added after the checkbox row, so its single item, when present, appears directly beneath
        // it.
        adapter.addAdapter(doNotDisturbAdapter);		
	}

	private void buildEmailAccountsRow() {
		int resId = secondLineHints ? AppResources.Strings.hint_email_accounts : -1;
		// Both preview texts start empty; updateAccountCount fills in the count once the loader
		// delivers its cursor.
		emailAccountsRow = MailUtils.RowViews.createTextPreview2Row(getActivity(), 
				AppResources.Strings.email_accounts, "", "", resId);
    	emailAccountsRow.setId(AppResources.Ids.email_accounts);
        adapter.addView(emailAccountsRow, true);        		
}
	
	private void buildDiagnosticsSection() {
		// header
		adapter.addView(MailUtils.RowViews.createHeaderRow(getActivity(), AppResources.Strings.diagnostics));

    	buildWifiSleepRow();
    	buildStoreLogRow();
    	buildViewLogRow();
	}
	
    private void buildWifiSleepRow() {
		int resId = secondLineHints ? AppResources.Strings.hint_wifi_sleep_policy : -1;
        // Reads the system wifi sleep setting, falling back to the default policy when it is
        // absent; WifiSleepCallback writes the same setting back.
        int wifiPolicy = Settings.System.getInt(getActivity().getContentResolver(), "wifi_sleep_policy", Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
        wifiSleepRow = MailUtils.RowViews.createTextPreview2Row(getActivity(), AppResources.Strings.wifi_sleep_policy,
        		"", wifiSleepLabel(wifiPolicy), resId);
        wifiSleepRow.setId(AppResources.Ids.wifi_sleep_policy);
        adapter.addView(wifiSleepRow, true);        
    }
    
    private void buildStoreLogRow() {
    	int resId = secondLineHints ? AppResources.Strings.hint_store_logs : -1;
        logFileRow = MailUtils.RowViews.createCheckboxRow(getActivity(), 
        		AppResources.Strings.store_log_to_file, resId);
    	logFileRow.setId(AppResources.Ids.store_log_to_file);
        adapter.addView(logFileRow, true);        		
        ((CheckBox)logFileRow.findViewById(AppResources.Ids.chk))
        .setChecked(prefs.getBoolean("log_file", false));
    }
    
    private void buildViewLogRow() {
    	int resId = secondLineHints ? AppResources.Strings.hint_view_log : -1;
        View v = MailUtils.RowViews.createTextRow(getActivity(), AppResources.Strings.view_log, resId);
        v.setId(AppResources.Ids.view_log);
        adapter.addView(v, true);        		
    }
    
    
	// ***************************************************************
	// 				lifecycle
	// ***************************************************************
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Besides the super call, this only reaches the log statement in setUserVisibleHint.
		setUserVisibleHint(true);
	}
	

	// ***************************************************************
	// 				dialogs
	// ***************************************************************
	
	@SuppressLint("CommitTransaction")
	private void showNoticeActionDialog() {
		// Closes any current dialog first so the `dialog` field refers to only one dialog at a
		// time.
		dismissDialogs();
		// The transaction is not committed here; show(transaction, tag) commits it, which is why
		// the CommitTransaction lint warning is suppressed.
		FragmentTransaction transaction = 
			getActivity().getSupportFragmentManager().beginTransaction();			
		dialog = NoticeActionDialog.newInstance(noticeActionListener);
		try {
			// The tag must match the one restoreDialogs searches for, so the listener can be
			// reattached after recreation.
			dialog.show(transaction, "tag_notice_action_dialog");
		}
		catch (Exception e) { Log.e(TAG, e.toString()); }
    }
    
	@SuppressLint("CommitTransaction")
	private void showWifiSleepDialog() {
		dismissDialogs();
		FragmentTransaction transaction = 
			getActivity().getSupportFragmentManager().beginTransaction();			
        dialog = WifiSleepDialog.newInstance(wifiSleepListener);
		try {
			dialog.show(transaction, "wifiSleep");
		}
		catch (Exception e) { Log.e(TAG, e.toString()); }
    }

    /**
     * Maps the three known policy constants to display strings; any other value returns an empty
     * string. For example, WIFI_SLEEP_POLICY_NEVER gives the wifi_sleep_never text.
     */
    private String wifiSleepLabel(int wifiPolicy) {
    	String label =  "";
    	switch (wifiPolicy) {
	    	case Settings.System.WIFI_SLEEP_POLICY_DEFAULT :
	    		label = getString(AppResources.Strings.wifi_sleep_default);
	    		break;
	    	case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED :
	    		label = getString(AppResources.Strings.wifi_sleep_never_plugged);
	    		break;
	    	case Settings.System.WIFI_SLEEP_POLICY_NEVER :
	    		label = getString(AppResources.Strings.wifi_sleep_never);
	    		break;
	    	}
    	return label;
    }
    
	/**
	 * Maps a stored notice action to a label resource: 0 gives none, 1 enotify, 2 mail_sms; any
	 * other value, such as 7, also falls back to none.
	 */
	private int noticeActionStringRes(int action) {
    	int resId = 0;
    	switch (action)
    	{
    	case 0 : resId = AppResources.Strings.none;
    		break;
    	case 1 : resId = AppResources.Strings.enotify;
    		break;
    	case 2 : resId = AppResources.Strings.mail_sms;
    		break;
    	default:
    		resId = AppResources.Strings.none;    		
    	}
    	return resId;
    }

	@SuppressLint("CommitTransaction")
	private void showDoNotDisturbDialog() {
		dismissDialogs();
		FragmentTransaction transaction = 
			getActivity().getSupportFragmentManager().beginTransaction();			
        dialog = TimeRangeDialog.newInstance(timeListener);
		try {
			// restore time range to dialog
			int startHour = prefs.getInt("do_not_disturb_start_hour", 0);
			int startMin = prefs.getInt("do_not_disturb_start_min", 0);
			int endHour = prefs.getInt("do_not_disturb_end_hour", 0);
			int endMin = prefs.getInt("do_not_disturb_end_min", 0);
			int days = prefs.getInt("do_not_disturb_days", 
					MailProviderContract.Schedule.WeekdayFlags.ALL_DAYS);
	        Bundle args = new Bundle();
	        args.putInt(TimeRangeDialog.KEY_START_HOUR, startHour);
	        args.putInt(TimeRangeDialog.KEY_START_MIN, startMin);
	        args.putInt(TimeRangeDialog.KEY_END_HOUR, endHour);
	        args.putInt(TimeRangeDialog.KEY_END_MIN, endMin);
	        args.putInt(TimeRangeDialog.KEY_DAYS, days);
	        // Arguments must be set before show, since the dialog reads them when it is created.
	        dialog.setArguments(args);
			dialog.show(transaction, "timeDialog");
		}
		catch (Exception e) { Log.e(TAG, e.toString()); }
    }
    
	// ***************************************************************
	// 				options menu
	// ***************************************************************

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);			
        // The action bar can still be null if the menu is created before onActivityCreated; the
        // flag defers the subtitle until then.
        if (actionBar != null) {
            actionBar.setSubtitle(AppResources.Strings.settings);  		
        } else {
        	subtitlePending = true;
        }
	}
    
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    super.onOptionsItemSelected(item);
	    // Returning false leaves the item unconsumed, so other handlers may still act on it.
	    return false;
	}       
    	
    // ***************************************************************
	// 				event handlers
	// ***************************************************************
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Each row id was set by its builder, and the do-not-disturb time row's id is set in
		// DoNotDisturbAdapter.getView, so this id identifies which setting was tapped.
		long viewId = v.getId();
		if (viewId == AppResources.Ids.alerts_enabled) { 
			toggleAlerts(v);
			} 
		else if (viewId == AppResources.Ids.vibrate_on_silent) {
			toggleVibrate(v);
		} 
		else if (viewId == AppResources.Ids.show_disconnects) { 
			toggleShowDisconnects(v);
		} 
		else if (viewId == AppResources.Ids.wifi_sleep_policy) {
			onWifiSleepPolicyClicked(v);
		} 
		else if (viewId == AppResources.Ids.enable_environment_service) {
			toggleEnvironmentService(v);
		} 
		else if (viewId == AppResources.Ids.enable_do_not_disturb) {
			toggleDoNotDisturb(v);
		} 
		else if (viewId == AppResources.Ids.time) {
			onTimeClicked();
		} 
		else if (viewId == AppResources.Ids.icon) {
			onIconClicked(); 
		} 
		else if (viewId == AppResources.Ids.show_email_body) {
			toggleShowEmailBody(v);
		} 
		else if (viewId == AppResources.Ids.notice_action) {
			onNoticeActionClicked();
		} 
		else if (viewId == AppResources.Ids.system_tray_notifications) {
			toggleSystemTray(v);
		} 
		else if (viewId == AppResources.Ids.popup_notifications) {
			togglePopupNotifications(v);
		} 
		else if (viewId == AppResources.Ids.pebble_notifications) {
			togglePebble(v);
		} 
		else if (viewId == AppResources.Ids.sony_notifications)		{
			toggleSony(v);
		} 
		else if (viewId == AppResources.Ids.live_view_notifications) {
			toggleLiveView(v);
		} 
		else if (viewId == AppResources.Ids.metawatch_notifications) {
			toggleMetawatch(v);
		} 
		else if (viewId == AppResources.Ids.email_accounts) {
			openEmailAccounts();
		} 
		else if (viewId == AppResources.Ids.sms) {
			toggleSms();
		} 
		else if (viewId == AppResources.Ids.sms_app) {
			showSmsAppDialog();
		} 
		else if (viewId == AppResources.Ids.transfer_settings_and_data) {
			openTransferSettings();
		} 
		else if (viewId == AppResources.Ids.store_log_to_file) {
			toggleLogFile(v);
		} 
		else if (viewId == AppResources.Ids.view_log) {
			openLog();
		} 
		else if (viewId == AppResources.Ids.commands) {
			openCommands();
		} 
		else {
			// A click on a row whose id matches none of the branches throws AssertionFailedError.
			Assert.assertTrue(false);
		}
	}

	private void onIconClicked() {
		showIconDialog();
	}
	
	@SuppressLint("CommitTransaction")
	private void showIconDialog() {
		dismissDialogs();
		FragmentTransaction transaction = 
			getActivity().getSupportFragmentManager().beginTransaction();			
		dialog = IconPickerDialog.newInstance(iconListener);
		try {
			dialog.show(transaction, "tag_icon");
		}
		catch (Exception e) { Log.e(TAG, e.toString()); }
	}
		
	private void toggleAlerts(View v) {
		CheckBox cb = (CheckBox)v.findViewById(AppResources.Ids.chk);
		// The new state is the opposite of what the checkbox currently shows; the checkbox is
		// updated only after the new value is stored.
		boolean newState = cb.isChecked() ? false : true;
		NotificationHelper.setEnabled(getActivity(), 781288, newState);
		cb.setChecked(newState);
		// Other components are told about the change through a status broadcast sent from the
		// application context.
		MailUtils.sendStatusBroadcast(getActivity().getApplicationContext());
	}
	
	private void toggleShowEmailBody(View v) {
		CheckBox cb = (CheckBox)v.findViewById(AppResources.Ids.chk);
		boolean newState = cb.isChecked() ? false : true;
		prefs.edit().putBoolean("show_email_body", newState).commit();
		cb.setChecked(newState);
	}

	private void togglePopupNotifications(View v) {
		CheckBox cb = (CheckBox)v.findViewById(AppResources.Ids.chk);
		boolean newState = cb.isChecked() ? false : true;
		// In a lite build, turning popups off shows a warning alert, but the new value is still
		// stored below.
		if (AppConfig.liteBuild && !newState) { 
    		dismissDialogs();
    		String title = getString(AppResources.Strings.warning);
    		String message = getString(AppResources.Strings.lite_popup_disabled);
    		alertDialog = MailUtils.showAlert(getSherlockActivity(), title, message);
		}
    	// The change time, taken from elapsedRealtime, is committed before the flag itself, in a
    	// separate commit.
    	prefs.edit().putLong("show_popup_nofications_time", SystemClock.elapsedRealtime()).commit();
    	prefs.edit().putBoolean("show_popup_nofications", newState).commit();
		cb.setChecked(newState);
	}

	private void toggleSystemTray(View v) {
		// Reads the checkbox through the systemTrayRow field rather than the clicked view passed
		// in.
		CheckBox checkBox = (CheckBox)systemTrayRow.findViewById(AppResources.Ids.chk);
		boolean systemTray = !checkBox.isChecked();
    	prefs.edit().putBoolean("show_system_tray_notifications", systemTray).commit();
    	checkBox.setChecked(systemTray);
	}
	
	private void toggleVibrate(View v) {
		CheckBox cb = (CheckBox)v.findViewById(AppResources.Ids.chk);
		boolean newState = cb.isChecked() ? false : true;
		prefs.edit().putBoolean("vibrate_on_silent", newState).commit();
		cb.setChecked(newState);
	}

	private void toggleShowDisconnects(View v) {
		CheckBox cb = (CheckBox)v.findViewById(AppResources.Ids.chk);
		boolean newState = cb.isChecked() ? false : true;
    	prefs.edit().putBoolean("show_disconnects", newState).commit();
		cb.setChecked(newState);
	}

	private void onWifiSleepPolicyClicked(View view) {
		showWifiSleepDialog();
	}

	private void toggleEnvironmentService(View view) {
		CheckBox checkBox = (CheckBox)environmentRow.findViewById(AppResources.Ids.chk);
		boolean environmentService = !checkBox.isChecked();
    	prefs.edit().putBoolean("enable_environment_service", environmentService).commit();
		checkBox.setChecked(environmentService);
		// After the environment setting changes, the mail service is stopped.
		MailUtils.stopMailService(getActivity().getApplicationContext());
	}
	
	private void onNoticeActionClicked() {
		showNoticeActionDialog();
	}
	
	private void toggleDoNotDisturb(View v) {
		CheckBox cb = (CheckBox)v.findViewById(AppResources.Ids.chk);
		boolean newState = cb.isChecked() ? false : true;
		prefs.edit().putBoolean("enable_do_not_disturb", newState).commit();
		cb.setChecked(newState);
		// Enabling adds the time row with a slide-in animation; disabling removes it at once
		// without animation.
		if (newState) {
			doNotDisturbAdapter.setDoNotDisturbActive(true, true);
		}
		else {
			doNotDisturbAdapter.setDoNotDisturbActive(false, false);
		}
	}

	private void onTimeClicked() {
		showDoNotDisturbDialog();
	}
	
	private void openEmailAccounts() {
		ActivityHelper.startActivity(getActivity(), AccountActivity.class);
	}

	private void toggleSms() {
		CheckBox cb = (CheckBox)smsRow.findViewById(AppResources.Ids.chk);
		boolean newState = cb.isChecked() ? false : true;
		prefs.edit().putBoolean("sms", newState).commit();
		cb.setChecked(newState);
	}
	
	private void showSmsAppDialog() {
		dismissDialogs();
		FragmentTransaction transaction = 
			getActivity().getSupportFragmentManager().beginTransaction();			
		dialog = AppChooserDialog.newInstance(smsAppListener);
		try {
			Bundle args = new Bundle();
			// Passes type 1 to the chooser dialog in its arguments before showing it.
			args.putInt("type", 1);
	        dialog.setArguments(args);
	        dialog.show(transaction, "client_dialog_tag");
		}
		catch (Exception e) { Log.e(TAG, e.toString()); }
	}
		
	private class SmsAppListener implements AppChooserDialog.AppChooserListener {
		@Override
		public void onCancelled(DialogFragment dialog) {
			// Dismisses through the fragment's own `dialog` field, not the dialog passed to the
			// callback, then clears the field.
			SettingsFragment.this.dialog.dismiss();
			SettingsFragment.this.dialog = null; 			
		}

		@Override
		public void onAppSelected(DialogFragment dialog, String packageName) {
			SettingsFragment.this.dialog.dismiss();
			SettingsFragment.this.dialog = null;
			// Stores the chosen package and updates the sms app row's preview; PrefChangeListener
			// also reacts to this key and sets the same text.
			prefs.edit().putString("sms_package_name", packageName).commit();
			TextView textView = (TextView) adapter.findViewById(
					AppResources.Ids.sms_app).findViewById(AppResources.Ids.txt_preview);			
			String label = smsAppLabel(packageName);
	        textView.setText(label);
	
		}
		
	}
	
	private void togglePebble(View v) {
		CheckBox cb = (CheckBox)pebbleRow.findViewById(AppResources.Ids.chk);
		boolean newState = cb.isChecked() ? false : true;
		prefs.edit().putBoolean("show_pebble_nofications", newState).commit();
		cb.setChecked(newState);
	}

	private void toggleSony(View v) {
		CheckBox cb = (CheckBox)sonyRow.findViewById(AppResources.Ids.chk);
		boolean newState = cb.isChecked() ? false : true;
		prefs.edit().putBoolean("show_sony_nofications", newState).commit();
		cb.setChecked(newState);
	}

	private void toggleLiveView(View v) {
		CheckBox cb = (CheckBox)liveViewRow.findViewById(AppResources.Ids.chk);
		boolean newState = cb.isChecked() ? false : true;
		prefs.edit().putBoolean("show_live_view_nofications", newState).commit();
		cb.setChecked(newState);
	}

	private void toggleMetawatch(View v) {
		CheckBox cb = (CheckBox)metawatchRow.findViewById(AppResources.Ids.chk);
		boolean newState = cb.isChecked() ? false : true;
		prefs.edit().putBoolean("show_metawatch_nofications", newState).commit();
		cb.setChecked(newState);
	}
	
	private void openTransferSettings() {
		ActivityHelper.startActivity(getActivity(), TransferActivity.class);
	}

	private void toggleLogFile(View v) {
		CheckBox cb = (CheckBox)v.findViewById(AppResources.Ids.chk);
		boolean newState = cb.isChecked() ? false : true;
		prefs.edit().putBoolean("log_file", newState).commit();
		cb.setChecked(newState);
	}

	private void openLog() {
		ActivityHelper.startActivity(getActivity(), LogActivity.class);
	}
	
	private void openCommands() {
		ActivityHelper.startActivity(getActivity(), CmdsActivity.class);
	}
	
	// ***************************************************************
	// 				formatting
	// ***************************************************************
	@SuppressLint("DefaultLocale")
	private String formatDoNotDisturbTime() {
		int fromHour = prefs.getInt("do_not_disturb_start_hour", 0);
		int fromMin = prefs.getInt("do_not_disturb_start_min", 0);
		int toHour = prefs.getInt("do_not_disturb_end_hour", 0);
		int toMin= prefs.getInt("do_not_disturb_end_min", 0);
		return (String.format(Locale.getDefault(), "%02d:%02d - %02d:%02d", 
				fromHour, fromMin, toHour, toMin));
	}

	// ***************************************************************
	// 				utilities
	// ***************************************************************
	
    private class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    	@Override
    	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    		try {
				// Only the keys listed here update views or send broadcasts; any other key is
				// ignored.
				if (key.equals("show_popup_nofications")) {
					boolean popup = sharedPreferences.getBoolean("show_popup_nofications", false);
    	        	((CheckBox)popupRow
    	        		.findViewById(AppResources.Ids.chk)).setChecked(popup);
    			} else if (key.equals("log_file")) {
    				boolean log = sharedPreferences.getBoolean("log_file", false);
    	        	((CheckBox)logFileRow
    	        		.findViewById(AppResources.Ids.chk)).setChecked(log);
    			} else if (key.equals("sms_package_name")) {
    				String packageName = sharedPreferences.getString("sms_package_name", "");
    				TextView textView = (TextView) adapter.findViewById(
    						AppResources.Ids.sms_app).findViewById(AppResources.Ids.txt_preview);			
    				String label = smsAppLabel(packageName);
                    textView.setText(label);
			    } else if (key.equals("enable_do_not_disturb")) {
			    	MailUtils.sendStatusBroadcast(getActivity().getApplicationContext());
			    } else if (key.equals("alerts_enabled")) {
			    	MailUtils.sendStatusBroadcast(getActivity().getApplicationContext());
			    }    			
			} catch (Exception e) {
				e.printStackTrace();
			}

    	}
    }


	/**
	 * Each field is set to null only if its dismiss succeeds; after an exception the reference
	 * stays set.
	 */
	private void dismissDialogs() {
		if (dialog != null) {
			try {
				dialog.dismiss();
				dialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (alertDialog != null) {
    		try {
				alertDialog.dismiss();
				alertDialog = null;
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
		}

	}
		
	// an adapter that also exposes do not disturb label
    class DoNotDisturbAdapter extends ArrayAdapter<Integer> {
    	boolean animate;
    	public DoNotDisturbAdapter(Context context, List<Integer> objects) {
    		super(context, 0, objects);
    	}

    	public void setDoNotDisturbActive(boolean active, boolean animate) {
    		// Stored so the next getView knows whether to animate the row in.
    		this.animate = animate;
	       	if (active) {
	       		add(1);
	       	}
	       	else {
	       		clear();
	       	}
	       	notifyDataSetChanged();
    	}
    	
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	Log.i(TAG, "count = " + getCount());
        	int resId = AppResources.Strings.hint_time;
        	// Builds the title from the stored weekday flags and the preview from
        	// formatDoNotDisturbTime, so notifyDataSetChanged is enough to show values just saved
        	// by TimeListener.
        	int daysFlags = prefs.getInt("do_not_disturb_days", 
        			MailProviderContract.Schedule.WeekdayFlags.ALL_DAYS);
        	String title = MailProviderContract.Schedule.WeekdayFlags.
        			describeDays(getContext(), daysFlags);
            View v = MailUtils.RowViews.createTextPreview2Row(getActivity(), 
            		AppResources.Strings.time, title, formatDoNotDisturbTime(), resId);
        	// Re-reads the hint preference on each call instead of using secondLineHints.
        	boolean secondHint = prefs.getBoolean("second_line_hints", false);
        	v.findViewById(AppResources.Ids.txt_secondary).setVisibility(
        			!secondHint ? View.GONE : View.VISIBLE);
            v.setId(AppResources.Ids.time);
            // Animates only while the flag is set; both animation paths clear the flag when they
            // end and refresh the adapter so later rebuilds are static.
            if (animate) {
            	// ObjectAnimator needs Honeycomb or later, so older devices use a view Animation
            	// loaded from a resource.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
            		animateSlideIn((ViewGroup) v);
            	else
            		animateLeftIn((ViewGroup) v);
            }
            return v;
        }

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void animateSlideIn(ViewGroup v) {
            // Slides the row's translationX from 600 pixels to 0 over 250 ms.
            ObjectAnimator animator 
        	    = ObjectAnimator.ofFloat(v, "translationX",  
        				new float[] {600, 0});
            animator.addListener(new Animator.AnimatorListener() {
	
				@Override
				public void onAnimationCancel(Animator animation) {
				}
	
				@Override
				public void onAnimationEnd(Animator animation) {
					// Clearing the flag before refreshing keeps the rebuilt row from starting the
					// animation again.
					animate = false;
					notifyDataSetChanged();
				}
	
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
	
				@Override
				public void onAnimationStart(Animator animation) {
				}
            });
            animator.setDuration(250);
            animator.start();
		}	

		private void animateLeftIn(ViewGroup v) {
            // The resource's own duration is overridden to 250 ms so it matches the Honeycomb
            // path.
            Animation anim 
            	= AnimationUtils.loadAnimation(v.getContext(), 
            			AppResources.Anim.right_left);
            anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					animate = false;
					notifyDataSetChanged();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationStart(Animation animation) {}
            });
            anim.setDuration(250);
            v.startAnimation(anim);
		}	
    }
    
    
	class IconListener implements IconPickerDialog.IconPickerListener {
		@Override
		public void onIconSelected(DialogFragment dialog, int icon) {
			// Stores the index, updates the icon row's image through the same getLauncherIcon
			// mapping buildIconRow uses, then dismisses through the fragment's `dialog` field.
			prefs.edit().putInt("icon_id", icon).commit();
			ImageView imageView = (ImageView)iconRow.findViewById(
					AppResources.Ids.img_icon);
			imageView.setImageResource(MailProviderContract.getLauncherIcon(icon));
			SettingsFragment.this.dialog.dismiss();
			SettingsFragment.this.dialog = null;
		}
	}

	private class TimeListener implements TimeRangeDialog.TimeRangeListener {
		@Override
		public void onTimeRangeSaved(DialogFragment dialog, int fromHour,
				int fromMin, int toHour, int toMin, int daysFlags) {
			// Uses a fresh editor on the default preferences, which is the same store as `prefs`,
			// so all five values land in a single commit.
			SharedPreferences.Editor editor = PreferenceManager.
					getDefaultSharedPreferences(getActivity()).edit();
			editor.putInt("do_not_disturb_start_hour", fromHour);
			editor.putInt("do_not_disturb_start_min", fromMin);
			editor.putInt("do_not_disturb_end_hour", toHour);
			editor.putInt("do_not_disturb_end_min", toMin);
			editor.putInt("do_not_disturb_days", daysFlags);
			editor.commit();
			// Refreshing the nested adapter rebuilds the time row with the new days and times.
			doNotDisturbAdapter.notifyDataSetChanged();
			// Dismisses the dialog passed to the callback; the fragment's `dialog` field is left
			// unchanged here.
			dialog.dismiss();	
		}
		@Override
		public void onCancel(DialogFragment dialog) {
			dialog.dismiss();
			
		}
	}
	
	private class NoticeActionCallback implements NoticeActionDialog.NoticeActionListener {
		@Override
		public void onActionSelected(DialogFragment listDialog,
				int action) {
			// The stored int is later shown through noticeActionStringRes, so an unknown value
			// displays as none.
			prefs.edit().putInt("notice_action", action).commit();
			TextView textView = (TextView) 
    				noticeActionRow.findViewById(AppResources.Ids.txt_preview);
	        textView.setText(getString(noticeActionStringRes(action)));
	        try {
	        	// Inside this class `dialog` refers to the fragment's field, because the callback
	        	// parameter is named listDialog.
	        	dialog.dismiss();
	        }
	        catch (Exception e) {e.printStackTrace();}
			dialog = null;
		}
		
		@Override
		public void onActionCancelled(DialogFragment listDialog) {
	        try {
	        	dialog.dismiss();
	        }
	        catch (Exception e) {e.printStackTrace();}
			dialog = null;
		}

	}
    	
    private class WifiSleepCallback implements WifiSleepDialog.WifiSleepListener {
		@Override
		public void onPolicySelected(DialogFragment listDialog, int policy) {
	        // Writes the chosen policy into the system settings, then shows its label through
	        // wifiSleepLabel.
	        Settings.System.putInt(getActivity().getContentResolver(), 
	        		"wifi_sleep_policy", policy);
	        String label = wifiSleepLabel(policy);
			TextView textView = (TextView) wifiSleepRow.findViewById(
					AppResources.Ids.txt_preview);			
	        textView.setText(label);
	        try {
	        	dialog.dismiss();
	        }
	        catch (Exception e) {e.printStackTrace();}
			dialog = null;
		}

		@Override
		public void onCancelled(DialogFragment dialog) {
	        try {
	        	// Here the parameter named dialog shadows the field, so the passed dialog is
	        	// dismissed and the field is cleared explicitly below.
	        	dialog.dismiss();
	        }
	        catch (Exception e) {e.printStackTrace();}
			SettingsFragment.this.dialog = null;			
		}
    }

    /**
     * Falls back to the prompt_me string whenever MailUtils returns an empty or null label, for
     * example for an empty package name.
     */
    private String smsAppLabel(String packageName) {
    	String label = MailUtils.getAppLabel(getActivity(), packageName);
    	if (TextUtils.isEmpty(label))
    		label = getString(AppResources.Strings.prompt_me);
    	return label;
		
	}

	// ***************************************************************
	// 				Loader for account count
	// ***************************************************************
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.i(TAG, "onCreateLoader: Loading");
		CursorLoader loader = null;		 
		// Only LOADER_ID is supported; any other id returns null.
		if (id == LOADER_ID) {
			// Only _id is projected, because just the number of rows is used; hidden=0 limits the
			// count to accounts not marked hidden.
			String[] projection = new String[] {"_id"};		
			String selection = "hidden=0"; 
			loader = new CursorLoader(getActivity(), 
					MailProviderContract.accountUri, 
					projection, selection, null, null);						
		}
		else {
			Log.e(TAG, "error no loader support");
		}
		return loader;
	}

	public void updateAccountCount(Loader loader, Cursor cursor) {
		Log.i(TAG, "onLoadFinished(): Finishing");
		int loaderId = loader.getId(); 
		// Ignores a null cursor or a loader with a different id, leaving the preview text as it
		// was.
		if (null != cursor && loaderId == LOADER_ID ) {
			TextView accountCount = (TextView) 
					emailAccountsRow.findViewById(AppResources.Ids.txt_preview);
			if (null != accountCount) {
				int count = cursor.getCount();
				accountCount.setText(accountCountText(count));
			}
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		Log.i(TAG, "onLoadFinished(): reseting");
	}
	
    /**
     * Exactly 1 uses the singular string; any other count, including 0, goes into the plural
     * format, so 3 gives account_count formatted with 3.
     */
    private String accountCountText(int count) {
    	String text =  
    			count != 1 ? 
    			String.format(getString(
    					AppResources.Strings.account_count), count)	:
    			String.format(getString(AppResources.Strings.account_count_singular));
    	return text;
    }

}
