package com.pelnozo.floatmaillib.floatifications;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ewhiz.encrypt.SimpleCrypto;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelnozo.floatmaillib.AppConfig;
import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.FloatMailReply;
import com.pelnozo.floatmaillib.activity.ClientActivity;
import com.pelnozo.floatmaillib.provider.MailProviderContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import robj.floating.notifications.NotificationHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notification buttons end to end: a broadcast of ACTION_COMMAND runs the command that the
 * notification row's cmd1..cmd4 give the button, against GreenMail on 127.0.0.8 (IMAP 143, SMTP 25).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCommandsTest {
    private static final String HOST = "127.0.0.8";
    /**
     * Key passed to SimpleCrypto.encrypt for the user name, password and address columns of each
     * account row.
     */
    private static final String SEED = "ENCRYPTION_PASSWORD_PLACEHOLDER";
    /**
     * Message-ID of the one message delivered in setUp; every notification row refers to it
     * through msgId.
     */
    private static final String MSG_ID = "<budget-1@example.test>";
    private static final String MAIL_APP = "com.example.mailapp";
    /** No command: the buttons a test does not press map to it, so a wrong column does nothing. */
    private static final int NONE = 99;

    private Context context;
    private GreenMail mail;
    private GreenMailUser user;
    private ServerSocket proxy;
    /** IMAP connections open through the proxy. */
    private final AtomicInteger connections = new AtomicInteger();
    /**
     * Sources the media player was asked to play, added from whatever thread plays them, hence
     * synchronized.
     */
    private final List<DataSource> sounds = Collections.synchronizedList(new ArrayList<DataSource>());

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The first-run setup task works in the background: let it finish first.
        for (int i = 0; i < 250 && count(MailProviderContract.alertUri) < 2; i++) {
            idle(20);
        }
        // These static lists outlive a test in the shared process, so they are emptied before each
        // one.
        NotificationHelper.cancelledIds.clear();
        NotificationHelper.shownNotifications.clear();
        // Asset file descriptors become a string built from their offset, so two DataSources for
        // the same asset compare equal, which awaitSound relies on.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo();
        });
        // Port 0 gives IMAP a free port that the app never uses directly; the app reaches it
        // through the proxy on 143.
        mail = new GreenMail(new ServerSetup[] {
            new ServerSetup(0, HOST, ServerSetup.PROTOCOL_IMAP), new ServerSetup(25, HOST, ServerSetup.PROTOCOL_SMTP) });
        mail.start();
        user = mail.setUser("me@example.test", "me", "secret");
        user.deliver(new MimeMessage(null, new ByteArrayInputStream(("Message-ID: " + MSG_ID
            + "\r\nFrom: boss@boss.test\r\nTo: me@example.test\r\nSubject: Budget\r\n\r\nNumbers attached.\r\n")
            .getBytes(StandardCharsets.US_ASCII))));
        // Created so that the delete command has a Trash folder to move the message into.
        mail.getManagers().getImapHostManager().createMailbox(user, "Trash");
        // The proxy counts open IMAP connections; tests wait for 0 to see that a command closed
        // its session.
        proxy = trashMarkingProxy(mail.getImap().getPort(), connections);
    }

    @After
    public void tearDown() throws Exception {
        proxy.close();
        mail.stop();
    }

    @Test
    public void openLaunchesTheAccountsMailApp() throws Exception {
        installApp(MAIL_APP);
        // Button 0 runs command 0, open, and the account names MAIL_APP, so that app is launched
        // without asking.
        press(notification(account("secret", MAIL_APP), 0, 0), 0);
        Intent started = awaitStarted();
        assertEquals(MAIL_APP, started.getComponent().getPackageName());
    }

    @Test
    public void openWithoutAppListsMailAppsAndRemembersThePick() throws Exception {
        installApp(MAIL_APP);
        String account = account("secret", "");
        press(notification(account, 0, 0), 0);
        Intent chooser = awaitStarted();
        assertEquals(ClientActivity.class.getName(), chooser.getComponent().getClassName());

        ClientActivity activity = Robolectric.buildActivity(ClientActivity.class, chooser).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The adapter is set only once the app list has loaded in the background.
        await("apps listed", () -> list.getAdapter() != null);
        // The first entry is the "None" choice, placed ahead of the installed apps.
        assertEquals("None", ((ResolveInfo) list.getAdapter().getItem(0)).activityInfo.packageName);
        int pick = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (MAIL_APP.equals(((ResolveInfo) list.getAdapter().getItem(i)).activityInfo.packageName)) {
                pick = i;
            }
        }
        ((ViewGroup) activity.findViewById(AppResources.Ids.lst_lyt)).getChildAt(1).performClick();
        list.performItemClick(list.getAdapter().getView(pick, null, list), pick, pick);

        assertEquals(MAIL_APP, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(MAIL_APP, accountColumn(account, "clientPackageName"));
    }

    @Test
    public void dismissCancelsThatNotification() throws Exception {
        // Command 1, dismiss, cancels only this notification's id.
        long id = notification(account("secret", ""), 1, 1);
        press(id, 1);
        await("cancelled", () -> !NotificationHelper.cancelledIds.isEmpty());
        assertEquals(Collections.singletonList(id), NotificationHelper.cancelledIds);
    }

    @Test
    public void dismissAllCancelsTheIdsAroundIt() throws Exception {
        long id = notification(account("secret", ""), 2, 4);
        press(id, 2);
        // Command 4 cancels in two passes of 128 ids each, 256 cancels in all. The first pass runs
        // from id - 64 up to id + 63.
        await("both passes", () -> NotificationHelper.cancelledIds.size() == 256);
        for (int i = 0; i < 128; i++) {
            assertEquals(id - 64 + i, (long) NotificationHelper.cancelledIds.get(i));
        }
    }

    @Test
    public void replyOpensAComposerToTheReplyToAddress() throws Exception {
        // Command 2, reply, opens an ACTION_SENDTO composer addressed to the row's reply_to, with
        // "Re: " before the row's subject.
        press(notification(account("secret", ""), 2, 2), 2);
        Intent composer = awaitStarted();
        assertEquals(Intent.ACTION_SENDTO, composer.getAction());
        assertEquals("mailto:boss@boss.test", composer.getDataString());
        assertEquals("Re: Budget", composer.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void markReadSetsSeenOnTheServer() throws Exception {
        press(notification(account("secret", ""), 3, 3), 3);
        // The success sound is the signal that the background command finished; only then is the
        // server flag checked.
        awaitSound("ta-da.mp3");
        assertTrue(inbox().getMessages().get(0).getFlags().contains(Flags.Flag.SEEN));
        // A count of 0 shows the command closed its IMAP connection afterwards.
        await("connection closed", () -> connections.get() == 0);
    }

    @Test
    public void markHighPriorityFlagsTheMessage() throws Exception {
        // Command 5, mark high priority, sets FLAGGED on the server's copy.
        press(notification(account("secret", ""), 0, 5), 0);
        awaitSound("ta-da.mp3");
        assertTrue(inbox().getMessages().get(0).getFlags().contains(Flags.Flag.FLAGGED));
    }

    @Test
    public void deleteMovesTheMessageToTrash() throws Exception {
        // Command 6, delete, empties the inbox and moves the message to the folder the proxy
        // marked \Trash.
        press(notification(account("secret", ""), 1, 6), 1);
        awaitSound("ta-da.mp3");
        assertEquals(0, inbox().getMessageCount());
        MailFolder trash = mail.getManagers().getImapHostManager().getFolder(user, "Trash");
        assertEquals("Budget", trash.getMessages().get(0).getMimeMessage().getSubject());
        await("connection closed", () -> connections.get() == 0);
    }

    @Test
    public void quickReplySendsTheTypedTextToTheReplyTo() throws Exception {
        // Command 7 shows the notification again with FloatMailReply as its reply activity. The
        // test then opens that activity for the id and calls a with the text, and the reply is
        // looked for in GreenMail.
        long id = notification(account("secret", ""), 3, 7);
        press(id, 3);
        await("shown again", () -> !NotificationHelper.shownNotifications.isEmpty());
        NotificationHelper.Shown shown = NotificationHelper.shownNotifications.get(0);
        assertEquals(id, shown.id);
        assertEquals(FloatMailReply.class, shown.replyActivity);

        Intent open = new Intent(context, shown.replyActivity).putExtra(NotificationHelper.EXTRA_ID, shown.id);
        Robolectric.buildActivity(FloatMailReply.class, open).setup().get().a("On my way");
        awaitSound("ta-da.mp3");
        MimeMessage[] replies = mail.getReceivedMessagesForDomain("boss.test");
        assertEquals(1, replies.length);
        assertEquals("Re: Budget", replies[0].getSubject());
        assertEquals("me@example.test", replies[0].getFrom()[0].toString());
        assertTrue(replies[0].getContent().toString().contains("On my way"));
    }

    @Test
    public void unknownNotificationDoesNothing() throws Exception {
        // No notification row has id 4242. Once the receiver has logged under its tag, 300 ms more
        // pass and nothing may be started or played.
        press(4242, 0);
        await("command read", () -> !ShadowLog.getLogsForTag(ActionReceiver.TAG).isEmpty());
        idle(300);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(sounds.isEmpty());
    }

    @Test
    public void wrongPasswordPlaysTheFailureSound() throws Exception {
        // The login fails on the wrong password, so the failure sound plays and the message stays
        // unseen.
        press(notification(account("wrong", ""), 3, 3), 3);
        awaitSound("fail.mp3");
        assertFalse(inbox().getMessages().get(0).getFlags().contains(Flags.Flag.SEEN));
    }

    /** launchEmailApp's other choices: "generic" shares, none opens the chooser for the account. */
    @Test
    public void openWithGenericOrNoAppChoice() throws Exception {
        // A client of "generic" shares a plain/text ACTION_SEND. "None" opens the chooser, with
        // the account id in the "id" extra.
        press(notification(account("secret", "generic"), 0, 0), 0);
        Intent generic = awaitStarted();
        assertEquals(Intent.ACTION_SEND, generic.getAction());
        assertEquals("plain/text", generic.getType());

        String none = account("secret", "None");
        press(notification(none, 0, 0), 0);
        Intent chooser = awaitStarted();
        assertEquals(ClientActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(Integer.parseInt(none), chooser.getIntExtra("id", -1));
    }

    /** When the row cannot be read, button 2 shows the notification again and button 3 dismisses it. */
    @Test
    public void unreadableRowFallsBackToDefaultCommands() throws Exception {
        // Every query through the app's provider authority now throws, so no row can be read; ids
        // 31 and 32 exist nowhere.
        ShadowContentResolver.registerProviderInternal(AppConfig.providerName, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { throw new IllegalStateException(); }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        press(31, 3);
        press(32, 2);
        await("fallbacks ran", () -> !NotificationHelper.cancelledIds.isEmpty()
            && !NotificationHelper.shownNotifications.isEmpty());
        assertEquals(Collections.singletonList(31L), NotificationHelper.cancelledIds);
        assertEquals(32, NotificationHelper.shownNotifications.get(0).id);
        assertEquals(FloatMailReply.class, NotificationHelper.shownNotifications.get(0).replyActivity);
    }

    private String account(String password, String client) throws Exception {
        ContentValues v = new ContentValues();
        // serverType 1 with the IMAP host on port 143 without TLS, the port where the proxy
        // listens. The returned id is the last path segment of the inserted row's URI.
        v.put("serverType", 1);
        v.put("host", HOST);
        v.put("use_tls", 0);
        v.put("userName", SimpleCrypto.encrypt(context, SEED, "me"));
        v.put("password", SimpleCrypto.encrypt(context, SEED, password));
        v.put("emailAddress", SimpleCrypto.encrypt(context, SEED, "me@example.test"));
        v.put("smtp_host", HOST);
        v.put("smtp_port", 25);
        v.put("clientPackageName", client);
        return context.getContentResolver().insert(MailProviderContract.accountUri, v).getLastPathSegment();
    }

    /** A notification row of the delivered message whose given button runs command. */
    private long notification(String accountId, int button, int command) {
        ContentValues v = new ContentValues();
        // Only the pressed button's column gets the command; for example, button 2 with command 4
        // gives cmd3 = 4 and NONE in the other three.
        for (int i = 0; i < 4; i++) {
            v.put("cmd" + (i + 1), i == button ? command : NONE);
        }
        v.put("account_id", accountId);
        v.put("msgId", MSG_ID);
        v.put("folder", "INBOX");
        v.put("reply_to", "boss@boss.test");
        v.put("subject", "Budget");
        return Long.parseLong(context.getContentResolver().insert(MailProviderContract.notificationUri, v)
            .getLastPathSegment());
    }

    private String accountColumn(String accountId, String column) {
        Cursor c = context.getContentResolver().query(MailProviderContract.accountUri, null, "_id=?",
            new String[] { accountId }, null);
        c.moveToFirst();
        String value = c.getString(c.getColumnIndex(column));
        c.close();
        return value;
    }

    private int count(Uri uri) {
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private void press(long id, int button) {
        // EXTRA_COMMAND carries the button index 0 to 3, not the command; the receiver maps it
        // through the row's cmd column.
        context.sendBroadcast(new Intent(NotificationHelper.ACTION_COMMAND)
            .putExtra(NotificationHelper.EXTRA_ID, id).putExtra(NotificationHelper.EXTRA_COMMAND, button));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void installApp(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    private MailFolder inbox() throws Exception {
        return mail.getManagers().getImapHostManager().getInbox(user);
    }

    private Intent awaitStarted() throws Exception {
        Intent[] started = new Intent[1];
        // The one-slot array lets the lambda keep the intent it found. getNextStartedActivity
        // removes what it returns, so each call yields a later start.
        await("activity started", () -> (started[0] =
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    private void awaitSound(String asset) throws Exception {
        AssetFileDescriptor fd = context.getAssets().openFd(asset);
        // Builds the same DataSource the player receives for that asset; with the transform from
        // setUp, equal offsets make it equal.
        DataSource sound = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        await(asset + " played", () -> sounds.contains(sound));
    }

    private static void await(String what, BooleanSupplier done) throws Exception {
        // Polls every 20 ms or more for up to 15 s of real time, then fails with the given
        // description.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            idle(20);
        }
    }

    private static void idle(long millis) throws InterruptedException {
        // Idling first runs callbacks that background work has posted to the main thread; the real
        // sleep then gives background threads time.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
    }

    /**
     * Serves GreenMail's IMAP on port 143 as a server with special-use folders (RFC 6154) would:
     * GreenMail lists no folder attribute but \Noselect, so the LIST line of "Trash" gets \Trash.
     */
    private static ServerSocket trashMarkingProxy(int imapPort, AtomicInteger connections) throws Exception {
        ServerSocket listener = new ServerSocket();
        // Lets the next test bind port 143 again while the previous test's connections are still
        // closing.
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(HOST, 143));
        daemon(() -> {
            while (true) {
                Socket client = listener.accept();
                Socket server = new Socket(HOST, imapPort);
                // Counted per accepted client and decremented when that client's stream to the
                // server ends.
                connections.incrementAndGet();
                daemon(() -> {
                    try {
                        pipe(client.getInputStream(), server.getOutputStream());
                    } finally {
                        connections.decrementAndGet();
                    }
                });
                daemon(() -> pipe(server.getInputStream(), client.getOutputStream()));
            }
        });
        return listener;
    }

    private static void pipe(InputStream raw, OutputStream out) throws Exception {
        // Forwards whole lines; bytes after the last newline are dropped at end of stream.
        // ISO-8859-1 maps each byte to one char and back, so other bytes pass unchanged. Closing
        // out when the input ends passes the close on to the other side.
        InputStream in = new BufferedInputStream(raw);
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            line.write(b);
            if (b == '\n') {
                String text = line.toString("ISO-8859-1");
                if (text.startsWith("* LIST ()") && text.contains("Trash")) {
                    text = text.replace("* LIST ()", "* LIST (\\Trash)");
                }
                out.write(text.getBytes("ISO-8859-1"));
                out.flush();
                line.reset();
            }
        }
        out.close();
    }

    private interface Task {
        void run() throws Exception;
    }

    private static void daemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                // the listener or a socket was closed
            }
        });
        // Daemon threads do not keep the JVM alive after the tests end.
        thread.setDaemon(true);
        thread.start();
    }
}
