/*
 * Workbench early-startup hook that registers the shared ApaConnectable for the ApaConnection
 * category, the same registration ApaCicsPlugin.start performs. It then queues work on the display
 * thread to attach a perspective listener to the active window. asyncExec is used because
 * workbench windows must be accessed from the UI thread, and earlyStartup itself runs off it.
 */
package com.lanvovik.apa.cics;

import com.lanvovik.apa.cics.connection.ApaConnectable;
import com.lanvovik.apa.cics.connection.ApaConnection;
import com.ibm.cics.core.connections.ConnectionsPlugin;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPage;

/**
 * Apa CICS startup plug-in.
 * 
 */
public class ApaCicsStartup implements IStartup {

	/** earlyStartup method */
	public void earlyStartup() {

		/* Register the connectable for the connection category when the workbench starts up */
		ConnectionsPlugin.getDefault().getConnectionService().setConnectable(ApaConnection.CATEGORY, ApaConnectable.getDefault());

		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// May be null when no window is active yet; in that case no listener is attached.
				IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

				if (workbenchWindow != null) {
					workbenchWindow.addPerspectiveListener(new PerspectiveAdapter() {
						@Override
						public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspectiveDescriptor) {
						}
					});
				}
			}
		});
	}  // End earlyStartup

	/**
	 * removeApaActionSet method
	 * 
	 * @param perspectiveDescriptor
	 */
	@SuppressWarnings("unused")
	private void removeApaActionSet(IPerspectiveDescriptor perspectiveDescriptor) {
		IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

		// indexOf matches any perspective id that contains the APA perspective id, and the
		// instanceof test limits hiding to pages of the workbench's internal page class.
		if (perspectiveDescriptor.getId().indexOf("com.lanvovik.apa.Perspective") > -1 && workbenchWindow.getActivePage() instanceof WorkbenchPage) {
			IWorkbenchPage workbenchPage = workbenchWindow.getActivePage();
			workbenchPage.hideActionSet("com.lanvovik.apa.actionset.Connect");
		}
	}

}
