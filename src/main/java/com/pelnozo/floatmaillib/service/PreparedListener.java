/*
 * Does nothing on prepare: playFile prepares the player synchronously and the caller starts
 * playback itself.
 */
package com.pelnozo.floatmaillib.service;

import android.media.MediaPlayer;

class PreparedListener implements MediaPlayer.OnPreparedListener {
	final AlertSoundManager manager;
	PreparedListener(AlertSoundManager manager) {
		this.manager = manager;
	}
	@Override
	public void onPrepared(MediaPlayer mp) { 
	}
}
