/*
 * Opens one mail account connection from fixed credentials: open picks by a numeric server type
 * between a JavaMail Store (1 for IMAP, 2 for POP3, each with an SSL variant) and an EwsDriver
 * (3). setEwsSessionState must run before open for the saved subscription and watermark to reach
 * the EwsDriver. The store-based folder methods need a successful open with type 1 or 2, since
 * mStore stays null otherwise. close shuts the folder, then the store, and swallows errors.
 */
package com.pelnozo.floatmaillib.mail;

import android.util.Log;

import com.pelnozo.floatmaillib.ews.EwsDriver;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import junit.framework.Assert;

public class MailHelper extends Authenticator {

    public static final String TAG = MailHelper.class.getName();
    private String mServer;
    private String mDomain;
    private String mServiceUrl;
    private String mUser;
    private String mPassword;
    private String mSubscription;
    private String mWatermark;
    private Store mStore;
    private Session mSession;
    private Folder mInbox;
    private EwsDriver mEwsDriver;
    private Properties mProperties;
    EwsObserver mEwsObserver;

    public EwsDriver getEwsDriver() {
        return mEwsDriver;
    }

    public void setEwsObserver(EwsObserver ewsObserver) {
        mEwsObserver = ewsObserver;
    }

    public MailHelper(String server, String user, String password, String domain, String serviceUrl) {
        super();
        mServer = server;
        mUser = user;
        mPassword = password;
        mDomain = domain;
        mServiceUrl = serviceUrl;
    }

    public void setEwsSessionState(String subscription, String watermark) {
        mSubscription = subscription;
        mWatermark = watermark;
    }

    /**
     * Returns true whenever it returns at all. Connection failures surface as MessagingException,
     * and a type outside 1 to 3 fails inside typeToProtocol through a junit assertion before the
     * branches below run.
     */
    public boolean open(int type, boolean ssl, boolean acceptAllCerts) throws MessagingException {

        mProperties = new Properties();
        String protocol = typeToProtocol(type, ssl);
        // The property names the socket factory JavaMail uses for imaps connections, so it only
        // affects type 1 with ssl; the same flag is also handed to EwsDriver for type 3.
        if (acceptAllCerts) {
            mProperties.setProperty("mail.imaps.socketFactory.class", "com.pelnozo.floatmaillib.mail.MailSslSocketFactory");
        }
        if (type == 1 || type == 2) {
            mProperties.setProperty("mail.store.protocol", protocol);
            // A new Session is built on each call with this object as its Authenticator, and
            // connect uses the host, user and password given to the constructor.
            mSession = Session.getInstance(mProperties, this);
            mStore = mSession.getStore(protocol);
            mStore.connect(mServer, mUser, mPassword);
        } else if (type == 3) {
            mEwsDriver = new EwsDriver(mServiceUrl, mDomain, mUser, mPassword, mSubscription, mWatermark, acceptAllCerts);
        } else {
            Log.e(TAG, "Unsupported servertype: " + type);
            Assert.assertTrue(false);
        }
        return true;
    }

    public Store getStore() {
        return mStore;
    }

    private String typeToProtocol(int type, boolean ssl) {
        String protocol = "";
        switch (type) {
            case 1:
                if (ssl) {
                    protocol = "imaps";
                } else {
                    protocol = "imap";
                }
                break;
            case 2:
                if (ssl) {
                    protocol = "pop3s";
                } else {
                    protocol = "pop3";
                }
                break;
            case 3:
                protocol = "ews";
                break;
            default:
                Log.e(TAG, "unsupported protocol");
                Assert.assertTrue(false);
                break;
        }
        return protocol;
    }

    public interface EwsObserver {
        void onUpdateSubscription(String subscription, String watermark);
    }

    public Folder[] getFolderList() throws MessagingException {
        // The pattern * lists every folder at all levels below the store's root, not just its
        // direct children.
        Folder rootFolder = mStore.getDefaultFolder();
        return rootFolder.list("*");
    }

    public Folder getFolder(String name) throws MessagingException {
        return mStore.getFolder(name);
    }

    /**
     * expunge is passed to Folder.close as its expunge flag. Close errors are logged and never
     * thrown.
     */
    public void close(boolean expunge) {
        try {
            // The folder is closed before its store so the expunge flag is applied while the
            // connection is still up.
            if (mInbox != null) {
                if (mInbox.isOpen()) {
                    mInbox.close(expunge);
                }
            }
            if (mStore != null) {
                if (mStore.isConnected()) {
                    mStore.close();
                }
            }
        } catch (Exception e) {
            Log.e(getClass().toString(), e.getMessage(), e);
        }
    }
}
