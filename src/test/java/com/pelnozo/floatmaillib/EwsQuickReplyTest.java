/*
 * Runs a real quick reply end to end against a local EWS stub. An EWS account and a notification
 * row are inserted through the provider, and FloatMailReply is opened for that notification. The
 * test then waits for the stub to receive the message before checking it. The stub is started
 * fresh before each test and stopped after it.
 */
package com.pelnozo.floatmaillib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ewhiz.encrypt.SimpleCrypto;
import com.pelnozo.ewsstub.EwsStubServer;
import com.pelnozo.floatmaillib.provider.MailProviderContract;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import robj.floating.notifications.NotificationHelper;

/** Job "quick reply from an EWS account": the reply typed into a notification goes out over EWS. */
@RunWith(RobolectricTestRunner.class)
public class EwsQuickReplyTest {
    private static final String SEED = "ENCRYPTION_PASSWORD_PLACEHOLDER";

    private EwsStubServer server;

    @Before
    public void setUp() throws Exception {
        server = new EwsStubServer("127.0.0.7");
        server.addMailbox("ann@example.test", "Ann Reader", "ann", "secret");
        server.addMailbox("bob@example.test", "Bob Sender", "bob", "bobs");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void replyReachesTheReplyToMailbox() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues account = new ContentValues();
        account.put("serverType", 3);
        account.put("domain", "");
        // The account points its service URL at the stub; user name, password and address are
        // stored encrypted with the seed.
        account.put("serviceUrl", server.serviceUrl());
        account.put("userName", SimpleCrypto.encrypt(context, SEED, "ann"));
        account.put("password", SimpleCrypto.encrypt(context, SEED, "secret"));
        account.put("emailAddress", SimpleCrypto.encrypt(context, SEED, "ann@example.test"));
        Uri accountUri = context.getContentResolver().insert(MailProviderContract.accountUri, account);
        ContentValues notification = new ContentValues();
        // The notification row ties the reply to the account and carries the reply-to address and
        // subject the reply is built from.
        notification.put("account_id", accountUri.getLastPathSegment());
        notification.put("reply_to", "bob@example.test");
        notification.put("subject", "Lunch");
        Uri notificationUri = context.getContentResolver().insert(MailProviderContract.notificationUri, notification);
        Intent intent = new Intent(context, FloatMailReply.class)
                .putExtra(NotificationHelper.EXTRA_ID, Long.parseLong(notificationUri.getLastPathSegment()));
        FloatMailReply reply = Robolectric.buildActivity(FloatMailReply.class, intent).setup().get();

        reply.a("See you there");
        // Polls every 50 ms for up to 200 rounds, 10 seconds in all, until the recipient's inbox
        // holds a message and no ReplyRunnable frame is left on any thread.
        for (int i = 0; i < 200 && (server.inbox("bob@example.test").isEmpty() || replying()); i++) {
            Thread.sleep(50);
        }

        List<EwsStubServer.Item> inbox = server.inbox("bob@example.test");
        assertEquals(1, inbox.size());
        // The subject gets a "Re: " prefix and the sender is the account's own address. The plain
        // text arrives wrapped in a minimal HTML document flagged as HTML.
        assertEquals("Re: Lunch", inbox.get(0).subject);
        assertEquals("ann@example.test", inbox.get(0).fromAddress);
        assertEquals("<html><head></head><body>See you there</body></html>", inbox.get(0).body);
        assertTrue(inbox.get(0).html);
    }

    /** Whether a thread still runs ReplyRunnable (the send is followed by a sound). */
    private static boolean replying() {
        // Scans a snapshot of every live thread's stack for a ReplyRunnable frame; a thread that
        // has not entered it yet, or has already left it, is not seen.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(ReplyRunnable.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
