/*
 * Runs once per interrupt request and does nothing when the account thread holds no idling folder.
 */
package com.pelnozo.floatmaillib.service.account;

import android.util.Log;

import javax.mail.Folder;

/**
 * Ends the IMAP IDLE of a cancelled push thread from another thread: any command on the idling
 * folder's store, or closing it, makes the blocked idle() return.
 */
class IdleInterruptTask implements Runnable {
	private static final String TAG = IdleInterruptTask.class.getName();
	final AccountThread thread;

	IdleInterruptTask(AccountThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		// idleFolder is read once into a local, so the null check and the close act on the same
		// folder even if the account thread clears the field meanwhile.
		Folder folder = thread.idleFolder;
		if (folder == null) {
			return;
		}
		try {
			if (folder.isOpen()) {
				// Closing with false skips expunging deleted messages on the way out.
				folder.close(false);
			}
		} catch (Exception e) {
			// Any failure while closing is only logged, so the interrupting thread never sees an
			// exception.
			Log.i(TAG, "idle interrupted: " + e.getMessage());
		}
	}
}
