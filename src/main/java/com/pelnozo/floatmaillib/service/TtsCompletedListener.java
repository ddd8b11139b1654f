/*
 * On platforms older than the utterance progress API, the manager attaches this so a finished
 * utterance runs the same playback cleanup as a sound.
 */
package com.pelnozo.floatmaillib.service;

import android.speech.tts.TextToSpeech;

class TtsCompletedListener implements TextToSpeech.OnUtteranceCompletedListener {
	final AlertSoundManager manager;
	TtsCompletedListener(AlertSoundManager manager) {
		this.manager = manager;
	}
	@Override
    public void onUtteranceCompleted(String utteranceId) {   
    	manager.onPlaybackFinished();
    }
}
