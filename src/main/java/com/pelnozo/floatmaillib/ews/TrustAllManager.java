/*
 * Implements X509TrustManager by passing every check to the platform's default trust manager,
 * which is looked up once when the object is built. TrustAllSocketFactory creates one per factory
 * and passes itself as owner.
 */
package com.pelnozo.floatmaillib.ews;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TrustAllManager implements X509TrustManager {
	final TrustAllSocketFactory owner;
	private final X509TrustManager platformManager;
	TrustAllManager(TrustAllSocketFactory owner) {
		this.owner = owner;
		platformManager = defaultTrustManager();
	}

	/**
	 * Initialising the factory with a null KeyStore makes it use the platform's default trust
	 * store, and the first X509TrustManager it returns is used. Any failure, including finding no
	 * X509TrustManager, becomes an unchecked IllegalStateException, so building the socket factory
	 * fails as well.
	 */
	private static X509TrustManager defaultTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager manager : tmf.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No X509TrustManager available");
	}
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Each check throws CertificateException exactly when the platform manager does.
		platformManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platformManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return platformManager.getAcceptedIssuers();
	}

}
