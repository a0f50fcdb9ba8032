/*
 * Example host that reads a connection from the -apa arguments at workbench startup and opens a
 * window. The window holds the plug-in's connection page and buttons that call the page's OK,
 * Apply and Restore Defaults, connect in a background job, and disconnect through the connection
 * service. The page edits the config object, and the connection is handed that same object, so
 * Connect first copies the page's fields into it. A status label shows whether ApaConnectable
 * reports a connection and is refreshed after each connect or disconnect.
 */
package com.lanvovik.apa.cics.example;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

import com.ibm.cics.core.comm.AbstractConnection;
import com.ibm.cics.core.comm.ConnectionConfiguration;
import com.ibm.cics.core.comm.IConnectableListener2;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.lanvovik.apa.cics.connection.ApaConnectable;
import com.lanvovik.apa.cics.connection.ApaConnection;
import com.lanvovik.apa.cics.connection.ApaConnectionCustomizer;

/**
 * Example: plays the host's part for one APA connection given on the command line as
 * -apa NAME HOST PORT USER PASSWORD. It shows the plug-in's SSL page in a window with the host's buttons.
 */
public class ExampleHost implements IStartup {
	private ConnectionConfiguration config;
	private ApaConnectionCustomizer page;
	private Label status;

	public void earlyStartup() {
		String[] args = Platform.getApplicationArgs();
		// Five values must follow -apa: for "-apa A h 1 u p", at is 0 and the length is 6, which
		// passes because 6 is not less than 0 + 6.
		int at = java.util.Arrays.asList(args).indexOf("-apa");
		if (at < 0 || args.length < at + 6) {
			System.out.println("example: start with -apa NAME HOST PORT USER PASSWORD");
			return;
		}
		// A port that is not a number throws NumberFormatException here, before any window opens.
		config = new ConnectionConfiguration(args[at + 1], args[at + 2], Integer.parseInt(args[at + 3]), args[at + 4], args[at + 5]);
		// Eclipse runs earlyStartup off the UI thread, so the window is built on the display's
		// thread.
		Display.getDefault().asyncExec(this::open);
	}

	private void open() {
		// An active workbench window must exist by the time this runs.
		Shell shell = new Shell(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText("APA connection " + config.getName() + " (" + config.getHost() + ":" + config.getPort() + ")");
		shell.setLayout(new GridLayout(2, false));
		page = new ApaConnectionCustomizer();
		try {
			page.setInitializationData(null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		page.createControl(shell);
		// Runs after createControl, so the fields exist to be filled.
		page.setConfiguration(config);
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		buttons.setLayout(new RowLayout());
		// Written as a lambda because performOk returns a boolean, which Runnable cannot return.
		button(buttons, "OK", () -> page.performOk());
		button(buttons, "Apply", page::performApply);
		button(buttons, "Restore Defaults", page::performDefaults);
		button(buttons, "Connect", this::connect);
		button(buttons, "Disconnect", () -> {
			ConnectionsPlugin.getDefault().getConnectionService().disconnect(ApaConnection.CATEGORY);
			showStatus();
		});
		status = new Label(shell, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		showStatus();
		shell.pack();
		shell.open();
	}

	private void button(Composite parent, String text, Runnable action) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, e -> action.run());
	}

	private void connect() {
		// Copies the page's current fields into config before the connection reads it.
		page.updateCurrentConfiguration();
		ApaConnectable connectable = ApaConnectable.getDefault();
		connectable.addListener(new IConnectableListener2() {
		});
		// addListener before getConnection, the same pairing the tests use to get a fresh
		// connection.
		AbstractConnection connection = (AbstractConnection) connectable.getConnection();
		connection.setConfiguration(config);
		status.setText("Connecting...");
		// The connect runs in a Job so the UI thread is not blocked; a failure is only printed,
		// and the job still returns OK.
		Job job = Job.create("Connect " + config.getName(), monitor -> {
			try {
				connection.connect();
				// After a successful connect, the name is stored under the key that the plug-in's
				// start copies into core's activeConnectionId, and flush writes it out.
				IEclipsePreferences remembered = InstanceScope.INSTANCE.getNode("/instance/com.ibm.cics.core.ui/connections/" + ApaConnection.ID);
				remembered.put("lastName", config.getName());
				remembered.flush();
			} catch (Exception e) {
				System.out.println("example: " + e.getMessage());
			}
			return Status.OK_STATUS;
		});
		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				// done is not called on the UI thread, so the label update goes back through
				// asyncExec.
				Display.getDefault().asyncExec(ExampleHost.this::showStatus);
			}
		});
		job.schedule();
	}

	private void showStatus() {
		// The window may be closed before the job ends, in which case the label is already
		// disposed.
		if (!status.isDisposed()) {
			status.setText(ApaConnectable.getDefault().isConnected() ? "Connected" : "Not connected");
			status.getParent().layout();
		}
	}
}
