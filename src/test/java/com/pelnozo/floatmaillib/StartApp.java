/*
 * Launches whatever activity the manifest names for MAIN/LAUNCHER under Robolectric, as a device
 * would, and prints what the user would see. It prints the action bar title, the visible text of
 * each visible list row, and every row of the profile and alert tables read back through the
 * content provider. The activity class is found through the package manager's launch intent rather
 * than named in the code, so this follows the manifest. The main looper is drained after setup so
 * that work posted while the activity started has run before anything is read.
 */
package com.pelnozo.floatmaillib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnozo.floatmaillib.provider.MailProviderContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric creates the Application named in the manifest; this launches the activity
 * behind MAIN/LAUNCHER, lets the first-run setup finish and prints what the screen shows.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
        // The resolved name is loaded by reflection; asSubclass throws ClassCastException at once
        // if the launcher entry is not an Activity.
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        // Runs the tasks posted during creation; without this, rows filled in by posted work would
        // not be there yet.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + activity.getActionBar().getTitle());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh from the adapter with no view to recycle, so this prints
            // what the adapter produces for each position, whether or not the list has laid it
            // out.
            View row = list.getAdapter().getView(i, null, list);
            if (row.getVisibility() == View.VISIBLE) {
                System.out.println("Row: " + texts(row));
            }
        }
        print(context, MailProviderContract.profileUri, "Profile");
        print(context, MailProviderContract.alertUri, "Alert");
    }

    /**
     * Walks the view tree depth first in child order and adds each visible TextView's text,
     * followed by a space. A hidden TextView adds nothing, but a hidden ViewGroup is still walked.
     * A TextView subclass such as a CheckBox counts as text. For example, a row holding visible
     * TextViews "Alerts" and "On" gives "Alerts On ".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " " : "";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static void print(Context context, android.net.Uri uri, String label) {
        // A null projection, selection and sort order ask for every column of every row, in the
        // provider's default order.
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        while (c.moveToNext()) {
            StringBuilder sb = new StringBuilder(label + ":");
            for (int i = 0; i < c.getColumnCount(); i++) {
                sb.append(' ').append(c.getColumnName(i)).append('=').append(c.getString(i));
            }
            System.out.println(sb);
        }
        c.close();
    }
}
