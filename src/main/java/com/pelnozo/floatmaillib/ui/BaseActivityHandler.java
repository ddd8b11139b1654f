/*
 * Delays ad removal through the main looper's message queue, keeping the activity it acts on for
 * as long as the handler lives.
 */
package com.pelnozo.floatmaillib.ui;

import android.os.Handler;
import android.os.Message;

/**
 * Message 1, sent 128 s after a screen without an action bar starts, removes its ads.
 */
class BaseActivityHandler extends Handler {
	final BaseActivity activity;

	BaseActivityHandler(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// Any other message code is ignored.
		if (msg.what == 1) {
			activity.removeAds();
		}
	}
}
