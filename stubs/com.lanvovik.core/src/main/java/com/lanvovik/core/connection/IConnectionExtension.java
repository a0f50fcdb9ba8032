/* Replacement for the core plug-in com.lanvovik.core: only what the APA CICS plug-in calls. */
package com.lanvovik.core.connection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IViewSite;

/** What a plug-in that owns the z/OS connection hands to core. */
public interface IConnectionExtension {
	void connectZos();

	void createConnectionListener();

	String getConnectionPartKey(String key);

	void setConnectionStatus(IViewSite viewsite);

	String showSystemActions();

	int checkServerExtension();

	int zosRead(IProgressMonitor monitor);

	int zosWrite(byte[] bnetMessage, IProgressMonitor monitor);

	void disconnectZos();

	void forceCancelZos();
}
