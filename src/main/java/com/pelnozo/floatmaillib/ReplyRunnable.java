/*
 * Looks up the notification row by id and takes its reply_to address, subject and account id. It
 * then asks the owning FloatMailReply to send the reply on this same thread. If no row matches,
 * nothing is sent, but the reply text is still logged.
 */
package com.pelnozo.floatmaillib;

import android.content.ContentResolver;
import android.database.Cursor;
import android.util.Log;

import com.pelnozo.floatmaillib.provider.MailProviderContract;

/**
 * A <code>Runnable</code> which sends a reply message.
 */
class ReplyRunnable implements Runnable {

    final FloatMailReply owner;

    private final long messageId;
    private final String replyBody;

    ReplyRunnable(FloatMailReply owner, long msgId, String message) {
        this.owner = owner;
        this.messageId = msgId;
        this.replyBody = message;
    }

    @Override
    public void run() {
        final ContentResolver resolver = owner.getApplicationContext().getContentResolver();

        Cursor cursor = null;

        try {
            cursor = resolver.query(MailProviderContract.notificationUri, null,
                    "_id=?", new String[] {
                        Long.toString(messageId)
                    }, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                String replyToEmail = cursor.getString(cursor
                        .getColumnIndex("reply_to"));

                String subject = cursor.getString(cursor
                        .getColumnIndex("subject"));

                int accountId = cursor.getInt(cursor
                        .getColumnIndex("account_id"));

                // The subject is always prefixed, so a subject of "Re: Lunch" goes out as "Re: Re:
                // Lunch".
                owner.sendViaAccount(owner.getApplicationContext(),
                        accountId, replyToEmail, "Re: " + subject,
                        replyBody);
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a column throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        Log.i(FloatMailReply.TAG, "onReply: " + replyBody);
    }
}
