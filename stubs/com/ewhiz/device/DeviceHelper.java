// Stand-in for the maker's helper library (com.ewhiz); not the real library.
package com.ewhiz.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Device helpers.
 */
public final class DeviceHelper {

	static final String PREFS_NAME = "com.ewhiz.device";
	static final String KEY_UID = "uid";

	private DeviceHelper() {
	}

	/** A random UUID made and stored on the first call; the same value afterwards. */
	public static synchronized String getOrSetUid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String uid = prefs.getString(KEY_UID, null);
		if (uid == null) {
			uid = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_UID, uid).commit();
		}
		return uid;
	}
}
