/*
 * Shared base for the app's activities. In lite builds it wires up the ad area, and it shows a
 * certificate warning while the flag_trust preference holds an account id. On a fresh start it
 * shows the release notes after an upgrade, adds a welcome pager on first install, and otherwise
 * offers the rate prompt. Dialogs are kept in welcomeDialog, dialogFragment and alertDialog so
 * that dismissDialogs can close them before a new one opens and on destroy. Every start, finish
 * and back press applies a slide transition, and activities without an action bar skip the
 * certificate check and alert cancelling.
 */
package com.pelnozo.floatmaillib.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ewhiz.activity.ActivityHelper;
import com.ewhiz.dialog.AppRater;
import com.ewhiz.dialog.PagerDialog;
import com.google.ads.AdView;
import com.pelnozo.floatmaillib.AppConfig;
import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.MailUtils;
import com.pelnozo.floatmaillib.activity.ReleaseNotesActivity;
import com.pelnozo.floatmaillib.dialog.ReleaseNotesDialog;
import com.pelnozo.floatmaillib.provider.MailProviderContract;
import com.pelnozo.floatmaillib.service.AlertSoundManager;
import com.pelnozo.floatmaillib.log.Logger;

/**
 * Base activity: ads, certificate trust warnings, the upgrade dialog and the common menu.
 */
public abstract class BaseActivity extends SherlockFragmentActivity {

	public static final String TAG = BaseActivity.class.getName();
	/**
	 * The welcome pager while it is showing, kept so dismissDialogs can close it; after recreation
	 * it is found again by tag.
	 */
	private DialogFragment welcomeDialog;
	/**
	 * Holds onCreate's bundle for onStart, which passes it to setupAds.
	 */
	private Bundle savedState;
	boolean adsEnabled = true;
	/**
	 * Holds only the most recently built AlertDialog, either the certificate warning or the
	 * no-accounts prompt.
	 */
	AlertDialog alertDialog;
	private SherlockDialogFragment dialogFragment = null;
	protected boolean noActionBar = false;

