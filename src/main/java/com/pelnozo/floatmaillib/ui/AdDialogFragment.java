/*
 * Dialog fragment that hides its ad container on first creation, and only in builds that are not
 * lite.
 */
package com.pelnozo.floatmaillib.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.pelnozo.floatmaillib.AppConfig;
import com.pelnozo.floatmaillib.AppResources;

public class AdDialogFragment extends SherlockDialogFragment {
	private static final String TAG = AdDialogFragment.class.getName();
	/**
	 * The Bundle from onCreate. It is null on a first creation and non-null when the fragment is
	 * recreated from saved state.
	 */
	Bundle savedState;
	
	/**
	 * Android recreates fragments through this public no-argument constructor.
	 */
	public AdDialogFragment() { }
	
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The hide runs only on first creation. After recreation the layout is left as it is.
		if(savedState==null) {
			hideAd();
		}
	}
			
	private void hideAd() {
		final LinearLayout adlayout = (LinearLayout) getView().findViewById(AppResources.Ids.lyt_ad);
		// The container stays visible in lite builds and when the view has no such child.
		if(adlayout!=null && !AppConfig.liteBuild) {
			adlayout.setVisibility(View.GONE);
		}
	}
}
