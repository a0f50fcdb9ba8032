/* Replacement for the core plug-in com.lanvovik.core: only what the APA CICS plug-in calls. */
package com.lanvovik.core;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import com.lanvovik.core.connection.IConnectionExtension;
import com.lanvovik.core.connection.ZosSession;

public class CorePlugin extends AbstractUIPlugin {
	private static CorePlugin plugin;

	/** The TSO user id of the z/OS logon. */
	public String tsoid;
	public ZosSession session = new ZosSession();
	/** The connection extension that a plug-in contributes to com.lanvovik.core.connectionExtension. */
	public IConnectionExtension connectionextension;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("com.lanvovik.core.connectionExtension")) {
			connectionextension = (IConnectionExtension) element.createExecutableExtension("class");
			connectionextension.createConnectionListener();
		}
	}

	public static CorePlugin getDefault() {
		return plugin;
	}
}
