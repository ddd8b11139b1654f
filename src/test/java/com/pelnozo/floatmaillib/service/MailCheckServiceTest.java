/*
 * Tests FloatMailService against GreenMail serving IMAP on 143 and POP3 on 110 at 127.0.0.6. Each
 * check begins as the program begins one, through a ping start, a boot or account-change
 * broadcast, or a fired scan alarm; the service start Robolectric records is then replayed through
 * one shared ServiceController. Account threads run on real threads: the tests join them and then
 * drain the main looper so their results reach the provider, NotificationHelper and
 * AlertSoundManager. Provider rows, shown notifications and scheduled alarms are what the tests
 * check.
 */
package com.pelnozo.floatmaillib.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.ewhiz.encrypt.SimpleCrypto;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelnozo.floatmaillib.AppConfig;
import com.pelnozo.floatmaillib.MailUtils;
import com.pelnozo.floatmaillib.log.Logger;
import com.pelnozo.floatmaillib.provider.MailProviderContract;
import com.pelnozo.floatmaillib.service.account.AccountThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import robj.floating.notifications.NotificationHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The mail checking service against GreenMail (IMAP 143 and POP3 110 on 127.0.0.6): each
 * check is started the way the program starts it (ping, alarm, account change broadcast) and the
 * service Robolectric records is then run as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class MailCheckServiceTest {
    /**
     * Loopback address the GreenMail servers and the TLS server bind to; addAccount points every
     * account at it.
     */
    private static final String HOST = "127.0.0.6";
    private static final String SEED = "ENCRYPTION_PASSWORD_PLACEHOLDER";

    private Application app;
    private SharedPreferences prefs;
    private GreenMail greenMail;
    private ServiceController<FloatMailService> controller;
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Only IMAP and POP3 are served; deliver below puts messages straight into the inbox, so
        // no SMTP server is needed.
        greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(143, HOST, ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(110, HOST, ServerSetup.PROTOCOL_POP3) });
        greenMail.start();
        greenMail.setUser("alice@example.com", "alice", "secret");
        greenMail.setUser("bob@example.com", "bob", "secret");
        // the sound manager is a process singleton: an earlier test's one holds that test's context
        setStatic(AlertSoundManager.class, "instance", null);
        ((List<?>) getStatic(AlertSoundManager.class, "alerts")).clear();
        // Every sound lasts 1000 ms, so an alert ends once the looper clock moves past it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        idle();
        NotificationHelper.shownNotifications.clear();
        // Clears service starts recorded during setup, so runStartedService reads only starts made
        // by the test.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        // Destroying the service before GreenMail stops ends its threads while the server still
        // answers them.
        if (controller != null) {
            controller.destroy();
        }
        greenMail.stop();
        idle();
    }

    @Test
    public void applicationStartLeadsToOneThreadPerVisibleAccountAndAScanAlarm() throws Exception {
        int imap = addAccount("Alice IMAP", 1, "alice", "secret", 600000, 0);
        int pop3 = addAccount("Bob POP3", 2, "bob", "secret", 600000, 0);
        // The extra 1 is the hidden flag; that account must get no thread.
        addAccount("Hidden", 1, "alice", "secret", 600000, 0, 1);

        // onCreate is what issues the ping start read back below.
        app.onCreate();
        FloatMailService service = runStartedService(AppConfig.actionPing);

        assertEquals(2, service.threads.size());
        assertNotNull(service.threads.get(imap));
        assertNotNull(service.threads.get(pop3));
        // Starting the service also schedules the repeating scan alarm.
        assertNotNull(scheduledAlarm(AppConfig.actionServiceScan));
        AccountThread thread = service.threads.get(imap);

        // boot starts the checking too; an account that is not due keeps its thread
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot start reaches the same service through the same controller; the 10-minute
        // interval has not passed, so the thread map keeps the same IMAP thread object.
        runStartedService(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(2, service.threads.size());
        assertSame(thread, service.threads.get(imap));
        // Lets the threads finish before tearDown stops the servers.
        awaitChecks(service);
    }

    @Test
    public void pollAnnouncesANewImapAndPop3MessageOnceAndRecordsASeenOne() throws Exception {
        int imap = addAccount("Alice IMAP", 1, "alice", "secret", 60000, 0);
        int pop3 = addAccount("Bob POP3", 2, "bob", "secret", 60000, 0);
        // Already flagged seen, so it is stored as a known message but never announced.
        deliver("alice@example.com", "Seen before", true);
        deliver("alice@example.com", "Hello Alice", false);
        deliver("bob@example.com", "Hello Bob", false);
        // The stored command2 preference is copied into the cmd2 column of each notification row.
        prefs.edit().putInt("command2", 1).commit();

        MailUtils.startMailService(app);
        awaitChecks(runStartedService(AppConfig.actionPing));

        List<ContentValues> rows = rows(MailProviderContract.notificationUri);
        assertEquals(2, rows.size());
        // Row order is not tied to the account, so the IMAP row is chosen by its account_id.
        ContentValues alice = rows.get(rows.get(0).getAsInteger("account_id") == imap ? 0 : 1);
        assertEquals("Hello Alice", alice.getAsString("subject"));
        assertEquals("carol@example.com", alice.getAsString("reply_to"));
        assertEquals("INBOX", alice.getAsString("folder"));
        assertTrue(alice.getAsString("msgId").length() > 0);
        assertEquals(1, (int) alice.getAsInteger("cmd2"));
        // The two account ids add up correctly only if one row belongs to each account.
        assertEquals(pop3 + imap, rows.get(0).getAsInteger("account_id") + rows.get(1).getAsInteger("account_id"));
        // Three message rows: the seen one and the two new ones.
        assertEquals(3, rows(MailProviderContract.messageUri).size());
        assertEquals(2, NotificationHelper.shownNotifications.size());
        List<String> shown = new ArrayList<String>();
        for (NotificationHelper.Shown each : NotificationHelper.shownNotifications) {
            shown.add(each.id + ":" + each.text);
        }
        // The shown notification's id is the notification row's _id; its text is the sender's
        // name, the subject, a blank line and the body.
        assertTrue(shown.contains(alice.getAsInteger("_id") + ":Carol Sender\nHello Alice\n\nBody of Hello Alice\n"));

        // the next check (its alarm, one interval on) rescans the last known message with the new one
        deliver("alice@example.com", "Second", false);
        // Moving the looper clock one interval (60000 ms) on makes both accounts due again for the
        // scan alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        fireScanAlarm();
        awaitChecks(runStartedService(AppConfig.actionServiceScan));
        // Only the new message adds a row and a notification; the two already announced are not
        // repeated.
        assertEquals(3, rows(MailProviderContract.notificationUri).size());
        assertEquals(3, NotificationHelper.shownNotifications.size());
        assertTrue(NotificationHelper.shownNotifications.get(2).text.contains("Second"));
    }

    @Test
    public void dueTimeChoiceChecksOnlyTheAccountsWhoseIntervalPassed() throws Exception {
        MailUtils.startMailService(app);
        FloatMailService service = runStartedService(AppConfig.actionPing);
        // The shadow clock, read before the first alarm; every later trigger time is checked as an
        // offset from it.
        long now = SystemClock.elapsedRealtime();
        // With no accounts the scan alarm waits the default pollInterval.
        assertEquals(now + AppConfig.pollInterval, scheduledAlarm(AppConfig.actionServiceScan).getTriggerAtMs());

        int fast = addAccount("Fast", 1, "alice", "secret", 60000, 0);
        int slow = addAccount("Slow", 2, "bob", "secret", 300000, 0);
        fireScanAlarm();
        awaitChecks(runStartedService(AppConfig.actionServiceScan));
        // With accounts present the alarm follows the shortest interval: now + 60000, not the
        // 300000 of the slow account.
        assertEquals(now + 60000, scheduledAlarm(AppConfig.actionServiceScan).getTriggerAtMs());
        AccountThread fastThread = service.threads.get(fast);
        AccountThread slowThread = service.threads.get(slow);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        fireScanAlarm();
        awaitChecks(runStartedService(AppConfig.actionServiceScan));
        // After 60000 ms only the fast account is due, so its thread is replaced; the slow one
        // keeps its thread object.
        assertNotSame(fastThread, service.threads.get(fast));
        assertSame(slowThread, service.threads.get(slow));
        // The next scan is one more fast interval on: now + 120000.
        assertEquals(now + 120000, scheduledAlarm(AppConfig.actionServiceScan).getTriggerAtMs());
    }

    @Test
    public void pushAnnouncesADeliveryWhileIdlingAndStopEndsTheIdle() throws Exception {
        // Interval -1 makes the account hold an IMAP IDLE instead of polling.
        int push = addAccount("Alice push", 1, "alice", "secret", -1, 0);
        MailUtils.startMailService(app);
        FloatMailService service = runStartedService(AppConfig.actionPing);
        AccountThread thread = service.threads.get(push);
        // Waits until the thread blocks in IDLE, so the delivery below arrives while it is idling.
        awaitIdle(thread);

        deliver("alice@example.com", "Pushed", false);
        long end = System.currentTimeMillis() + 20000;
        // The push thread announces on its own, with no looper step, so the test polls for up to
        // 20 seconds.
        while (NotificationHelper.shownNotifications.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, NotificationHelper.shownNotifications.size());
        assertTrue(NotificationHelper.shownNotifications.get(0).text.contains("Pushed"));

        MailUtils.stopMailService(app);
        idle();
        // The stop is only recorded; the service is destroyed by hand, and the controller is set
        // to null so tearDown does not destroy it twice.
        assertEquals(FloatMailService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        controller = null;
        thread.join(5000);
        assertFalse(thread.isAlive());
        // Stopping the service also cancels the scan alarm.
        assertNull(scheduledAlarm(AppConfig.actionServiceScan));
    }

    @Test
    public void accountChangeRebuildsTheThreadsFromTheCurrentRowsAndChecksAtOnce() throws Exception {
        int kept = addAccount("Alice IMAP", 1, "alice", "secret", 600000, 0);
        int deleted = addAccount("Bob POP3", 2, "bob", "secret", 600000, 0);
        MailUtils.startMailService(app);
        FloatMailService service = runStartedService(AppConfig.actionPing);
        awaitChecks(service);
        AccountThread before = service.threads.get(kept);

        // The row is deleted straight from the provider; only the broadcast below makes the
        // service notice.
        app.getContentResolver().delete(MailProviderContract.accountUri, "_id=?", new String[] { "" + deleted });
        deliver("alice@example.com", "Now", false);
        MailUtils.sendStatusBroadcast(app);
        // sendStatusBroadcast leads to a start with actionAccountChange, which rebuilds the
        // threads from the rows still present and checks at once.
        awaitChecks(runStartedService(AppConfig.actionAccountChange));

        assertEquals(1, service.threads.size());
        // Even the kept account gets a new thread object, and its check announces the one new
        // message.
        assertNotSame(before, service.threads.get(kept));
        assertEquals(1, NotificationHelper.shownNotifications.size());
    }

    @Test
    public void pluginSwitchAndDoNotDisturbHoldAnnouncementsBack() throws Exception {
        addAccount("Alice IMAP", 1, "alice", "secret", 600000, 0);
        deliver("alice@example.com", "Held back", false);
        // Announcements are turned off for the number 781288; the message is still recorded as
        // known, but no notification row or shown notification is made.
        NotificationHelper.setEnabled(app, 781288, false);
        MailUtils.startMailService(app);
        FloatMailService service = runStartedService(AppConfig.actionPing);
        awaitChecks(service);
        assertTrue(NotificationHelper.shownNotifications.isEmpty());
        assertEquals(0, rows(MailProviderContract.notificationUri).size());
        assertEquals(1, rows(MailProviderContract.messageUri).size());

        NotificationHelper.setEnabled(app, 781288, true);
        // A do-not-disturb window from 00:00 to 23:59 covers the check that follows.
        prefs.edit().putBoolean("enable_do_not_disturb", true).putInt("do_not_disturb_start_hour", 0)
                .putInt("do_not_disturb_start_min", 0).putInt("do_not_disturb_end_hour", 23)
                .putInt("do_not_disturb_end_min", 59).commit();
        deliver("alice@example.com", "Quiet hours", false);
        MailUtils.sendStatusBroadcast(app);
        awaitChecks(runStartedService(AppConfig.actionAccountChange));
        assertTrue(NotificationHelper.shownNotifications.isEmpty());
        assertEquals(0, rows(MailProviderContract.notificationUri).size());
    }

    @Test
    public void wrongPasswordUnreachableServerAndUntrustedCertificateEndTheCheckWithALogLine() throws Exception {
        addAccount("Wrong password", 1, "alice", "nope", 600000, 0);
        // tls 1 for both accounts below. The POP3 account fails to connect, and the IMAP one
        // reaches the TLS server started below, whose certificate is rejected.
        addAccount("Unreachable", 2, "bob", "secret", 600000, 1);
        int untrusted = addAccount("Untrusted", 1, "alice", "secret", 600000, 1);
        deliver("alice@example.com", "Unseen", false);
        String marker = "marker " + System.nanoTime();
        // Marks the point in the log before this check. Counting below stops at the marker, so
        // only lines the iteration reaches before it are counted.
        Logger.info("test", marker);

        ServerSocket imaps = untrustedTlsServer();
        try {
            MailUtils.startMailService(app);
            awaitChecks(runStartedService(AppConfig.actionPing));
        } finally {
            // Closed in finally, so port 993 is free for later tests even if the check fails.
            imaps.close();
        }

        assertTrue(NotificationHelper.shownNotifications.isEmpty());
        int errors = 0;
        for (String line : Logger.readLog(app, null)) {
            if (line.contains(marker)) {
                break;
            }
            errors += line.contains("E/" + AccountThread.class.getName() + ": Exception") ? 1 : 0;
        }
        // One exception line from AccountThread for each of the three accounts.
        assertEquals(3, errors);
        // A rejected certificate records the account id and its description in preferences.
        assertEquals(untrusted, prefs.getInt("flag_trust", -1));
        assertEquals("Untrusted", prefs.getString("flag_trust_description", null));
    }

    @Test
    public void newMessagePlaysTheProfileAlertARepeatAlarmRepeatsItAndStopPlayClearsIt() throws Exception {
        int profile = prefs.getInt("active_profile_id", 0);
        ContentValues twoRepeats = new ContentValues();
        twoRepeats.put("repeatCount", 2);
        // Two repeats on the active profile's alert rows, so a repeat alarm gets scheduled after
        // the first play.
        app.getContentResolver().update(MailProviderContract.alertUri, twoRepeats, "profile_id=?", new String[] { "" + profile });
        addAccount("Alice IMAP", 1, "alice", "secret", 600000, 0);
        deliver("alice@example.com", "Ring", false);
        MailUtils.startMailService(app);
        awaitChecks(runStartedService(AppConfig.actionPing));

        AlertSoundManager sounds = AlertSoundManager.getInstance(app);
        assertTrue(sounds.isPlaying());
        assertTrue(sounds.hasQueuedAlerts());
        int id = rows(MailProviderContract.notificationUri).get(0).getAsInteger("_id");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification vibrate = shadowOf(notifications).getNotification(id);
        // The notification posted under the row's _id uses a channel with vibration on.
        assertTrue(notifications.getNotificationChannel(vibrate.getChannelId()).shouldVibrate());

        // 60000 ms is far past the 1000 ms sound, so the first play has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        assertFalse(sounds.isPlaying());
        ShadowAlarmManager.ScheduledAlarm repeat = scheduledAlarm(AppConfig.actionPlay);
        // Firing the repeat alarm plays the alert again and schedules a further repeat, since
        // repeats remain.
        shadowOf(alarmManager()).fireAlarm(repeat);
        idle();
        assertTrue(sounds.isPlaying());
        assertNotNull(scheduledAlarm(AppConfig.actionPlay));

        // The refresh broadcast empties the alert queue and cancels the repeat alarm, but the scan
        // alarm stays.
        MailUtils.sendRefreshBroadcast(app);
        idle();
        assertFalse(sounds.hasQueuedAlerts());
        assertNull(scheduledAlarm(AppConfig.actionPlay));
        assertNotNull(scheduledAlarm(AppConfig.actionServiceScan));
    }

    // ----- helpers -----

    private int addAccount(String description, int serverType, String user, String password, int interval, int tls)
            throws Exception {
        // Visible account: hidden 0.
        return addAccount(description, serverType, user, password, interval, tls, 0);
    }

    private int addAccount(String description, int serverType, String user, String password, int interval, int tls,
            int hidden) throws Exception {
        ContentValues values = new ContentValues();
        values.put("description", description);
        values.put("serverType", serverType);
        values.put("host", HOST);
        // Login data is stored encrypted with SEED, the key the service decrypts with.
        values.put("userName", SimpleCrypto.encrypt(app, SEED, user));
        values.put("password", SimpleCrypto.encrypt(app, SEED, password));
        values.put("checkInterval", interval);
        values.put("use_tls", tls);
        values.put("primaryFolderName", "INBOX");
        values.put("hidden", hidden);
        Uri uri = app.getContentResolver().insert(MailProviderContract.accountUri, values);
        int id = Integer.parseInt(uri.getLastPathSegment());
        ContentValues folder = new ContentValues();
        folder.put("account_id", id);
        folder.put("name", "INBOX");
        folder.put("scanned", 1);
        // Each account gets an INBOX folder row marked scanned, matching primaryFolderName.
        app.getContentResolver().insert(MailProviderContract.folderUri, folder);
        return id;
    }

    private void deliver(String to, String subject, boolean seen) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("carol@example.com", "Carol Sender"));
        message.setRecipients(MimeMessage.RecipientType.TO, to);
        message.setSubject(subject);
        message.setText("Body of " + subject);
        message.saveChanges();
        // Appends straight to the user's GreenMail inbox, marked seen or not, with no SMTP
        // delivery.
        greenMail.getManagers().getImapHostManager().getInbox(greenMail.getUserManager().getUserByEmail(to))
                .appendMessage(message, seen ? new Flags(Flags.Flag.SEEN) : new Flags(), new Date());
    }

    /** Delivers pending broadcasts, then runs the service start the receiver asked for. */
    private FloatMailService runStartedService(String action) {
        idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(FloatMailService.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
        if (controller == null) {
            controller = Robolectric.buildService(FloatMailService.class, intent).create();
        }
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    /** Waits until every polling thread has finished and its end has reached the service. */
    private void awaitChecks(FloatMailService service) throws Exception {
        for (AccountThread thread : new ArrayList<AccountThread>(service.threads.values())) {
            thread.join(20000);
            assertFalse(thread.isAlive());
        }
        idle();
    }

    /**
     * Polls the thread's stack every 20 ms for up to 20 seconds until it sits in readIdleResponse;
     * it throws if the thread never gets there.
     */
    private static void awaitIdle(AccountThread thread) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getMethodName().equals("readIdleResponse")) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no IDLE");
    }

    /** A TLS server on the IMAPS port with GreenMail's self-signed certificate, which nothing trusts. */
    private static ServerSocket untrustedTlsServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(GreenMail.class.getResourceAsStream("/greenmail.p12"), "changeit".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        final ServerSocket server = tls.getServerSocketFactory().createServerSocket(993, 1, InetAddress.getByName(HOST));
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                ((SSLSocket) socket).startHandshake();
            } catch (Exception expected) {
            }
        }).start();
        return server;
    }

    private void fireScanAlarm() {
        shadowOf(alarmManager()).fireAlarm(scheduledAlarm(AppConfig.actionServiceScan));
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Returns the first scheduled alarm whose saved intent has the given action, or null when none
     * is scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm scheduledAlarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Returns every row of the table as ContentValues, ordered by _id, and closes the cursor.
     */
    private List<ContentValues> rows(Uri uri) {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        Cursor cursor = app.getContentResolver().query(uri, null, null, null, "_id");
        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
            rows.add(values);
        }
        cursor.close();
        return rows;
    }

    /**
     * Runs everything already queued on the main looper without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads or writes a private static field through reflection; setup uses these to reset
     * AlertSoundManager.
     */
    private static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
