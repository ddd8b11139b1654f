/*
 * Hosts a TransferFragment in a frame layout with an up arrow in the action bar, and hands the
 * launching intent's extras to the fragment as its arguments.
 */
package com.pelnozo.floatmaillib.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.fragment.TransferFragment;
import com.pelnozo.floatmaillib.ui.BaseActivity;

public class TransferActivity extends BaseActivity {

	public static final String className = TransferActivity.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(AppResources.Layouts.activity_frame);

		// The value is null when the intent carries no extras, and the fragment then receives null
		// arguments.
		Bundle extras = getIntent().getExtras();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The fragment is added only on first creation, because on recreation the fragment manager
		// restores it with its arguments and adding again would duplicate it.
		if (savedInstanceState == null) {
			TransferFragment fragment = new TransferFragment();
			fragment.setArguments(extras);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(AppResources.Ids.frg_container, fragment);
			fragmentTransaction.commit();
		}

	}

	/**
	 * These lifecycle overrides only call through to BaseActivity.
	 */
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
