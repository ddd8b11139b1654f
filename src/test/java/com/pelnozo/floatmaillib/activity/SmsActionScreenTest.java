package com.pelnozo.floatmaillib.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsActionScreenTest {

    @Test
    public void openSmsActionLaunchesTheStoredSmsApp() {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName sms = new ComponentName("com.example.sms", "com.example.sms.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(sms);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(sms, launcher);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("sms_package_name", "com.example.sms").commit();

        Intent open = new Intent("com.pelnozo.floatmail.action_open_sms").setPackage(context.getPackageName());
        ResolveInfo screen = context.getPackageManager().resolveActivity(open, 0);
        assertEquals(SmsActionActivity.class.getName(), screen.activityInfo.name);
        Robolectric.buildActivity(SmsActionActivity.class, open).setup();

        assertEquals(sms, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }
}
