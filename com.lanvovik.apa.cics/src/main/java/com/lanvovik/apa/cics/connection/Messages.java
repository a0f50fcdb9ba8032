/*
 * Looks up this package's localized strings from a bundle loaded once at class initialization.
 */
package com.lanvovik.apa.cics.connection;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.lanvovik.apa.cics.connection.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key such as "A.B" comes back as "!A.B!" instead of throwing.
			return '!' + key + '!';
		}
	}
}
