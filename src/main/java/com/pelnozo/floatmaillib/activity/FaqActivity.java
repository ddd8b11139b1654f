/*
 * Shows the FAQ page in a WebView, reusing the release notes layout with an Up arrow and an FAQ
 * subtitle; tapping Up finishes the activity.
 */
package com.pelnozo.floatmaillib.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.ui.BaseActivity;

public class FaqActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layouts.activity_release_notes);
		
		ActionBar act = getSupportActionBar();
		act.setDisplayHomeAsUpEnabled(true);
		
		act.setSubtitle(getString(AppResources.Strings.faq));
		
        WebView wbv = (WebView) findViewById(AppResources.Ids.wbv);
        wbv.loadUrl("http://help.example/faq/faq.html");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the Up item is consumed; any other item returns false without calling super, so it
		// is left unhandled here.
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
