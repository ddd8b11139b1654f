/*
 * Carries out the commands sent from floating mail notifications, on a background thread started
 * for each broadcast. For an ACTION_COMMAND intent it takes the notification id and the raw
 * command, then converts the command through a cmdN column of that notification's row in the
 * notification table. It falls back to a fixed mapping only when that read throws. The chosen
 * command marks, flags or deletes the message through MailUtils, cancels or reshows notifications,
 * opens the mail client for the row's account, or opens a reply built from the row.
 */
package com.pelnozo.floatmaillib.floatifications;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.ewhiz.activity.ActivityHelper;
import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.FloatMailReply;
import com.pelnozo.floatmaillib.MailUtils;
import com.pelnozo.floatmaillib.provider.MailProviderContract;

import javax.mail.Flags;

import robj.floating.notifications.NotificationHelper;

public class ActionReceiver extends BroadcastReceiver {

    public static final String TAG = ActionReceiver.class.getName();

    /**
     * On receive.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // onReceive is called on the main thread, so the provider queries and mail operations run
        // on a new thread instead, and the method returns as soon as that thread starts.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // A null action throws here; like any exception from the handlers below, it
                    // lands in the catch and is only logged. Missing extras default to -1.
                    if (intent.getAction().equals(NotificationHelper.ACTION_COMMAND)) {
                        long id = intent.getLongExtra(NotificationHelper.EXTRA_ID, -1);
                        int unmappedCommand = intent.getIntExtra(NotificationHelper.EXTRA_COMMAND, -1);
                        // The raw command selects a column: for example, raw 2 reads column cmd3
                        // of the notification row, and that column's integer is the command used
                        // below. When no row matches, the result is 0, which opens the message.
                        int command = readCommandValue(context, id,
                            unmappedCommand);

                        // Only an exception inside readCommandValue yields -1, so a notification
                        // with no matching row never reaches this fallback.
                        if (command == -1) {
                            // Reading the mapping from the database failed.
                            // Map the command to a default one
                            command = mapAction(unmappedCommand);
                        }

                        // Values outside 0 to 7 match no case, and the broadcast then does
                        // nothing.
                        switch (command) {
                            case 3:
                                Log.i(TAG, "mark as read");
                                markAsRead(context, id);
                                break;

                            case 2:
                                Log.i(TAG, "reply");
                                replyToMessage(context, id);
                                break;

                            case 1:
                                Log.i(TAG, "delete");
                                deleteNotification(context, id);
                                break;

                            case 4:
                                Log.i(TAG, "delete all");
                                clearNotifications(context, id);
                                break;

                            case 5:
                                Log.i(TAG, "mark high priority");
                                markHighPriority(context, id);
                                break;

                            case 0:
                                Log.i(TAG, "Command Open");
                                openMessage(context, id);
                                break;

                            case 7:
                                Log.i(TAG, "Command Open");
                                showNotification(context, id);
                                break;

                            case 6:
                                Log.i(TAG, "delete message");
                                deleteMessage(context, id);
                                break;
                        }
                    }
                } catch (Exception e) {
                    Log.e("BroadcastReceiver", "Some error occured..", e);
                }
            }
        });
        
        thread.start();
    }

    /**
     * Maps notification actions to command slots.
     * 
     * @param action
     * @return Integer
     */
    private int mapAction(int action) {
        // Only raw commands 2 and 3 get a different slot: 2 becomes 7 (show notification) and 3
        // becomes 1 (delete notification). Every other value, including -1 from a missing extra,
        // becomes 0 (open).
        int mappedResult = 0;
        switch (action) {
            case 2:
                mappedResult = 7;
                break;
            case 3:
                mappedResult = 1;
                break;
        }
        return mappedResult;
    }

