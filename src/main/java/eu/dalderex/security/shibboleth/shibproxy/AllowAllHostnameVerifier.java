/*
 * Makes host name checks for Apache HttpClient TLS connections always pass: each void verify
 * overload returns without throwing, and the SSLSession overload returns true, so no host is ever
 * rejected.
 */
package eu.dalderex.security.shibboleth.shibproxy;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Allow all {@link X509HostnameVerifier}
 */
public class AllowAllHostnameVerifier implements X509HostnameVerifier {

	/** Logger */
	private static final Log logger = LogFactory.getLog(AllowAllHostnameVerifier.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void verify(String host, String[] cns, String[] subjectAlts)
			throws SSLException {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean verify(String host, SSLSession session) {
		// Returning true unconditionally means the session's certificate names are never compared
		// with the requested host.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void verify(String host, SSLSocket ssl) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void verify(String host, X509Certificate cert) {
	}

	/**
	 * Accepts every host, regardless of sub domain strictness.
	 */
	void verify(String host, String[] cns, String[] subjectAlts,
			boolean strictWithSubDomains) {
	}

	/**
	 * The fixed label identifies this verifier in configuration dumps and log output, and final
	 * keeps subclasses from changing it.
	 */
	@Override
	public final String toString() {
		return "SHIBPROXY_ALLOW_ALL";
	}
}
