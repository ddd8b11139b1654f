/*
 * Hands a finished alert sound to the manager's shared cleanup, which releases the player,
 * restores changed volume and plays a pending alert.
 */
package com.pelnozo.floatmaillib.service;

import android.media.MediaPlayer;
import android.util.Log;

class CompletionListener implements MediaPlayer.OnCompletionListener {
	final AlertSoundManager manager;
	CompletionListener(AlertSoundManager manager) {
		this.manager = manager;
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.i(AlertSoundManager.TAG, "onCompletion");
		manager.onPlaybackFinished();
	}
}
