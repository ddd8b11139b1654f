/*
 * Drives SettingsActivity through Robolectric to check what happens on start: the release notes
 * and welcome dialogs, the no-accounts offer, the rater's launch count and the certificate warning
 * for one account. It also covers the options menu and stopping an alert sound on touch. Every
 * test starts the screen through launch(), which brings the activity to resumed and then idles the
 * main looper, so dialogs posted on start exist before any assertion. Default preferences carry
 * state between launches within a test. show_upgrade holds a version: a first start stores 1 and
 * an upgrade to version code 2 stores 2. Tests that set it to Integer.MAX_VALUE keep the upgrade
 * dialog from showing.
 */
package com.pelnozo.floatmaillib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.ewhiz.dialog.PagerDialog;
import com.pelnozo.floatmaillib.AppConfig;
import com.pelnozo.floatmaillib.AppResources.Ids;
import com.pelnozo.floatmaillib.activity.AccountTypeActivity;
import com.pelnozo.floatmaillib.activity.ReleaseNotesActivity;
import com.pelnozo.floatmaillib.activity.SettingsActivity;
import com.pelnozo.floatmaillib.dialog.ReleaseNotesDialog;
import com.pelnozo.floatmaillib.provider.MailProviderContract;
import com.pelnozo.floatmaillib.service.AlertSoundManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** What every screen does on start and resume, its menu and touches, seen on the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStartTest {
    private Application app;
    /**
     * This is the default preferences store, the one whose keys (show_upgrade,
     * setup_accounts_shown, flag_trust) the activity reads and writes in these tests.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private SettingsActivity launch() {
        // setup() runs create, start, postCreate, resume and visible in order.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling runs the tasks posted during start-up, such as dialog fragment transactions;
        // without it the tag lookups could still give null.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The click's posted effects, such as a started activity or a database write, are only
        // seen after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment dialog(SettingsActivity activity, String tag) {
        // Gives null when no fragment with that tag was added, which the tests use to prove a
        // dialog did not appear.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void firstStartShowsTheReleaseNotesAndTheWelcomePagerThenOffersAnAccount() {
        SettingsActivity activity = launch();
        // On a first start nothing is stored yet (the default 0 here), and launching stores 1.
        assertEquals(1, prefs.getInt("show_upgrade", 0));
        assertTrue(dialog(activity, "dialog_upgrade_tag") instanceof ReleaseNotesDialog);
        PagerDialog pager = (PagerDialog) dialog(activity, "dialog_welcome_tag");
        assertTrue(pager.getDialog().isShowing());
        // The no-accounts alert is only looked for once the welcome pager is dismissed and the
        // looper has run.
        pager.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog noAccounts = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No accounts", shadowOf(noAccounts).getTitle().toString());
        press(noAccounts, AlertDialog.BUTTON_POSITIVE);
        assertEquals(AccountTypeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Accepting the offer opens AccountTypeActivity and also records that the offer was shown.
        assertTrue(prefs.getBoolean("setup_accounts_shown", false));
    }

    @Test
    public void upgradeShowsTheReleaseNotesAndLaterStartsCountForTheRater() {
        // A stored 1 with the package version code raised to 2 makes this start look like an
        // upgrade.
        prefs.edit().putInt("show_upgrade", 1).commit();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        SettingsActivity activity = launch();
        assertTrue(dialog(activity, "dialog_upgrade_tag") instanceof ReleaseNotesDialog);
        // An upgrade shows the release notes only; the welcome pager is for first starts.
        assertNull(dialog(activity, "dialog_welcome_tag"));
        assertEquals(2, prefs.getInt("show_upgrade", 0));

        // The second launch sees 2 stored and version code 2, so no release notes appear.
        activity = launch();
        assertNull(dialog(activity, "dialog_upgrade_tag"));
        // The count is 1 after two launches: the upgrade launch was not counted, only the later
        // one.
        assertEquals(1, app.getSharedPreferences("com.ewhiz.apprater", 0).getLong("launch_count", 0));
    }

    @Test
    public void menuChecksNowAndOpensTheReleaseNotes() {
        prefs.edit().putInt("show_upgrade", Integer.MAX_VALUE).commit();
        SettingsActivity activity = launch();
        // Unlike idle, this also runs delayed tasks, so broadcasts sent during start are out
        // before the list is cleared.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        // With the list cleared, index 0 below can only be the broadcast sent by the menu item.
        shadowOf(app).clearBroadcastIntents();
        assertTrue(shadowOf(activity).clickMenuItem(Ids.menu_check_now));
        assertEquals(AppConfig.actionAccountChange, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("Checking for new mail...", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).clickMenuItem(Ids.menu_release_notes));
        assertEquals(ReleaseNotesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private Uri account(int warnings) {
        ContentValues values = new ContentValues();
        values.put("accept_all_certs_warnings", warnings);
        Uri uri = app.getContentResolver().insert(MailProviderContract.accountUri, values);
        // flag_trust is set to the new row's id, parsed from the uri's last segment, and the
        // description "Work" is the text the warning must show.
        prefs.edit().putInt("show_upgrade", Integer.MAX_VALUE).putInt("flag_trust", (int) Long.parseLong(uri.getLastPathSegment()))
                .putString("flag_trust_description", "Work").commit();
        return uri;
    }

    private int[] certColumns(Uri uri) {
        // This reads back the row created by account(), selected by its _id.
        Cursor c = app.getContentResolver().query(MailProviderContract.accountUri, null, "_id=?",
                new String[] {uri.getLastPathSegment()}, null);
        c.moveToFirst();
        int[] result = {c.getInt(c.getColumnIndex("accept_all_certs")), c.getInt(c.getColumnIndex("accept_all_certs_warnings"))};
        c.close();
        return result;
    }

    @Test
    public void certificateWarningYesAcceptsAllCertificates() {
        Uri uri = account(0);
        launch();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // The warning names the account by its stored description.
        assertTrue(shadowOf(warning).getMessage().toString().contains("Work"));
        press(warning, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, certColumns(uri)[0]);
        assertEquals(1, certColumns(uri)[1]);
        // After Yes, both columns become 1 (the warning count went from 0 to 1) and flag_trust is
        // set to -1.
        assertEquals(-1, prefs.getInt("flag_trust", 0));
    }

    @Test
    public void certificateWarningNoCountsAndStopsAfterThree() {
        Uri uri = account(2);
        launch();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, certColumns(uri)[0]);
        // After No, certificates stay refused and the count rises from 2 to 3.
        assertEquals(3, certColumns(uri)[1]);

        // This clears the dialog seen by the first launch, so the null check below only sees the
        // second launch.
        ShadowAlertDialog.reset();
        account(3);
        launch();
        // A row whose count is already 3 shows no warning at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void touchStopsAPlayingAlertSound() throws Exception {
        prefs.edit().putInt("show_upgrade", Integer.MAX_VALUE).commit();
        SettingsActivity activity = launch();
        shadowOf(app).clearBroadcastIntents();
        activity.onUserInteraction();
        // With nothing playing, a touch sends no broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        File sound = File.createTempFile("alert", ".mp3");
        Files.write(sound.toPath(), new byte[] {1});
        // The shadow player reports a 60000 ms length, so it is still playing when checked; the
        // one-byte file only has to exist.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AlertSoundManager manager = AlertSoundManager.getInstance(app);
        manager.getBinder().playNow(sound.getPath(), false, false);
        assertTrue(manager.isPlaying());
        activity.onUserInteraction();
        // A touch while the sound plays sends actionStopPlay as its first broadcast.
        Intent stop = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AppConfig.actionStopPlay, stop.getAction());
        // Only the broadcast is checked; playback is stopped here directly and the temp file
        // deleted.
        manager.getBinder().interruptAlert();
        sound.delete();
    }
}
