// Stand-in for the maker's helper library (com.ewhiz); not the real library.
package com.ewhiz.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Small helpers to start activities, open web pages and mail, and show toasts.
 */
public final class ActivityHelper {

	static final String TAG = ActivityHelper.class.getName();

	private ActivityHelper() {
	}

	/** Starts the activity class. */
	public static void startActivity(Context context, Class<?> cls) {
		startActivity(context, cls, null);
	}

	/** Starts the activity class with the extras (may be null). */
	public static void startActivity(Context context, Class<?> cls, Bundle extras) {
		Intent intent = new Intent(context, cls);
		if (extras != null) {
			intent.putExtras(extras);
		}
		start(context, intent);
	}

	/** Shows a toast; may be called from any thread. */
	public static void showToast(final Context context, final CharSequence text, final int duration) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, duration).show();
				}
			});
		}
	}

	/** Shows a short toast saying that something went wrong. */
	public static void toastGenericProblem(Context context) {
		showToast(context, "Sorry, a problem occurred. Please try again.", Toast.LENGTH_SHORT);
	}

	/** Opens the url in a browser. */
	public static void openWebPage(Context context, String url) {
		try {
			start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no app to open " + url, e);
			toastGenericProblem(context);
		}
	}

	/**
	 * Opens a new mail to the address with the subject. Uses a mailto: intent, falling back to a
	 * chooser for ACTION_SEND when no mail app takes it.
	 */
	public static void openEmail(Context context, String address, String subject) {
		Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
		sendTo.putExtra(Intent.EXTRA_SUBJECT, subject);
		try {
			start(context, sendTo);
		} catch (ActivityNotFoundException e) {
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("message/rfc822");
			send.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
			send.putExtra(Intent.EXTRA_SUBJECT, subject);
			try {
				start(context, Intent.createChooser(send, null));
			} catch (ActivityNotFoundException e2) {
				Log.e(TAG, "no app to send mail", e2);
			}
		}
	}

	private static void start(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
