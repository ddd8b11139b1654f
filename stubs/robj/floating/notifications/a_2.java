// Stand-in for the floating-notifications host app's client API (robj.floating.notifications); not the real library.
package robj.floating.notifications;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plugin registration and hint bubbles of the host app. This stand-in stores the registration
 * through NotificationHelper and only records hints.
 */
public final class a_2 {

	/** Callback of a hint bubble: a(String) gets a picture path, a() a plain event. */
	public static abstract class a_3 {
		public abstract void a(String picPath);

		public abstract void a();
	}

	/** One hint, as recorded for observation. */
	public static final class Hint {
		public final String title;
		public final String text;
		public final a_3 onDismissed;
		public final a_3 onExpand;
		public final a_3 onReduce;
		public final boolean flag1;
		public final boolean flag2;

		Hint(String title, String text, a_3 onDismissed, a_3 onExpand, a_3 onReduce, boolean flag1, boolean flag2) {
			this.title = title;
			this.text = text;
			this.onDismissed = onDismissed;
			this.onExpand = onExpand;
			this.onReduce = onReduce;
			this.flag1 = flag1;
			this.flag2 = flag2;
		}
	}

	/** Every hint asked for, oldest first. Tests may read and clear it. */
	public static final List<Hint> hints = Collections.synchronizedList(new ArrayList<Hint>());

	private a_2() {
	}

	/** Registers the plugin with the host, enabled or not (stored as NotificationHelper's enabled flag). */
	public static void a(Context context, int pluginId, boolean enabled) {
		NotificationHelper.setEnabled(context, pluginId, enabled);
	}

	/** Shows a hint bubble; here it is only recorded in {@link #hints}. Icons and context are not kept. */
	public static void a(String title, String text, Bitmap icon, a_3 onDismissed, a_3 onExpand, a_3 onReduce,
			boolean flag1, Bitmap icon2, Context context, boolean flag2) {
		hints.add(new Hint(title, text, onDismissed, onExpand, onReduce, flag1, flag2));
	}
}
