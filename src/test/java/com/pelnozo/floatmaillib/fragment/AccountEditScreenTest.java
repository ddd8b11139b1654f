/*
 * Drives the account editor activity under Robolectric through its list rows, dialogs, options
 * menu and back key, then checks what it wrote to the mail content provider, what its rows show,
 * and what a local GreenMail server received. Each test starts with open, which stores the
 * controller, activity and row ListView in fields that row, click, type and preview then read, so
 * open must run before any of those helpers. Rows are found by view id rather than by position,
 * because which rows exist depends on the account type and server type. Provider rows are built
 * with insert and insertImapAccount and read back with account and folders, and credentials are
 * encrypted with the same seed the editor uses.
 */
package com.pelnozo.floatmaillib.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ewhiz.encrypt.SimpleCrypto;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelnozo.floatmaillib.AppConfig;
import com.pelnozo.floatmaillib.AppResources.Ids;
import com.pelnozo.floatmaillib.AppResources.Strings;
import com.pelnozo.floatmaillib.activity.AccountEditActivity;
import com.pelnozo.floatmaillib.provider.MailProviderContract;
import com.pelnozo.floatmaillib.service.account.AccountThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The account editor (AccountEditActivity): new account, fields, check, save, reopen, menu, back. */
@RunWith(RobolectricTestRunner.class)
public class AccountEditScreenTest {
    /**
     * Key seed for SimpleCrypto in enc and dec; the save tests decrypt what the editor stored with
     * it, so it must match the seed the editor encrypts with.
     */
    private static final String SEED = "ENCRYPTION_PASSWORD_PLACEHOLDER";
    /**
     * The resolver of the Robolectric application, which the activity shares, so rows inserted
     * here are the ones the editor loads and rows it saves can be read back here.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Kept so a test can drive the lifecycle past finish, as the back test does with pause, stop
     * and destroy.
     */
    private ActivityController<AccountEditActivity> controller;
    private AccountEditActivity activity;
    private ListView list;
    /**
     * Set only by the tests that start a server; null otherwise.
     */
    private GreenMail mail;

    @After
    public void stopMail() {
        if (mail != null) {
            mail.stop();
        }
    }

