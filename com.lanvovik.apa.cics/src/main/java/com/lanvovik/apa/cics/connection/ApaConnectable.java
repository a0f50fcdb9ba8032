/*
 * Single shared IConnectable2 that the CICS connection service uses for the ApaConnection
 * category. It holds at most one current IConnection. addListener is where a fresh ApaConnection
 * is created. setConnection detaches the previous ApaConnection's preference listener before
 * replacing it, so only the newest connection reacts to core connection changes. isConnected and
 * disconnect delegate to the held connection and treat null as not connected.
 */
package com.lanvovik.apa.cics.connection;

import com.ibm.cics.core.comm.ConnectionException;
import com.ibm.cics.core.comm.IConnectable2;
import com.ibm.cics.core.comm.IConnectableListener;
import com.ibm.cics.core.comm.IConnectableListener2;
import com.ibm.cics.core.comm.IConnection;

/**
 * ApaConnectable class
 * 
 */
public class ApaConnectable implements IConnectable2 {

	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static ApaConnectable apaConnectable = new ApaConnectable();

	private IConnection apaConnection;

	private ApaConnectable() {
	}

	/**
	 * getDefault method
	 * 
	 * @return
	 */
	public static ApaConnectable getDefault() {
		return apaConnectable;
	}

	/**
	 * addListener method
	 * 
	 */
	public void addListener(IConnectableListener2 listener) {
		// Every call, for any listener, builds a new ApaConnection and replaces the held one; the
		// listener itself is not stored.
		setConnection(new ApaConnection());
	}

	/**
	 * removeListener method
	 * 
	 */
	public void removeListener(IConnectableListener2 listener) {
	}

	/**
	 * disconnect method
	 * 
	 */
	public void disconnect() {
		if (apaConnection == null) {
			return;
		}
		try {
			apaConnection.disconnect();
		} catch (ConnectionException e) {
			// Failures are only printed, so callers see disconnect return normally.
			e.printStackTrace();
		}
	}

	/**
	 * getConnection method
	 * 
	 */
	public IConnection getConnection() {
		return apaConnection;
	}

	/**
	 * getConnectionType method
	 * 
	 */
	public Class<? extends IConnection> getConnectionType() {
		// Reports the interface type, not the concrete ApaConnection class.
		return IApaConnection.class;
	}

	/**
	 * isConnected method
	 * 
	 */
	public boolean isConnected() {
		if (apaConnection != null) {
			return apaConnection.isConnected();
		}
		return false;
	}

	/**
	 * setConnection method
	 * 
	 */
	public void setConnection(IConnection connection) {
		// The replaced connection stops reacting to preference changes.
		if (apaConnection instanceof ApaConnection && apaConnection != connection) {
			((ApaConnection) apaConnection).removePreferenceChangeListener();
		}
		// A null connection is accepted and makes isConnected return false.
		apaConnection = connection;
	}

	/**
	 * addListener method
	 * 
	 */
	public void addListener(IConnectableListener listener) {
	}

}
