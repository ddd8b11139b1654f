/*
 * Routes a player error to the same cleanup that a normal completion runs.
 */
package com.pelnozo.floatmaillib.service;

import android.media.MediaPlayer;
import android.util.Log;

class ErrorListener implements MediaPlayer.OnErrorListener {  
	final AlertSoundManager manager;
	ErrorListener(AlertSoundManager manager) {
		this.manager = manager;
	}
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w(AlertSoundManager.TAG, "onError: " + what);
		manager.onPlaybackFinished();
		// Returning true marks the error handled, so the completion listener is not also called.
		return true;
	}
}
