/* Stand-in for the CICS Explorer API (not the real product): only what the APA plug-in and its example call. */
package com.ibm.cics.core.connections;

public abstract class ConnectionServiceListener {
	public abstract void event(ConnectionServiceEvent event);

	public static class ConnectionServiceEvent {
		private final String connectionCategoryId;

		public ConnectionServiceEvent(String connectionCategoryId) {
			this.connectionCategoryId = connectionCategoryId;
		}

		public String getConnectionCategoryId() {
			return connectionCategoryId;
		}
	}
}
