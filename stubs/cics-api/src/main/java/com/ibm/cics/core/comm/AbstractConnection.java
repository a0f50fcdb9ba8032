/* Stand-in for the CICS Explorer API (not the real product): only what the APA plug-in and its example call. */
package com.ibm.cics.core.comm;

public abstract class AbstractConnection implements IConnection {
	private ConnectionConfiguration configuration;

	public ConnectionConfiguration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(ConnectionConfiguration configuration) {
		this.configuration = configuration;
	}
}
