/*
 * Tests the EWS jobs of the account editor and of the account checking thread against an
 * EwsStubServer on a loopback address that serves one mailbox and an autodiscover host. setUp
 * points AppConfig.autodiscoverUrl at that server and clears EwsDriver's cache; tearDown stops the
 * server, restores the saved URL and clears the cache again so no discovered URL carries over to
 * another test. Editor fields are filled by clicking a list row, typing into the dialog it opens
 * and confirming. The check connection job runs off the main thread, so the test polls for its
 * result alert.
 */
package com.pelnozo.floatmaillib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ewhiz.encrypt.SimpleCrypto;
import com.pelnozo.ewsstub.EwsStubServer;
import com.pelnozo.floatmaillib.AppConfig;
import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.activity.AccountEditActivity;
import com.pelnozo.floatmaillib.ews.EwsDriver;
import com.pelnozo.floatmaillib.provider.MailProviderContract;
import com.pelnozo.floatmaillib.service.account.AccountThread;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The EWS jobs of the account editor, against the stand-in Exchange server. */
@RunWith(RobolectricTestRunner.class)
public class EwsAccountEditTest {
    /**
     * Key passed to SimpleCrypto.encrypt for the userName, password and emailAddress columns of
     * the account row the second test inserts directly.
     */
    private static final String SEED = "ENCRYPTION_PASSWORD_PLACEHOLDER";

