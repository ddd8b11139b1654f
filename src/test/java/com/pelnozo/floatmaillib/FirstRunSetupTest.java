/*
 * Checks what the first start of the application leaves behind and what the launcher screen shows,
 * all inside Robolectric. Each test first idles the main looper, so work queued during start-up
 * has run before anything is read. The first test checks preferences, provider rows and the
 * service ping; the second checks the launcher's title and section texts.
 */
package com.pelnozo.floatmaillib;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnozo.floatmaillib.activity.SettingsActivity;
import com.pelnozo.floatmaillib.provider.MailProviderContract;
import com.pelnozo.floatmaillib.service.FloatMailServiceStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import robj.floating.notifications.NotificationHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunSetupTest {

    /**
     * Counts every row the URI returns, with no selection.
     */
    static int count(Application app, android.net.Uri uri) {
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Walks the view tree depth first and gathers the text of every TextView, including subclasses
     * such as buttons; other leaf views add nothing.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void firstStartStoresDefaultsProfileAndAlertsAndPingsTheService()  {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        assertTrue(prefs.getBoolean("setup", false));
        assertTrue(prefs.getBoolean("settings_init", false));
        // The do-not-disturb window defaults to 22 to 6, which spans midnight.
        assertEquals(22, prefs.getInt("do_not_disturb_start_hour", -1));
        assertEquals(6, prefs.getInt("do_not_disturb_end_hour", -1));
        assertTrue(NotificationHelper.isEnabled(app, 781288));
        assertEquals(1, count(app, MailProviderContract.profileUri));

        // Sorting by messageType gives a fixed order, so the default alerts must be exactly types
        // 0 and 1, each with the same bundled sound.
        Cursor alerts = app.getContentResolver().query(MailProviderContract.alertUri, null, null, null, "messageType");
        List<String> types = new ArrayList<String>();
        while (alerts.moveToNext()) {
            types.add(alerts.getString(alerts.getColumnIndex("messageType")));
            assertEquals("Alerts/Instruments/BellChime.mp3", alerts.getString(alerts.getColumnIndex("soundFile")));
        }
        alerts.close();
        assertEquals("[0, 1]", types.toString());

        boolean pinged = false;
        // Only a broadcast addressed explicitly to FloatMailServiceStarter counts; an implicit one
        // has no component and fails the null check.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            pinged |= AppConfig.actionPing.equals(i.getAction()) && i.getComponent() != null
                    && FloatMailServiceStarter.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(pinged);
    }

    @Test
    public void launcherShowsTitleAndTheThreeSections()  {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The activity's own start may queue more work, so the looper is idled again before the
        // screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(AppResources.Strings.app_name), activity.getActionBar().getTitle().toString());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> texts = new ArrayList<String>();
        // Each adapter row is built fresh with getView and searched for texts, so rows never laid
        // out on screen are covered too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collectTexts(list.getAdapter().getView(i, null, list), texts);
        }
        for (int header : new int[] { AppResources.Strings.global_settings, AppResources.Strings.personalize,
                AppResources.Strings.diagnostics, AppResources.Strings.email_accounts, AppResources.Strings.view_log }) {
            // The failure message lists every text found, so a missing header shows what was there
            // instead.
            assertTrue(texts + " lacks " + app.getString(header), texts.contains(app.getString(header)));
        }
    }
}