	private int ADS_MODE_ON = 0;
	private int ADS_MODE_OFF = 1;
	private int ADS_MODE_OTHER = 2;
	/**
	 * Starts as OFF, but onCreate resets it to ON before onStart, so setupAds always sees ON here.
	 */
	private int adMode = ADS_MODE_OFF;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedState = savedInstanceState;
		// A null support action bar marks the activity as bar-less, which changes onResume, the
		// transitions and the delayed handler message.
		final ActionBar bar = getSupportActionBar();
		if(bar != null) {
			bar.setTitle(AppResources.Strings.app_name);
		} else {
			noActionBar = true;
		}
		resetAdState();
		if(savedInstanceState == null) {
			// Dialogs automatically keep their state through orientation changes.
			showUpgradeIfNeeded();
		} else {
			// The restored pager is a new fragment instance, so its listener is set again to this
			// activity's pagerCallback.
			Fragment f = getSupportFragmentManager().findFragmentByTag("dialog_welcome_tag");
			if(f != null) {
				welcomeDialog = (DialogFragment) f;
				((PagerDialog) welcomeDialog).setListener(pagerCallback);
			}
		}
		if(noActionBar) {
			// Only bar-less activities queue message 1, delayed by 128000 ms; onDestroy removes it
			// if it is still pending.
			handler.sendEmptyMessageDelayed(1, 128000);
		}
	}

	private void resetAdState() {
		adMode = ADS_MODE_ON;
	}
	
	@Override
	public void onStart() {
		// Ads are set up on every start, before super.onStart; a failure is only printed, so the
		// activity still starts.
		try {
			setupAds(savedState);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(!noActionBar) {
			checkCertTrust();
			cancelAlerts();
		}
	}

	@Override
	public void onPause() {
		try {
			if(adView != null) {
				adView.c();
			}
		} catch(Exception e) {
		}
		super.onPause();
	}
	
	/**
	 * Shows the default view instead of the ad, then calls a() on the ad view; errors are printed
	 * and ignored.
	 */
	final void removeAds() {
		try {
			Log.i(TAG, ">>>>> removed ad");
			setAdVisibility(adDefaultView, adView, false);
			if(adView != null) {
				adView.a();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			// Pending messages are dropped so a delayed message is not handled after the activity
			// is gone.
			if(handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
			if(adView != null) {
				adView.a();
			}
			dismissDialogs();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	View adDefaultView;
	AdView adView;
	
	/**
	 * Runs only in lite builds without ad suppression while adMode is ON, and only if all three
	 * views exist in the layout. The default view shows until AdStatusListener switches it.
	 */
	private void setupAds(Bundle savedInstanceState) {
		if(AppConfig.liteBuild && !AppConfig.adsSuppressed && adMode == ADS_MODE_ON) {
			View adLayout = findViewById(AppResources.Ids.lyt_admob);
			adDefaultView = findViewById(AppResources.Ids.ad_default);
			adView = (AdView) findViewById(AppResources.Ids.admob);
			if(adLayout != null && adView != null && adDefaultView != null) {
				adLayout.setVisibility(View.VISIBLE);
				setAdVisibility(adDefaultView, adView, false);
				adView.a(new BaseAdListener(this));
				adView.setAdListener(new AdStatusListener(this));
			}
		}
	}
	
	/**
	 * The two views are kept mutually exclusive: true shows the ad and hides the default view,
	 * false does the reverse, and a null view is skipped.
	 */
	void setAdVisibility(View defaultView, View ad, boolean isAdReceived) {
		if(defaultView != null) {
			defaultView.setVisibility(isAdReceived ? View.GONE : View.VISIBLE);
		}
		if(ad != null) {
			ad.setVisibility(isAdReceived ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Checks SharedPrefs to see if a new certificate was trusted. If so, display a warning.
	 */
	private void checkCertTrust() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// flag_trust holds an account id, and -1 means there is nothing to report.
		int accountId = prefs.getInt("flag_trust", -1);
		// The flag is reset afterwards whatever happens, even if the query fails or no dialog
		// shows, so each flag leads to at most one check.
		if (accountId != -1) {
			// New trusted account. Display popup
			Cursor c = null;
			try {
				c = getContentResolver().query(
						MailProviderContract.accountUri,
						null,
						"_id=?", new String[] { Integer.toString(accountId) }, null);
				c.moveToFirst();
				boolean acceptedAll = c.getInt(c.getColumnIndex("accept_all_certs")) == 1;
				int numWarnings = c.getInt(c.getColumnIndex("accept_all_certs_warnings"));
				// Both buttons add one to the count. An account with 2 earlier warnings therefore
				// sees its last warning here, because the next check reads 3 and fails 3 < 3.
				if (!acceptedAll && numWarnings < 3) {
					// Not yet accepted all certs, show message
					String description = prefs.getString("flag_trust_description", "");
					// The dialog text is the format string with flag_trust_description filled in,
					// or an empty string if that key is missing.
					String message = String.format(getString(AppResources.Strings.dialog_cert_warning_message), description);
					showCertWarning(message, accountId, numWarnings);
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
			// Remove trusted account pref
			prefs.edit().putInt("flag_trust", -1).commit();
		}
	}
	
	/**
	 * Both buttons get the count as read and the account id so they can write the count plus one
	 * back; the new dialog replaces whatever alertDialog held.
	 */
	private void showCertWarning(String message, int accountId, int numWarnings) {
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(AppResources.Strings.dialog_cert_warning_title);
		alertDialog.setMessage(message);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes), new AcceptAllCertsClickListener(this, numWarnings, accountId));
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no), new IgnoreCertWarningClickListener(this, numWarnings, accountId));
		alertDialog.show();
	}

	/**
	 * When activity finishes, animate from left to right so it appears that the
	 * activity is sliding to the right returning to the previous activity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overrideTransition();
	}

	/**
	 * Called straight after each start, finish or back press so the animation applies to that
	 * transition. Bar-less activities use AppResources.Anim.nowt as the enter animation instead of
	 * a left slide.
	 */
	private void overrideTransition() {
		if(!noActionBar) {
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		} else {
			overridePendingTransition(AppResources.Anim.nowt, android.R.anim.slide_out_right);
		}
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overrideTransition();
	}

	@Override
	public void finish() {
		super.finish();
		overrideTransition();
	}

	/**
	 * Messages posted here are removed in onDestroy.
	 */
	private Handler handler = new BaseActivityHandler(this);
	
	/**
	 * Cancel any alert when the user interacts with or leaves the app
	 */
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (!isAlertSuppressed()) {
			cancelAlerts();
		}
	}

	@Override
	public void onUserInteraction() {
		if (!isAlertSuppressed()) {
			cancelAlerts();
		}
	}
	
	/**
	 * Always false, so onUserLeaveHint and onUserInteraction always call cancelAlerts.
	 */
	private boolean isAlertSuppressed() {
		return false;
	}

	/**
	 * A refresh broadcast is sent only while AlertSoundManager is playing or has queued alerts, so
	 * ordinary touches cost only this check.
	 */
	private void cancelAlerts() {
		AlertSoundManager manager = AlertSoundManager.getInstance(getApplicationContext());
		if (manager.isPlaying() || manager.hasQueuedAlerts()) {
			Logger.debug(TAG, "cancelling alert");
			MailUtils.sendRefreshBroadcast(this);
		}
	}
	
	/**
	 * Configuration changes are ignored.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, "Ignoring configuration changes -- initial version locked to portrait");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(AppResources.Menus.framework, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items other than release notes and check-now return false so normal menu handling
		// continues for them.
		boolean isHandled = true;
		int itemId = item.getItemId();
		if (itemId == AppResources.Ids.menu_release_notes) {
			openReleaseNotes();
		} else if(itemId == AppResources.Ids.menu_check_now) {
			requestUpdateCheck();
		} else {
			isHandled = false;
		}
		return isHandled;
	}

	/**
	 * Sends the AppConfig.actionAccountChange broadcast and shows the checking toast without
	 * waiting for any result.
	 */
	private void requestUpdateCheck() {
		Intent intent = new Intent();
		intent.setAction(AppConfig.actionAccountChange);
		sendBroadcast(intent);
		ActivityHelper.showToast(this, getString(AppResources.Strings.checking), Toast.LENGTH_SHORT);
	}

	private void openReleaseNotes() {
		ActivityHelper.startActivity(this, ReleaseNotesActivity.class);
	}

	/*
	 * Use SharedPrefs to keep track of the highest versionCode for which the
	 * Upgrade dialog has been shown. Whenever versionCode is greater than
	 * SharedPref, an upgrade has occurred so show dialog.
	 */
	private void showUpgradeIfNeeded() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// show_upgrade stores the last versionCode that triggered the dialog; 0 means none yet,
		// which marks a first install.
		int previous = prefs.getInt("show_upgrade", 0);
		boolean diag = false;
		// With 12 stored and versionCode 13, the method writes 13 and shows the release notes. The
		// next launch sees 13 > 13 as false and goes to the rate prompt.
		if (info.versionCode > previous) {
			prefs.edit().putInt("show_upgrade", info.versionCode).commit();
			showUpgradeDialog(); // show upgrade info
			if (previous == 0) { // first start: the welcome pager too
				// The pager is created after showUpgradeDialog, whose dismissDialogs call would
				// otherwise close it, so on first install both dialogs end up open.
				welcomeDialog = new PagerDialog();
				((PagerDialog) welcomeDialog).setListener(pagerCallback);
				welcomeDialog.show(getSupportFragmentManager(), "dialog_welcome_tag");
			}
			diag = true;
		}
		
		// The rate prompt is offered only on launches that showed no upgrade dialog.
		if(!diag) {
			AppRater.appLaunched(this, AppConfig.appName, AppConfig.packageName, AppConfig.getStoreUrl()); // show rate this app dialog
		}
		
	}

	/**
	 * Callback for the welcome pager. It fills the pages, handles the page button, and after the
	 * pager closes may prompt the user to add an account.
	 */
	private class WelcomePagerCallback implements PagerDialog.PagerDialogCallback {
		@Override
		public void onSelected(PagerDialog dialog, View v) {
			// Opens the store URL, closes the pager and clears welcomeDialog so dismissDialogs
			// skips it.
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(AppConfig.getStoreUrl()));
			startActivity(intent);
			dialog.dismiss(); // dismiss current
			welcomeDialog = null;
		}
		@Override
		public void onPopulate(PagerDialog dialog) {
			// Both builds show the lite page first, but only the lite build passes a button
			// string; the full build passes 0 in its place.
			if(AppConfig.liteBuild) { // add ad for lite build only
				dialog.addPage(AppResources.Strings.dlg_lite_title, AppResources.Strings.dlg_lite_msg, AppResources.Strings.dlg_lite_button);
			} else {
				dialog.addPage(AppResources.Strings.dlg_lite_title, AppResources.Strings.dlg_lite_msg, 0);
			}
			dialog.addPage(AppResources.Strings.dlg_getting_started_title, AppResources.Strings.dlg_getting_started_msg, 0);
			dialog.addPage(AppResources.Strings.dlg_tip_private_title, AppResources.Strings.dlg_tip_private_msg, 0);
			dialog.addPage(AppResources.Strings.dlg_tip_service_title, AppResources.Strings.dlg_tip_service_msg, 0);
			dialog.addPage(AppResources.Strings.dlg_enterprise_title, AppResources.Strings.dlg_enterprise_msg, 0);
			dialog.addPage(AppResources.Strings.dlg_tip_vibration_title, AppResources.Strings.dlg_tip_vibration_msg, 0);
		}
		@Override
		public void onDismiss() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// setup_accounts_shown is set only when the prompt actually appears, so a user who has
			// accounts is checked again on each later dismissal.
			boolean previousRun = prefs.getBoolean("setup_accounts_shown", false);
			if (!previousRun) {
				ContentResolver r = getContentResolver();
				Cursor c = null;
				try {
					// Counts accounts with hidden=0; a null cursor and zero rows both count as
					// having no accounts.
					c = r.query(MailProviderContract.accountUri, null, "hidden=0", null, null);
					if (c != null && c.getCount() > 0) {
						// don't show dialog if user has accounts already set up
					} else {
						// Other dialogs are closed first so the prompt is the only one left open.
						dismissDialogs();
						showNoAccountsDialog();
						prefs.edit().putBoolean("setup_accounts_shown", true).commit();
					}
				} finally {
					if (c != null) { c.close(); }
				}
			}
		}
	}
	
	/**
	 * One callback per activity instance, given to the pager when it is created and again after
	 * recreation.
	 */
	private WelcomePagerCallback pagerCallback = new WelcomePagerCallback();
	
	@SuppressLint("CommitTransaction")
	private void showUpgradeDialog() {
		dismissDialogs();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		dialogFragment = ReleaseNotesDialog.newInstance();
		try {
			dialogFragment.show(ft, "dialog_upgrade_tag");
		} catch(Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	private void showNoAccountsDialog() {
		dismissDialogs();
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(AppResources.Strings.no_accounts_title);
		alertDialog.setMessage(getString(AppResources.Strings.no_accounts_message));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes), new AddAccountClickListener(this));
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no), new DismissClickListener(this));
		alertDialog.show();
	}

	/**
	 * Each dialog is closed in its own try so one failure does not stop the rest, and each field
	 * is cleared only after its dismiss succeeds.
	 */
	private void dismissDialogs() {
		if(welcomeDialog != null) {
			try {
				welcomeDialog.dismiss();
				welcomeDialog = null;
			} catch(Exception e) { e.printStackTrace(); }
		}
		if(dialogFragment != null) {
			try {
				dialogFragment.dismiss();
				dialogFragment = null;
			} catch(Exception e) { e.printStackTrace(); }
		}
		if(alertDialog != null) {
			try {
				alertDialog.dismiss();
				alertDialog = null;
			} catch(Exception e) { e.printStackTrace(); }
		}
	}

}