    private EwsStubServer server;
    private Context context;
    /**
     * Read when JUnit builds the test instance, before setUp replaces the static, so tearDown can
     * put the value back.
     */
    private final String savedAutodiscoverUrl = AppConfig.autodiscoverUrl;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new EwsStubServer("127.0.0.7");
        server.addMailbox("ann@example.test", "Ann Reader", "ann", "secret");
        server.autodiscoverHosts = Collections.singleton("autodiscover.example.test");
        AppConfig.autodiscoverUrl = server.autodiscoverUrl();
        // Cleared so a service URL cached by an earlier test is not reused.
        EwsDriver.clearCache();
    }

    @After
    public void tearDown() {
        server.stop();
        AppConfig.autodiscoverUrl = savedAutodiscoverUrl;
        EwsDriver.clearCache();
    }

    @Test
    public void checkConnectionDiscoversTheServiceUrlAndVerifiesThePassword() throws Exception {
        // A new account with type 0 and server_type 3, the values the type screen passes for
        // Exchange Web Services.
        Intent intent = new Intent(context, AccountEditActivity.class).putExtra("type", 0).putExtra("server_type", 3);
        AccountEditActivity activity = Robolectric.buildActivity(AccountEditActivity.class, intent).setup().get();
        type(activity, AppResources.Ids.description, "description_dialog_tag", "Work");
        type(activity, AppResources.Ids.email_address, "email_address_dialog_tag", "ann@example.test");
        type(activity, AppResources.Ids.user_name, "user_name_dialog_tag", "ann");
        type(activity, AppResources.Ids.password, "password_dialog_tag", "wrong");

        // With the wrong password the check fails, but the message already names the discovered
        // service URL. The service_url row still shows the auto discover text, so a failed check
        // does not store the URL.
        AlertDialog alert = checkConnection(activity);
        assertEquals(activity.getString(AppResources.Strings.check_connection_fail_title), shadowOf(alert).getTitle());
        assertTrue(shadowOf(alert).getMessage().toString().contains("https://mail.example.test/EWS/Exchange.asmx"));
        assertEquals(activity.getString(AppResources.Strings.auto_discover), preview(activity, AppResources.Ids.service_url));

        // With the right password the check succeeds and the row now shows the server's service
        // URL.
        type(activity, AppResources.Ids.password, "password_dialog_tag", "secret");
        alert = checkConnection(activity);
        assertEquals(activity.getString(AppResources.Strings.check_connection_success_title), shadowOf(alert).getTitle());
        assertEquals(server.serviceUrl(), preview(activity, AppResources.Ids.service_url));
    }

    @Test
    public void clearStateDeletesTheEwsRowSoTheNextCheckSubscribesAfresh() throws Exception {
        // The account row is written straight to the provider with encrypted credentials, without
        // going through the editor.
        ContentValues values = new ContentValues();
        values.put("serverType", 3);
        values.put("description", "Work");
        values.put("serviceUrl", server.serviceUrl());
        values.put("userName", SimpleCrypto.encrypt(context, SEED, "ann"));
        values.put("password", SimpleCrypto.encrypt(context, SEED, "secret"));
        values.put("emailAddress", SimpleCrypto.encrypt(context, SEED, "ann@example.test"));
        Uri uri = context.getContentResolver().insert(MailProviderContract.accountUri, values);
        String accountId = uri.getLastPathSegment();
        // The first check creates the EWS row and returns the subscription it stored.
        String subscription = check(accountId);
        Intent intent = new Intent(context, AccountEditActivity.class).putExtra("account_id", Integer.parseInt(accountId));
        AccountEditActivity activity = Robolectric.buildActivity(AccountEditActivity.class, intent).setup().get();
        // Runs the queued main looper tasks so the editor has loaded the account before the menu
        // click.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();

        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(AppResources.Ids.menu_clear_state));

        Cursor ews = context.getContentResolver().query(MailProviderContract.ewsUri, null, "_id=?", new String[] { accountId }, null);
        assertFalse(ews.moveToFirst());
        ews.close();
        // With the EWS row gone the next check must subscribe again, so it stores a different
        // subscription.
        assertNotEquals(subscription, check(accountId));
    }

    /** Types text into the dialog a row opens and confirms it. */
    private static void type(AccountEditActivity activity, int rowId, String tag, String text) {
        click(activity, rowId);
        // The dialog is found by tag, so each caller must pass the tag the row's dialog uses.
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
        ((EditText) dialog.findViewById(AppResources.Ids.edt)).setText(text);
        dialog.findViewById(AppResources.Ids.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the row by view id instead of position and clicks it; fails the test if no row has
     * that id.
     */
    private static View click(AccountEditActivity activity, int rowId) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (row.getId() == rowId) {
                list.performItemClick(row, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return row;
            }
        }
        throw new AssertionError("no row " + rowId);
    }

    /** Clicks "check connection" and waits (10 s at most) for the alert with the result. */
    private static AlertDialog checkConnection(AccountEditActivity activity) throws InterruptedException {
        // Reset so an alert left over from an earlier check is not taken as this check's result.
        ShadowDialog.reset();
        click(activity, AppResources.Ids.check_connection);
        // 200 rounds of 50 ms give the 10 seconds.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            // ProgressDialog extends AlertDialog and is shown while the check runs, so it is
            // excluded.
            if (latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing()) {
                return (AlertDialog) latest;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no result");
    }

    /**
     * Reads the Ids.txt_preview text of the row with the given view id, from a freshly built view.
     */
    private static String preview(AccountEditActivity activity, int rowId) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (row.getId() == rowId) {
                return ((TextView) row.findViewById(AppResources.Ids.txt_preview)).getText().toString();
            }
        }
        throw new AssertionError("no row " + rowId);
    }

    /** One check of the account as the mail checking service makes it; returns the saved subscription. */
    private String check(String accountId) {
        Cursor cursor = context.getContentResolver().query(MailProviderContract.accountUri, null, "_id=?", new String[] { accountId }, null);
        cursor.moveToFirst();
        ContentValues account = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, account);
        cursor.close();
        // The thread is opened and then run on the test thread, so the check is finished when
        // run() returns.
        AccountThread thread = new AccountThread(context, account, 0, "", null, null);
        thread.open();
        thread.run();
        Cursor ews = context.getContentResolver().query(MailProviderContract.ewsUri, null, "_id=?", new String[] { accountId }, null);
        // The check must have written an EWS row for the account.
        assertTrue(ews.moveToFirst());
        String subscription = ews.getString(ews.getColumnIndex("subscription"));
        ews.close();
        return subscription;
    }
}
