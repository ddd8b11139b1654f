/*
 * Static helpers shared across the app; the only state is a few static settings. Message actions
 * start from a notification row in the mail provider, read that row's account row, decrypt the
 * stored credentials, and open a MailHelper connection. They then find the message by Message-ID
 * among the newest messages of its folder, trash or flag it, and play a success or failure sound.
 * Launch helpers build lists of email and SMS apps and turn a stored package name into an intent,
 * falling back to ClientActivity or a send intent. The rest posts notifications and broadcasts,
 * checks the do-not-disturb schedule, resolves storage folders, inflates settings rows and sends
 * mail over SMTP.
 */
package com.pelnozo.floatmaillib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ewhiz.encrypt.SimpleCrypto;
import com.pelnozo.floatmaillib.activity.ClientActivity;
import com.pelnozo.floatmaillib.log.Logger;
import com.pelnozo.floatmaillib.ews.EwsDriver;
import com.pelnozo.floatmaillib.mail.MailHelper;
import com.pelnozo.floatmaillib.provider.MailProviderContract;
import com.pelnozo.floatmaillib.service.FloatMailServiceStarter;
import com.sun.mail.imap.IMAPFolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Utility methods for mail actions, notifications, app launching and common list rows.
 */
public class MailUtils {
    
    /**
     * Bounds how far back from the newest message moveToTrash and setMessageFlags search; a
     * message older than this window is not found, and the action reports failure.
     */
    private static int messageScanLimit = 45;
    
    private static final String logTag = MailUtils.class.getName();

    private static long intervalMillis = AlarmManager.INTERVAL_HOUR * 2;
    
