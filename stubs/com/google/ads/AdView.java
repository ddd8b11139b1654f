// Stand-in for the ad service client (com.google.ads); not the real library. Loads no ads.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ad banner view. The stand-in draws nothing, loads nothing and never calls its listener.
 */
public class AdView extends View implements a_2 {

	private b_2 adListener;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Loads an ad for the request; does nothing here. */
	public void a(c_2 request) {
	}

	/** Sets the listener for ad events (never called here). */
	public void setAdListener(b_2 listener) {
		this.adListener = listener;
	}

	/** Pauses the view; does nothing here. */
	public void c() {
	}

	/** Destroys the view: drops the listener. */
	public void a() {
		adListener = null;
	}
}
