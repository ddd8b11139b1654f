/*
 * Checks how the screen behind the app's open-SMS action picks an SMS app. With a package stored
 * in sms_package_name it launches that app's launcher activity directly. Without one it starts
 * ClientActivity with the SMS type. There, checking the box beside the list and then picking an
 * app stores the app's package and launches it. An SMS app is registered in Robolectric's package
 * manager with a MAIN/LAUNCHER filter so that launcher queries find it.
 */
package com.pelnozo.floatmaillib.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsActionScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ComponentName sms = new ComponentName("com.example.sms", "com.example.sms.Main");
    /**
     * setPackage keeps resolution inside this app, so the action can only resolve to one of its
     * own activities.
     */
    private final Intent open = new Intent("com.pelnozo.floatmail.action_open_sms").setPackage(context.getPackageName());

    private void installSmsApp() {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers an activity of another package, with the launcher filter below, so queries for
        // launcher activities return it.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(sms);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(sms, launcher);
    }

    @Test
    public void openSmsActionLaunchesTheStoredSmsApp() {
        installSmsApp();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("sms_package_name", "com.example.sms").commit();

        ResolveInfo screen = context.getPackageManager().resolveActivity(open, 0);
        assertEquals(SmsActionActivity.class.getName(), screen.activityInfo.name);
        Robolectric.buildActivity(SmsActionActivity.class, open).setup();

        // The launched component is the one registered in installSmsApp, found from the stored
        // package name alone.
        assertEquals(sms, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }

    @Test
    public void withoutStoredSmsAppTheChooserOpensAndRemembersThePick() throws Exception {
        installSmsApp();
        Robolectric.buildActivity(SmsActionActivity.class, open).setup();

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ClientActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(ClientActivity.TYPE_SMS, chooser.getIntExtra(ClientActivity.EXTRA_TYPE, -1));
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ClientActivity client = Robolectric.buildActivity(ClientActivity.class, chooser).setup().get();
        // The app list may still be loading on a background thread. get waits for it, and the idle
        // below runs what it posts back to the main thread.
        if (client.loadTask != null) {
            client.loadTask.get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) client.findViewById(android.R.id.list);
        int position = 0;
        // The loop stops only at the registered package. If that package were not listed, getItem
        // would run past the end and fail.
        while (!"com.example.sms".equals(((ResolveInfo) client.adapter.getItem(position)).activityInfo.packageName)) {
            position++;
        }
        ((CheckBox) ((android.view.ViewGroup) list.getParent()).getChildAt(1)).performClick();
        // A null view is passed, so the chooser works from the position alone.
        list.performItemClick(null, position, position);

        assertEquals("com.example.sms", PreferenceManager.getDefaultSharedPreferences(context).getString("sms_package_name", ""));
        assertEquals(sms, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }
}
