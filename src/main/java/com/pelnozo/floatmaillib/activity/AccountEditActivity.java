/*
 * Hosts the account editing screen. On first creation it builds an AccountEditFragment from the
 * launching intent's extras and adds it under a fixed tag. After recreation it looks that same
 * fragment up again by the tag, and back presses are forwarded to the held reference.
 */
package com.pelnozo.floatmaillib.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.fragment.AccountEditFragment;
import com.pelnozo.floatmaillib.ui.BaseActivity;

public class AccountEditActivity extends BaseActivity {
	
	/**
	 * Set in onCreate on both paths; stays null if no fragment with the tag is found after
	 * recreation.
	 */
	private AccountEditFragment fragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(AppResources.Layouts.activity_account_edit);
		ActionBar act = getSupportActionBar();
		act.setDisplayHomeAsUpEnabled(true);
		
		if (savedInstanceState == null) {
			Bundle b = getIntent().getExtras();
			
			fragment = new AccountEditFragment();
			fragment.setArguments(b);
			FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
			trx.add(AppResources.Ids.frg_container, fragment, "accountFragment");
			trx.commit();
		} else {
			FragmentManager fm = getSupportFragmentManager();
			fragment = (AccountEditFragment) fm.findFragmentByTag("accountFragment");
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

	@Override
	public void onBackPressed() {
		// Back goes only to the fragment and super is never called, so the activity does not
		// finish here; with no fragment, back does nothing.
		if (fragment != null) {
			fragment.onBackPressed();
		}
	}
}
