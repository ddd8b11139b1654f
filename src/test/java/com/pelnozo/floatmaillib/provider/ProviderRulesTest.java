/*
 * Runs every provider table through insert, query, update and delete using the app's own
 * ContentResolver, then checks the results an unknown path gets. Each operation is checked against
 * a row count taken before the table is touched, so rows left by other code do not change the
 * outcome.
 */
package com.pelnozo.floatmaillib.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ProviderRulesTest {

    /**
     * Robolectric's application resolver, which routes the contract URIs to the registered
     * provider.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void eachTableTakesInsertQueryUpdateDelete() {
        // Every table URI the contract exposes; a table added to the contract needs adding here to
        // be covered.
        Uri[] tables = { MailProviderContract.batteryAlertUri, MailProviderContract.accountUri,
                MailProviderContract.folderUri, MailProviderContract.historyUri, MailProviderContract.profileUri,
                MailProviderContract.alertUri, MailProviderContract.triggerUri, MailProviderContract.scheduleUri,
                MailProviderContract.messageUri, MailProviderContract.notificationUri, MailProviderContract.ewsUri,
                MailProviderContract.dataUri, MailProviderContract.popupUri, MailProviderContract.vibrateUri,
                MailProviderContract.autoRespondUri };
        for (Uri table : tables) {
            // Row count before the insert, so the later checks compare against it rather than
            // assuming the table starts empty.
            int before = count(table, null);
            ContentValues values = new ContentValues();
            // A fixed _id, so the update and delete below can select the row by key.
            values.put("_id", 900);
            Uri row = resolver.insert(table, values);
            // The returned row URI must be the table path plus one trailing segment: "/x/900" with
            // its last segment cut off must equal the table path "/x".
            assertEquals(table.toString(), table.getPath(), row.getPath().substring(0, row.getPath().lastIndexOf('/')));
            assertEquals(table.toString(), before + 1, count(table, null));

            values.put("_id", 901);
            // The update rewrites the primary key itself, from 900 to 901, and must report exactly
            // one row changed.
            assertEquals(table.toString(), 1, resolver.update(table, values, "_id=?", new String[] { "900" }));
            assertEquals(table.toString(), 1, count(table, "_id=901"));

            assertEquals(table.toString(), 1, resolver.delete(table, "_id=?", new String[] { "901" }));
            assertEquals(table.toString(), before, count(table, null));
        }
    }

    @Test
    public void unknownTableIsRefused() {
        // Same authority as the real tables, so only the unmatched path decides the result.
        Uri unknown = Uri.parse("content://" + MailProviderContract.accountUri.getAuthority() + "/nosuchtable");
        Cursor c = resolver.query(unknown, null, null, null, null);
        // An unknown path still returns a cursor, with no rows, so callers can count and close it
        // without a null check.
        assertEquals(0, c.getCount());
        c.close();
        assertNull(resolver.insert(unknown, new ContentValues()));
        // Delete reports -1 for an unknown path, while update below reports 0.
        assertEquals(-1, resolver.delete(unknown, null, null));
        assertEquals(0, resolver.update(unknown, new ContentValues(), null, null));
    }

    /**
     * Counts the rows matching where (all rows when it is null) and closes the cursor before
     * returning.
     */
    private int count(Uri table, String where) {
        Cursor c = resolver.query(table, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
