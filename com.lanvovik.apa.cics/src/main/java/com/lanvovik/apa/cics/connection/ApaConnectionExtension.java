/*
 * Adapts the plug-in's connection hooks to one ZosConnectionUtilities instance, so read, write,
 * disconnect and cancel calls all act on the same shared object. Connecting and setting status do
 * nothing here. createConnectionListener registers a fresh ApaConnectionListener with the CICS
 * connection service. Key lookups map only the connection category interface name to this
 * plug-in's category id.
 */
package com.lanvovik.apa.cics.connection;

import com.lanvovik.core.connection.IConnectionExtension;
import com.lanvovik.core.connection.ZosConnectionUtilities;
import com.ibm.cics.core.connections.ConnectionsPlugin;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IViewSite;

public class ApaConnectionExtension implements IConnectionExtension {
	ZosConnectionUtilities connutil = new ZosConnectionUtilities();
	
	/* (non-Javadoc)
	 * @see com.lanvovik.core.connection.IConnectionExtension#connectZos()
	 */
	@Override
	public void connectZos() {
		// do nothing
	}
	
	/* (non-Javadoc)
	 * @see com.lanvovik.core.connection.IConnectionExtension#createConnectionListener()
	 */
	@Override
	public void createConnectionListener() {
		ConnectionsPlugin.getDefault().getConnectionService().addConnectionServiceListener(new ApaConnectionListener());
	}

	/* (non-Javadoc)
	 * @see com.lanvovik.core.connection.IConnectionExtension#getConnectionPartKey(java.lang.String)
	 */
	@Override
	public String getConnectionPartKey(String key) {
		// Any key other than the category interface name, including null, yields an empty string
		// rather than null, because equals is called on the literal.
		String partkey = "";
		
		if ("com.ibm.cics.core.comm.IConnectionCategory".equals(key)) { //$NON-NLS-1$
			partkey = "com.lanvovik.apa.cics.connection.category";
		}

		return partkey;
	}

	/* (non-Javadoc)
	 * @see com.lanvovik.core.connection.IConnectionExtension#setConnectionStatus(org.eclipse.ui.IViewSite)
	 */
	@Override
	public void setConnectionStatus(IViewSite viewsite) {
		// do nothing
	}
	
	/* (non-Javadoc)
	 * @see com.lanvovik.core.connection.IConnectionExtension#showSystemActions()
	 */
	@Override
	public String showSystemActions() {
		return "hide";
	}

	/* (non-Javadoc)
	 * @see com.lanvovik.core.connection.IConnectionExtension#checkServerExtension()
	 */
	@Override
	public int checkServerExtension() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.lanvovik.core.connection.IConnectionExtension#zosRead(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public int zosRead(IProgressMonitor monitor) {
		// The byte count comes straight from the shared connutil, with no checking here.
		int totalBytesRead = connutil.zosRead(monitor);
		return totalBytesRead;
	}


	/* (non-Javadoc)
	 * @see com.lanvovik.core.connection.IConnectionExtension#zosWrite(byte[], org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public int zosWrite(byte[] bnetMessage, IProgressMonitor monitor) {
		// The return code from connutil is passed back unchanged.
		int writeRC = connutil.zosWrite(bnetMessage, monitor);
		return writeRC;
	}

	/* (non-Javadoc)
	 * @see com.lanvovik.core.connection.IConnectionExtension#disconnectZos()
	 */
	@Override
	public void disconnectZos() {
		// Disconnecting and force-cancelling both go to the same connutil used for reads and
		// writes.
		connutil.disconnectZos();
	}

	/* (non-Javadoc)
	 * @see com.lanvovik.core.connection.IConnectionExtension#forceCancelZos()
	 */
	@Override
	public void forceCancelZos() {
		connutil.forceCancelZos();
	}

}
