/*
 * Integration tests that restart the plug-in bundle and check what its start does. Start writes a
 * default login delay, copies the remembered connection name into the core preference store, hides
 * two preference pages, and registers a connectable for the APA category with the connection
 * service. Each test first swaps in proxy objects, so a service disconnect shows up as a recorded
 * method name in the calls list instead of reaching a server.
 */
package com.lanvovik.apa.cics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.ibm.cics.core.comm.IConnectable2;
import com.ibm.cics.core.comm.IConnection;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.lanvovik.apa.cics.connection.ApaConnectable;
import com.lanvovik.apa.cics.connection.ApaConnection;
import com.lanvovik.core.CorePlugin;

public class ApaCicsPluginIT {
	/**
	 * Names of the IConnection methods called on the recording proxy, in call order; JUnit makes
	 * one instance per test, so each test starts with an empty list.
	 */
	private final List<String> calls = new ArrayList<>();

	/** Puts a connection that records its calls into ApaConnectable, and something else in the category. */
	private void replaceConnectable() {
		// The handler records the method name and returns null for every call, so nothing leaves
		// the process.
		ApaConnectable.getDefault().setConnection((IConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IConnection.class }, (proxy, method, args) -> {
					calls.add(method.getName());
					return null;
				}));
		// An inert connectable under the category: if a later disconnect still reaches the
		// recorder, the plug-in must have registered its own connectable in place of this one.
		ConnectionsPlugin.getDefault().getConnectionService().setConnectable(ApaConnection.CATEGORY, (IConnectable2) Proxy
				.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IConnectable2.class }, (proxy, method, args) -> null));
	}

	@Test
	public void startRegistersConnectableStoresDelayHidesPagesAndCopiesLastName() throws Exception {
		IEclipsePreferences own = InstanceScope.INSTANCE.getNode(ApaCicsPlugin.PLUGIN_ID);
		// With the key removed, the "2000" checked after the restart can only come from start
		// writing its default.
		own.remove(ApaCicsPlugin.P_LOGINDELAYMS);
		// Start should copy the name stored under the host's connections node into core's
		// activeConnectionId.
		InstanceScope.INSTANCE.getNode("/instance/com.ibm.cics.core.ui/connections/" + ApaConnection.ID).put("lastName", "APA1");
		replaceConnectable();
		Bundle bundle = FrameworkUtil.getBundle(ApaCicsPlugin.class);
		// Stopping clears the default instance, which is checked next, so the non-null value after
		// start proves start set it again.
		bundle.stop();
		assertNull(ApaCicsPlugin.getDefault());
		bundle.start();

		assertNotNull(ApaCicsPlugin.getDefault());
		assertEquals("2000", own.get(ApaCicsPlugin.P_LOGINDELAYMS, null));
		assertEquals("APA1", CorePlugin.getDefault().getPreferenceStore().getString("activeConnectionId"));
		ConnectionsPlugin.getDefault().getConnectionService().disconnect(ApaConnection.CATEGORY);
		// A list holding only disconnect means the service's connectable forwarded exactly one
		// call to the recording connection.
		assertEquals(List.of("disconnect"), calls);
		IPreferenceNode apa = PlatformUI.getWorkbench().getPreferenceManager().find("ApaDefaultPreferencePage");
		// find and findSubNode return null for a page that was removed from the preference tree.
		assertNull(apa.findSubNode("ConnectionsPreferencePage"));
		assertNull(apa.findSubNode("GeneralPreferencePage").findSubNode("AppearancePreferencePage"));
	}

	@Test
	public void earlyStartupRegistersConnectable() throws Exception {
		replaceConnectable();
		// earlyStartup must register the connectable again without a bundle restart.
		new ApaCicsStartup().earlyStartup();
		ConnectionsPlugin.getDefault().getConnectionService().disconnect(ApaConnection.CATEGORY);
		assertTrue(calls.contains("disconnect"));
	}
}
