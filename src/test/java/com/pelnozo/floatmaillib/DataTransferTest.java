/*
 * Drives the transfer screen and the export and import routines against the real content provider
 * under Robolectric. insertRows builds a known set of linked rows, and exportData or the screen
 * writes them to one JSON file. The import tests then clear the tables, read the file back and
 * check that every cross-reference now points at the newly assigned ids. Background work is
 * awaited by polling idle() in loops bounded at ten seconds.
 */
package com.pelnozo.floatmaillib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.ewhiz.encrypt.SimpleCrypto;
import com.pelnozo.floatmaillib.activity.TransferActivity;
import com.pelnozo.floatmaillib.provider.MailProviderContract;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Export and import of account and alert data (TransferActivity, DataTransfer). */
@RunWith(RobolectricTestRunner.class)
public class DataTransferTest {
    /**
     * Credentials are inserted encrypted with this seed, and exported or imported user names are
     * compared through it.
     */
    private static final String SEED = "ENCRYPTION_PASSWORD_PLACEHOLDER";
    /**
     * vibrate is not listed, so clearTables never removes the stock vibration rows, and counts()
     * appends that table's count separately.
     */
    private static final String[] TABLES = { "account", "folder", "ews", "profile", "alert", "trigger", "schedule" };

    private Application app;
    private ContentResolver cr;
    private File exportFile;
    private long accountId, profileId, vibrateId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        // The export is expected at this fixed place; readExport and the share intent's stream
        // both refer to it.
        exportFile = new File(Environment.getExternalStorageDirectory(), "export.ent");
    }

    @After
    public void tearDown() {
        // Removing the file keeps a later test's no-file check and its reads from seeing an
        // earlier export.
        exportFile.delete();
    }

    @Test
    public void exportWritesTheTickedDataAndSharesTheFile() throws Exception {
        insertRows();
        Activity activity = Robolectric.buildActivity(TransferActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // With no data ticked, the export stops at a toast and writes nothing.
        activity.findViewById(AppResources.Ids.btn_export).performClick();
        assertEquals(app.getString(AppResources.Strings.choose_transfer_options), ShadowToast.getTextOfLatestToast());
        assertFalse(exportFile.exists());

        clickRow(activity, AppResources.Ids.account_data);
        clickRow(activity, AppResources.Ids.alert_data);
        activity.findViewById(AppResources.Ids.btn_export).performClick();
        Intent chooser = null;
        // Export runs off the main thread, so the loop drains the main looper until the chooser is
        // started. It gives up after ten seconds so that the null assertion reports the failure.
        for (long end = System.currentTimeMillis() + 10000; chooser == null && System.currentTimeMillis() < end; ) {
            idle();
            chooser = shadow.getNextStartedActivity();
        }
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(Uri.fromFile(exportFile), send.getParcelableExtra(Intent.EXTRA_STREAM));

        JSONObject data = readExport();
        JSONObject account = data.getJSONArray("account").getJSONObject(0);
        assertEquals("Work", account.getString("description"));
        // The user name leaves in the same encrypted form it has in the table. This comparison
        // holds because encrypting the same text with the same seed yields the same string.
        assertEquals(SimpleCrypto.encrypt(app, SEED, "alice"), account.getString("userName"));
        assertEquals("Evening", data.getJSONArray("profile").getJSONObject(0).getString("name"));
    }

    @Test
    public void maskChoosesTheTablesAndHiddenAccountsStayOut() throws Exception {
        insertRows();
        // The hidden account has no folders, so the counts below belong to the visible account
        // alone.
        insert(MailProviderContract.accountUri, "description", "Draft", "hidden", 1);

        // Mask 2 selects the account, folder and ews tables only. Mask 4 below selects the alert
        // side, and the import test's 6 = 2 | 4 selects both.
        DataTransfer.exportData(app, 2);
        JSONObject data = readExport();
        assertEquals(1, data.getJSONArray("account").length());
        assertEquals(2, data.getJSONArray("folder").length());
        assertEquals("sub-1", data.getJSONArray("ews").getJSONObject(0).getString("subscription"));
        assertFalse(data.has("profile"));

        DataTransfer.exportData(app, 4);
        data = readExport();
        assertFalse(data.has("account"));
        assertEquals(2, data.getJSONArray("alert").length());
        assertEquals(1, data.getJSONArray("trigger").length());
        assertEquals(1, data.getJSONArray("schedule").length());
        // the stock vibration and our own, each once
        assertEquals(2, data.getJSONArray("vibrate").length());
        // The active profile id is carried from the preferences into the export.
        assertEquals(profileId, data.getLong("active_profile_id"));
    }

    @Test
    public void importPutsTheRowsBackInUseWithTheirReferences() throws Exception {
        insertRows();
        DataTransfer.exportData(app, 6);
        clearTables();
        // Deleting the custom vibration forces the import to recreate it, while the stock one,
        // still present, must be reused.
        cr.delete(MailProviderContract.vibrateUri, "_id=?", new String[] { "" + vibrateId });

        Activity activity = Robolectric.buildActivity(TransferActivity.class).setup().get();
        activity.findViewById(AppResources.Ids.btn_import).performClick();
        // The import button starts a chooser around a GET_CONTENT picker; answering it with the
        // file's URI starts the import.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Broadcasts are counted before the import, so exactly one new one, the account-change
        // broadcast, can be checked afterwards.
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exportFile)));
        assertEquals(app.getString(AppResources.Strings.import_success_title), awaitAlertTitle());

        assertEquals(1, count(MailProviderContract.accountUri, "hidden=0"));
        String newAccount = value(MailProviderContract.accountUri, "hidden=0", "_id");
        // Imported rows get new ids, so every reference checked below must have been rewritten
        // rather than copied.
        assertNotEquals("" + accountId, newAccount);
        assertEquals("alice", SimpleCrypto.decrypt(app, SEED, value(MailProviderContract.accountUri, "hidden=0", "userName")));
        // The account's primary folder must be the imported scanned folder under the new account
        // id, not the unscanned one.
        assertEquals(value(MailProviderContract.folderUri, "account_id=" + newAccount + " AND scanned=1", "_id"),
                value(MailProviderContract.accountUri, "hidden=0", "primaryFolderId"));
        // The ews row shares its _id with its account, so it must follow the account's new id.
        assertEquals("sub-1", value(MailProviderContract.ewsUri, "_id=" + newAccount, "subscription"));

        String newProfile = value(MailProviderContract.profileUri, "name='Evening'", "_id");
        // The active-profile preference is rewritten to the profile's new id.
        assertEquals(newProfile, "" + PreferenceManager.getDefaultSharedPreferences(app).getInt("active_profile_id", 0));
        String newAlert = value(MailProviderContract.alertUri, "name='Chime' AND profile_id=" + newProfile, "_id");
        // Chime's vibrateId must point at the recreated custom pattern, which is found by its
        // value.
        String newVibrate = value(MailProviderContract.alertUri, "_id=" + newAlert, "vibrateId");
        assertEquals("0,50,50,50", value(MailProviderContract.vibrateUri, "_id=" + newVibrate, "pattern"));
        assertEquals(1, count(MailProviderContract.triggerUri, "alert_id=" + newAlert));
        assertEquals(1, count(MailProviderContract.scheduleUri, "alert_id=" + newAlert));
        // the stock vibration is matched, not copied
        assertEquals(13, count(MailProviderContract.vibrateUri, null));

        assertEquals(broadcasts + 1, shadowOf(app).getBroadcastIntents().size());
        assertEquals(AppConfig.actionAccountChange, shadowOf(app).getBroadcastIntents().get(broadcasts).getAction());
    }

    @Test
    public void importFileIsImportedOnceWhenTheScreenTurnsDuringTheImport() throws Exception {
        insertRows();
        // Only the account side is exported, which is enough to see a duplicate import as a second
        // visible account.
        DataTransfer.exportData(app, 2);
        clearTables();
        Intent intent = new Intent(app, TransferActivity.class).putExtra("import_file", exportFile.getPath());
        // recreate() tears down and rebuilds the activity as a rotation would, while the import
        // named by the import_file extra may still be pending or running.
        Robolectric.buildActivity(TransferActivity.class, intent).setup().recreate();
        for (long end = System.currentTimeMillis() + 10000;
                count(MailProviderContract.accountUri, "hidden=0") == 0 && System.currentTimeMillis() < end; ) {
            idle();
        }
        Thread.sleep(2000); // longer than an import's start delay
        idle();
        // One visible account means the rebuilt screen did not import the same file a second time.
        assertEquals(1, count(MailProviderContract.accountUri, "hidden=0"));
    }

    @Test
    public void missingOrMalformedFileFailsAndChangesNothing() throws Exception {
        insertRows();
        // The row counts of all tables, joined into one string, are taken before any failing
        // import so they can be compared at the end.
        String counts = counts();
        File bad = new File(app.getCacheDir(), "bad.ent");
        // The JSON is truncated, so parsing fails.
        write(bad, "{\"account\": [ {\"_id\": 1, \"description\": \"X\"");

        Intent intent = new Intent(app, TransferActivity.class).putExtra("import_file", bad.getPath());
        Robolectric.buildActivity(TransferActivity.class, intent).setup();
        // A file passed in the import_file extra is imported as soon as the screen starts, and a
        // failure shows the fail dialog.
        assertEquals(app.getString(AppResources.Strings.import_fail_title), awaitAlertTitle());

        assertFalse(DataTransfer.importData(app, new File(app.getCacheDir(), "none.ent").getPath()));
        write(bad, "{}");
        // An empty object holds no tables, and importing nothing counts as failure.
        assertFalse(DataTransfer.importData(app, bad.getPath()));
        // a row that cannot be inserted takes the rows inserted before it away again
        write(bad, "{\"account\": [ {\"_id\": 1, \"description\": \"X\"} ], \"folder\": [ {\"account_id\": 1, \"nope\": 0} ]}");
        // The folder row names a column the table lacks, so its insert fails after the account row
        // has already gone in.
        assertFalse(DataTransfer.importData(app, bad.getPath()));
        // Unchanged counts, vibrate included, cover all three failed imports and the screen import
        // above.
        assertEquals(counts, counts());
    }

    /** Replaces the first-run profile and alerts with a set of our own. */
    private void insertRows() throws Exception {
        // Starts from empty tables, so the ids and row counts the tests check are only these.
        clearTables();
        accountId = insert(MailProviderContract.accountUri, "description", "Work", "type", 7, "serverType", 1,
                "userName", SimpleCrypto.encrypt(app, SEED, "alice"), "password", SimpleCrypto.encrypt(app, SEED, "pw"));
        long folderId = insert(MailProviderContract.folderUri, "account_id", accountId, "name", "INBOX", "scanned", 1);
        // The second, unscanned folder lets the import test tell which folder primaryFolderId must
        // follow.
        insert(MailProviderContract.folderUri, "account_id", accountId, "name", "Work", "scanned", 0);
        ContentValues values = new ContentValues();
        // primaryFolderId can only be set once the folder exists, and the folder needs the account
        // id, hence the insert, insert, update order.
        values.put("primaryFolderId", folderId);
        cr.update(MailProviderContract.accountUri, values, "_id=?", new String[] { "" + accountId });
        insert(MailProviderContract.ewsUri, "_id", accountId, "subscription", "sub-1", "watermark", "wm-1");

        profileId = insert(MailProviderContract.profileUri, "name", "Evening", "count", 1);
        // The id is stored as an int, which the import test reads back with getInt.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("active_profile_id", (int) profileId).commit();
        vibrateId = insert(MailProviderContract.vibrateUri, "name", "Custom", "pattern", "0,50,50,50", "user_created", 1);
        // Chime points at the custom vibration. Bell points at row 1, which insertRows does not
        // create, so that row must already exist.
        long alertId = insert(MailProviderContract.alertUri, "name", "Chime", "profile_id", profileId, "vibrateId", "" + vibrateId);
        insert(MailProviderContract.alertUri, "name", "Bell", "profile_id", profileId, "vibrateId", "1");
        insert(MailProviderContract.triggerUri, "alert_id", alertId, "triggerValue", "boss@example.com");
        insert(MailProviderContract.scheduleUri, "alert_id", alertId, "startHour", 22);
    }

    private void clearTables() {
        for (String table : TABLES) {
            cr.delete(Uri.parse("content://" + AppConfig.providerName + "/" + table), null, null);
        }
    }

    /**
     * Takes alternating column names and values, all stored as strings, and returns the new row's
     * id from the last segment of the returned URI. An odd number of arguments throws on the
     * missing value.
     */
    private long insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1].toString());
        }
        return Long.parseLong(cr.insert(uri, values).getLastPathSegment());
    }

    private int count(Uri uri, String where) {
        Cursor c = cr.query(uri, null, where, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** The column of the first row, null when no row matches. */
    private String value(Uri uri, String where, String column) {
        Cursor c = cr.query(uri, new String[] { column }, where, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private String counts() {
        StringBuilder sb = new StringBuilder();
        for (String table : TABLES) {
            sb.append(table).append('=').append(count(Uri.parse("content://" + AppConfig.providerName + "/" + table), null)).append(' ');
        }
        return sb.append("vibrate=").append(count(MailProviderContract.vibrateUri, null)).toString();
    }

    private void clickRow(Activity activity, int rowId) {
        // Rows are built fresh through the adapter rather than taken from the screen, and every
        // row whose view id matches is clicked.
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.getId() == rowId) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
            }
        }
    }

    private String awaitAlertTitle() throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // ProgressDialog extends AlertDialog, so it is excluded to keep the progress shown
            // during an import from being taken for the result dialog.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return shadowOf((AlertDialog) dialog).getTitle().toString();
            }
        }
        // After ten seconds null is returned, which fails the title comparison instead of hanging.
        return null;
    }

    private static void idle() throws InterruptedException {
        // Drains the tasks posted to the main looper, then sleeps so background threads can
        // progress between polls.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    private JSONObject readExport() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(exportFile.toPath()), "UTF-8"));
    }

    private static void write(File file, String text) throws Exception {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }
}
