/*
 * Holds the activity and overrides nothing from c_2; setupAds gives an instance to the ad view.
 */
package com.pelnozo.floatmaillib.ui;

import com.google.ads.c_2;

class BaseAdListener extends c_2 {
	final BaseActivity activity;
	BaseAdListener(BaseActivity a) { this.activity = a; }
}
