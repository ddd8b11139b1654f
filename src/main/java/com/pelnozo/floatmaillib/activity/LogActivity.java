/*
 * Frame activity for the log screen with an Up arrow. On first creation it adds a LogFragment into
 * frg_container, with the intent extras as its arguments. After recreation the fragment manager
 * restores that fragment, so nothing is added again.
 */
package com.pelnozo.floatmaillib.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.fragment.LogFragment;
import com.pelnozo.floatmaillib.ui.BaseActivity;

public class LogActivity extends BaseActivity {
	public static final String TAG = LogActivity.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layouts.activity_frame);
		// No onOptionsItemSelected is defined here, so what tapping the arrow does rests with
		// BaseActivity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			LogFragment fragment = new LogFragment();
			fragment.setArguments(extras);
			FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
			trx.add(AppResources.Ids.frg_container, fragment);
			trx.commit();
		}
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
	public void onDestroy() {
		super.onDestroy();
	}

}
