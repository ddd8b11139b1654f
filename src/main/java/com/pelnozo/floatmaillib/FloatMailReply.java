/*
 * Sends a typed reply to a mail notification and closes the notification at once, leaving the work
 * to a background thread. a(String) hands the message id and text to ReplyRunnable, which looks up
 * the notification and calls back into sendViaAccount with the recipient, subject and body.
 * sendViaAccount loads the account row and decrypts its stored credentials. It sends through EWS
 * when serverType is 3 and through SMTP for any other type, then plays a sound for the outcome.
 */
package com.pelnozo.floatmaillib;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;
import android.view.View;

import com.ewhiz.encrypt.SimpleCrypto;
import com.pelnozo.floatmaillib.ews.EwsDriver;
import com.pelnozo.floatmaillib.log.Logger;
import com.pelnozo.floatmaillib.mail.MailHelper;
import com.pelnozo.floatmaillib.provider.MailProviderContract;

import org.json.JSONException;

import robj.floating.notifications.g;

public class FloatMailReply extends g {
    public static final String TAG = FloatMailReply.class.getName();

    @Override
    public void a(String message) {

        // ReplyRunnable looks up the value of a() as the notification row id; it is read here on
        // the calling thread before finish().
        final long msgId = a();


        new Thread(new ReplyRunnable(this, msgId, message)).start();

        // Close the notification; the reply is sent in the background.
        this.finish();
    }

    /**
     * Runs on the ReplyRunnable thread, so the network send blocks only that thread. Any Exception
     * is caught and logged rather than thrown; any failure, including a missing account row whose
     * getInt then fails, leaves result false.
     */
    final boolean sendViaAccount(Context context, int accountId, String to, String subject, String body) {


        Cursor account = null;

        boolean result = false;

        try {

            String server = "";

            account = getContentResolver().query(
                    MailProviderContract.accountUri,
                    null, "_id=?", new String[] {
                            Integer.toString(accountId)
                    }, null);


            account.moveToFirst();

            int serverType = account.getInt(account
                    .getColumnIndex("serverType"));

            // Only the EWS branch reads host, domain and serviceUrl; it counts as sent only when
            // checkAccount passes and relayMessage returns without throwing.
            if (serverType == 3) {
                server = account.getString(account
                        .getColumnIndex("host"));
                String username = account.getString(account
                        .getColumnIndex("userName"));

                // userName, password and emailAddress are stored encrypted, and each is decrypted
                // with the same key before use; domain, host and serviceUrl are read as plain
                // text.
                username = SimpleCrypto
                        .decrypt(
                                getApplicationContext(),
                                "ENCRYPTION_PASSWORD_PLACEHOLDER",
                                username);

                String password = account.getString(account
                        .getColumnIndex("password"));

                password = SimpleCrypto
                        .decrypt(
                                getApplicationContext(),
                                "ENCRYPTION_PASSWORD_PLACEHOLDER",
                                password);

                String emailAddress = account
                        .getString(account.getColumnIndex("emailAddress"));

                emailAddress = SimpleCrypto
                        .decrypt(
                                getApplicationContext(),
                                "ENCRYPTION_PASSWORD_PLACEHOLDER",
                                emailAddress);


                String domain = account.getString(account
                        .getColumnIndex("domain"));
                String uri = account.getString(account
                        .getColumnIndex("serviceUrl"));

                MailHelper mailHelper = new MailHelper(server, username, password,
                        domain, uri);

                mailHelper.open(3, false, false);

                EwsDriver driver = mailHelper.getEwsDriver();

                if (driver.checkAccount()) {
                    MailUtils.relayMessage(driver, to, subject, body);
                    result = true;
                } else {
                    result = false;
                    Logger.error(TAG, "EWS: checkAccount failed");
                }

            } else {
                // For any serverType other than 3 the SMTP columns are used; result becomes true
                // once sendEmail returns without throwing, with no further check.
                server = account.getString(account
                        .getColumnIndex("smtp_host"));

                String port = account.getString(account
                        .getColumnIndex("smtp_port"));


                String username = account.getString(account
                        .getColumnIndex("userName"));

                username = SimpleCrypto
                        .decrypt(
                                getApplicationContext(),
                                "ENCRYPTION_PASSWORD_PLACEHOLDER",
                                username);

                String password = account.getString(account
                        .getColumnIndex("password"));

                password = SimpleCrypto
                        .decrypt(
                                getApplicationContext(),
                                "ENCRYPTION_PASSWORD_PLACEHOLDER",
                                password);

                String emailAddress = account
                        .getString(account.getColumnIndex("emailAddress"));

                emailAddress = SimpleCrypto
                        .decrypt(
                                getApplicationContext(),
                                "ENCRYPTION_PASSWORD_PLACEHOLDER",
                                emailAddress);

                // TLS is requested only when use_tls is exactly 1; any other value, such as 0 or
                // 2, passes false.
                boolean useTls = account.getInt(account
                        .getColumnIndex("use_tls")) == 1;


                MailUtils.sendEmail(server, port, useTls, username, password,
                        emailAddress, to, subject, body);

                result = true;
            }

            if (result) {
                Logger.info(TAG, "Send Success");
            }

        } catch (SQLException e) {
            Logger.error(TAG, e.getMessage());
        } catch (SecurityException e) {
            Logger.error(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, e.getMessage());
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (account != null) {
                account.close();
            }
        }

        // Sits after the finally block, so it runs on both success and failure, with result passed
        // along.
        MailUtils.playSound(context, result);

        return result;
    }

    @Override
    public void onImageClick(View v) {
        // Only logs the click; the notification stays open.
        Log.i(TAG, "onImageClick");
    }

    @Override
    public void onExtraButtonClick(View v) {
        // Only logs the click; the notification stays open.
        Log.i(TAG, "onExtraButtonClick");
    }
}
