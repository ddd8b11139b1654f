/*
 * Switches the activity's ad area between its default view and the ad view. The two-argument a
 * logs and shows the default view, the one-argument a shows the ad, and the other callbacks do
 * nothing.
 */
package com.pelnozo.floatmaillib.ui;

import android.util.Log;

import com.google.ads.b_2;
import com.google.ads.c_2;

class AdStatusListener implements b_2 {
	final BaseActivity activity;
	AdStatusListener(BaseActivity a) { this.activity = a; }
	@Override
	public void c(com.google.ads.a_2 ad) {}
	@Override
	public void a(com.google.ads.a_2 ad, c_2.a_2 error) {
		Log.i(BaseActivity.TAG, "onFailedToReceiveAd");
		activity.setAdVisibility(activity.adDefaultView, activity.adView, false);
	}
	@Override
	public void d(com.google.ads.a_2 ad) {}
	@Override
	public void b(com.google.ads.a_2 ad) {}
	@Override
	public void a(com.google.ads.a_2 ad) {
		activity.setAdVisibility(activity.adDefaultView, activity.adView, true);
	}
}
