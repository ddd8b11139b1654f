package com.pelnozo.floatmaillib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.ewhiz.encrypt.SimpleCrypto;
import com.pelnozo.ewsstub.EwsStubServer;
import com.pelnozo.floatmaillib.AppConfig;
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

import robj.floating.notifications.NotificationHelper;
import robj.floating.notifications.a_2;

/**
 * Job "check for new mail" for an EWS account, from the mail checking service's start, against
 * the stand-in Exchange server.
 */
@RunWith(RobolectricTestRunner.class)
public class EwsMailCheckTest {
    /**
     * Key handed to SimpleCrypto for the account's user name, password and address; the service
     * has to decrypt with the same key.
     */
    private static final String SEED = "ENCRYPTION_PASSWORD_PLACEHOLDER";

    private EwsStubServer server;
    private Context context;
    private ContentResolver resolver;
    /**
     * Built on the first check and reused afterwards, so later checks reach the same service
     * instance and its thread map.
     */
    private ServiceController<FloatMailService> controller;
    /**
     * Raised on every start so each onStartCommand gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        a_2.a(context, 781288, true);
        // The shown-notification list is static, so it is cleared both before and after each test.
        NotificationHelper.shownNotifications.clear();
        server = new EwsStubServer("127.0.0.7");
        // One mailbox whose login matches the account that addAccount creates.
        server.addMailbox("ann@example.test", "Ann Reader", "ann", "secret");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
        NotificationHelper.shownNotifications.clear();
    }

    @Test
    public void checkAnnouncesEachNewMessageOnceAndKeepsTheSubscription() throws Exception {
        String accountId = addAccount("secret");
        // The first check creates the subscription; ewsRow fails if it is still null.
        check(accountId);
        String subscription = ewsRow(accountId)[0];
        // The body is HTML; the expected notification text below carries it as plain text.
        server.deliver("ann@example.test", "Bob Sender", "bob@example.test", "Lunch", "<p>At noon</p>", true, false);

        check(accountId);

        assertEquals(1, NotificationHelper.shownNotifications.size());
        // The text is the sender's name, the subject, a blank line and the body, each ending in a
        // newline.
        assertEquals("Bob Sender\nLunch\n\nAt noon\n", NotificationHelper.shownNotifications.get(0).text);
        Cursor row = resolver.query(MailProviderContract.notificationUri, null, "account_id=?", new String[] { accountId }, null);
        assertTrue(row.moveToFirst());
        assertEquals("bob@example.test", row.getString(row.getColumnIndex("reply_to")));
        assertEquals("Lunch", row.getString(row.getColumnIndex("subject")));
        assertEquals(1, row.getCount());
        row.close();
        // The later check reused the subscription from the first check and moved the watermark to
        // "1".
        assertEquals(subscription, ewsRow(accountId)[0]);
        assertEquals("1", ewsRow(accountId)[1]);

        // A third check with nothing new must not announce the same message again.
        check(accountId);
        assertEquals(1, NotificationHelper.shownNotifications.size());
    }

    @Test
    public void wrongPasswordAnnouncesNothing() throws Exception {
        String accountId = addAccount("secret");
        check(accountId);
        String[] state = ewsRow(accountId);
        ContentValues values = new ContentValues();
        // Only the password changes; it is encrypted with the same key so it decrypts, just to a
        // value the server rejects.
        values.put("password", SimpleCrypto.encrypt(context, SEED, "wrong"));
        resolver.update(MailProviderContract.accountUri, values, "_id=?", new String[] { accountId });
        server.deliver("ann@example.test", "Bob Sender", "bob@example.test", "Lunch", "At noon", false, false);

        check(accountId);

        assertTrue(NotificationHelper.shownNotifications.isEmpty());
        // The failed check leaves the watermark where the successful first check left it.
        assertEquals(state[1], ewsRow(accountId)[1]);
    }

    private String addAccount(String password) throws Exception {
        ContentValues values = new ContentValues();
        // serverType 3 with a serviceUrl marks the row as an EWS account; the other type values
        // are the ones this test runs with.
        values.put("type", 0);
        values.put("serverType", 3);
        values.put("description", "Work");
        values.put("domain", "");
        // A 30-minute interval, so nothing but the account-change start below triggers a check.
        values.put("checkInterval", 1800000);
        values.put("serviceUrl", server.serviceUrl());
        values.put("userName", SimpleCrypto.encrypt(context, SEED, "ann"));
        values.put("password", SimpleCrypto.encrypt(context, SEED, password));
        values.put("emailAddress", SimpleCrypto.encrypt(context, SEED, "ann@example.test"));
        Uri uri = resolver.insert(MailProviderContract.accountUri, values);
        // The provider's returned URI ends in the new row's _id, which is used as the account id.
        return uri.getLastPathSegment();
    }

    /** One check from the mail checking service's start: an account change rebuilds the threads and checks at once. */
    private void check(String accountId) throws Exception {
        context.sendBroadcast(new Intent(AppConfig.actionAccountChange));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver does not start the service itself under Robolectric; the start it asked for
        // is read back and replayed.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (controller == null) {
            controller = Robolectric.buildService(FloatMailService.class, intent).create();
        }
        // The thread map is keyed by the numeric account id, so the string id is converted first.
        AccountThread thread = controller.withIntent(intent).startCommand(0, ++startId).get().threads.get(Integer.valueOf(accountId));
        thread.join(20000);
        assertFalse(thread.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ews row's subscription and watermark. */
    private String[] ewsRow(String accountId) {
        Cursor cursor = resolver.query(MailProviderContract.ewsUri, null, "_id=?", new String[] { accountId }, null);
        assertTrue(cursor.moveToFirst());
        String[] state = { cursor.getString(cursor.getColumnIndex("subscription")), cursor.getString(cursor.getColumnIndex("watermark")) };
        cursor.close();
        assertFalse(state[0] == null);
        return state;
    }
}
