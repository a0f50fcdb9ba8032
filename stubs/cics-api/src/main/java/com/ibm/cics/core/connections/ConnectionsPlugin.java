/* Stand-in for the CICS Explorer API (not the real product): only what the APA plug-in and its example call. */
package com.ibm.cics.core.connections;

public class ConnectionsPlugin {
	private static final ConnectionsPlugin plugin = new ConnectionsPlugin();
	private final ConnectionService connectionService = new ConnectionService();

	public static ConnectionsPlugin getDefault() {
		return plugin;
	}

	public ConnectionService getConnectionService() {
		return connectionService;
	}
}
