/* Stand-in for the CICS Explorer API (not the real product): only what the APA plug-in and its example call. */
package com.ibm.cics.core.comm;

import java.util.HashMap;
import java.util.Map;

public class ConnectionConfiguration {
	private final String name, host, userID, password;
	private final int port;
	private final Map<String, String> extendedAttributes = new HashMap<>();

	public ConnectionConfiguration(String name, String host, int port, String userID, String password) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.userID = userID;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUserID() {
		return userID;
	}

	public String getPassword() {
		return password;
	}

	public String getExtendedAttribute(String key) {
		return extendedAttributes.get(key);
	}

	public void setExtendedAttribute(String key, String value) {
		extendedAttributes.put(key, value);
	}
}
