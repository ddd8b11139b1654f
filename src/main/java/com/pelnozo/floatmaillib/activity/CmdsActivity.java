/*
 * Frame activity for the commands screen. On first creation it adds a CommandsFragment into
 * frg_container, with the launching intent's extras as its arguments. On recreation nothing is
 * added, because the fragment manager restores the existing fragment and adding again would stack
 * a second copy.
 */
package com.pelnozo.floatmaillib.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.fragment.CommandsFragment;
import com.pelnozo.floatmaillib.ui.BaseActivity;

public class CmdsActivity extends BaseActivity {
	private static final String TAG = CmdsActivity.class.getName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(AppResources.Layouts.activity_frame);
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			CommandsFragment fragment = new CommandsFragment();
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