    /**
     * Cancels the notifications with ids around the given one, twice.
     * 
     * @param context
     * @param beginId
     */
    private void clearNotifications(Context context, long beginId) {
        // The window holds 128 ids, from beginId - 64 up to beginId + 63, because the upper bound
        // is exclusive; for beginId 100 it cancels 36 through 163.
        long currentId = beginId - 64;
        long stopId = beginId + 64;
        try {
            // An exception stops the rest of this pass, but the second pass has its own try and
            // still runs.
            for (long i = currentId; i < stopId; i++) {
                NotificationHelper.cancelNotification(i,
                    context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The second pass cancels the same window again with a 10 ms pause before each id, so it
        // takes at least about 1.28 s on this worker thread.
        try {
            for (long i = currentId; i < stopId; i++) {
                Thread.sleep(10);
                NotificationHelper.cancelNotification(i,
                    context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The id goes to MailUtils as a decimal string; markAsRead and markHighPriority convert it the
     * same way.
     */
    final void deleteMessage(Context context, long messageId) {
        MailUtils.deleteMessage(context, Long.toString(messageId));
    }

    final void markAsRead(Context context, long messageId) {
        MailUtils.markAsRead(context, Long.toString(messageId));
    }

    final void markHighPriority(Context context, long messageId) {
        // Sets the javax.mail FLAGGED flag on the message.
        MailUtils.markMessage(context, Long.toString(messageId), Flags.Flag.FLAGGED);
    }

    /**
     * Reshows the notification with no title or account text and without high priority. Both the
     * contact photo and the large icon are the launcher icon scaled to 200 by 200 by resizeBitmap.
     */
    final void showNotification(Context context, long id) {
        String title = null;
        String account = null;
        Bitmap largeIcon;
        Bitmap contactPhoto = null;
        boolean isHighPriority = false;

        Resources resources = context.getResources();
        contactPhoto = resizeBitmap(BitmapFactory.decodeResource(resources,
            AppResources.Drawables.ic_launcher));
        largeIcon = resizeBitmap(BitmapFactory.decodeResource(resources, AppResources.Drawables.ic_launcher));

        NotificationHelper.showNotification(id, title, account, contactPhoto, isHighPriority,
            largeIcon, context, FloatMailReply.class, false);
    }

    final void openMessage(Context context, long id) {
        onOpen(context, id);
    }

    /**
     * Returns the stored command, 0 when the query yields no cursor or no row, and -1 only when
     * querying or reading throws. The cursor is closed in finally on every path, including the
     * returns.
     */
    final int readCommandValue(Context context, long id, int command) {
        ContentResolver cr = context.getContentResolver();
        String commandName = commandKey(command);
        Cursor c = null;
        try {
            c = cr.query(MailProviderContract.notificationUri,
                null,
                "_id=?",
                new String[] {
                    Long.toString(id)
                },
                null);
            int result = 0;
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                // Reads the cmdN column chosen by commandKey from the first matching row.
                result = c.getInt(c.getColumnIndex(commandName));
                Log.i("", "");
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Maps raw commands 0 to 3 onto columns cmd1 to cmd4; any other value, such as -1, reads cmd1.
     */
    private String commandKey(int command) {
        String result = "cmd1";
        switch (command) {
            case 0:
                result = "cmd1";
                break;
            case 1:
                result = "cmd2";
                break;
            case 2:
                result = "cmd3";
                break;
            case 3:
                result = "cmd4";
                break;
        }
        return result;
    }

    /**
     * On Open (Launch Email App)
     * 
     * @param context
     * @param id
     */
    private void onOpen(Context context, long id) {
        // With no matching notification row nothing is launched. Exceptions are not caught here;
        // after finally closes the cursor, they reach the catch in onReceive's thread.
        ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        try {
            c = cr.query(MailProviderContract.notificationUri,
                null,
                "_id=?",
                new String[] {
                    Long.toString(id)
                },
                null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                // The account id is read as an int and passed as a string to lookupClientPackage,
                // which queries accountUri by _id.
                int accountId = c.getInt(c.getColumnIndex("account_id"));
                String clientPackageName = lookupClientPackage(context,
                    Integer.toString(accountId));
                MailUtils.launchEmailApp(context, accountId, clientPackageName);
            }
        } finally {
            if (c != null) {
                c.close();
            }

        }
    }

    /**
     * Returns the clientPackageName column of the account row, or an empty string when there is no
     * cursor or no row; launchEmailApp receives whichever of these comes back.
     */
    private String lookupClientPackage(Context context, String accountId) {
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = null;
        try {
            cursor = cr.query(MailProviderContract.accountUri,
                null,
                "_id=?",
                new String[] {
                    accountId
                }, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getString(cursor.getColumnIndex("clientPackageName"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Opens an email reply to the notification's message.
     * 
     * @param context
     * @param id
     */
    final void replyToMessage(Context context, long id) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        try {
            c = cr.query(MailProviderContract.notificationUri,
                null,
                "_id=?",
                new String[] {
                    Long.toString(id)
                },
                null);

            // The composer gets the reply-to address and the subject, prefixed with "Re: ". With
            // no matching row, no email is opened.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                String replyTo = c.getString(c.getColumnIndex("reply_to"));
                String subject = c.getString(c.getColumnIndex("subject"));

                // The subject is concatenated as it is, so a null subject column gives "Re: null".
                ActivityHelper.openEmail(context.getApplicationContext(), replyTo,
                    "Re: "
                        + subject);
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Delete notification from the status bar
     * 
     * @param context
     * @param id
     */
    final void deleteNotification(Context context, long id) {
        // Cancels only this one id, unlike clearNotifications, which sweeps a window of ids around
        // it.
        NotificationHelper.cancelNotification(id, context);
    }

    /**
     * Scales each axis on its own to fill a 200 by 200 ARGB_8888 bitmap, so the aspect ratio is
     * not kept: a 100 by 50 source gets scales 2 and 4. Filtering smooths the scaled pixels, and
     * the source bitmap is only read, not changed.
     */
    public Bitmap resizeBitmap(Bitmap bitmap) {
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        Bitmap scaled = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        float sourceWidth = bitmap.getWidth();
        float targetWidth = 200;
        float xScale = targetWidth / sourceWidth;
        float sourceHeight = bitmap.getHeight();
        float targetHeight = 200;
        float yScale = targetHeight / sourceHeight;
        Matrix transformer = new Matrix();
        transformer.setScale(xScale, yScale);
        Canvas c = new Canvas();
        c.setBitmap(scaled);
        c.setMatrix(transformer);
        c.drawBitmap(bitmap, 0, 0, paint);
        return scaled;
    }
}
