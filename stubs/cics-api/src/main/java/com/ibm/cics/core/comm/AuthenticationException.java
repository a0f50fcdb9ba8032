/* Stand-in for the CICS Explorer API (not the real product): only what the APA plug-in and its example call. */
package com.ibm.cics.core.comm;

public class AuthenticationException extends ConnectionException {
	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}
}
