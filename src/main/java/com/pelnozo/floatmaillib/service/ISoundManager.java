/*
 * Declares the calls a bound client makes on the alert sound player; an implementation extends
 * Stub and supplies all five methods.
 */
package com.pelnozo.floatmaillib.service;

import android.os.Binder;
import android.os.IInterface;

/**
 * The sound manager's binder interface (AIDL style): clients bound to the mail service play, speak
 * and interrupt alerts through it. The service is local, so the Stub is a plain Binder that
 * returns itself as the interface.
 */
public interface ISoundManager extends IInterface {

	void playNow(String path, boolean asset, boolean override);

	void speakNow(String text);

	void interruptAlert();

	boolean isPlaying();

	void setSoundEnabled(boolean enable);

	/**
	 * Because asBinder returns this, a client in the same process gets the implementation object
	 * itself, with no proxy or parceling in between.
	 */
	abstract class Stub extends Binder implements ISoundManager {
		@Override
		public android.os.IBinder asBinder() {
			return this;
		}
	}
}
