/* Replacement for the core plug-in com.lanvovik.core: only what the APA CICS plug-in calls. */
package com.lanvovik.core.connection;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/** The SSL protocols and cipher suites that this JVM enables. */
public class ConnectionUtilities {
	public String[] supportedProtocols = {};
	public String[] supportedCiphers = {};

	public void loadSslCiphers() {
		try {
			SSLParameters parameters = SSLContext.getDefault().getDefaultSSLParameters();
			supportedProtocols = parameters.getProtocols();
			supportedCiphers = parameters.getCipherSuites();
		} catch (NoSuchAlgorithmException e) {
		}
	}

	/** The stored protocol when this JVM has it, else its first one. */
	public String getProtocol(String stored) {
		return Arrays.asList(supportedProtocols).contains(stored) ? stored : supportedProtocols[0];
	}

	/** The stored cipher suite when this JVM has it, else its first one. */
	public String getCipher(String stored) {
		return Arrays.asList(supportedCiphers).contains(stored) ? stored : supportedCiphers[0];
	}
}