    /**
     * Advances the paused main looper in ten 100 ms steps, one second of scheduled time, sleeping
     * 20 ms between steps so background threads can post results that the following step then
     * runs.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * value is the type for a new account or the account_id for an existing one; a serverType of 0
     * leaves server_type out, as reopening does. setup() runs create through resume, and idle lets
     * loading finish before the ListView is looked up. A second call replaces all fields, so later
     * helpers act on the newest activity.
     */
    private void open(String key, int value, int serverType) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountEditActivity.class).putExtra(key, value);
        if (serverType > 0) {
            intent.putExtra("server_type", serverType);
        }
        controller = Robolectric.buildActivity(AccountEditActivity.class, intent).setup();
        activity = controller.get();
        idle();
        list = (ListView) activity.findViewById(android.R.id.list);
    }

    /**
     * Inflates every row through the adapter and compares root view ids; returns -1 when the
     * editor shows no such row.
     */
    private int position(int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getView(i, null, list).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    private View row(int id) {
        // A missing id yields null instead of a getView(-1) failure, which the assertNull checks
        // rely on; each call inflates the rows twice because position runs twice.
        return position(id) < 0 ? null : list.getAdapter().getView(position(id), null, list);
    }

    private String text(int rowId, int textId) {
        // Throws NullPointerException when the row is absent, so callers use it only on rows that
        // must exist.
        return ((TextView) row(rowId).findViewById(textId)).getText().toString();
    }

    private String preview(int rowId) {
        return text(rowId, Ids.txt_preview);
    }

    private void click(int id) throws InterruptedException {
        // The freshly inflated row stands in for the clicked view; idling afterwards lets the
        // dialog fragment or check the click starts appear before the caller looks for it.
        list.performItemClick(row(id), position(id), 0);
        idle();
    }

    private View dialog(String tag) {
        // A null or non-DialogFragment result here means the preceding click opened no dialog
        // under that tag.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /**
     * Opens the row's text dialog, sets its edit field and presses OK; the idle after OK lets the
     * editor update its model and the row preview before the caller reads it.
     */
    private void type(int rowId, String tag, String value) throws InterruptedException {
        click(rowId);
        ((EditText) dialog(tag).findViewById(Ids.edt)).setText(value);
        dialog(tag).findViewById(Ids.btn_ok).performClick();
        idle();
    }

    /**
     * Passes the position as the item id as well.
     */
    private static void pick(ListView l, int position) throws InterruptedException {
        l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
        idle();
    }

    /**
     * Polls up to 200 times, about 30 seconds of looper time plus 10 seconds of sleep, for the
     * newest showing AlertDialog that is not a ProgressDialog, because a connection check first
     * shows a progress dialog and shows its result only after network work ends.
     */
    private static AlertDialog alert() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && !(d instanceof ProgressDialog) && d.isShowing()) {
                return d;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        throw new AssertionError("no alert");
    }

    private String title() throws InterruptedException {
        return shadowOf(alert()).getTitle().toString();
    }

    private void answer(int button) throws InterruptedException {
        // Clicks one of the BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL constants on the
        // current result alert, then idles so its handler runs.
        alert().getButton(button).performClick();
        idle();
    }

    private ContentValues account(int id) {
        // With id < 0 there is no selection and _id DESC makes the first row the newest, the one a
        // new-account editor inserted; values come back as strings, hence comparisons with "1",
        // and no match gives an empty ContentValues of size 0.
        Cursor c = resolver.query(MailProviderContract.accountUri, null, id < 0 ? null : "_id=" + id, null, "_id DESC");
        ContentValues v = new ContentValues();
        if (c.moveToFirst()) {
            DatabaseUtils.cursorRowToContentValues(c, v);
        }
        c.close();
        return v;
    }

    private Cursor folders(int accountId) {
        // Ordered by _id, so the folder inserted with the account comes first.
        return resolver.query(MailProviderContract.folderUri, null, "account_id=" + accountId, null, "_id");
    }

    /**
     * pairs alternates column name and value, and every value is stored as its toString; the new
     * id is parsed from the last path segment of the returned Uri, e.g. a Uri ending in /5 gives
     * 5.
     */
    private int insert(android.net.Uri uri, Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            v.put((String) pairs[i], pairs[i + 1].toString());
        }
        return Integer.parseInt(resolver.insert(uri, v).getLastPathSegment());
    }

    /**
     * The folder id exists only after the account id, so primaryFolderId is set by a second
     * update; extra alternates column and value and goes into that same update, so it can override
     * inserted columns, as with primaryFolderName or smtp_port.
     */
    private int insertImapAccount(String... extra) throws Exception {
        int id = insert(MailProviderContract.accountUri, "description", "Mine", "type", 7, "serverType", 1, "host", "127.0.0.5",
                "userName", enc("me"), "password", enc("secret"), "emailAddress", enc("me@example.test"), "use_tls", 0,
                "checkInterval", -1, "primaryFolderName", "INBOX");
        int inbox = insert(MailProviderContract.folderUri, "account_id", id, "name", "INBOX", "scanned", 1);
        ContentValues v = new ContentValues();
        v.put("primaryFolderId", inbox);
        for (int i = 0; i < extra.length; i += 2) {
            v.put(extra[i], extra[i + 1]);
        }
        resolver.update(MailProviderContract.accountUri, v, "_id=" + id, null);
        return id;
    }

    private static String enc(String s) throws Exception {
        return SimpleCrypto.encrypt(RuntimeEnvironment.getApplication(), SEED, s);
    }

    private static String dec(Object s) throws Exception {
        return SimpleCrypto.decrypt(RuntimeEnvironment.getApplication(), SEED, (String) s);
    }

    private void fillNewAccount(String host, String password) throws InterruptedException {
        type(Ids.host, "host_dialog_tag", host);
        type(Ids.user_name, "user_name_dialog_tag", "me");
        type(Ids.password, "password_dialog_tag", password);
    }

    @Test
    public void newAccountInsertsHiddenRowAndShowsTheTypesRows() throws Exception {
        open("type", 7, 1);
        ContentValues acc = account(-1);
        assertEquals("1", acc.get("hidden"));
        Cursor f = folders(acc.getAsInteger("_id"));
        assertTrue(f.moveToFirst());
        assertEquals(1, f.getCount());
        assertEquals("INBOX", f.getString(f.getColumnIndex("name")));
        assertEquals(1, f.getInt(f.getColumnIndex("scanned")));
        assertEquals(acc.getAsInteger("primaryFolderId").intValue(), f.getInt(f.getColumnIndex("_id")));
        f.close();

        // With server type 1 the host row carries the IMAP host label, and the SMTP rows are
        // present while domain and service URL rows are not.
        assertEquals(activity.getString(Strings.imap_host), text(Ids.host, Ids.txt_text));
        for (int id : new int[] { Ids.description, Ids.user_name, Ids.password, Ids.use_tls, Ids.check_connection,
                Ids.email_address, Ids.smtp_host, Ids.smtp_port, Ids.check_smtp_connection }) {
            assertNotNull(row(id));
        }
        assertNull(row(Ids.domain));
        assertNull(row(Ids.service_url));
        // Defaults shown by the new rows: push mode, the prompt entry for the client app, and
        // INBOX as idle folder.
        assertEquals(activity.getString(Strings.push_email), preview(Ids.check_interval));
        assertEquals(activity.getString(Strings.prompt_me), preview(Ids.client_package_name));
        assertEquals("INBOX", preview(Ids.idle_folder));
    }

    @Test
    public void providerTableGivesEachTypesDefaults() throws Exception {
        // Each open inserts another hidden account and account(-1) reads the newest, so each block
        // checks only the account just opened; type 1 comes with fixed hosts and port 587 and
        // hides both host rows.
        open("type", 1, 1);
        ContentValues gmail = account(-1);
        assertEquals("imap.gmail.com", gmail.get("host"));
        assertEquals("smtp.gmail.com", gmail.get("smtp_host"));
        assertEquals("587", gmail.get("smtp_port"));
        assertNull(row(Ids.host));
        assertNull(row(Ids.smtp_host));

        open("type", 7, 2);
        // Server type 2 stores 1800000 ms, 30 minutes, as check interval, labels the host for POP3
        // and drops both folder rows.
        assertEquals("1800000", account(-1).get("checkInterval"));
        assertEquals(activity.getString(Strings.pop3_host), text(Ids.host, Ids.txt_text));
        assertNull(row(Ids.idle_folder));
        assertNull(row(Ids.folder));

        open("type", 4, 1);
        ContentValues yahoo = account(-1);
        assertEquals("Inbox", yahoo.get("primaryFolderName"));
        assertEquals("1800000", yahoo.get("checkInterval"));
    }

    @Test
    public void eachRowsDialogSetsTheModelAndPreview() throws Exception {
        // Registers a package whose activity resolves message/rfc822, so the client chooser has
        // one entry after its prompt row.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.mail";
        app.applicationInfo = new android.content.pm.ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.nonLocalizedLabel = "Example Mail";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = app.packageName;
        info.activityInfo.name = "Compose";
        info.activityInfo.applicationInfo = app.applicationInfo;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent().setType("message/rfc822"), info);

        int id = insertImapAccount();
        // Unscanned and second by _id, so it becomes the last folder row checked after save.
        int archive = insert(MailProviderContract.folderUri, "account_id", id, "name", "Archive", "scanned", 0);
        open("account_id", id, 0);

        type(Ids.description, "description_dialog_tag", "Work");
        assertEquals("Work", preview(Ids.description));
        type(Ids.password, "password_dialog_tag", "s3cret");
        assertEquals("******", preview(Ids.password));

        click(Ids.check_interval);
        // Entry 2 of the interval list is expected to read every 5 minutes and to be saved as
        // 300000 ms.
        pick((ListView) dialog("check_interval_dialog_tag").findViewById(Ids.lst), 2);
        assertEquals(activity.getString(Strings.every_5_minutes), preview(Ids.check_interval));

        click(Ids.idle_folder);
        ListView folders = (ListView) dialog("dialog_folder").findViewById(Ids.lst);
        // Both folders are listed and only the current primary one is checked.
        assertEquals(2, folders.getAdapter().getCount());
        assertTrue(((CheckBox) folders.getAdapter().getView(0, null, folders).findViewById(Ids.chk)).isChecked());
        assertFalse(((CheckBox) folders.getAdapter().getView(1, null, folders).findViewById(Ids.chk)).isChecked());
        pick(folders, 1);
        assertEquals("Archive", preview(Ids.idle_folder));

        click(Ids.client_package_name);
        ListView apps = (ListView) dialog("client_dialog_tag").findViewById(Ids.lst);
        // The app list adapter is set later; wait up to 100 idles, about 20 seconds of real time,
        // for it.
        for (int i = 0; i < 100 && apps.getAdapter() == null; i++) {
            idle();
        }
        assertEquals(activity.getString(Strings.prompt_me), ((TextView) apps.getAdapter().getView(0, null, apps).findViewById(Ids.txt_text)).getText().toString());
        pick(apps, 1);
        assertEquals("Example Mail", preview(Ids.client_package_name));

        // The row after the folder row is expected to be the Archive entry; clicking it should
        // mark Archive scanned once saved.
        int archiveRow = position(Ids.folder) + 1;
        list.performItemClick(list.getAdapter().getView(archiveRow, null, list), archiveRow, 0);
        shadowOf(activity).clickMenuItem(Ids.menu_save);
        idle();
        Cursor f = folders(id);
        f.moveToLast();
        assertEquals(1, f.getInt(f.getColumnIndex("scanned")));
        f.close();
        ContentValues acc = account(id);
        assertEquals("Work", acc.get("description"));
        assertEquals("s3cret", dec(acc.get("password")));
        assertEquals("300000", acc.get("checkInterval"));
        // Columns come back as strings, so the id is compared as text.
        assertEquals("" + archive, acc.get("primaryFolderId"));
        assertEquals("Archive", acc.get("primaryFolderName"));
        assertEquals("com.example.mail", acc.get("clientPackageName"));
    }

    @Test
    public void saveEncryptsAndEveryReaderDecrypts() throws Exception {
        open("type", 7, 1);
        fillNewAccount("127.0.0.5", "secret");
        type(Ids.description, "description_dialog_tag", "Mine");
        type(Ids.email_address, "email_address_dialog_tag", "me@example.test");
        // An account never checked against a server raises a not-verified alert; the positive
        // answer saves anyway.
        shadowOf(activity).clickMenuItem(Ids.menu_save);
        assertEquals(activity.getString(Strings.dialog_account_no_verified_title), title());
        answer(AlertDialog.BUTTON_POSITIVE);

        ContentValues acc = account(-1);
        // Saving clears hidden and stores userName, password and emailAddress encrypted, each
        // decrypting back with SEED.
        assertEquals("0", acc.get("hidden"));
        assertEquals("me", dec(acc.get("userName")));
        assertEquals("secret", dec(acc.get("password")));
        assertEquals("me@example.test", dec(acc.get("emailAddress")));
        Cursor f = folders(acc.getAsInteger("_id"));
        f.moveToFirst();
        assertEquals(1, f.getInt(f.getColumnIndex("scanned")));
        f.close();
        assertEquals(activity.getString(Strings.saved), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> AppConfig.actionAccountChange.equals(i.getAction())));
        assertTrue(activity.isFinishing());

        // Reads AccountThread's private settings object by reflection to confirm the service side
        // decrypts the stored credentials to plaintext.
        AccountThread reader = new AccountThread(activity, acc, 0, "", null, null);
        Field settings = AccountThread.class.getDeclaredField("settings");
        settings.setAccessible(true);
        Object values = settings.get(reader);
        for (String[] p : new String[][] { { "userName", "me" }, { "password", "secret" } }) {
            Field field = values.getClass().getDeclaredField(p[0]);
            field.setAccessible(true);
            assertEquals(p[1], field.get(values));
        }
    }

    @Test
    public void saveRefusesAMissingFieldAndNoCancels() throws Exception {
        open("type", 7, 1);
        type(Ids.description, "description_dialog_tag", "Mine");
        type(Ids.user_name, "user_name_dialog_tag", "me");
        type(Ids.password, "password_dialog_tag", "secret");
        // Without a host, save shows the incomplete alert and writes nothing, so description stays
        // empty and the row hidden.
        shadowOf(activity).clickMenuItem(Ids.menu_save);
        assertEquals(activity.getString(Strings.account_incomplete_title), title());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", account(-1).get("hidden"));
        assertEquals("", account(-1).get("description"));

        type(Ids.host, "host_dialog_tag", "127.0.0.5");
        shadowOf(activity).clickMenuItem(Ids.menu_save);
        assertEquals(activity.getString(Strings.dialog_account_no_verified_title), title());
        // The negative answer to the not-verified alert only closes it: the row stays hidden and
        // the editor stays open.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("1", account(-1).get("hidden"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void reopenedAccountShowsDecryptedValues() throws Exception {
        int id = insertImapAccount();
        open("account_id", id, 0);
        assertEquals("Mine", preview(Ids.description));
        assertEquals("127.0.0.5", preview(Ids.host));
        assertEquals("me", preview(Ids.user_name));
        // The stored password is shown masked, not decrypted.
        assertEquals("******", preview(Ids.password));
        assertEquals("me@example.test", preview(Ids.email_address));
        assertFalse(((CheckBox) row(Ids.use_tls).findViewById(Ids.chk)).isChecked());
    }

    @Test
    public void menuTogglesFlagsAndClearsState() throws Exception {
        int id = insertImapAccount();
        // The second message belongs to another account id, so clearing state must leave it in
        // place.
        insert(MailProviderContract.messageUri, "_id", "a", "account_id", id, "msg_key", "k1");
        insert(MailProviderContract.messageUri, "_id", "b", "account_id", id + 1, "msg_key", "k2");
        open("account_id", id, 0);
        // A hand-built RoboMenu run through onCreatePanelMenu and onPreparePanel gives items whose
        // checked state can be read and selected directly.
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreatePanelMenu(0, menu);
        activity.onPreparePanel(0, null, menu);
        assertFalse(menu.findItem(Ids.menu_accept_all_certificates).isChecked());
        assertFalse(menu.findItem(Ids.menu_wakelock).isChecked());
        // Both flag items toggle on, clear state deletes this account's messages and toasts, and
        // the final save writes the flags, each read back as "1".
        for (int item : new int[] { Ids.menu_accept_all_certificates, Ids.menu_wakelock, Ids.menu_clear_state, Ids.menu_save }) {
            activity.onMenuItemSelected(0, menu.findItem(item));
            idle();
            if (item == Ids.menu_clear_state) {
                assertEquals(activity.getString(Strings.cleared), ShadowToast.getTextOfLatestToast());
            }
        }
        Cursor c = resolver.query(MailProviderContract.messageUri, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        assertEquals("b", c.getString(0));
        c.close();
        assertEquals("1", account(id).get("accept_all_certs"));
        assertEquals("1", account(id).get("wakelock"));
    }

    @Test
    public void backWithChangesPromptsAndLeavesNoUnsavedAccount() throws Exception {
        open("type", 7, 1);
        // Back without changes finishes at once with no prompt.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        open("type", 7, 1);
        int id = account(-1).getAsInteger("_id");
        type(Ids.description, "description_dialog_tag", "Mine");
        activity.onBackPressed();
        // After a change, back asks to save; the negative answer finishes without saving, and once
        // the activity is destroyed the hidden row inserted at open is gone.
        assertEquals(activity.getString(Strings.save), title());
        assertFalse(activity.isFinishing());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(0, account(id).size());
    }

    @Test
    public void checkConnectionSyncsFoldersWithTheServer() throws Exception {
        // IMAP server on the host the account row uses; the user has INBOX plus an added Archive
        // mailbox.
        mail = new GreenMail(new ServerSetup(143, "127.0.0.5", ServerSetup.PROTOCOL_IMAP));
        mail.start();
        GreenMailUser user = mail.setUser("me@example.test", "me", "secret");
        mail.getManagers().getImapHostManager().createMailbox(user, "Archive");
        int id = insertImapAccount("primaryFolderName", "Inbox");
        ContentValues v = new ContentValues();
        v.put("name", "Inbox");
        // The local folder is renamed to Inbox and an Old folder with no server counterpart is
        // added, so the check must reconcile both.
        resolver.update(MailProviderContract.folderUri, v, "account_id=" + id, null);
        int inbox = account(id).getAsInteger("primaryFolderId");
        insert(MailProviderContract.folderUri, "account_id", id, "name", "Old", "scanned", 1);
        open("account_id", id, 0);
        click(Ids.check_connection);
        assertEquals(activity.getString(Strings.check_connection_success_title), title());

        Cursor f = folders(id);
        // After the check, Old is gone, the primary folder keeps its id but takes the server's
        // INBOX name, and Archive is added.
        assertEquals(2, f.getCount());
        f.moveToFirst();
        assertEquals(inbox, f.getInt(0));
        assertEquals("INBOX", f.getString(f.getColumnIndex("name")));
        f.moveToNext();
        assertEquals("Archive", f.getString(f.getColumnIndex("name")));
        f.close();
    }

    @Test
    public void pop3WrongPasswordFailsAndVerifyChecksThenSaves() throws Exception {
        mail = new GreenMail(new ServerSetup(110, "127.0.0.5", ServerSetup.PROTOCOL_POP3));
        mail.start();
        mail.setUser("me@example.test", "me", "secret");
        open("type", 7, 2);
        fillNewAccount("127.0.0.5", "wrong");
        // The saved use_tls is expected to be 0 after this click, matching the plain server.
        click(Ids.use_tls);
        click(Ids.check_connection);
        assertEquals(activity.getString(Strings.check_connection_fail_title), title());
        // The failure alert carries the server's error text.
        assertTrue(shadowOf(alert()).getMessage().toString().contains("Invalid password"));
        answer(AlertDialog.BUTTON_POSITIVE);

        type(Ids.password, "password_dialog_tag", "secret");
        type(Ids.description, "description_dialog_tag", "Mine");
        shadowOf(activity).clickMenuItem(Ids.menu_save);
        // The neutral answer on the not-verified alert runs a check first; success saves the
        // account and finishes the editor.
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(activity.getString(Strings.check_connection_success_title), title());
        assertEquals("0", account(-1).get("hidden"));
        assertEquals("0", account(-1).get("use_tls"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkSmtpSendsTestMessageToOwnAddress() throws Exception {
        mail = new GreenMail(new ServerSetup(25, "127.0.0.5", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        mail.setUser("me@example.test", "me", "secret");
        // The extra sets smtp_port to 25 to match the plain SMTP server.
        open("account_id", insertImapAccount("smtp_port", "25"), 0);
        click(Ids.smtp_host);
        assertEquals(activity.getString(Strings.smtp_host),
                shadowOf(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("smtp_host_dialog_tag")).getDialog()).getTitle());
        type(Ids.smtp_host, "smtp_host_dialog_tag", "127.0.0.5");
        click(Ids.check_smtp_connection);
        assertEquals(activity.getString(Strings.check_smtp_connection_success_title), title());
        // A successful SMTP check delivers one verification message addressed to the account's own
        // email address.
        assertEquals(1, mail.getReceivedMessages().length);
        assertEquals(activity.getString(Strings.verification_subject), mail.getReceivedMessages()[0].getSubject());
        assertEquals("me@example.test", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
    }
}
