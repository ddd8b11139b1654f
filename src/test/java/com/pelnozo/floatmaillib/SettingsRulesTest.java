/*
 * Tests the time rules and the command tables with the clock set by hand. at() places the device
 * clock at a time of day on the first day of the epoch in UTC. today() works out that day's
 * weekday bit the way the rule reads it. The schedule and do-not-disturb checks can then be
 * steered to fall inside or outside a window.
 */
package com.pelnozo.floatmaillib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.pelnozo.floatmaillib.AppResources.Strings;
import com.pelnozo.floatmaillib.provider.MailProviderContract.Schedule.WeekdayFlags;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the settings screen: do-not-disturb hours and the command tables. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    private TimeZone zone;

    @Before
    public void setUp() throws InterruptedException {
        zone = TimeZone.getDefault();
        // With UTC as the default zone, the millis set by at() map straight to that hour of day;
        // the old zone is restored after each test.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Sets the device clock's time of day (Robolectric's clock only goes forward). */
    private static void at(int hour, int min) {
        // For example, at(3, 0) sets (3 × 60 + 0) × 60000 = 10,800,000 ms, which is 03:00 UTC;
        // calls within one test must go forward in time.
        SystemClock.setCurrentTimeMillis((hour * 60L + min) * 60000L);
    }

    /** Today's bit; the weekday is read from the calendar as the rule does. */
    private static int today() {
        int[] bits = {WeekdayFlags.SUNDAY, WeekdayFlags.MONDAY, WeekdayFlags.TUESDAY, WeekdayFlags.WEDNESDAY,
                WeekdayFlags.THURSDAY, WeekdayFlags.FRIDAY, WeekdayFlags.SATURDAY};
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes the
        // array.
        return bits[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
    }

    @Test
    public void scheduleCoversTheNightAcrossMidnightOnEnabledDaysOnly() {
        at(3, 0);
        // At 03:00 the 22:00 to 06:30 window counts with today's bit and fails once only today's
        // bit is cleared.
        assertTrue(MailUtils.isWithinSchedule(22, 0, 6, 30, today()));
        assertFalse(MailUtils.isWithinSchedule(22, 0, 6, 30, WeekdayFlags.ALL_DAYS & ~today()));
        at(12, 0);
        // Noon lies outside the overnight window on every day, yet inside a same-day 9 to 17
        // window.
        assertFalse(MailUtils.isWithinSchedule(22, 0, 6, 30, WeekdayFlags.ALL_DAYS));
        assertTrue(MailUtils.isWithinSchedule(9, 0, 17, 0, today()));
        at(18, 0);
        assertFalse(MailUtils.isWithinSchedule(9, 0, 17, 0, WeekdayFlags.ALL_DAYS));
        at(23, 0);
        // 23:00 falls in the evening part of the window that wraps past midnight.
        assertTrue(MailUtils.isWithinSchedule(22, 0, 6, 30, WeekdayFlags.ALL_DAYS));
    }

    @Test
    public void doNotDisturbIsActiveOnlyWhenSwitchedOnAndWithinTheHours() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("do_not_disturb_start_hour", 22).putInt("do_not_disturb_end_hour", 6)
                .putInt("do_not_disturb_days", today()).putBoolean("enable_do_not_disturb", false).commit();
        at(23, 30);
        // The time is within the hours, but the switch is off.
        assertFalse(MailUtils.isDoNotDisturbActive(prefs));
        prefs.edit().putBoolean("enable_do_not_disturb", true).commit();
        assertTrue(MailUtils.isDoNotDisturbActive(prefs));
        prefs.edit().putInt("do_not_disturb_start_hour", 23).putInt("do_not_disturb_start_min", 45).commit();
        // Moving the start to 23:45 puts 23:30 before the window, so do-not-disturb is inactive
        // again.
        assertFalse(MailUtils.isDoNotDisturbActive(prefs));
    }

    @Test
    public void everyCommandHasItsLabelHintAndIcon() {
        Context context = RuntimeEnvironment.getApplication();
        int[] labels = {Strings.open, Strings.delete, Strings.reply, Strings.mark_as_read, Strings.delete_all,
                Strings.mark_high_pri, Strings.delete_message, Strings.quick_reply};
        int[] hints = {Strings.hint_open, Strings.hint_delete, Strings.hint_reply, Strings.hint_mark_as_read,
                Strings.hint_delete_all, Strings.hint_mark_high_priority, Strings.hint_delete_message, Strings.hint_quick_reply};
        // Codes 0 to 7 each have a label string, a hint given as a resource id, and a drawable
        // icon that decodes to a bitmap.
        for (int code = 0; code < 8; code++) {
            assertEquals(context.getString(labels[code]), ActionResources.getActionLabel(context, code));
            assertEquals(hints[code], ActionResources.getActionHint(context, code));
            int icon = ActionResources.getActionIcon(context, code);
            assertEquals("drawable", context.getResources().getResourceTypeName(icon));
            assertNotNull(BitmapFactory.decodeResource(context.getResources(), icon));
        }
        // Code 8 is outside the table and gets the literal label Unknown, the unknown hint and no
        // icon (0).
        assertEquals("Unknown", ActionResources.getActionLabel(context, 8));
        assertEquals(Strings.unknown, ActionResources.getActionHint(context, 8));
        assertEquals(0, ActionResources.getActionIcon(context, 8));
    }
}
