/*
 * Runs one check of a single mail account on its own thread. The constructor copies an account row
 * into settings, and open() may take a partial wake lock. run() then connects and either walks
 * every scanned folder or, for server type 3, fetches messages through the EWS driver. New unseen
 * messages raise a floating notification and are recorded so later scans skip them, while folder
 * rows store how far each scan got. With a check interval of -1 the thread then idles on the
 * primary folder until cancelled. run() always ends by releasing the wake lock, closing the
 * connection and reporting a status to the ScanCallback.
 */
package com.pelnozo.floatmaillib.service.account;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.ewhiz.encrypt.SimpleCrypto;
import com.pelnozo.floatmaillib.ActionResources;
import com.pelnozo.floatmaillib.MailUtils;
import com.pelnozo.floatmaillib.log.Logger;
import com.pelnozo.floatmaillib.ews.EwsDriver;
import com.pelnozo.floatmaillib.ews.EwsMessage;
import com.pelnozo.floatmaillib.mail.MailHelper;
import com.pelnozo.floatmaillib.provider.MailProviderContract;
import com.pelnozo.floatmaillib.service.AlertSoundManager;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.pop3.POP3Message;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.FolderEvent;
import javax.mail.event.FolderListener;
import javax.mail.event.MessageChangedEvent;
import javax.mail.event.MessageChangedListener;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.jsoup.Jsoup;

import robj.floating.notifications.NotificationHelper;

@SuppressWarnings("ALL")
public class AccountThread extends Thread {
    static final String TAG = AccountThread.class.getName();

    /**
     * Pattern used by logMessageHeaders, filled in order with the sender address, the TO list, the
     * subject and the sent date.
     */
    final private String logFormat = "from = %s, to = %s, subject = %s, date = %s";

    private MailHelper mailHelper;
    /**
     * Scratch row shared by saveEwsState, updateFolderRecord, insertMessageRecord and
     * insertNotificationRecord; each of them clears it and fills it anew, so nothing from an
     * earlier write carries into the next one.
     */
    private ContentValues values = new ContentValues();
    /**
     * Held from open() until run() finishes; null means no lock is held, which open() uses to spot
     * a repeated call and messagesAdded uses to decide whether it needs a temporary lock.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Set only as the last step of run(), after the callback has been called and the connection
     * closed.
     */
    private volatile boolean finished = false;
    /**
     * Checked between folders, between messages and by the idle loop; cancel() sets it, and so do
     * the connection and folder listeners, which run on other threads, hence volatile.
     */
    private volatile boolean cancelled;
    AccountSettings settings = new AccountSettings();
    private ScanState state = new ScanState();
    private ScanCallback callback;
    /**
     * Elapsed-realtime stamp of the last successful connect or processed message; it starts at
     * construction time, so a thread that never connects still reports when it was created.
     */
    private volatile long lastActivityTime = SystemClock.elapsedRealtime();
    private SharedPreferences preferences;

    Context context;
    /**
     * Folder the idle loop blocks on; it is set only while idleOnFolder runs and reset to null
     * when that method ends.
     */
    Folder idleFolder;
    private MessageCountListener countListener;
    private ConnectionStateListener connectionListener;
    private FolderEventListener folderListener;
    private MessageChangeListener messageListener;

