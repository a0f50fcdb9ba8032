/* Stand-in for the CICS Explorer API (not the real product): only what the APA plug-in and its example call. */
package com.ibm.cics.core.connections;

import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.swt.widgets.Composite;

import com.ibm.cics.core.comm.ConnectionConfiguration;

/** The page that a connection category adds to the host's connection settings. */
public abstract class AbstractConnectionCustomizer implements IExecutableExtension {
	public abstract void createControl(Composite parent);

	public abstract boolean performOk();

	public abstract void performApply();

	public abstract void performDefaults();

	public abstract void setConfiguration(ConnectionConfiguration configuration);

	public abstract void updateCurrentConfiguration();

	public abstract void setDirty(boolean dirty);

	public abstract void clear();
}