    /**
     * Takes the _id of a notification row and reads its type, account, folder and Message-ID, then
     * hands them to moveToTrash for type 0; type 1 and other types are only logged. The cursor is
     * closed before any network work starts.
     */
    public static void deleteMessage(Context context, String id) {
        Cursor cursor = null;
        
        ContentResolver content = context.getContentResolver();
        int type = 0;
        String accountId = null;
        String msgId = "";
        String folder = "";
        
        try {
            cursor = content.query(MailProviderContract.notificationUri,
                    null,
                    "_id=?",
                    new String[] { id }, null);
            
            // A missing row means there is nothing to act on; the method returns without deleting
            // anything and without playing a sound.
            if (cursor == null || cursor.getCount() == 0) {
                Log.w(logTag, "Notification event no longer exists");
                return;
            }
            
            // Indexes are looked up by column name, so the order of the provider's projection does
            // not matter.
            final int typeIdx = cursor.getColumnIndex("type");
            final int msgIdx = cursor.getColumnIndex("msgId");
            final int folderIdx = cursor.getColumnIndex("folder");
            final int subjIdx = cursor.getColumnIndex("subject");
            final int accountIdx = 
                    cursor.getColumnIndex("account_id");
            
            // Only the first row is read, since the query selects a single _id.
            cursor.moveToFirst();
            
            type = cursor.getInt(typeIdx);
            accountId = cursor.getString(accountIdx);
            msgId = cursor.getString(msgIdx);
            folder = cursor.getString(folderIdx);
            
            String subj = cursor.getString(subjIdx);
            
            Log.i(logTag, "subj: " + subj);
            
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        // Type 0 rows are emails and are the only kind passed on to be trashed.
        if (type == 0) {
            Logger.info(logTag, "Attempting to delete the mesage");
            moveToTrash(context, accountId, folder, msgId);
        } else if (type == 1) {
            Logger.info(logTag, "Delete message not supported for SMS");
        } else {
            Logger.info(logTag, "Delete message not supprted");
        }
    }
    
    /**
     * Returns true when the message matching msgId was copied into the trash folder or was flagged
     * deleted and expunged from folderName. The account row supplies the server settings, and the
     * stored user name and password are decrypted before MailHelper connects. The two early
     * returns for a missing account or server type 3 skip the sound; every later path, including
     * caught exceptions, ends in playSound.
     */
    public static boolean moveToTrash(Context context, String accountId, String folderName, String msgId) {
        MailHelper helper = null;
        
        Folder source = null;

        boolean result = false;
        
        Cursor cursor = null;
        ContentResolver content = context.getContentResolver();

        try {

            cursor = content.query(MailProviderContract.accountUri, null,
                        "_id=?", new String[] { accountId }, null);

            // An unknown account returns false before any connection is made.
            if (cursor == null || cursor.getCount() == 0) {
                Log.e(logTag, "Account does not exist");
                return false;
            }
            
            cursor.moveToFirst();
            
            int serverType = cursor.getInt(cursor
                    .getColumnIndex("serverType"));

            // server type 3 is EWS
            if (serverType == 3) {
                Log.e(logTag, "deleteEmail called on EWS account");
                return false;
            }
            
            String host = cursor.getString(cursor
                    .getColumnIndex("host"));
            String username = cursor.getString(cursor
                    .getColumnIndex("userName"));
            String password = cursor.getString(cursor
                    .getColumnIndex("password"));
            String domain = cursor.getString(cursor
                    .getColumnIndex("domain"));
            String serviceUrl = cursor.getString(cursor
                    .getColumnIndex("serviceUrl"));
            
            // The user name and password are stored encrypted; they are decrypted here and passed
            // in plain form to MailHelper.
            String decryptedUser = SimpleCrypto.decrypt(context, "ENCRYPTION_PASSWORD_PLACEHOLDER", username);
            String decryptedPassword = SimpleCrypto.decrypt(context, "ENCRYPTION_PASSWORD_PLACEHOLDER", password);
            
            // Boolean settings are stored as integers, with 1 meaning on.
            boolean useTls = cursor.getInt(cursor
                    .getColumnIndex("use_tls")) == 1;
            boolean acceptAllCerts = cursor.getInt(cursor
                    .getColumnIndex("accept_all_certs")) == 1;

            helper = new MailHelper(host, decryptedUser, decryptedPassword, domain, serviceUrl);
            // A connection or login failure throws into the outer catch, so the result stays false
            // and the failure sound plays.
            helper.open(serverType, useTls, acceptAllCerts);

            source = helper.getFolder(folderName);
            // Read-write access is needed to copy out of the folder, set the deleted flag and
            // expunge.
            source.open(Folder.READ_WRITE);

            int totalMessages = source.getMessageCount();
            
            // Message numbers are 1-based. With 100 messages, startAt is 100 - 45 = 55, so
            // messages 55 to 100 are fetched; with 45 or fewer, the whole folder from message 1 is
            // fetched.
            int startAt = totalMessages > messageScanLimit ? (totalMessages - messageScanLimit) : 1;
            
            Message[] recentMessages = source.getMessages(startAt, totalMessages);

            // The array is walked from its end, so the newest message is checked first and the
            // newest match is the one acted on.
            for (int i = recentMessages.length - 1; i >= 0; --i) {
                Message msg = recentMessages[i];
                
                if (msg instanceof MimeMessage) {
                    MimeMessage message = (MimeMessage) msg;
                    String messageId = message.getMessageID();
                    String subj = message.getSubject();
                    
                    Log.i(logTag, "subject: " + subj);
                    
                    // Matching uses the Message-ID header saved with the notification; messages
                    // without that header never match.
                    if (!TextUtils.isEmpty(messageId) && messageId.equals(msgId)) {
                        Message[] messages = new Message[1];
                        messages[0] = msg;
                        
                        Store store = helper.getStore();
                        // All folders of the account are listed so that the trash folder can be
                        // found by its special-use attribute.
                        Folder[] folders = store.getDefaultFolder().list("*");
                        
                        Folder trashfolder = findTrashFolder(folders);

                        // Without a trash folder, no copy is made, but the delete below still
                        // runs, so the message is removed outright.
                        if (trashfolder != null) {
                            // The trash folder is opened only around the copy, and close(false)
                            // leaves its contents unexpunged.
                            trashfolder.open(Folder.READ_WRITE);
                            source.copyMessages(messages, trashfolder);
                            trashfolder.close(false);
                            result = true;
                        }

                        try {
                            // Setting DELETED and expunging removes the original after the copy;
                            // close(true) expunges once more as the folder closes.
                            source.setFlags(messages, new Flags(Flags.Flag.DELETED), true);
                            source.expunge();
                            source.close(true);
                            result = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        
                        // When there was no trash copy and the delete threw, result is still
                        // false, so the loop goes on to older messages with the same id.
                        if (result) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // After a successful delete the folder is already closed by close(true); this close
            // covers the paths that left it open.
            if (source != null && source.isOpen()) {
                try {
                    source.close(false);
                } catch (Exception e) {
                    // ignore
                }
            }
            if (helper != null) {
                // The store connection is closed whenever a helper was created.
                helper.close(false);
            }
        }
        // This runs after the finally block, so an exception inside the try still ends with the
        // failure sound.
        playSound(context, result);
        
        return result;
    }
    
    /**
     * Sets SEEN on the server copy of the message behind a notification row.
     */
    public static void markAsRead(Context context, String id) {
        markMessage(context, id, Flags.Flag.SEEN);
    }

    /**
     * Looks up a notification row and sets flag on the matching server message. A sound is played
     * either way to report the result.
     */
    public static void markMessage(Context context, String id, Flags.Flag flag) {
        Cursor cursor = null;
        
        ContentResolver content = context.getContentResolver();
        String accountId = null;
        String msgId = "";
        String folder = "";
        
        try {
            cursor = content.query(MailProviderContract.notificationUri,
                    null,
                    "_id=?",
                    new String[] { id }, null);
            
            // A missing row means nothing is flagged and no sound plays.
            if (cursor == null || cursor.getCount() == 0) {
                Log.w(logTag, "Notification event no longer exists");
                return;
            }
            
            final int typeIdx = cursor.getColumnIndex("type");
            final int msgIdx = cursor.getColumnIndex("msgId");
            final int folderIdx = cursor.getColumnIndex("folder");
            
            final int accountIdx = 
                    cursor.getColumnIndex("account_id");
            
            cursor.moveToFirst();
            
            cursor.getInt(typeIdx);
            accountId = cursor.getString(accountIdx);
            msgId = cursor.getString(msgIdx);
            folder = cursor.getString(folderIdx);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        // The set holds only the requested flag; setMessageFlags turns on just that flag and
        // leaves the message's other flags as they are.
        Flags flags = new Flags();
        flags.add(flag);
        boolean result = setMessageFlags(context, accountId, folder, msgId, flags);
        
        playSound(context, result);
    }
    
    /**
     * Connects through openMailHelper and searches the same newest-first window as moveToTrash. It
     * turns the given flags on for the first message whose Message-ID equals msgId. Returns true
     * only when such a message was found and flagged. When openMailHelper returns null, the call
     * on it throws and is caught, so the result stays false. Unlike moveToTrash, it plays no
     * sound; markMessage does that.
     */
    public static boolean setMessageFlags(Context context, String accountId,
            String folderName, String msgId, Flags flags) {
        MailHelper helper = null;
        
        Folder source = null;
        
        boolean result = false;
        
        try {
            helper = openMailHelper(context, accountId);
            
            source = helper.getFolder(folderName);
            source.open(Folder.READ_WRITE);

            int totalMessages = source.getMessageCount();
            
            // Uses the same window as moveToTrash: the newest 46 messages when the folder holds
            // more than 45, otherwise all of them.
            int startAt = totalMessages > messageScanLimit ? (totalMessages - messageScanLimit) : 1;
            
            Message[] messages = source.getMessages(startAt, totalMessages);
            
            for (int i = messages.length - 1; i >= 0; --i) {
                Message msg = messages[i];
                
                if (msg instanceof MimeMessage) {
                    MimeMessage message = (MimeMessage) msg;
                    String messageId = message.getMessageID();
                    
                    if (!TextUtils.isEmpty(messageId) && messageId.equals(msgId)) {
                        Message[] m = { message };
                        // The third argument, true, turns the flags on; false would clear them
                        // instead.
                        source.setFlags(m, flags, true);
                        source.close(false);
                        result = true;
                        break;
                    }
                    
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after the close inside the loop as well. Closing an already closed folder
            // throws, which is ignored here. The store is closed last.
            if (source != null) {
                try {
                    source.close(false);
                } catch (Exception e) {
                    // ignore
                }
            }
            if (helper != null) {
                helper.close(false);
            }
        }
        
        return result;
    }
    
    /**
     * Builds and opens a MailHelper from the account row with the given _id, decrypting the stored
     * credentials. Returns null when the account does not exist or has server type 3. The caller
     * owns the returned helper and must close it, as setMessageFlags does in its finally block.
     */
    public static MailHelper openMailHelper(Context context, String accountId) {
        
        Cursor cursor = null;
        ContentResolver content = context.getContentResolver();
        MailHelper helper = null;
        
        try {
            cursor = content.query(MailProviderContract.accountUri, null,
                    "_id=?", new String[] { accountId }, null);

            if (cursor == null || cursor.getCount() == 0) {
                Log.e(logTag, "Account does not exist");
                return null;
            }
            
            cursor.moveToFirst();
            
            int serverType = cursor.getInt(cursor
                    .getColumnIndex("serverType"));

            // server type 3 is EWS
            if (serverType == 3) {
                Log.e(logTag, "deleteEmail called on EWS account");
                return null;
            }
            
            String host = cursor.getString(cursor
                    .getColumnIndex("host"));
            String username = cursor.getString(cursor
                    .getColumnIndex("userName"));
            String password = cursor.getString(cursor
                    .getColumnIndex("password"));
            String domain = cursor.getString(cursor
                    .getColumnIndex("domain"));
            String serviceUrl = cursor.getString(cursor
                    .getColumnIndex("serviceUrl"));
            
            String decryptedUser = SimpleCrypto.decrypt(context, "ENCRYPTION_PASSWORD_PLACEHOLDER", username);
            String decryptedPassword = SimpleCrypto.decrypt(context, "ENCRYPTION_PASSWORD_PLACEHOLDER", password);
            
            boolean useTls = cursor.getInt(cursor
                    .getColumnIndex("use_tls")) == 1;
            boolean acceptAllCerts = cursor.getInt(cursor
                    .getColumnIndex("accept_all_certs")) == 1;

            helper = new MailHelper(host, decryptedUser, decryptedPassword, domain, serviceUrl);
            helper.open(serverType, useTls, acceptAllCerts);
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return helper;
    }
    
    /**
     * Plays the bundled asset ta-da.mp3 on success and fail.mp3 on failure. It uses the
     * notification stream, so the notification volume applies.
     */
    public static void playSound(Context context, boolean result) {
        MediaPlayer mp = new MediaPlayer();
        mp.reset();
        mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
        AssetFileDescriptor fd = null;
        
        AssetManager assets = context.getAssets();
        
        try {
            if (result) {
                fd = assets.openFd("ta-da.mp3");
            } else {
                fd = assets.openFd("fail.mp3");
            }
            
            mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The descriptor may be closed once setDataSource returns, because the player holds
            // its own reference to the data.
            fd.close();
            // The player is released once the sound has played.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            // prepare is synchronous, so the asset is loaded on the calling thread before start.
            mp.prepare();
            mp.start();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns the first folder whose attributes include \Trash, or null when folders is null or no
     * folder has that attribute. Each element must be an IMAPFolder, because the cast is unchecked
     * and any other kind throws ClassCastException.
     */
    public static Folder findTrashFolder(Folder[] folders) throws MessagingException {
        if (folders != null) {
            for (Folder folder : folders) {
                IMAPFolder ifolder = (IMAPFolder) folder;
                String[] attributes = ifolder.getAttributes();
                
                for (String attribute : attributes) {
                    if ("\\Trash".equals(attribute)) {
                        return folder;
                    }
                }
            }
        }
        
        return null;
    }

    /**
     * Flag 1 always matches. Flag -1 matches any available value except -1, and any other flag
     * matches nothing. For example, (1, -1) is true, (-1, 5) is true, (-1, -1) is false and (0, 1)
     * is false.
     */
    public static boolean matchesFlag(int flag, int available) {
        boolean result = true;
        if (flag != 1) {
            if (flag == -1) {
                if (available != -1) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Builds the candidates for the email client picker: first the activities that accept the
     * message/rfc822 type, then the launcher apps not already listed. The skip table keeps this
     * app's own packages out and keeps one entry per package, so the first activity seen for a
     * package wins.
     */
    public static List getEmailApps(Context context, boolean addNone) {
        ArrayList<ResolveInfo> list = new ArrayList<ResolveInfo>();
        
        Intent template = new Intent();
        template.setType("message/rfc822");
        final PackageManager pm = context.getPackageManager();
        List<ResolveInfo> launchables = pm.queryIntentActivities(template, 0);
        // setup skip list - our own package and lite version
        Hashtable<String, Integer> skipList = new Hashtable<String, Integer>();
        skipList.put("com.pelnozo.floatmail", 1);
        skipList.put("com.pelnozo.floatmaillite", 1);
        if (launchables != null) {
            for (ResolveInfo info: launchables) {
                // Each new package is recorded in the skip table, so a second activity from the
                // same app is skipped.
                if (!skipList.containsKey(info.activityInfo.packageName)) {
                    skipList.put(info.activityInfo.packageName, 1);
                    list.add(info);
                }
            }
        }
        
        // This second pass appends launcher apps that were not found as mail handlers, so the mail
        // handlers stay at the top of the list.
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        launchables = pm.queryIntentActivities(main, 0);
        if (launchables != null) {
            for (ResolveInfo info: launchables) {
                if (!skipList.containsKey(info.activityInfo.applicationInfo.packageName)) {
                    skipList.put(info.activityInfo.packageName, 1);
                    list.add(info);
                }
            }
        }
        
        // A synthetic entry with package name "None" goes to index 0; getClientIntent and
        // getEmailIntent read that name as no client chosen.
        ResolveInfo none = new ResolveInfo();
        none.activityInfo = new ActivityInfo();
        none.activityInfo.packageName = "None";
        list.add(0, none);
        
        return list;
    }
    
    /**
     * Returns launcher apps with likely messaging apps first: packages whose name contains "mms"
     * or "sms" in any case, followed by all other launcher apps. This app's own packages are left
     * out, and each package appears once. When addNone is true, a "None" entry is placed first.
     */
    public static List getSmsApps(Context context, boolean addNone) {
        ArrayList<ResolveInfo> list = new ArrayList<ResolveInfo>();
        final PackageManager pm = context.getPackageManager();

        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        
        List<ResolveInfo> launchables ;
        try {
        	// If the package manager query throws, an empty list is returned, without the "None"
        	// entry.
        	launchables = pm.queryIntentActivities(main, 0);
        } catch (Exception e) {
        	Logger.error(logTag, "Android framework died retrieving SMS apps");
        	return list;
        }
        
        Hashtable<String, Integer> skipList = new Hashtable<String, Integer>();
        skipList.put("com.pelnozo.floatmail", 1);
        skipList.put("com.pelnozo.floatmaillite", 1);

        if (launchables != null) {
        	for (ResolveInfo info: launchables) {
        		String packageName = info.activityInfo.packageName;
        		
        		// Lower-casing with the default locale lets a package name with "SMS" in capitals
        		// match as well.
        		if (!TextUtils.isEmpty(packageName) && (packageName.toLowerCase(Locale.getDefault()).contains("mms") ||  
        				packageName.toLowerCase(Locale.getDefault()).contains("sms"))) {
        			
        			if (!skipList.containsKey(info.activityInfo.packageName)) {
        				skipList.put(info.activityInfo.packageName, 1);
        				list.add(info);
        			}
        		}
            }
        }


        // This second pass over the same launcher list adds every app the first pass did not take,
        // so the result holds all launcher apps with the messaging ones in front.
        if (launchables != null) {
            for (ResolveInfo info: launchables) {
                if (!skipList.containsKey(info.activityInfo.applicationInfo.packageName)) {
                    skipList.put(info.activityInfo.packageName, 1);
                    list.add(info);
                }
            }
        }

        if (addNone) {
            ResolveInfo none = new ResolveInfo();
            none.activityInfo = new ActivityInfo();
            none.activityInfo.packageName = "None";
            list.add(0, none);
        }
        
        return list;
    }
    
    /**
     * Shows a one-button dialog whose OK button only dismisses it. The dialog is already showing
     * when it is returned, so a caller can keep it and dismiss it later.
     */
    public static AlertDialog showAlert(Activity activity, String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok),
                new DialogInterface.OnClickListener()  {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();

        return dialog;
    }

    /**
     * Returns the installed app's display label, or null when context is null or the package is
     * not installed.
     */
    public static String getAppLabel(Context context, String packageName) {
        String result = null;
        
        if (context != null) {
            PackageManager mgr = context.getPackageManager();
            ApplicationInfo appInfo = null;
            
            try {
                // get the app name
                appInfo = mgr.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException nnfe) {
                // will fail if the client has been removed
            }
            
            if (appInfo != null) {
                result = (String) mgr.getApplicationLabel(appInfo);
            }
        }
        
        return result;
    }
    
    /**
     * If the chosen client cannot be started, ClientActivity is opened with the id instead. Both
     * carry FLAG_ACTIVITY_NEW_TASK so they can start from a non-activity context.
     */
    public static void launchEmailApp(Context context, int id, String packageName) {
        // getEmailIntent returns a non-null intent on every branch, so the flag is added without a
        // check.
        Intent intent = getEmailIntent(context, id, packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // The fallback opens ClientActivity with the same "id" extra that getEmailIntent uses
            // when no client is set.
            Logger.info("Intent failed trying generic: ", intent.toString());
            
            Intent chooser = new Intent();
            chooser.putExtra("id", id);
            chooser.setComponent(new ComponentName(context, ClientActivity.class));
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If this second start also fails, its exception leaves the method.
            context.startActivity(chooser);

            Logger.error(logTag, "Cannot launch email app: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Starts the intent from getClientIntent; any failure to start is logged and swallowed, so
     * callers are not told.
     */
    public static void launchApp(Context context, String packageName) {
        try {
            context.startActivity(getClientIntent(context, packageName));
        }
        catch (Exception e) {
            Logger.error(logTag, "Cannot launch email app: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * An empty name or "None" (any case) opens ClientActivity in SMS mode, in a new task so a
     * non-activity context can start it. "generic" gives a plain
     * send intent. Any other name uses the package's launch intent, which is null when the package
     * has none.
     */
    public static Intent getClientIntent(Context context, String packageName) {
        Intent clientIntent;
        
        if (TextUtils.isEmpty(packageName) || packageName.equalsIgnoreCase("None")) {
            clientIntent = new Intent();
            
            clientIntent.putExtra(ClientActivity.EXTRA_TYPE, ClientActivity.TYPE_SMS);
            clientIntent.setComponent(new ComponentName(context, ClientActivity.class));
            clientIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else if (packageName.equals("generic")) {
            clientIntent = new Intent(Intent.ACTION_SEND);
            clientIntent.setType("plain/text");
        }
        else {
            clientIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        }
        
        return clientIntent;
    }
    
    /**
     * Turns the stored client package name into the intent used when a mail notification is
     * opened. An empty name or exactly "None" gives ClientActivity with the id extra, and
     * "generic" gives a plain send intent. Any other name uses the package's launch intent, then a
     * fixed component for a few known packages, then a plain send intent. The "None" test here is
     * case-sensitive, unlike in getClientIntent. No NEW_TASK flag is added here; launchEmailApp
     * adds it.
     */
    public static Intent getEmailIntent(Context context, int id, String packageName) {
        Intent launchIntent;
        
        // no client set or none selected - general case
        if (TextUtils.isEmpty(packageName) || packageName.equals("None")) {
            if (TextUtils.isEmpty(packageName)) {
                Logger.debug(logTag, "Email app: [package name empty]");
            }
            else {
                Logger.debug(logTag, "Email app: client package name set to none");
            }
            
            // The id is passed under the key "id", the same key launchEmailApp's fallback uses.
            launchIntent = new Intent();
            launchIntent.putExtra("id", id);
            launchIntent.setComponent(new ComponentName(context, ClientActivity.class));
            
            Logger.debug(logTag, "Email app: chooser");
            
            return launchIntent;
        }
        
        // generic case - share
        if (packageName.equals("generic")) {
            Logger.debug(logTag, "Email app: [package name generic]");
            launchIntent = new Intent(Intent.ACTION_SEND);
            launchIntent.setType("plain/text");
            
            Logger.debug(logTag, "Email app: generic chooser");
        }
        else {
            // case 3: known package name
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            
            // defective device logic goes here
            if (launchIntent == null) {
                // getLaunchIntentForPackage returns null when the package has no launchable
                // activity; that case is handled here.
                Logger.warn(logTag, "Defective Device: no intent registered for package: " + packageName);
                
                // Hard-coded components are tried when the package itself offers no launch intent.
                launchIntent = getDefectDeviceIntent(packageName);

                if (launchIntent != null) {
                    Logger.warn(logTag, "Found in defective device DB: " + packageName);
                }
                else {
                    Logger.warn(logTag, "No entry in defective device DB, contact support to add: " + packageName);
                    // As a last resort a send intent is used, so the caller always receives an
                    // intent.
                    launchIntent = new Intent(Intent.ACTION_SEND);
                    launchIntent.setType("plain/text");
                }
            }
            else {
                Logger.info(logTag, "Email app launch intent found: package = " + packageName);
            }

        }
        
        return launchIntent;
    }
    
    /**
     * Maps a package name to a hard-coded MAIN intent for one of four fixed components, using a
     * case-insensitive substring match. The tests run in order, so the first matching substring
     * decides. Returns null for a null name and for a name that matches none of them.
     */
    private static Intent getDefectDeviceIntent(String packageName) {
        
        Intent intent = null;
        
        Logger.debug(logTag, "finding launch intent on broken device: " + packageName);
        
        // go through the list of known, defective, device/os combinations and find the correct intent
        if (packageName != null) {
            // The intent is created before matching, so the final else must return null explicitly
            // for an unmatched name.
            intent = new Intent();
            
            if (packageName.toLowerCase(Locale.getDefault()).contains("yahoo")) {
                intent.setAction(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(
                        "com.yahoo.mobile.client.android.mail",
                        "com.yahoo.mobile.client.android.mail.activity.MainActivity"));
            }
            
            else if (packageName.toLowerCase(Locale.getDefault()).contains("google")) {
                intent.setAction(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(
                        "com.google.android.gm",
                        "com.google.android.gm.ConversationListActivityGmail"));
            }
            
            else if (packageName.toLowerCase(Locale.getDefault()).contains("k9")) {
                intent.setAction(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(
                        "com.fsck.k9",
                        "com.fsck.k9.activity.Accounts"));
            }
            
            else if (packageName.toLowerCase(Locale.getDefault()).contains("moto")) {
                intent.setAction(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(
                        "com.motorola.motoemail",
                        "com.motorola.motoemail.Mailbox"));
            }
            else {
                return null;
            }
        }
        
        return intent;
    }
    
    /**
     * Reads the "led" preference, which is off by default, and passes it with the vibrate choice
     * to postNotification.
     */
    public static void notifyNewMail(Context context,
            int count, String ticker, String from, String subject, boolean vibrate, PendingIntent intent) {        
        postNotification(context, count, ticker, from, subject, PreferenceManager.getDefaultSharedPreferences(context).getBoolean("led", false), vibrate, intent);
    }
    
    /**
     * Posts the new-mail notification under the fixed id 32, so each call replaces the previous
     * new-mail notification instead of adding another. The title is the localized heading,
     * followed by ": sender" when a sender is given. The text is the subject, or the no-subject
     * string when the subject is empty.
     */
    public static void postNotification(Context context, int count, String ticker,
            String sender, String subject, boolean useLED, boolean useVibrate, PendingIntent intent) {
        NotificationManager mNotificationManager = 
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
 
        Notification notification = new Notification(AppResources.Drawables.ic_launcher, ticker,
                System.currentTimeMillis());
        
        CharSequence contentTitle = context.getString(AppResources.Strings.email_notification_title);
        if (!TextUtils.isEmpty(sender)) {
            contentTitle = contentTitle + ": " + sender;
        }

        CharSequence contentText = subject;
        if (TextUtils.isEmpty(contentText)) {
            contentText = context.getString(AppResources.Strings.no_subject);
        }

        // This is assigned with = first so that the light flag below can be OR-ed onto it; the
        // notification is removed when tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        
        // flashes until viewed
        if (useLED) {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            
            // The light is green, on for 1000 ms and off for 300 ms in each cycle.
            notification.ledARGB = Color.GREEN;
            notification.ledOnMS = 1000;
            notification.ledOffMS = 300;
        }

        if (useVibrate) {
            // The default sound comes together with vibration; when useVibrate is false, neither
            // the default sound nor vibration is requested.
            notification.defaults = Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        
        notification.setLatestEventInfo(context, contentTitle, contentText,
                intent);
        
        mNotificationManager.notify(32, notification);
    }
    
    /**
     * The vibrate path of an alert: a vibrating system notification under the alert's id.
     */
    public static void notifyAlert(Context context, String title, int notificationId) {
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context)
            .setSmallIcon(AppResources.Drawables.ic_launcher)
            .setContentTitle(title)
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_VIBRATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // from API 26 the channel, not the defaults, makes the notification vibrate
            android.app.NotificationChannel channel = new android.app.NotificationChannel("alerts",
                context.getString(AppResources.Strings.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(true);
            // Creating a channel that already exists does not reset its settings, so repeating
            // this on every alert is harmless.
            manager.createNotificationChannel(channel);
            builder.setChannelId("alerts");
        }
        // Reusing notificationId replaces an earlier notification posted under the same id.
        manager.notify(notificationId, builder.build());
    }

    /**
     * Sends AppConfig.actionStopPlay as an implicit broadcast with no extras.
     */
    public static void sendRefreshBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction(AppConfig.actionStopPlay);
        context.sendBroadcast(intent);
    }
    
    /**
     * Announces AppConfig.actionAccountChange as an implicit broadcast with no extras.
     */
    public static void sendStatusBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction(AppConfig.actionAccountChange);
        context.sendBroadcast(intent);
    }    
    
    /**
     * The pattern text is parsed into on/off durations in milliseconds. repeatIndex is passed to
     * Vibrator as the index to repeat from. If parsing or vibrating fails, a single 300 ms
     * vibration is used instead.
     */
    public static void vibrate(Context context, String pattern, int repeatIndex) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        
        try {
            long[] timings = MailProviderContract.LongListParser.parseLongList(pattern);     
            // A repeatIndex of -1 plays the pattern once; an index into timings repeats from that
            // element until cancelled.
            v.vibrate(timings, repeatIndex);
        } catch (Exception e) {
            e.printStackTrace();
            v.vibrate(300);
        }
    }
    
    /**
     * Does not start a service itself. It sends an explicit broadcast with AppConfig.actionPing to
     * FloatMailServiceStarter in this app's package, and only that receiver gets it.
     */
    public static void startMailService(Context context) {
        Intent intent = new Intent();
        intent.setAction(AppConfig.actionPing);
        intent.setComponent(new ComponentName(context.getPackageName(),
                FloatMailServiceStarter.class.getName()));
        context.sendBroadcast(intent);
    }
    
    /**
     * Sends the same explicit broadcast with AppConfig.actionPingEnv instead, so the receiver
     * tells start from stop by the action alone.
     */
    public static void stopMailService(Context context) {
        Intent intent = new Intent();
        intent.setAction(AppConfig.actionPingEnv);
        intent.setComponent(new ComponentName(context.getPackageName(),
                FloatMailServiceStarter.class.getName()));
        context.sendBroadcast(intent);
    }

    /**
     * Resolves app-specific folders on external storage. Both helpers create the folder when it is
     * missing and still return the path if creation fails.
     */
    public static class StorageDirs {
      public static final String logTag = StorageDirs.class.getCanonicalName();

      /**
       * Returns the UserSounds folder path under getExternalFilesDir. When external storage is
       * unavailable it returns an empty string, whereas getLogDir returns null.
       */
      public static final String getUserSoundDir(Context context) {
        Log.i(logTag, "getUserSoundDir");
        String result = "";
 
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null) {
          StringBuilder dirBuilder = new StringBuilder(externalFilesDir.toString());
          dirBuilder.append("/");
          dirBuilder.append("UserSounds");
          String path = dirBuilder.toString();
          File soundDir = new File(path);
          if (!soundDir.exists())
          {
            Log.i(logTag, "getUserSoundDir(): creating");
            // mkdir creates one level only; the parent is the folder returned by
            // getExternalFilesDir, which that call creates.
            boolean created = soundDir.mkdir();
            if (!created) {
              Log.i(logTag, "getUserSoundDir(): failed");
            }
          }

          result = dirBuilder.toString();
        }
       
        return result;
      }

      /**
       * Returns the Log folder path under getExternalFilesDir, or null when external storage is
       * unavailable; mkdirs also creates any missing parents.
       */
      public static final String getLogDir(Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        String dir = null;
        if (externalFilesDir == null) {
          Log.i(logTag, "external storage not available");
        }
        else {
          StringBuilder dirBuilder = new StringBuilder(externalFilesDir.toString());
          dirBuilder.append("/");
          dirBuilder.append("Log");
          dir = dirBuilder.toString();
            
          File f = new File(dir);
          if (!f.exists()) {
            if (!f.mkdirs()) {
              Log.w(logTag, "Cannot create log dir");
            }
          }
        }
        
        return dir;
      }
    }

    /**
     * Inflates the rows of the settings lists from layout resources. Rows are inflated without a
     * parent, so they carry no layout params until a list adds them. A commentId of -1 means no
     * secondary line; any other id fills txt_secondary and makes it visible.
     */
    public static class RowViews {
        /**
         * Resolves the string resource and delegates to createHeaderRowText.
         */
        public static final View createHeaderRow(Context context, int headerTextId) {
            String headerText = context.getString(headerTextId);
            
            return createHeaderRowText(context, headerText);
        }
        
        public static final View createHeaderRowText(Context context, String headerText) {
            View result = null;
           LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            result = inflater.inflate(AppResources.Layouts.row_header, null);
            TextView text = (TextView)result.findViewById(AppResources.Ids.txt_title);
            text.setText(headerText);
            
            return result;
        }
        
        public static final View createFooterRow(Context context, int headerTextId) {
            View result = null;
            
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            
            result = inflater.inflate(AppResources.Layouts.row_footer, null);
            TextView text = (TextView)result.findViewById(AppResources.Ids.txt_title);
            // setText(int) treats headerTextId as a string resource id and looks it up.
            text.setText(headerTextId);
            
            return result;
        }

        public static final View createCheckboxRowDefault(Context context, int headerId) {
            // Passes -1, the no-comment value checked in createCheckboxRow.
            return createCheckboxRow(context, headerId, -1);
        }
        
        public static final View createCheckboxRow(Context context, int headerId, int commentId) {
            View result = null;
            
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            
            result = inflater.inflate(AppResources.Layouts.row_checkbox, null);
            TextView text = (TextView)result.findViewById(AppResources.Ids.txt);
            text.setText(headerId);
            
            if (commentId != -1) {
                TextView comment = (TextView)result.findViewById(AppResources.Ids.txt_secondary);
                comment.setText(commentId);
                comment.setVisibility(View.VISIBLE);
            }
            
            return result;
        }
        
        /**
         * The header comes from a string resource, while the preview is shown exactly as given.
         */
        public static final View createDaysRow(Context context, int headerId, String preview) {
            View result = null;
            
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            
            result = inflater.inflate(AppResources.Layouts.row_days, null);
            TextView text = (TextView)result.findViewById(AppResources.Ids.txt_text);
            text.setText(headerId);

            TextView previewText = (TextView)result.findViewById(AppResources.Ids.txt_preview);
            previewText.setText(preview);
            
            return result;
        }
        
        public static final View createTextPreviewRowDefault(Context context, int headerId,
                String preview) {
            return createTextPreviewRow(context, headerId, preview, -1);
        }
        
        public static final View createTextPreviewRow(Context context, int headerId,
                String preview, int commentId) {
            View result = null;
            
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            
            result = inflater.inflate(AppResources.Layouts.row_text_preview, null);
            TextView text = (TextView)result.findViewById(AppResources.Ids.txt_text);
            text.setText(headerId);

            TextView previewText = (TextView)result.findViewById(AppResources.Ids.txt_preview);
            previewText.setText(preview);
            
            if (commentId != -1) {
                TextView comment = (TextView)result.findViewById(AppResources.Ids.txt_secondary);
                comment.setText(commentId);
                comment.setVisibility(View.VISIBLE);
            }
            
            return result;
        }
        
        /**
         * Works like createTextPreviewRow, with a second literal line placed in txt_text2.
         */
        public static final View createTextPreview2Row(Context context, int headerId,
                String text2, String preview, int commentId) {
            View result = null;
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            
            result = inflater.inflate(AppResources.Layouts.row_text_preview2, null);
            TextView text = (TextView)result.findViewById(AppResources.Ids.txt_text);
            text.setText(headerId);

            TextView txt2 = (TextView)result.findViewById(AppResources.Ids.txt_text2);
            txt2.setText(text2);

            TextView previewText = (TextView)result.findViewById(AppResources.Ids.txt_preview);
            previewText.setText(preview);
            
            if (commentId != -1) {
                TextView comment = (TextView)result.findViewById(AppResources.Ids.txt_secondary);
                comment.setText(commentId);
                comment.setVisibility(View.VISIBLE);
            }
            
            return result;
        }
        
        public static final View createTextRow(Context context, int headerId, int commentId) {
            View result = null;
            
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            
            result = inflater.inflate(AppResources.Layouts.row_text, null);
            TextView text = (TextView)result.findViewById(AppResources.Ids.txt_text);
            text.setText(headerId);
            
            if (commentId != -1) {
                TextView comment = (TextView)result.findViewById(AppResources.Ids.txt_secondary);
                comment.setText(commentId);
                comment.setVisibility(View.VISIBLE);
            }
            
            return result;
        }
        
        /**
         * Returns a blank spacer row; createBigSpaceRow does the same with row_big_space.
         */
        public static View createSpaceRow(Context context) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            
            return inflater.inflate(AppResources.Layouts.row_space, null);
        }
        
        public static View createBigSpaceRow(Context context) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            
            return inflater.inflate(AppResources.Layouts.row_big_space, null);
        }
        
        /**
         * Picks the grouped-list background by position: a single row gets the singleton shape;
         * otherwise the first row gets top, the last row bottom and the rest middle. With total 3,
         * index 0 is top, 1 is middle and 2 is bottom. The singleton test comes first, so with
         * total 1 the row at index 0 is not treated as top.
         */
        public static void applyListBackground(int total, int index, View row) {
            if (total == 1) {
                row.setBackgroundResource(AppResources.Drawables.selector_list_singleton);
            } else if (index == 0) {
                row.setBackgroundResource(AppResources.Drawables.selector_list_top);
            } else if (index == total - 1) {
                row.setBackgroundResource(AppResources.Drawables.selector_list_bottom);
            } else {
                row.setBackgroundResource(AppResources.Drawables.selector_list_middle);
            }
        }
    }
    
    /**
     * Returns true only when do-not-disturb is enabled in prefs and the current day and time fall
     * inside the stored window. Missing times default to 00:00 and missing days to every day, so
     * enabling it with no window set blocks alerts only during the minute 00:00.
     */
    public static boolean isDoNotDisturbActive(SharedPreferences prefs) {
        boolean result = false;
        
        boolean enable = prefs.getBoolean("enable_do_not_disturb", false);
        
        if (!enable) {
            Log.i(logTag, "Do not distrub: off, alerts okay");
        }
        else {
            int hourStart = prefs.getInt("do_not_disturb_start_hour", 0);
            int minStart = prefs.getInt("do_not_disturb_start_min", 0);
            int hourEnd = prefs.getInt("do_not_disturb_end_hour", 0);
            int minEnd = prefs.getInt("do_not_disturb_end_min", 0);
            int days = prefs.getInt("do_not_disturb_days", 
           MailProviderContract.Schedule.WeekdayFlags.ALL_DAYS);

            result = isWithinSchedule(hourStart, minStart, hourEnd, minEnd, days);

            if (result) {
                Logger.info(logTag, "Do not disturb: No alert processing");
            }
            else {
                Log.i(logTag, "Do not disturb: Alerts okay");
            }
        }
        
        return result;
    }
    
    /**
     * Checks the current local day against days, then compares the current time of day, in
     * seconds, with the start and end; both ends are inclusive. When the end is earlier than the
     * start, the window crosses midnight and its end is moved one day later. Only today's day bit
     * is checked, including for the hours after midnight of an overnight window.
     */
    public static boolean isWithinSchedule(int hourStart, int minStart, int hourEnd, int minEnd, int days) {
        boolean result = false;
        Calendar now = Calendar.getInstance();
        int dayNowOfWeek = now.get(Calendar.DAY_OF_WEEK);
        
        // Day numbers follow Calendar's constants, which isDayEnabled expects.
        boolean dayMatch = isDayEnabled(days, dayNowOfWeek);
        
        if (!dayMatch) {
            Logger.debug(logTag, "[NO] Alert day does not match: Current Day: " + dayNowOfWeek);
        }
        else {
            Logger.debug(logTag, "Schedule: Alert Start Hour: " + hourStart + ", StartMin: " + minStart
                    + " - End Hour: " + hourEnd + ", End Min: " + minEnd);
            
            // Times become seconds since midnight; for example, 22:30 gives 22 * 3600 + 30 * 60 =
            // 81000.
            int startTime = hourStart * 3600 + minStart * 60;
            int endTime = hourEnd * 3600 + minEnd * 60;
            Time timeNow = new Time();
            timeNow.setToNow();

            Logger.debug(logTag, "Schedule: Device Hour Now: " + timeNow.hour + ", Min Now: " + timeNow.minute);
                
            // Seconds are ignored, so 17:00:59 still counts as 17:00 and falls inside a window
            // ending at 17:00.
            int currTime = (timeNow.hour * 3600
                    + timeNow.minute * 60);

            // This is a same-day window; for example, 09:00 to 17:00 is 32400 to 61200 seconds.
            if (startTime <= endTime) {
                Logger.debug(logTag, "Schedule: One Day Span [secs]: currTime: " + currTime +
                        ", startTime: " + startTime + ", endTime: " + endTime);
                
                result = currTime >= startTime && currTime <= endTime;
            }
            else {
                // two days
                int twoDays = endTime + 86400;
                Logger.debug(logTag, "Schedule: Two Day Span [secs]: currTime: " + currTime +
                        ", startTime: " + startTime + ", endTime: " + twoDays);
                
                // Overnight window, for example 22:00 to 06:00: the start is 79200 and the end of
                // 21600 becomes 108000. At 23:00, 82800 lies inside directly.
                if (currTime >= startTime && currTime <= twoDays) {
                    result = true;
                }
                else {
                    // add 1 day to the time and check it worked
                    currTime += 86400;
                    // After midnight the time is moved into the second day: 02:00 is 7200, which
                    // becomes 93600 and lies between 79200 and 108000. Noon becomes 129600 and
                    // stays outside.
                    if (currTime >= startTime && currTime <= twoDays) {
                        result = true;
                    }
                }
            }
            
            if (result) {
                Logger.debug(logTag, "[OK] Current day and time match");
            }
        }
        
        return result;
    }
    
    /**
     * Maps a Calendar day constant to its WeekdayFlags bit and reports whether every bit of that
     * flag is set in bitValue. A value that is not a Calendar day gives false.
     */
    public static boolean isDayEnabled(int bitValue, int day) {
        boolean enable = true;
        switch(day) {
        case Calendar.MONDAY:
            if ((MailProviderContract.Schedule.WeekdayFlags.MONDAY & bitValue) != MailProviderContract.Schedule.WeekdayFlags.MONDAY) {
                enable = false;
            }
             break;
        case Calendar.TUESDAY:
            if ((MailProviderContract.Schedule.WeekdayFlags.TUESDAY & bitValue) != MailProviderContract.Schedule.WeekdayFlags.TUESDAY) {
                enable = false;
            }
            break;
        case Calendar.WEDNESDAY:
            if ((MailProviderContract.Schedule.WeekdayFlags.WEDNESDAY & bitValue) != MailProviderContract.Schedule.WeekdayFlags.WEDNESDAY) {
                enable = false;
            }
            break;
        case Calendar.THURSDAY:
            if ((MailProviderContract.Schedule.WeekdayFlags.THURSDAY & bitValue) != MailProviderContract.Schedule.WeekdayFlags.THURSDAY) {
                enable = false;
            }
            break;
        case Calendar.FRIDAY:
            if ((MailProviderContract.Schedule.WeekdayFlags.FRIDAY & bitValue) != MailProviderContract.Schedule.WeekdayFlags.FRIDAY) {
                enable = false;
            }
            break;
        case Calendar.SATURDAY:
            if ((MailProviderContract.Schedule.WeekdayFlags.SATURDAY & bitValue) != MailProviderContract.Schedule.WeekdayFlags.SATURDAY) {
                enable = false;
            }
            break;
        case Calendar.SUNDAY:
            if ((MailProviderContract.Schedule.WeekdayFlags.SUNDAY & bitValue) != MailProviderContract.Schedule.WeekdayFlags.SUNDAY) {
                enable = false;
            }
            break;
        default:
            enable = false;
        };
        
        return enable;
    }
    
    /**
     * Sends one HTML message over SMTP with authentication, optional STARTTLS and short timeouts;
     * failures reach the caller as MessagingException. The settings are written into the JVM-wide
     * system properties object, so they stay set after the call.
     */
    public static void sendEmail(String host, String port, boolean tls,
            String username, String password,
            String fromAddress, String toAddress, String subject, String body)
        throws MessagingException {
        
        // The body goes into the HTML wrapper unchanged, so any markup it contains is sent as
        // markup.
        String text = "<html><head></head><body>" + body + "</body></html>";
        
        Properties props = System.getProperties();
        props.put("mail.smtp.starttls.enable", tls ? "true" : "false");
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.user", username);
        props.put("mail.smtp.password", password);
        props.put("mail.smtp.port", port);
        props.put("mail.smtp.auth", "true");
        // The read timeout is 5 seconds and the connect timeout 1.5 seconds, both given in
        // milliseconds.
        props.put("mail.smtp.timeout", 5 * 1000);
        props.put("mail.smtp.connectiontimeout", 1500);

        Session session = Session.getDefaultInstance(props,null);
        
        DataHandler handler =
                new DataHandler(new ByteArrayDataSource("".getBytes(), "text/html"));

        // Define message
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(fromAddress));
        message.setDataHandler(handler);
        MimeMultipart content = new MimeMultipart();
        InternetAddress recipient = new InternetAddress(toAddress);
        message.addRecipient(Message.RecipientType.TO, recipient);
        message.setSubject(subject);
        message.setContent(content, "text/html; charset=utf-8");
        // Sends text as text/html in the UTF-8 charset.
        message.setText(text, "utf-8", "html");

        // Send from the right transport
        Transport transport = session.getTransport("smtp");
        try {
            // connect is given only the host and credentials, so the port comes from
            // mail.smtp.port in the session properties.
            transport.connect(host, username, password);
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            // Closing in finally frees the connection even when the login or the send throws.
            transport.close();
        }
    }
    
    /**
     * Sends through the given EWS driver instead of SMTP, passing the recipient, subject and body
     * unchanged.
     */
    public static void relayMessage(EwsDriver driver, String toAddress, String subject, String body) {
        driver.sendMessage(toAddress, subject, body);
    }
}