    /**
     * Every integer column is unboxed straight into an int field, so the row must contain _id,
     * serverType, checkInterval, use_tls, accept_all_certs and wakelock, or a NullPointerException
     * is thrown here.
     */
    public AccountThread(Context context, ContentValues accountMeta, int stateCode, String stateText, Handler handler, ScanCallback callback) {
        super("AccountThread");

        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

        this.context = context;

        this.state.stateCode = stateCode;
        this.state.stateText = stateText;

        settings.accountId = accountMeta.getAsInteger("_id");
        settings.description = accountMeta.getAsString("description");

        String userName = accountMeta.getAsString("userName");
        try {
            // If decryption throws, the trace is printed and userName stays null; the same holds
            // for the password below.
            settings.userName = SimpleCrypto.decrypt(this.context, "ENCRYPTION_PASSWORD_PLACEHOLDER", userName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String password  = accountMeta.getAsString("password");
        try {
            settings.password = SimpleCrypto.decrypt(this.context, "ENCRYPTION_PASSWORD_PLACEHOLDER", password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        settings.host = accountMeta.getAsString("host");
        settings.serverType = accountMeta.getAsInteger("serverType");
        settings.checkInterval = accountMeta.getAsInteger("checkInterval");
        // Only a stored value of exactly 1 counts as true; 0 or any other number gives false.
        settings.useTls = accountMeta.getAsInteger("use_tls") == 1;
        settings.acceptAllCerts = accountMeta.getAsInteger("accept_all_certs") == 1;
        settings.primaryFolderName = accountMeta.getAsString("primaryFolderName");
        settings.domain = accountMeta.getAsString("domain");
        settings.serviceUrl = accountMeta.getAsString("serviceUrl");
        settings.clientPackageName = accountMeta.getAsString("clientPackageName");
        settings.wakeLock = accountMeta.getAsInteger("wakelock");

        this.callback = callback;
    }

    public long getLastActivityTime() {
        return lastActivityTime;
    }

    public int getCheckInterval() {
        return settings.checkInterval;
    }

    public String getDescription() {
        return settings.description;
    }

    public int getAccountId() {
        return settings.accountId;
    }

    /**
     * Takes the lock that run() releases in its finally block; MailUtils.matchesFlag decides from
     * the wakelock setting and the check interval whether a lock is wanted. A second call while a
     * lock is held only logs a warning and keeps the current lock.
     */
    public void open() {
        if (this.wakeLock != null) {
            Logger.warning(TAG, "Warning account already open");
        }
        else {
            if (MailUtils.matchesFlag(settings.wakeLock, settings.checkInterval)) {
                acquireWakeLock();
            }
            else {
                Logger.info(TAG, "AccountThread: Not acquiring WakeLock");
            }
        }
    }

    /**
     * Called from run()'s finally block, where a failed release must not stop the connection close
     * or the callback that follow.
     */
    public void releaseWakeLockQuietly() {
        try {
            releaseWakeLock();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects, then either scans folders (and idles in push mode) or scans EWS. Any Throwable
     * that escapes becomes status 1, and certificate errors are recognised by their message text
     * and recorded through saveTrustFlag. The finally block releases the wake lock, closes the
     * helper, calls onScanFinished and only then sets finished.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void run() {
        // Stays 0 unless something escapes the try; errors swallowed inside scanFolders, the idle
        // call or the EWS fetch loop leave it at 0.
        int statusCode = 0;

        Logger.debug(TAG, "Starting scan: " + settings.description);

        try {
            connect();
            Logger.debug(TAG, "Connected: " + settings.description);

            // Server type 3 takes the EWS path, which has no folder walk and no idle mode.
            if (settings.serverType != 3) {
                scanFolders();
                Logger.debug(TAG, "Completed scan: " + settings.description);

                // A check interval of -1 selects push mode: idleOnFolder blocks until the thread
                // is cancelled, so run() does not return before then.
                if (settings.checkInterval == -1) {
                    try {
                        Logger.debug(TAG, "Idling on: " + settings.description);
                        idleOnFolder(settings.primaryFolderName);
                    } catch (Exception e) {
                        // An idle failure is only logged, so the run still reports status 0.
                        Logger.debug(TAG, "idle problem [" + settings.description +  "] ->" + e.getMessage());
                    }
                }
            }
            else {
                scanEwsMessages();
            }
        }
        catch(Throwable tr) {
            // getMessage() can be null, hence the check before the text match.
            String errorMsg = tr.getMessage();
            if(errorMsg != null) {
                Logger.error(TAG, "Exception: " + errorMsg);

                // "Not trusted server certificate" on old platforms, "Trust anchor for certification
                // path not found" (Android) or "unable to find valid certification path" (Java) now
                if(errorMsg.toLowerCase().contains("not trusted") || errorMsg.toLowerCase().contains("certification path")) {
                    saveTrustFlag();
                }
            }
            else {
                Logger.error(TAG, "Exception occurred whilst scanning accounts: No further details available");
            }

            statusCode = 1;
            tr.printStackTrace();
        }
        finally {
            try {
                releaseWakeLockQuietly();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Close the connection if it is open.
            if(mailHelper != null) {
                try {
                    mailHelper.close(false);
                    // Cleared so nothing later on this thread reuses the closed helper.
                    mailHelper = null;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (callback != null) {
                // Called before finished is set, so a caller polling isFinished() from inside the
                // callback still sees false.
                callback.onScanFinished(this, settings.accountId, statusCode);
            }

            finished = true;
        }
    }

    /**
     * Keeps only the latest failing account, because both keys are overwritten each time; commit()
     * writes synchronously, which is acceptable on this background thread.
     */
    private void saveTrustFlag() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("flag_trust", settings.accountId);
        editor.putString("flag_trust_description", settings.description);
        editor.commit();
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * For polling scans this only sets the flag, which the loops notice at the next folder or
     * message. In push mode the thread is blocked inside idle() and cannot check the flag, so a
     * separate thread running IdleInterruptTask is started and handed this instance.
     */
    public void cancel() {
        cancelled = true;

        if (settings.checkInterval == -1) {
            Log.i(TAG, "starting idle interrupt: " + settings.description);
            new Thread(new IdleInterruptTask(this)).start();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Builds a new MailHelper on every run. For server type 3 the stored subscription and
     * watermark are loaded and the observer attached before open(), so the helper has both when it
     * connects. Nothing happens when already cancelled, which leaves mailHelper null.
     */
    private void connect() throws MessagingException {

        if (!cancelled) {

            mailHelper = new MailHelper(this.settings.host, this.settings.userName, this.settings.password, this.settings.domain, this.settings.serviceUrl);

            if (settings.serverType == 3) {
                restoreEwsSession();
                mailHelper.setEwsObserver(new EwsSubscriptionObserver());
            }

            mailHelper.open(this.settings.serverType, this.settings.useTls, this.settings.acceptAllCerts);
            // A successful open counts as activity.
            lastActivityTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Walks the account's folder rows marked scanned=1 and scans each in turn, stopping early on
     * cancel or when do-not-disturb turns on. A folder that cannot be fetched is logged and
     * skipped; any other exception ends the walk and is swallowed, and the cursor is always
     * closed. MessageCountListener also calls this when idle reports new messages.
     */
    private void scanFolders() {

        if (!cancelled) {

            Cursor folderCursor = null;

            try {
                folderCursor = context.getContentResolver().query(
                        MailProviderContract.folderUri,
                        null,
                        "account_id=? AND scanned=1",
                        new String[] { Integer.toString(settings.accountId) },
                        null);

                // Only a null or closed cursor reaches the else branch below; an empty result just
                // skips the loop without logging.
                if (folderCursor != null && !folderCursor.isClosed()) {

                    // scanFolder reads msg_count, scan_state and _id from the cursor's current
                    // row, so the cursor must not move until that call returns.
                    while (folderCursor.moveToNext()) {

                        // Checked again for each folder, so turning on do-not-disturb during a
                        // scan stops the remaining folders.
                        if (!MailUtils.isDoNotDisturbActive(preferences)) {

                            if (!cancelled) {
                                String folderName = folderCursor.getString(folderCursor.getColumnIndex("name"));

                                try {
                                    Folder folder = mailHelper.getFolder(folderName);

                                    scanFolder(folder, folderCursor);
                                } catch (Exception e) {
                                    Logger.warning(TAG, "Cannot open folder: " + folderName);
                                }
                            }
                            else {
                                Log.i(TAG, "scall all -- cancelled");

                                break;
                            }
                        }
                        else {
                            Log.i(TAG, "scall all -- do no disturb set");

                            break;
                        }
                    }
                }

                else {
                    Log.w(TAG, "no messages to scan: " + settings.description);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (folderCursor != null) {
                    folderCursor.close();
                }
            }
        }
        else {
            Log.i(TAG, "scall all -- cancelled");
        }
    }

    /**
     * JavaMail refuses to open a folder that is already open, so an open folder is closed first. A
     * missing folder is only logged here; the open in scanFolder then throws and the scan of that
     * folder ends in its catch block.
     */
    private void prepareFolder(Folder folder) {
        try {

            if (folder.isOpen()) {
                Logger.error(TAG, "folder already open: " + folder.getFullName());
                folder.close(false);
            }

            if (!folder.exists()) {
                Logger.error(TAG, "Folder does not exist: " + folder.getFullName());
            }
        }
        catch (Exception e) {
            Logger.error(TAG, "checkErrors exception: " + e.getMessage());
        }
    }

    /**
     * Opens the folder read-only, compares the server's message count with the msg_count stored on
     * the cursor row, and scans from the index computeStartIndex picks up to the last message. It
     * returns without touching the database when the folder is empty or the count is unchanged.
     * After scanning, msg_count is set to the current total, replacing the per-message progress
     * written by scanMessages.
     */
    public void scanFolder(Folder folder, Cursor folderCursor) {

        if (folder == null) {
            Log.w(TAG, "scan null folder");

            return;
        }

        try {
            prepareFolder(folder);

            folder.open(Folder.READ_ONLY);

            if (!folder.isOpen()) {
                Logger.error(TAG, "Error folder not open: " + folder.getFullName());
            }

            Logger.debug(TAG, String.format("opened folder [%s]: %s", settings.description, folder.getFullName()));

            int prevMsgCount = folderCursor.getInt(folderCursor.getColumnIndex("msg_count"));
            Logger.debug(TAG, "prev message count: " + prevMsgCount);

            int currMsgCount = folder.getMessageCount();
            Logger.debug(TAG, "curr message count: " + currMsgCount);

            // Returns before msg_count is written, so a folder that has been emptied keeps its old
            // stored count.
            if (currMsgCount == 0) {
                Logger.debug(TAG, "No messages");
                return;
            }

            // Only the totals are compared, so the folder is skipped whenever they match, whatever
            // changed inside it.
            if (prevMsgCount == currMsgCount) {
                Log.i(TAG, "message count not changed");
                return;
            }

            int scanState = folderCursor.getInt(folderCursor.getColumnIndex("scan_state"));

            // Example: stored 120 and server 123 give start 119, so messages 119 to 123 are
            // fetched.
            int startMsgIndex = computeStartIndex(prevMsgCount, currMsgCount, scanState);

            Log.i(TAG, "start index: " + startMsgIndex);
            int endMsgIndex = currMsgCount;

            // Runs after computeStartIndex has read the old value; from now on a stored count of 0
            // looks back 50 messages instead of 5.
            updateScanState(folderCursor.getString(folderCursor.getColumnIndex("_id")), scanState);

            scanMessages(folder, startMsgIndex, endMsgIndex);

            // The empty id keeps the stored msg_id; the count becomes the folder total, which the
            // next scan compares against.
            updateFolderRecord(folder.getFullName(), "", Integer.toString(currMsgCount));
        }
        catch (Exception e) {
            e.printStackTrace();

            Logger.warning(TAG, "In Exception: " + e.getMessage());
        }
        finally {
            try {
                synchronized(this) {
                    // Closing is serialized on this instance together with the close in
                    // idleOnFolder, because MessageCountListener can run scans while idle is in
                    // progress.
                    folder.close(false);
                }

                Logger.debug(TAG, "Closed folder: " + folder.getFullName());
            } catch (MessagingException e) {
                e.printStackTrace();

                Logger.warning(TAG, "Out Exception: " + e.getMessage());
            }
        }
    }


    /**
     * Sets scan_state from 0 to 1 on the folder row with this _id and leaves folders already at 1
     * alone; an update that does not hit exactly one row is logged and the scan goes on.
     */
    private void updateScanState(String folderId, int scanState) {
        if (scanState == 0) {
            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("scan_state", 1);
            int rowCode = cr.update(MailProviderContract.folderUri, values, "_id=?", new String[] { folderId });

            if (rowCode != 1) {
                Log.e(TAG, "Scan state not updated");
            }
        }
    }

    /**
     * Message numbers are 1-based and inclusive, as Folder.getMessages takes them. After each
     * message, whatever happened to it, the folder row's msg_count is set to that message's
     * number, so an interrupted scan leaves the row at the last message handled. Cancel or
     * do-not-disturb stops the loop at once without any further update.
     */
    private void scanMessages(Folder folder, int startMsgIndex, int endMsgIndex) throws MessagingException {
        // Tracks the server number of the current array element; every branch that moves to the
        // next element increments it, which keeps it in step with the array.
        int currentMsgNumber = startMsgIndex;

        Message[] messageArray = folder.getMessages(startMsgIndex, endMsgIndex);
        Log.i(TAG, "message array count: " + messageArray.length);

        for (Message message : messageArray) {
            MimeMessage mimeMessage = null;

            if (!cancelled) {

                if (!MailUtils.isDoNotDisturbActive(preferences)) {
                    String messageId = null;

                    // Messages without an id cannot be looked up in the message table, so they are
                    // skipped, but the stored progress still moves past them.
                    if (message instanceof MimeMessage) {
                        mimeMessage = (MimeMessage) message;
                        messageId = mimeMessage.getMessageID();

                        if (TextUtils.isEmpty(messageId)) {
                            Logger.debug(TAG, "Skipping message with no message ID");
                            updateFolderRecord(folder.getFullName(), "", Integer.toString(currentMsgNumber));
                            currentMsgNumber++;
                            continue;
                        }

                    } else if (message instanceof POP3Message) {
                        POP3Message pop3Message = (POP3Message) message;
                        messageId = pop3Message.getMessageID();

                        if (TextUtils.isEmpty(messageId)) {
                            Logger.debug(TAG, "Skipping message with no message ID");
                            updateFolderRecord(folder.getFullName(), "", Integer.toString(currentMsgNumber));
                            currentMsgNumber++;
                            continue;
                        }
                    } else {
                        Logger.warning(TAG, "message not a mime or pop message");
                        updateFolderRecord(folder.getFullName(), "", Integer.toString(currentMsgNumber));
                        currentMsgNumber++;
                        continue;
                    }


                    // The key ties a record to this account and folder, so the same message id
                    // seen in another folder or account counts as unknown.
                    String folderKey = buildFolderKey(folder.getFullName());

                    Flags flags = message.getFlags();
                    if (flags != null && flags.contains(Flags.Flag.SEEN)) {
                        // Seen messages are recorded as known without a notification
                        Log.i(TAG, "skipping SEEN message");
                        if (!isMessageKnown(buildFolderKey(folder.getFullName()), messageId)) {
                            insertMessageRecord(Integer.toString(settings.accountId), messageId, folderKey);
                        }

                        updateFolderRecord(folder.getFullName(), "", Integer.toString(currentMsgNumber));
                        currentMsgNumber++;
                        continue;
                    }

                    // A message is recorded only after notifyNewMessage returns; if that call
                    // throws, the message stays unrecorded and the exception ends this folder's
                    // scan in scanFolder's catch.
                    if (!isMessageKnown(buildFolderKey(folder.getFullName()), messageId)) {
                        notifyNewMessage(mimeMessage);
                        insertMessageRecord(Integer.toString(settings.accountId), messageId, folderKey);
                    }

                    // With printBody true only From and Subject are written; no body is printed.
                    printMessage(message, true);

                    // Called for every unseen message that has an id, whether or not it was new,
                    // and always with status 0.
                    callback.onMessageScanned(this, settings.accountId, messageId, 0);
                    lastActivityTime = SystemClock.elapsedRealtime();

                    // Unlike the skip paths, this update also stores msg_id, so the row remembers
                    // the last unseen message handled.
                    updateFolderRecord(folder.getFullName(), messageId, Integer.toString(currentMsgNumber));
                    currentMsgNumber++;
                }
                else {
                    Log.i(TAG, "scall folder messages -- do no disturb set");

                    break;
                }
            }
            else {
                break;
            }
        }
    }

    /**
     * Opens the named folder read-only, attaches the listeners and calls IMAPFolder.idle() in a
     * loop until cancelled; idle() blocks until the server reports a change or the connection
     * ends. New messages reach MessageCountListener, which rescans all folders. A folder that is
     * not an IMAPFolder logs an error and leaves at once. The finally block closes the folder and
     * detaches the listeners.
     */
    public void idleOnFolder(String folderName) {
        // Checked exceptions are passed on without being declared
        try {
            if (!cancelled) {
                Logger.debug(TAG, String.format("idle [%s] -- folder name: %s", settings.description, folderName));

                try {
                    idleFolder = mailHelper.getFolder(folderName);

                    // A null folder becomes an exception, which the catch below passes on to
                    // run(), where it is only logged.
                    if (idleFolder == null) {
                        Log.w(TAG, "cannot idle on folder");
                        throw new Exception("cannot fidle on folder: " + folderName);
                    }

                    idleFolder.open(Folder.READ_ONLY);

                    // addListeners builds fresh listener instances itself and stores them in the
                    // fields, and removeListeners later reads those fields to detach the same
                    // objects.
                    createListeners();
                    addListeners(idleFolder);

                    // The flag is read again only after idle() returns, which is why cancel()
                    // starts a separate thread to wake it; the connection and folder listeners
                    // also set it, which ends the loop.
                    while (!cancelled) {
                        if (idleFolder instanceof IMAPFolder) {
                            ((IMAPFolder) idleFolder).idle();
                        } else {
                            Logger.error(TAG, "push email: only imap idle supported");
                            break;
                        }
                    }
                } finally {
                    try {
                        // Uses the same lock as scanFolder's close; the folder may already be
                        // closed by whatever ended the idle, hence the isOpen check.
                        synchronized(this) {
                            if (idleFolder.isOpen()) {
                                idleFolder.close(false);
                            }
                        }
                        removeListeners(idleFolder);
                        // Cleared so that idleFolder is non-null only while an idle is in
                        // progress.
                        idleFolder = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.debug(TAG, "idle problem [" + settings.description +  "] ->" + e.getMessage());
                    }
                }

                Log.i(TAG, "idle: done");
            }
        } catch (Throwable t) {
            // Written as a throw statement so the compiler treats this catch as ending the method;
            // rethrow itself never returns normally.
            throw AccountThread.<RuntimeException>rethrow(t);
        }
    }

    /**
     * Registers an EwsMessageListener with the driver and, if it is connected, fetches messages,
     * stores the driver's subscription id and watermark, and raises one notification per returned
     * message. There is no seen check or message record here; which messages come back depends on
     * the driver.
     */
    public void scanEwsMessages() {
        EwsDriver ewsDriver = mailHelper.getEwsDriver();
        EwsMessageListener ewsMessageListener = new EwsMessageListener(this);
        ewsDriver.addListener(ewsMessageListener);

        if (ewsDriver.isConnected()) {
            int count = ewsDriver.getUnreadCount();
            Logger.debug(TAG, "EWS unread messages: " + count);
            lastActivityTime = SystemClock.elapsedRealtime();

            try {
                LinkedList<EwsMessage> messages = ewsDriver.fetchMessages();

                try {
                    Logger.debug(TAG, "EWS messages returned: " + messages.size());
                }
                catch (Exception e) {
                    Logger.warning(TAG, "EWS warning no subject");
                }

                // Stored before the notifications, so the state is kept even if a notification
                // throws and ends the loop.
                saveEwsState(ewsDriver.subscriptionId, ewsDriver.watermark);

                try {
                    Logger.info(TAG, "EWS subscriptionID: " + ewsDriver.subscriptionId);
                    Logger.info(TAG, "EWS watermark: " + ewsDriver.watermark);
                }
                catch (Exception e) {}

                for (EwsMessage ewsMessage : messages) {
                    notifyNewMessage(ewsMessage.getMessage());
                    // EWS messages are reported with an empty id.
                    callback.onMessageScanned(this, settings.accountId, "", 0);
                    lastActivityTime = SystemClock.elapsedRealtime();
                }
            } catch (Throwable t) {
                Logger.info(TAG, "aborted EWS scan: " + t.getMessage());
                t.printStackTrace();
            }
        }
        else {
            Log.d("Main Activity", "Account setup invalid.  Either server cannot be reached or user/pwd are wrong.");
        }

    }

    /**
     * True when the EWS state table already holds a row whose _id is this account id;
     * EwsSubscriptionObserver uses it to choose between insert and update.
     */
    private boolean accountExists() {
        boolean exists = false;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;

        try {
            cursor = cr.query(
                    MailProviderContract.ewsUri,
                    null,
                    "_id=?",
                    new String[] { Integer.toString(settings.accountId) },
                    null);

            if (cursor != null && cursor.getCount() != 0) {
                exists = true;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return exists;
    }

    /**
     * Loads the stored subscription and watermark for this account into mailHelper, so it must run
     * after mailHelper is created. It returns false and sets nothing when there is no row;
     * connect() ignores the result.
     */
    private boolean restoreEwsSession() {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;

        try {
            cursor = cr.query(
                    MailProviderContract.ewsUri,
                    null,
                    "_id=?",
                    new String[] { Integer.toString(settings.accountId) },
                    null);

            if (cursor != null && cursor.getCount() != 0) {
                // _id is the account id, so only the first row is read.
                cursor.moveToFirst();

                String subscription = cursor.getString(cursor.getColumnIndex("subscription"));
                String watermark = cursor.getString(cursor.getColumnIndex("watermark"));

                mailHelper.setEwsSessionState(subscription, watermark);
            }
            else {
                return false;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return true;
    }

    /**
     * Tries an update first and inserts a row with _id set only when no row matched; a failed
     * insert is only logged.
     */
    private void saveEwsState(String subscriptionId, String watermark) {
        values.clear();
        values.put("subscription", subscriptionId);
        values.put("watermark", watermark);
        ContentResolver cr = context.getContentResolver();
        int rows = cr.update(MailProviderContract.ewsUri, values, "_id=?", new String[] { Integer.toString(settings.accountId) });

        if (rows <= 0) {
            values.put("_id", settings.accountId);
            if (cr.insert(MailProviderContract.ewsUri, values) == null) {
                Log.e(TAG, "insert failed: " + values);
            }
        }
    }

    /**
     * Concatenates the encrypted description, user name and folder name into the msg_key stored
     * with message records. isMessageKnown compares this string exactly, so the same inputs must
     * always produce the same key, or known messages would look new. Nothing is appended until all
     * three encryptions succeed, so any failure gives an empty key.
     */
    public String buildFolderKey(String folderName) {
        StringBuilder builder = new StringBuilder("");
        String encodedName = "";
        String encodedUser = "";
        String encodedFolder = "";

        try {
            encodedName = SimpleCrypto.encrypt(context, "ENCRYPTION_PASSWORD_PLACEHOLDER", settings.description);
            encodedUser = SimpleCrypto.encrypt(context, "ENCRYPTION_PASSWORD_PLACEHOLDER", settings.userName);
            encodedFolder = SimpleCrypto.encrypt(context, "ENCRYPTION_PASSWORD_PLACEHOLDER", folderName);
            
            builder.append(encodedName);
            builder.append(encodedUser);
            builder.append(encodedFolder);
        } catch (Exception e) {
            Logger.error(TAG, "cannot create key");
        }

        return builder.toString();
    }

    /**
     * Picks the first 1-based message number to scan. With a stored count of 0 it starts five back
     * on the very first pass and fifty back once scan_state is 1; a shrunk folder starts ten back,
     * and a grown one starts one before the old count. Examples: prev 0, curr 120, state 0 gives
     * 115; prev 200, curr 150 gives 140; prev 150, curr 153 gives 149.
     */
    int computeStartIndex(int prevMsgCount, int currMsgCount, int scanState) {
        int startMsgIndex;
        if (prevMsgCount == 0) {
            if (scanState == 0) {
                startMsgIndex = (currMsgCount < 5) ? 1 : currMsgCount - 5;
            }
            else {
                startMsgIndex = (currMsgCount < 50) ? 1 : currMsgCount - 50;
            }
        }
        else {
            if (prevMsgCount > currMsgCount) {
                startMsgIndex = currMsgCount > 10 ? currMsgCount - 10 : 1;
            }
            else {
                // start one message before the previous count
                startMsgIndex = prevMsgCount - 1;
            }
        }

        // Clamps the results that reach 0, for instance prev 1 with curr 2 (1 - 1) or curr exactly
        // 5 on a first pass (5 - 5).
        if (startMsgIndex <= 0) {
            startMsgIndex = 1;
        }
        return startMsgIndex;
    }

    /**
     * A message is known when the message table has a row with this id as _id and this folder key
     * as msg_key; the empty projection is enough because only the row count is read.
     */
    public boolean isMessageKnown(String folderKey, String messageId) {
        boolean isKnown = false;
        ContentResolver cr = context.getContentResolver();
        Cursor result = null;

        try {
            result = cr.query(
                    MailProviderContract.messageUri,
                    new String[] {},
                    "_id=? AND msg_key=?",
                    new String[] {
                            messageId,
                            folderKey
                    },
                    null);

            if (result != null && result.getCount() != 0) {
                isKnown = true;
                Log.i(TAG, "message is known");
            }
        }
        finally {
            if (result != null) {
                result.close();
            }
        }

        return isKnown;
    }

    /**
     * Writes progress to the folder row matched by account id and full folder name. msg_id is set
     * only for a non-empty id, so passing an empty string keeps the previous value, and msg_count
     * is stored as the given string. If zero or several rows match, the result is only logged.
     */
    private void updateFolderRecord(String folderName, String messageId, String messageIndex) {

        ContentResolver cr = context.getContentResolver();

        values.clear();

        if (!TextUtils.isEmpty(messageId)) {
            values.put("msg_id", messageId);
        }

        values.put("msg_count", messageIndex);

        int updateResult = cr.update(
                MailProviderContract.folderUri,
                values,
                "account_id=? AND name=?",
                new String[] { Integer.toString(settings.accountId), folderName }
        );

        if (updateResult != 1) {
            Logger.error(TAG, "update folder failed");
            Log.e(TAG, values.toString());
        }
    }

    /**
     * Stores the message id as the row's _id together with its folder key; a null Uri from the
     * insert is logged and otherwise ignored.
     */
    private void insertMessageRecord(String accountId, String messageId, String folderKey) {

        ContentResolver cr = context.getContentResolver();
        values.clear();
        values.put("account_id", accountId);
        values.put("_id", messageId);
        values.put("msg_key", folderKey);

        Uri messageUri = cr.insert(MailProviderContract.messageUri, values);
        if (messageUri == null) {
            Logger.error(TAG, "insert error update message");
            Log.e(TAG, values + "");
        }
    }
    /**
     * Replaces all four listener fields with new instances; if a folder still had the old ones
     * attached, removeListeners could no longer detach them.
     */
    void createListeners() {
        countListener = new MessageCountListener();
        connectionListener = new ConnectionStateListener();
        folderListener = new FolderEventListener();
        messageListener = new MessageChangeListener();
    }

    private void addListeners(Folder folder) {
        if (folder != null) {
            createListeners();
            folder.addMessageCountListener(countListener);
            folder.addConnectionListener(connectionListener);
            folder.addFolderListener(folderListener);
            folder.addMessageChangedListener(messageListener);
        }
    }

    /**
     * Detaches the objects currently held in the fields, so these must be the instances
     * addListeners attached.
     */
    final void removeListeners(Folder folder) {
        if (folder != null) {
            folder.removeMessageCountListener(countListener);
            folder.removeConnectionListener(connectionListener);
            folder.removeFolderListener(folderListener);
            folder.removeMessageChangedListener(messageListener);
        }
    }

    /**
     * Logs the headers of each message delivered during idle. The joined From list is parsed as a
     * single address, so a message with several senders throws AddressException and nothing is
     * logged for it. A missing sent date throws a NullPointerException, which the loop in
     * messagesAdded catches.
     */
    private void logMessageHeaders(Message message) {
        Log.i(TAG, "getting from");
        try {
            InternetAddress iFrom = new InternetAddress(InternetAddress.toString(message.getFrom()));
            String fromAddr = iFrom.getAddress();
            String toAddr = InternetAddress.toString(message.getRecipients(Message.RecipientType.TO));
            String subject = message.getSubject();
            String sentDate = message.getSentDate().toString();

            Log.i(TAG, String.format(logFormat,
                    fromAddr,
                    toAddr,
                    subject,
                    sentDate
            ));
        } catch (AddressException e) {
            e.printStackTrace();
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }

    /**
     * In practice the flag works the other way round: with printBody true only From and Subject go
     * to standard output, and the other headers appear only when it is false.
     */
    private void printMessage(Message message, boolean printBody) {
        try {

            String from = InternetAddress.toString(message.getFrom());
            if (from != null) {
                System.out.println("From -> : " + from);
            }

            String subject = message.getSubject();
            if (subject != null) {
                System.out.println("Subject -> : " + subject);
            }

            if (!printBody) {

                String replyTo = InternetAddress.toString(message.getReplyTo());
                if (replyTo != null) {
                    System.out.println("Reply-to: " + replyTo);
                }

                String to = InternetAddress.toString(message.getRecipients(Message.RecipientType.TO));
                if (to != null) {
                    System.out.println("To: " + to);
                }

                String cc = InternetAddress.toString(message.getRecipients(Message.RecipientType.CC));
                if (cc != null) {
                    System.out.println("Cc: " + cc);
                }

                String bcc = InternetAddress.toString(message.getRecipients(Message.RecipientType.BCC));
                if (bcc != null) {
                    System.out.println("Bcc: " + bcc);
                }

                Date sent = message.getSentDate();
                if (sent != null) {
                    System.out.println("Sent: " + sent);
                }

                Date received = message.getReceivedDate();
                if (received != null) {
                    System.out.println("Received: " + received);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any lock already held is released first. The partial lock keeps the CPU running while the
     * screen may turn off, and it is not reference-counted, so the single release() in
     * releaseWakeLock frees it no matter how often acquire was called. The elapsed-time suffix
     * gives each lock its own tag.
     */
    private void acquireWakeLock() {
        if (this.wakeLock != null) {
            try {
                releaseWakeLock();
            } catch (Exception e) {}
        }

        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock:" + SystemClock.elapsedRealtime());
        this.wakeLock.setReferenceCounted(false);
        Logger.info(TAG, "AccountThread: Acquiring WakeLock");
        this.wakeLock.acquire();
    }

    /**
     * The field is nulled after release so open() and messagesAdded can tell that no lock is held.
     */
    private void releaseWakeLock() {
        if (this.wakeLock != null) {
            Log.i(TAG, "AccountThread: Releasing WakeLock");
            this.wakeLock.release();
            this.wakeLock = null;
        }
    }

    /**
     * Used only while idle arrivals are handled without a main lock; the caller owns the returned
     * lock and must hand it to releaseTemporaryWakeLock.
     */
    private WakeLock acquireTemporaryWakeLock() {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        WakeLock wake = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock:" + SystemClock.elapsedRealtime());
        wake.setReferenceCounted(false);
        Logger.info(TAG, "AccountThread: Acquiring WakeLock");
        wake.acquire();

        return wake;
    }

    private void releaseTemporaryWakeLock(WakeLock wakeLock) {
        if (wakeLock != null) {
            Log.d(TAG, "AccountThread: Releasing secondary WakeLock");
            wakeLock.release();
        }
    }

    /**
     * Static, so every AccountThread shares it; each insertNotificationRecord call overwrites it,
     * with -1 when the insert fails.
     */
    private static int notificationId = 0;

    /**
     * Shows a floating notification unless NotificationHelper reports it disabled or
     * do-not-disturb is active. The text is the sender's display name (falling back to the
     * address, then "Unknown"), then the subject, then the stripped body when show_email_body is
     * on. A notification row is inserted first, and its id drives both the popup and the alert
     * sound.
     */
    private void notifyNewMessage(MimeMessage message) {

        if (!NotificationHelper.isEnabled(context, 781288)) {
            Logger.debug(TAG, "New message, but plugin disabled -- ignoring message");
        }
        else if (MailUtils.isDoNotDisturbActive(preferences)) {
            Logger.debug(TAG, "New message, but do not distrub in effect -- ignoring message");
        }
        else {
            String from = "Unknown";
            try {
                InternetAddress iAddr = new InternetAddress(InternetAddress.toString(message.getFrom()));
                from = iAddr.getPersonal();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // getPersonal() is null when the sender has no display name, so the bare address is
            // tried next.
            if (from == null) {
                try {
                    InternetAddress iAddr = new InternetAddress(InternetAddress.toString(message.getFrom()));
                    from = iAddr.getAddress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (from == null) {
                from = "Unknown";
            }

            String subject = "";
            try {
                subject = message.getSubject();
            } catch (MessagingException e) {
                e.printStackTrace();
            }

            CharSequence bodyText = extractBodyText(message);

            StringBuilder builder = new StringBuilder(from);

            if (!TextUtils.isEmpty(subject)) {
                builder.append("\n");
                builder.append(subject);
            }

            if (preferences.getBoolean("show_email_body", true)) {
                if (!TextUtils.isEmpty(bodyText)) {
                    builder.append("\n\n");
                    builder.append(bodyText);
                    builder.append("\n");
                }
            }

            String replyTo = "";

            try {
                // Only the first reply address is used; any failure, such as a null or empty
                // array, is caught and leaves replyTo empty.
                replyTo = ((InternetAddress) message.getReplyTo()[0]).getAddress();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String msgId = "";
            try {
                msgId = message.getMessageID();
            }
            catch (Exception e) {}

            String folderName = "";
            try {
                folderName = message.getFolder().getName();
            }
            catch (Exception e) {}

            // The returned row id, or -1 if the insert failed, becomes the id used for the popup
            // and the alert below.
            notificationId = insertNotificationRecord(
                    notificationId,
                    Integer.toString(settings.accountId),
                    replyTo,
                    subject,
                    0,
                    folderName,
                    msgId
            );



            int iconIndex = preferences.getInt("icon_id", 0);
            int iconId = MailProviderContract.getLauncherIcon(iconIndex);

            // These defaults must match the ones in insertNotificationRecord, so the icons shown
            // agree with the commands stored.
            int cmd2 = preferences.getInt("command2", 0);
            int cmd3 = preferences.getInt("command3", 7);
            int cmd4 = preferences.getInt("command4", 1);

            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), iconId);
            // The launcher icon is stretched to 200 by 200 pixels before it is shown.
            bmp = scaleBitmap(bmp);

            int actionIcon2 = ActionResources.getActionIcon(context, cmd2);
            int actionIcon3 = ActionResources.getActionIcon(context, cmd3);
            int actionIcon4 = ActionResources.getActionIcon(context, cmd4);

            Bitmap cmdBmp2 = BitmapFactory.decodeResource(context.getResources(), actionIcon2);
            Bitmap cmdBmp3 = BitmapFactory.decodeResource(context.getResources(), actionIcon3);
            Bitmap cmdBmp4 = BitmapFactory.decodeResource(context.getResources(), actionIcon4);

            NotificationHelper.show(bmp, // icon
                    builder.toString(),
                    notificationId,
                    0,
                    cmdBmp2, // first option
                    cmdBmp3, // second option
                    cmdBmp4, // third option
                    false,
                    false,
                    false,
                    context);

            AlertSoundManager.getInstance(context).playMessageAlerts(from, subject, notificationId);
        }
    }

    /**
     * Stores the four command preferences as they are now, together with the reply address,
     * subject, folder and message id. The new id is read from the second path segment of the
     * returned Uri; a null Uri, a short path or a non-numeric segment is caught and gives -1.
     */
    private int insertNotificationRecord(long lastNotificationId, String accountId, String replyTo, String subject, int type, String folderName, String msgId) {
        int notificationId = -1;
        ContentResolver cr = context.getContentResolver();
        values.clear();

        int cmd1 = preferences.getInt("command1", 0);
        int cmd2 = preferences.getInt("command2", 0);
        int cmd3 = preferences.getInt("command3", 7);
        int cmd4 = preferences.getInt("command4", 1);

        values.put("cmd1", cmd1);
        values.put("cmd2", cmd2);
        values.put("cmd3", cmd3);
        values.put("cmd4", cmd4);
        values.put("account_id", accountId);
        values.put("reply_to", replyTo);
        values.put("subject", subject);
        values.put("type", type);


        values.put("folder", folderName);
        values.put("msgId", msgId);

        try {
            Uri uri = cr.insert(MailProviderContract.notificationUri, values);
            List<String> pathSegments = uri.getPathSegments();
            notificationId = Integer.parseInt(pathSegments.get(1));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return notificationId;
    }

    /**
     * Returns the message text with markup removed, or an empty string when there is none or
     * reading fails. Only top-level parts are looked at, so a text part nested in another
     * multipart is not found and the body is empty. Plain String content is used as it is.
     */
    public String extractBodyText(MimeMessage message) {
        String body = "";
        try {
            Object content = message.getContent();
            if (content instanceof Multipart) {
                Multipart multipart = (Multipart) content;
                BodyPart plainPart = null;
                BodyPart htmlPart = null;

                // The first HTML part wins, otherwise the last plain text part is used
                for (int i = 0; i < multipart.getCount(); i++) {
                    BodyPart part = multipart.getBodyPart(i);
                    if (part.isMimeType("text/plain")) {
                        plainPart = part;
                    }
                    else if (part.isMimeType("text/html")) {
                        htmlPart = part;
                        break;
                    }
                }

                if (htmlPart != null) {
                    // The cast expects a text part to decode to a String; anything else throws
                    // ClassCastException, which the catch below handles by returning the empty
                    // body.
                    body = (String) htmlPart.getContent();
                }
                else if (plainPart != null) {
                    body = (String) plainPart.getContent();
                }
                else {
                    body = "";
                }
            }
            else if (content instanceof String) {
                body = (String) content;
            }
            else {
                Log.w(TAG, "No message body available");
                body = "";
            }

            // Second pass also strips markup that was entity-escaped
            body = Jsoup.parse(body).text();
            // Example: &lt;b&gt;hi&lt;/b&gt; becomes <b>hi</b> after the first pass and hi after
            // the second.
            body = Jsoup.parse(body).text();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Draws the source into a new 200 by 200 ARGB bitmap, scaling each axis on its own, so the
     * aspect ratio is not kept: a 100 by 50 icon is scaled by 2 across and 4 down. Filtering
     * smooths the result, and the source bitmap is left as it is.
     */
    public Bitmap scaleBitmap(Bitmap source) {
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        Bitmap scaled = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        float scaleX = 200.0F / source.getWidth();
        float scaleY = 200.0F / source.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        Canvas canvas = new Canvas();
        canvas.setBitmap(scaled);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(source, 0.0F, 0.0F, paint);
        return scaled;
    }

    /**
     * T is inferred from the call site, and because of generic erasure the cast does nothing at
     * runtime, so the original Throwable, even a checked one, is thrown unchanged. The
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * onScanFinished comes once per run with status 0 or 1, and onMessageScanned once per
     * processed message; both run on whatever thread performs the scan, which for idle arrivals is
     * the one delivering the MessageCountEvent.
     */
    public interface ScanCallback {
        void onScanFinished(AccountThread ath, int accountId, int status);
        void onMessageScanned(AccountThread ath, int accountId, String localId, int statusCode);
    }

    /* Account Info */
    public class AccountSettings {
        int accountId;
        String description;
        private String userName;
        private String password;
        private String host;
        /**
         * 3 selects the EWS path in connect() and run(); other values are passed on to
         * MailHelper.open.
         */
        private int serverType;
        /**
         * -1 selects idling after the scan; apart from that the value only goes to
         * MailUtils.matchesFlag and getCheckInterval.
         */
        private int checkInterval;
        private boolean useTls;
        private boolean acceptAllCerts;
        private String primaryFolderName;
        private String domain;
        private String serviceUrl;
        private String clientPackageName;
        /**
         * Stored flag that open() passes to MailUtils.matchesFlag; it is not a lock object.
         */
        private int wakeLock;
    }

    public class ScanState {
        private int stateCode;
        private String stateText;
    }

    /* Listeners */

    class MessageCountListener extends MessageCountAdapter {

        /**
         * Runs when idle reports new messages. It takes a temporary wake lock only if the thread
         * holds no main lock, logs the new headers, then rescans every scanned folder rather than
         * only the added messages, relying on stored counts to limit the work. The finally block
         * releases the temporary lock, and a null one is ignored.
         */
        @Override
        public void messagesAdded(MessageCountEvent e) {

            PowerManager.WakeLock wakeLock = null;
            try {

                // Qualified with AccountThread.this because the local variable of the same name
                // hides the field.
                if (AccountThread.this.wakeLock == null) {
                    wakeLock = acquireTemporaryWakeLock();
                }

                Message [] messages = e.getMessages();
                Logger.debug(TAG, "idle -- message count changed = " + messages.length);

                for (int i = 0; i < messages.length; i++) {
                    try {
                        logMessageHeaders(messages[i]);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                // This runs on the event thread while the main thread is inside idle(); both close
                // folders under the same instance lock.
                scanFolders();
            } finally {
                releaseTemporaryWakeLock(wakeLock);
            }
        }
    }

    /**
     * Any close or disconnect of the idle folder sets cancelled, so the idle loop ends once idle()
     * returns, and scanning stops for the rest of this run.
     */
    private class ConnectionStateListener implements ConnectionListener {

        @Override
        public void closed(ConnectionEvent event) {
            Log.i(TAG, "ConnectionListener::closed(): setting idle to false");
            cancelled = true;
        }

        @Override
        public void disconnected(ConnectionEvent event) {
            Log.i(TAG, "ConnectionListener::disconnected(): setting idle to false");
            cancelled = true;
        }

        @Override
        public void opened(ConnectionEvent event) {
            Log.w(TAG, "ConnectionListener::opened(): should be open: " + event.getSource());
        }

    }

    /**
     * Deleting or renaming the idle folder ends idling the same way; a created folder is only
     * logged.
     */
    private class FolderEventListener implements FolderListener {
        @Override
        public void folderCreated(FolderEvent event) {
            Log.e(TAG, "FolderListener::folderCreated(): error folder cretaed");
        }

        @Override
        public void folderDeleted(FolderEvent event) {
            Log.w(TAG, "FolderListener::folderDeleted(): setting idle to false");
            cancelled = true;
        }

        @Override
        public void folderRenamed(FolderEvent event) {
            Log.w(TAG, "FolderListener::folderRenamed(): setting idle to false");
            cancelled = true;
        }
    }

    private class MessageChangeListener implements MessageChangedListener {

        @Override
        public void messageChanged(MessageChangedEvent event) {
            // Only logs; changed flags such as a message marked read do not cause a rescan.
            Log.i(TAG, "MessageChangedListener:messageChanged");
        }

    }

    /**
     * When MailHelper calls it, the new subscription id and watermark are stored for this account
     * so restoreEwsSession can load them next run. It uses its own ContentValues rather than the
     * shared field, and checks whether the row exists before writing instead of updating and then
     * inserting as saveEwsState does.
     */
    class EwsSubscriptionObserver  implements MailHelper.EwsObserver {

        @Override
        public void onUpdateSubscription(String subscriptionId, String watermark) {
            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("_id", settings.accountId);
            values.put("subscription", subscriptionId);
            values.put("watermark", watermark);
            if (!accountExists()) {
                if (cr.insert(MailProviderContract.ewsUri, values) == null) {
                    Logger.error(TAG, "insert failed: EWS state");
                }
            }
            else {
                int result = cr.update(MailProviderContract.ewsUri, values, "_id=?",
                        new String[] { Integer.toString(settings.accountId) });

                if (result <= 0) {
                    Logger.error(TAG, "update failed: EWS state");
                }
            }
        }
    }
}
