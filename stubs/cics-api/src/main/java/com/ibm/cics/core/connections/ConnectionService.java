/* Stand-in for the CICS Explorer API (not the real product): only what the APA plug-in and its example call. */
package com.ibm.cics.core.connections;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ibm.cics.core.comm.IConnectable2;

/** Holds one connectable for each connection category and tells the listeners what it did. */
public class ConnectionService {
	private final Map<String, IConnectable2> connectables = new ConcurrentHashMap<>();
	private final List<ConnectionServiceListener> listeners = new CopyOnWriteArrayList<>();

	public void setConnectable(String categoryId, IConnectable2 connectable) {
		connectables.put(categoryId, connectable);
	}

	public void addConnectionServiceListener(ConnectionServiceListener listener) {
		listeners.add(listener);
	}

	public void disconnect(String categoryId) {
		IConnectable2 connectable = connectables.get(categoryId);
		if (connectable != null) {
			connectable.disconnect();
		}
		for (ConnectionServiceListener listener : listeners) {
			listener.event(new ConnectionServiceListener.ConnectionServiceEvent(categoryId));
		}
	}
}
