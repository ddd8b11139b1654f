package com.pelnozo.floatmaillib.service;

import android.speech.tts.UtteranceProgressListener;

/**
 * All three callbacks, including onStart, run the same cleanup, so it runs when speech begins and
 * again when it ends.
 */
class TtsProgressListener extends UtteranceProgressListener {
	final AlertSoundManager manager;
	TtsProgressListener(AlertSoundManager m) {
		manager = m;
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
    	manager.onPlaybackFinished();
		
	}
}
