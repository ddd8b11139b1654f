/*
 * Launches the app whose package name is saved under the sms_package_name preference, but only
 * when started with the open-SMS action; any other action does nothing.
 */
package com.pelnozo.floatmaillib.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelnozo.floatmaillib.MailUtils;

public class SmsActionActivity extends Activity {

	@Override
	@SuppressLint("DefaultLocale")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Context c = getApplicationContext();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// The value is an empty string when the preference was never saved, and that empty name
		// still goes to launchApp.
		String smsPackageName = prefs.getString("sms_package_name", "");

		Intent intent = getIntent();
		String action = intent.getAction();

		// Checking for emptiness first keeps a null action from reaching equals.
		if (!TextUtils.isEmpty(action) && action.equals("com.pelnozo.floatmail.action_open_sms")) {
			MailUtils.launchApp(c, smsPackageName);
		}

	}
}
