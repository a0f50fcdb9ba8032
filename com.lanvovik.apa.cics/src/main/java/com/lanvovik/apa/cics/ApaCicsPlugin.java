/*
 * Bundle activator that prepares the plug-in's environment when it starts. It records the
 * singleton instance and removes two pages from the workbench preference tree. It seeds the
 * login-delay preference, registers the shared ApaConnectable for the ApaConnection category, and
 * copies the last used connection name into the core plug-in's activeConnectionId. Each new
 * ApaConnection reads the stored login delay, and falls back to loginDelayMsDefault when the value
 * does not parse. getDefault returns null before start and after stop.
 */
package com.lanvovik.apa.cics;

import com.lanvovik.apa.cics.connection.ApaConnectable;
import com.lanvovik.apa.cics.connection.ApaConnection;
import com.lanvovik.core.CorePlugin;
import com.ibm.cics.core.connections.ConnectionsPlugin;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Apa CICS plug-in.
 * 
 */
public class ApaCicsPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.lanvovik.apa.cics";
	private static ApaCicsPlugin plugin;

	public static final String P_LOGINDELAYMS = "loginDelayMs";

	/**
	 * Fallback delay in milliseconds, kept as text; ApaConnection parses it whenever the stored
	 * preference is not a valid integer.
	 */
	public String loginDelayMsDefault = "2000";

	/**
	 * start method
	 * 
	 * @param context
	 * @throws Exception
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set first, so getDefault already returns this instance for everything that runs later in
		// start.
		plugin = this;

		hideApaPreferences();

		setApaCicsPreferences();

		ConnectionsPlugin.getDefault().getConnectionService()
				.setConnectable(ApaConnection.CATEGORY, ApaConnectable.getDefault());
		/* Set the default connection to last active connection */
		IEclipsePreferences pref = InstanceScope.INSTANCE.getNode("/instance/com.ibm.cics.core.ui/connections/" + ApaConnection.ID);
		try {
			// Failures are ignored, so plug-in start still completes.
			CorePlugin.getDefault().getPreferenceStore().setValue("activeConnectionId", pref.get("lastName", ""));
		}catch (Exception e){}		

	}

	/**
	 * stop method
	 * 
	 * @param context
	 * @throws Exception
	 */
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault returns null while the bundle shuts down.
		plugin = null;
		super.stop(context);
	}

	/**
	 * getDefault method
	 * 
	 * @return
	 */
	public static ApaCicsPlugin getDefault() {
		return plugin;
	}

	/**
	 * hideApaPreferences method
	 * 
	 */
	public void hideApaPreferences() {
		PreferenceManager pm = PlatformUI.getWorkbench().getPreferenceManager();
		try {
			IPreferenceNode pn = pm.find("ApaDefaultPreferencePage");
			if (pn != null) {
				pn.remove("ConnectionsPreferencePage");
			}

			// Any exception from either lookup, for example when a node is not found, is swallowed
			// so startup carries on.
			IPreferenceNode pns = pn.findSubNode("GeneralPreferencePage");
			pns.remove("AppearancePreferencePage");
		} catch (Exception e) {
		}
	}

	/**
	 * setApaCicsPreferences method
	 * 
	 */
	private void setApaCicsPreferences() {
		IEclipsePreferences pref = InstanceScope.INSTANCE.getNode(PLUGIN_ID);

		try {
			// The default is written only when the key is missing or empty, so a value the user
			// set is kept; flush persists it at once.
			if (pref.get(P_LOGINDELAYMS, "").length() <= 0) {
				pref.put(P_LOGINDELAYMS, loginDelayMsDefault);
				pref.flush();
			}
		} catch (Exception e) {
		}

	}

}
