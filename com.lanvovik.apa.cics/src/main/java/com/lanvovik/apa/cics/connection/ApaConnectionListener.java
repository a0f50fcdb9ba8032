package com.lanvovik.apa.cics.connection;

import com.ibm.cics.core.comm.IConnection;
import com.ibm.cics.core.connections.ConnectionServiceListener;

/** A ConnectionServiceListener for the connection category of this plug-in */
public class ApaConnectionListener extends ConnectionServiceListener {
	private IConnection connection;

	/**
	 * Process the Connection service event
	 */
	@Override
	public void event(ConnectionServiceEvent event) {
		// Events for this category, and for all others, are received and ignored.
		String categoryId = event.getConnectionCategoryId();
		// no action is taken for this category
		if (categoryId.equals("com.lanvovik.apa.cics.connection.category")) { //$NON-NLS-1$
		}	
	}
}
