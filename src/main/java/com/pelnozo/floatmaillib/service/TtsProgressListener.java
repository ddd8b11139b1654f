package com.pelnozo.floatmaillib.service;

import android.speech.tts.UtteranceProgressListener;

/**
 * onDone and onError run the playback cleanup once speech has ended; onStart does nothing.
 */
class TtsProgressListener extends UtteranceProgressListener {
	final AlertSoundManager manager;
	TtsProgressListener(AlertSoundManager manager) {
		this.manager = manager;
	}

	@Override
	public void onDone(String utteranceId) {
    	manager.onPlaybackFinished();
		
	}

	@Override
	public void onError(String utteranceId) {
    	manager.onPlaybackFinished();
	}

	@Override
	public void onStart(String utteranceId) {
		
	}
}
