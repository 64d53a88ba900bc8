/*
 * Delegates every certificate check to the platform's default X509 trust manager, loaded once per
 * instance when the field initializes, and rethrows a rejected certificate as an unchecked
 * IllegalArgumentException.
 */
package com.db.android.api.https;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * @Description 使用系统默认的Https证书校验
 */
public final class SystemTrustManager implements X509TrustManager {

	private final X509TrustManager defaultTrustManager = loadDefaultTrustManager();

	/**
	 * Initializing the factory with a null KeyStore selects the system's default trust store; the
	 * first X509TrustManager it returns is used, and if none exists or loading fails, construction
	 * throws IllegalStateException.
	 */
	private static X509TrustManager loadDefaultTrustManager() {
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
		throw new IllegalStateException("no default X509TrustManager");
	}

	public final void checkClientTrusted(X509Certificate[] chain, String authType) {
		try {
			defaultTrustManager.checkClientTrusted(chain, authType);
		} catch (CertificateException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * CertificateException is wrapped because this override declares no checked exception; callers
	 * see IllegalArgumentException instead.
	 */
	public final void checkServerTrusted(X509Certificate[] chain, String authType) {
		try {
			defaultTrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public final X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}

}
