/*
 * Clicks each row of the settings screen, as a user would, and checks the result. The results
 * checked are shared preferences, broadcasts, started activities, the Wi-Fi sleep system setting
 * and the row's own preview text. Rows are found by view id through the list adapter and rebuilt
 * on every lookup, so a row the adapter currently hides is null. Dialogs are support
 * DialogFragments found by tag. Every click or tap drains the main looper before returning.
 * Previews filled by a background loader are polled with awaitPreview, because that work is not on
 * the main looper alone.
 */
package com.pelnozo.floatmaillib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelnozo.floatmaillib.AppConfig;
import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.AppResources.Ids;
import com.pelnozo.floatmaillib.provider.MailProviderContract;
import com.pelnozo.floatmaillib.provider.MailProviderContract.Schedule.WeekdayFlags;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import robj.floating.notifications.NotificationHelper;

/** The rows of the settings screen (the launcher), each clicked as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Kept so a test can recreate the activity as a configuration change would, with its fragment
     * state carried over.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putInt("show_upgrade", Integer.MAX_VALUE).commit();
    }

    private void launch() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        list = (ListView) activity.findViewById(android.R.id.list);
    }

    /** The row with the id as the list shows it now (null if none), clicked when click is true. */
    private View row(int id, boolean click) {
        // A click happens before the return, on the view just built. Callers that need the row's
        // state after a click look it up again rather than reuse this view.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, list);
            if (v.getId() == id && click) {
                list.performItemClick(v, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (v.getId() == id) {
                return v;
            }
        }
        return null;
    }

    private View row(int id) {
        return row(id, false);
    }

    private void click(int id) {
        row(id, true);
    }

    /** The row's preview once it shows the text (the loader works in the background), or as it is after 5 s. */
    private String awaitPreview(int id, String expected) throws InterruptedException {
        // Each round moves the main looper's clock 100 ms ahead and sleeps 20 ms of real time so
        // the loader's background thread can run. 250 rounds give it about 5 s of real time. The
        // final read is returned even on a mismatch, so assertEquals reports the preview actually
        // shown.
        for (int i = 0; i < 250 && !expected.equals(text(row(id), Ids.txt_preview)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the provider notifies after 500 ms
            Thread.sleep(20);
        }
        return text(row(id), Ids.txt_preview);
    }

    private static boolean checked(View row) {
        return ((CheckBox) row.findViewById(Ids.chk)).isChecked();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View dialogView(String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A dismissed fragment can still be found by its tag until it is removed, so one that is
        // no longer added also counts as closed and gives null.
        return dialog == null || !dialog.isAdded() ? null : dialog.getView();
    }

    private void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void alertsRowSwitchesThePluginAndSendsStatus() {
        launch();
        assertTrue(checked(row(Ids.alerts_enabled)));
        // Cleared so that index 0 below is the broadcast caused by the click, not one sent while
        // the screen started.
        shadowOf(app).clearBroadcastIntents();
        click(Ids.alerts_enabled);
        assertFalse(NotificationHelper.isEnabled(app, 781288));
        assertFalse(checked(row(Ids.alerts_enabled)));
        assertEquals(AppConfig.actionAccountChange, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void emailAccountsRowCountsVisibleAccountsAndOpensTheList() throws Exception {
        // One hidden and one visible account exist before launch, so the preview counts 1. The
        // third insert reuses values with hidden still 0, so the count becomes 2. The row only
        // sees that through the provider's change notification.
        ContentValues values = new ContentValues();
        values.put("hidden", 1);
        app.getContentResolver().insert(MailProviderContract.accountUri, values);
        values.put("hidden", 0);
        app.getContentResolver().insert(MailProviderContract.accountUri, values);
        launch();
        assertEquals("1 account", awaitPreview(Ids.email_accounts, "1 account"));
        app.getContentResolver().insert(MailProviderContract.accountUri, values);
        assertEquals("2 accounts", awaitPreview(Ids.email_accounts, "2 accounts"));
        click(Ids.email_accounts);
        assertEquals(AccountActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void doNotDisturbStoresTheSwitchAndTheTimeRange() {
        // Start minute is left unset and shows as 22:00, the end is 06:30, and the switch is
        // removed so that its default is what the row shows.
        prefs.edit().putInt("do_not_disturb_start_hour", 22).putInt("do_not_disturb_end_hour", 6)
                .putInt("do_not_disturb_end_min", 30).putInt("do_not_disturb_days", WeekdayFlags.ALL_DAYS)
                .remove("enable_do_not_disturb").commit();
        launch();
        assertFalse(checked(row(Ids.enable_do_not_disturb))); // unset is off, as the mail check reads it
        assertNull(row(Ids.time));
        click(Ids.enable_do_not_disturb);
        assertTrue(prefs.getBoolean("enable_do_not_disturb", false));
        assertEquals("22:00 - 06:30", text(row(Ids.time), Ids.txt_preview));

        click(Ids.time);
        View dialog = dialogView("timeDialog");
        NumberPicker hour = (NumberPicker) dialog.findViewById(Ids.hour);
        assertEquals(22, hour.getValue());
        ListView rows = (ListView) dialog.findViewById(android.R.id.list);
        // The dialog's list has the start time at position 0, the end time at 1 and the days at 2.
        // Tapping position 1 loads the end hour, 6, into the same hour wheel.
        tap(rows.getAdapter().getView(1, null, rows)); // end time
        assertEquals(6, hour.getValue());
        turn(hour, 7);
        turn((NumberPicker) dialog.findViewById(Ids.mins), 15);
        tap(rows.getAdapter().getView(2, null, rows)); // days
        assertEquals(View.VISIBLE, dialog.findViewById(Ids.lyt_days).getVisibility());
        // Unchecking Sunday clears only its bit, so the stored days are ALL_DAYS without SUNDAY
        // and the row lists the other six, Monday first.
        tap(dialog.findViewById(Ids.sun));
        assertFalse(checked(dialog.findViewById(Ids.sun)));
        tap(dialog.findViewById(Ids.btn_save));

        assertNull(dialogView("timeDialog"));
        assertEquals(7, prefs.getInt("do_not_disturb_end_hour", 0));
        assertEquals(15, prefs.getInt("do_not_disturb_end_min", 0));
        // Only the end time was edited, so the start hour keeps 22.
        assertEquals(22, prefs.getInt("do_not_disturb_start_hour", 0));
        assertEquals(WeekdayFlags.ALL_DAYS & ~WeekdayFlags.SUNDAY, prefs.getInt("do_not_disturb_days", 0));
        View time = row(Ids.time);
        assertEquals("22:00 - 07:15", text(time, Ids.txt_preview));
        assertEquals("Monday Tuesday Wednesday Thursday Friday Saturday", text(time, Ids.txt_text2));

        click(Ids.time);
        tap(dialogView("timeDialog").findViewById(Ids.btn_cancel));
        assertNull(dialogView("timeDialog"));

        // Switching off hides the time row again, so its lookup is null.
        click(Ids.enable_do_not_disturb);
        assertFalse(prefs.getBoolean("enable_do_not_disturb", true));
        assertNull(row(Ids.time));
    }

    /** Turns a wheel as a user's step would (the platform reports the change to its listener). */
    private static void turn(NumberPicker wheel, int value) {
        // setValue does not call the wheel's OnValueChangeListener. Calling the private
        // setValueInternal with true does, and the dialog only learns of a change through that
        // listener.
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, wheel, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void iconRowStoresThePickedIcon() {
        launch();
        click(Ids.icon);
        GridView grid = (GridView) dialogView("tag_icon").findViewById(Ids.grd);
        // The grid offers 8 icons. Position 3 shows ic_launcher_purple, and the stored icon_id is
        // that grid position, 3.
        assertEquals(8, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(3, null, grid);
        assertEquals(AppResources.Drawables.ic_launcher_purple,
                shadowOf(((ImageView) cell.findViewById(Ids.img)).getDrawable()).getCreatedFromResId());
        grid.performItemClick(cell, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, prefs.getInt("icon_id", 0));
        assertNull(dialogView("tag_icon"));
        ImageView icon = (ImageView) row(Ids.icon).findViewById(Ids.img_icon);
        assertEquals(AppResources.Drawables.ic_launcher_purple, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void iconPickedAfterTheScreenTurnedIsStored() {
        launch();
        click(Ids.icon);
        // recreate destroys the activity and builds a new one as a rotation would. The icon dialog
        // is restored under its tag, and a pick made in it must still be stored.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) dialogView("tag_icon").findViewById(Ids.grd);
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, prefs.getInt("icon_id", 0));
        assertNull(dialogView("tag_icon"));
    }

    @Test
    public void showEmailBodyRowStoresThePref() {
        launch();
        assertTrue(checked(row(Ids.show_email_body)));
        click(Ids.show_email_body);
        assertFalse(prefs.getBoolean("show_email_body", true));
        assertFalse(checked(row(Ids.show_email_body)));
    }

    @Test
    public void commandsRowOpensTheCommandsScreen() {
        launch();
        click(Ids.commands);
        assertEquals(CmdsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void wifiSleepRowWritesTheSystemSetting() throws Exception {
        launch();
        click(Ids.wifi_sleep_policy);
        tap(dialogView("wifiSleep").findViewById(Ids.btn_never));
        // The "Never" button writes WIFI_SLEEP_POLICY_NEVER into Robolectric's in-memory system
        // settings, and the row preview is read back from there.
        assertEquals(Settings.System.WIFI_SLEEP_POLICY_NEVER,
                Settings.System.getInt(app.getContentResolver(), "wifi_sleep_policy"));
        assertEquals("Never", text(row(Ids.wifi_sleep_policy), Ids.txt_preview));
        assertNull(dialogView("wifiSleep"));
    }

    @Test
    public void logRowsStoreTheFlagAndOpenTheLog() {
        launch();
        click(Ids.store_log_to_file);
        // An unset log_file reads as false, so one click stores true.
        assertTrue(prefs.getBoolean("log_file", false));
        assertTrue(checked(row(Ids.store_log_to_file)));
        click(Ids.view_log);
        assertEquals(LogActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
