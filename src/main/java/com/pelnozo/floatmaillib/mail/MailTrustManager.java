/*
 * Delegates every X509TrustManager call unchanged to the platform's default X509 trust manager,
 * which is looked up once per instance when the field initializer runs.
 */
package com.pelnozo.floatmaillib.mail;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Validates certificate chains against the platform's default trust store.
public class MailTrustManager implements X509TrustManager {
    private final X509TrustManager mDefaultTrustManager = createDefaultTrustManager();

    /**
     * Passing a null KeyStore makes the factory use the system default trust store, and the first
     * X509TrustManager it returns is used. An IllegalStateException is thrown if the factory fails
     * or returns none, so construction fails too.
     */
    private static X509TrustManager createDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        mDefaultTrustManager.checkClientTrusted(cert, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        // Throws CertificateException when the default manager rejects the server chain, which
        // aborts the handshake.
        mDefaultTrustManager.checkServerTrusted(cert, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mDefaultTrustManager.getAcceptedIssuers();
    }
}
