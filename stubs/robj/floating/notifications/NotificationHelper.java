// Stand-in for the floating-notifications host app's client API (robj.floating.notifications); not the real library.
package robj.floating.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows and cancels notifications for a plugin. This stand-in posts plain platform notifications
 * and keeps a public record of what was shown and cancelled, so a run (or a test) can see it.
 */
public final class NotificationHelper {

	/** Broadcast action sent when the user taps a notification or one of its buttons. */
	public static final String ACTION_COMMAND = "robj.floating.notifications.ACTION_COMMAND";
	/** Long extra: the notification id. */
	public static final String EXTRA_ID = "robj.floating.notifications.EXTRA_ID";
	/** Int extra: 0 for a tap on the notification, 1 to 3 for its option buttons. */
	public static final String EXTRA_COMMAND = "robj.floating.notifications.EXTRA_COMMAND";

	static final String PREFS_NAME = "robj.floating.notifications.stub";
	static final String CHANNEL_ID = "robj.floating.notifications";

	/** One call to show or showNotification, as recorded for observation. */
	public static final class Shown {
		/** The notification id as given; the platform notification uses (int) id. */
		public final long id;
		/** show: the first line of the text. showNotification: the title (may be null). */
		public final String title;
		/** show: the whole text. showNotification: the account (may be null). */
		public final String text;
		public final boolean highPriority;
		/** The reply activity given to showNotification; null for show. */
		public final Class<?> replyActivity;

		Shown(long id, String title, String text, boolean highPriority, Class<?> replyActivity) {
			this.id = id;
			this.title = title;
			this.text = text;
			this.highPriority = highPriority;
			this.replyActivity = replyActivity;
		}

		@Override
		public String toString() {
			return "Shown[id=" + id + ", title=" + title + ", text=" + text + "]";
		}
	}

	/** Every show / showNotification call, oldest first. Tests may read and clear it. */
	public static final List<Shown> shownNotifications = Collections.synchronizedList(new ArrayList<Shown>());
	/** Every id passed to cancelNotification, in call order. Tests may read and clear it. */
	public static final List<Long> cancelledIds = Collections.synchronizedList(new ArrayList<Long>());

	private NotificationHelper() {
	}

	/** Whether the plugin is enabled; false until set (a_2.a registers it as enabled). */
	public static boolean isEnabled(Context context, int pluginId) {
		return prefs(context).getBoolean(enabledKey(pluginId), false);
	}

	/** Stores the plugin's enabled flag. */
	public static void setEnabled(Context context, int pluginId, boolean enabled) {
		prefs(context).edit().putBoolean(enabledKey(pluginId), enabled).commit();
	}

	/**
	 * Shows a message notification. Tapping it broadcasts ACTION_COMMAND with command 0; its three
	 * option buttons broadcast commands 1, 2 and 3. The int and boolean flags are not used here.
	 */
	public static void show(Bitmap icon, String text, long id, int type, Bitmap option1, Bitmap option2,
			Bitmap option3, boolean flag1, boolean flag2, boolean flag3, Context context) {
		String title = text;
		String body = null;
		if (text != null) {
			int newline = text.indexOf('\n');
			if (newline >= 0) {
				title = text.substring(0, newline);
				body = text.substring(newline + 1).trim();
			}
		}
		shownNotifications.add(new Shown(id, title, text, false, null));
		post(context, id, title, body, icon, new Bitmap[] { option1, option2, option3 }, null, false);
	}

	/**
	 * Shows a notification whose tap opens replyActivity with EXTRA_ID set to id. The last flag is
	 * not used here.
	 */
	public static void showNotification(long id, String title, String account, Bitmap contactPhoto,
			boolean isHighPriority, Bitmap largeIcon, Context context, Class<?> replyActivity, boolean flag) {
		shownNotifications.add(new Shown(id, title, account, isHighPriority, replyActivity));
		post(context, id, title, account, largeIcon != null ? largeIcon : contactPhoto, null, replyActivity,
				isHighPriority);
	}

	/** Cancels the notification with this id (recorded even if none is showing). */
	public static void cancelNotification(long id, Context context) {
		cancelledIds.add(id);
		NotificationManager manager = manager(context);
		if (manager != null) {
			manager.cancel((int) id);
		}
	}

	// ----- internals -----

	private static String enabledKey(int pluginId) {
		return "enabled_" + pluginId;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static Context appContext(Context context) {
		Context app = context.getApplicationContext();
		return app != null ? app : context;
	}

	private static NotificationManager manager(Context context) {
		return (NotificationManager) appContext(context).getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@SuppressWarnings("deprecation")
	private static void post(Context context, long id, String title, String text, Bitmap largeIcon,
			Bitmap[] options, Class<?> replyActivity, boolean highPriority) {
		Context app = appContext(context);
		NotificationManager manager = manager(app);
		if (manager == null) {
			return;
		}

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			if (manager.getNotificationChannel(CHANNEL_ID) == null) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Floating notifications",
						NotificationManager.IMPORTANCE_DEFAULT));
			}
			builder = new Notification.Builder(app, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(app);
			if (highPriority) {
				builder.setPriority(Notification.PRIORITY_HIGH);
			}
		}
		builder.setSmallIcon(android.R.drawable.ic_dialog_email);
		builder.setContentTitle(title);
		builder.setAutoCancel(true);
		if (text != null) {
			builder.setContentText(text);
			builder.setStyle(new Notification.BigTextStyle().bigText(text));
		}
		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}

		if (replyActivity != null) {
			Intent reply = new Intent(app, replyActivity);
			reply.putExtra(EXTRA_ID, id);
			reply.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			builder.setContentIntent(PendingIntent.getActivity(app, requestCode(id, 0), reply, pendingFlags()));
		} else {
			builder.setContentIntent(commandIntent(app, id, 0));
		}

		if (options != null) {
			for (int i = 0; i < options.length; i++) {
				int command = i + 1;
				String label = "Option " + command;
				PendingIntent pending = commandIntent(app, id, command);
				if (Build.VERSION.SDK_INT >= 23 && options[i] != null) {
					builder.addAction(new Notification.Action.Builder(Icon.createWithBitmap(options[i]), label,
							pending).build());
				} else {
					builder.addAction(android.R.drawable.ic_menu_more, label, pending);
				}
			}
		}

		manager.notify((int) id, builder.build());
	}

	private static PendingIntent commandIntent(Context app, long id, int command) {
		Intent intent = new Intent(ACTION_COMMAND);
		intent.setPackage(app.getPackageName());
		intent.putExtra(EXTRA_ID, id);
		intent.putExtra(EXTRA_COMMAND, command);
		return PendingIntent.getBroadcast(app, requestCode(id, command), intent, pendingFlags());
	}

	private static int requestCode(long id, int command) {
		return (int) (id * 4 + command);
	}

	private static int pendingFlags() {
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return flags;
	}
}
