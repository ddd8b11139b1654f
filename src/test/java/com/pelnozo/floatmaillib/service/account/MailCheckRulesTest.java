/*
 * Checks two rules of AccountThread under Robolectric: computeStartIndex, which picks the first
 * message number of a folder scan from the previous count, the current count and a third argument,
 * and isMessageKnown, which looks a message up by folder key and id. setUp builds one
 * AccountThread from an account row with id 7. The message test first inserts a row through the
 * application's content resolver, so both tests share the thread but only the second touches the
 * provider.
 */
package com.pelnozo.floatmaillib.service.account;

import android.content.ContentValues;
import android.content.Context;

import com.ewhiz.encrypt.SimpleCrypto;
import com.pelnozo.floatmaillib.provider.MailProviderContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules a check rests on: where a folder scan starts, and which messages count as known.
 */
@RunWith(RobolectricTestRunner.class)
public class MailCheckRulesTest {
    private Context context;
    private AccountThread thread;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ContentValues account = new ContentValues();
        // The id 7 is the value the message row below carries in account_id, which ties that row
        // to this account.
        account.put("_id", 7);
        account.put("description", "Alice");
        // userName and password go in as SimpleCrypto ciphertext rather than plain text.
        account.put("userName", SimpleCrypto.encrypt(context, "ENCRYPTION_PASSWORD_PLACEHOLDER", "alice"));
        account.put("password", SimpleCrypto.encrypt(context, "ENCRYPTION_PASSWORD_PLACEHOLDER", "secret"));
        account.put("serverType", 1);
        account.put("checkInterval", 600000);
        account.put("use_tls", 0);
        account.put("accept_all_certs", 0);
        account.put("wakelock", -1);
        // Only the account row matters to these tests; the other constructor arguments are 0, an
        // empty string and two nulls.
        thread = new AccountThread(context, account, 0, "", null, null);
    }

    @Test
    public void startIndex() {
        // first scan of a folder: the last few messages only
        assertEquals(1, thread.computeStartIndex(0, 3, 0));
        // With 3 messages the start is clamped to 1 and with 20 it is 15, so the start never goes
        // below the first message.
        assertEquals(15, thread.computeStartIndex(0, 20, 0));
        // a folder scanned before whose count was reset: up to the last 50
        assertEquals(1, thread.computeStartIndex(0, 20, 1));
        // 80 messages give 30, which is 80 - 50; 20 messages give 1 instead of a negative start.
        assertEquals(30, thread.computeStartIndex(0, 80, 1));
        // messages were removed: the last 10
        assertEquals(10, thread.computeStartIndex(30, 20, 1));
        // 30 before and 20 now give 10, which is 20 - 10; 8 now would give -2, clamped to 1.
        assertEquals(1, thread.computeStartIndex(30, 8, 1));
        // messages arrived: from one before the previous count
        assertEquals(4, thread.computeStartIndex(5, 7, 1));
        // 5 before and 7 now give 4; 1 before gives 0, clamped to 1.
        assertEquals(1, thread.computeStartIndex(1, 2, 1));
    }

    @Test
    public void aMessageIsKnownOnlyUnderItsAccountsFolderKey() {
        // The key comes from buildFolderKey, so the test holds whatever form the key takes.
        String inbox = thread.buildFolderKey("INBOX");
        ContentValues message = new ContentValues();
        message.put("_id", "<m1@example.com>");
        message.put("account_id", "7");
        message.put("msg_key", inbox);
        // The row goes in through the provider, where isMessageKnown must find it for the first
        // assertion to pass.
        context.getContentResolver().insert(MailProviderContract.messageUri, message);

        assertTrue(thread.isMessageKnown(inbox, "<m1@example.com>"));
        // The same folder key with another id is unknown, so the lookup matches on the id and not
        // only on the folder.
        assertFalse(thread.isMessageKnown(inbox, "<m2@example.com>"));
        // The same id under another folder's key is unknown as well: a message is known only as a
        // folder key and id pair.
        assertFalse(thread.isMessageKnown(thread.buildFolderKey("Archive"), "<m1@example.com>"));
    }
}
