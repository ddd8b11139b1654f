// Stand-in for the maker's helper library (com.ewhiz); not the real library.
package com.ewhiz.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts app launches and, after {@link #LAUNCHES_UNTIL_PROMPT} launches spread over at least
 * {@link #DAYS_UNTIL_PROMPT} days, asks once in a simple dialog whether the user wants to rate the
 * app.
 */
public final class AppRater {

	static final int LAUNCHES_UNTIL_PROMPT = 10;
	static final int DAYS_UNTIL_PROMPT = 3;

	static final String PREFS_NAME = "com.ewhiz.apprater";
	static final String KEY_LAUNCH_COUNT = "launch_count";
	static final String KEY_FIRST_LAUNCH = "date_firstlaunch";
	static final String KEY_DONT_SHOW = "dontshowagain";

	private AppRater() {
	}

	/** Call on each app launch. The dialog is shown only when context is an Activity. */
	public static void appLaunched(Context context, String appName, String packageName, String storeUrl) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_DONT_SHOW, false)) {
			return;
		}

		long launches = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
		long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
		long now = System.currentTimeMillis();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(KEY_LAUNCH_COUNT, launches);
		if (firstLaunch == 0) {
			firstLaunch = now;
			editor.putLong(KEY_FIRST_LAUNCH, firstLaunch);
		}
		editor.commit();

		long waitMillis = DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000;
		if (launches >= LAUNCHES_UNTIL_PROMPT && now >= firstLaunch + waitMillis
				&& context instanceof Activity && !((Activity) context).isFinishing()) {
			showRateDialog((Activity) context, prefs, appName, packageName, storeUrl);
		}
	}

	private static void showRateDialog(final Activity activity, final SharedPreferences prefs, String appName,
			String packageName, String storeUrl) {
		final String url = storeUrl != null ? storeUrl : "market://details?id=" + packageName;
		String name = appName != null ? appName : "this app";

		new AlertDialog.Builder(activity)
				.setTitle("Rate " + name)
				.setMessage("If you enjoy using " + name + ", please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							// no store or browser: nothing to open
						}
					}
				})
				.setNeutralButton("Later", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putLong(KEY_LAUNCH_COUNT, 0)
								.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).commit();
					}
				})
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
					}
				})
				.show();
	}
}
