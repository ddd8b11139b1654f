package com.pelnozo.floatmaillib.service;

/**
 * Each method forwards straight to the single manager and adds no checks of its own. This exposes
 * package-private playback methods to binder clients.
 */
class SoundManagerBinder extends ISoundManager.Stub {
	final AlertSoundManager manager;
	SoundManagerBinder(AlertSoundManager manager) {
		this.manager = manager;
	}
	/**
	 * Play the alert path specified.  Will override current play regardless of 
	 * current settings. 
	 * @param path  Path of the alert sound
	 * @param asset True if the path names an asset, otherwise a file
	 * @param override If true the volume is raised when it is low
	 */
	@Override
	public void playNow(String path, boolean asset, boolean override) {
		manager.playNow(path, asset, override); 
	}
	@Override
	public void speakNow(String text) {
		manager.speakNow(text);
	}
	@Override
	public void interruptAlert() {
		manager.interruptAlert();
	}
	@Override
	public boolean isPlaying() {
		return manager.isPlaying();
	}
	@Override
	public void setSoundEnabled(boolean enable) {
		manager.setSoundEnabled(enable);
	}
	
	

}
