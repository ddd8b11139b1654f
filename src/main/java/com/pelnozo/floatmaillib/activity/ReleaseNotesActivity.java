/*
 * Shows the bundled release notes page from the app's assets in a WebView, with an Up arrow that
 * finishes the activity and a subtitle carrying the installed version name.
 */
package com.pelnozo.floatmaillib.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.ui.BaseActivity;

public class ReleaseNotesActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layouts.activity_release_notes);
		
		ActionBar act = getSupportActionBar();
		act.setDisplayHomeAsUpEnabled(true);
		
		 final PackageManager pm = getPackageManager();
		    try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			// The subtitle is the release notes string, then " : ", then versionName; if the
			// package lookup fails the subtitle is left unset and the page still loads.
			act.setSubtitle(getString(AppResources.Strings.release_notes) + " : " + pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
        WebView wbv = (WebView) findViewById(AppResources.Ids.wbv);
        wbv.loadUrl("file:///android_asset/release_notes.html");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			closeScreen();
			ret = true;
		} 
		return ret;
	}
	
	
	private void closeScreen() {
		this.finish();
	}
	
}
