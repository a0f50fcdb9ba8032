/*
 * CICS Explorer connection that logs on to z/OS through a ZosConnect helper, using the host, port,
 * user, password and SSL settings from its configuration. connect sleeps for the configured delay
 * and copies those settings into the helper. It then runs the connect and logon steps, continuing
 * only while connrc stays 0. On success it checks for updates and starts the data download; on
 * failure it shows an error, switches the core data source to local and throws. disconnect runs a
 * background job, and a listener on the core preference node disconnects the category when
 * coreConnected becomes false.
 */
package com.lanvovik.apa.cics.connection;

import com.lanvovik.apa.cics.ApaCicsPlugin;
import com.lanvovik.core.CorePlugin;
import com.lanvovik.core.connection.ZosConnect;
import com.lanvovik.core.data.reports.ObservationReports;
import com.lanvovik.core.internal.Constants;
import com.lanvovik.core.internal.EncryptDecrypt;
import com.ibm.cics.core.comm.AbstractConnection;
import com.ibm.cics.core.comm.AuthenticationException;
import com.ibm.cics.core.comm.ConnectionConfiguration;
import com.ibm.cics.core.comm.ConnectionException;
import com.ibm.cics.core.connections.ConnectionsPlugin;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * This class is used to specify the required connection details for the APA data source.
 * 
 */
public class ApaConnection extends AbstractConnection implements IApaConnection {

	/**
	 * ApaCicsPlugin also uses this as the preference node segment under which lastName is read.
	 */
	public static final String ID = "com.lanvovik.apa.cics.connection.connection"; //$NON-NLS-1$
	/**
	 * Key under which ApaConnectable is registered, and which the preference listener asks the
	 * connection service to disconnect.
	 */
	public static final String CATEGORY = "com.lanvovik.apa.cics.connection.category"; //$NON-NLS-1$

	/** Attributes required for creating the Keystore (TrustStore) */
	public static final String SSL_CONNECTION_KEY = "SSL_CONNECTION";

	/**
	 * Extended-attribute keys read from the connection configuration in setLogonVars and isSecure.
	 */
	public static final String SSL_KEYSTORE_KEY = "SSL_KEYSTORE";
	public static final String SSL_KEYSTORE_PASSWORD_KEY = "SSL_KEYSTORE_PASSWORD";
	public static final String SSL_PROTOCOL = "SSL_PROTOCOL";
	public static final String SSL_CIPHER = "SSL_CIPHER";

	private Logger log = Logger.getLogger(getClass());
	Constants constants = new Constants();
	ZosConnect zosconnect = new ZosConnect();
	EncryptDecrypt encryptdecrypt = new EncryptDecrypt();
	/** Variable to represent the connected status. */
	private boolean connected = false;
	/**
	 * Read once in the constructor, then applied as a sleep before every connect.
	 */
	private int delayMs = 0;

	/**************************************************************************
	 * Constructs a new, unconnected connection.
	 **************************************************************************/
	public ApaConnection() {
		IEclipsePreferences corePreferences = InstanceScope.INSTANCE.getNode("com.lanvovik.core");

		// Registered on the com.lanvovik.core node so that a change to coreConnected there can
		// trigger the logoff below; removed when ApaConnectable replaces this connection.
		corePreferences.addPreferenceChangeListener(preferenceChangeListener);

		/* Determine the delay time in milliseconds before logging on */
		try {
			// A stored "1500" gives 1500 ms, while an empty or non-numeric value throws and falls
			// back to the plug-in default of "2000".
			delayMs = Integer.parseInt(InstanceScope.INSTANCE.getNode(ApaCicsPlugin.PLUGIN_ID).get(ApaCicsPlugin.P_LOGINDELAYMS, ""));
		} catch (Exception e) {
			delayMs = Integer.parseInt(ApaCicsPlugin.getDefault().loginDelayMsDefault);
		}
	}

	/**************************************************************************
	 * Connect method
	 **************************************************************************/
	public void connect() throws ConnectionException {
		setLogonVars();

		zosconnect.lanvovikConnect();
		// connrc 0 means the previous step succeeded: logon runs only after a successful connect,
		// and the second check covers both steps.
		if (zosconnect.connrc == 0) {
			zosconnect.logonZos();
		}
		if (zosconnect.connrc == 0) {
			// Set before the follow-up calls, so isConnected is already true while updates are
			// checked and the download starts.
			connected = true;
			/* Trigger the check for available updates */
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					// syncExec blocks connect until the update check finishes on the UI thread, so
					// it always completes before the download job is started.
					zosconnect.chkUpdatesAvailable();
				}
			});

			/* Start the job to download the z/OS data */
			zosconnect.downloadZosDataJob();

			return;
		}

		// The dialog is queued without waiting, so the fallback to local data and the exception
		// below happen right away.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Messages
						.getString("ApaConnection.MessageDialog.ErrorTitle.ConnectionFailed"), zosconnect.errmsg);
			}
		});
		/* Making connection to Local, as z/OS connection failed */
		CorePlugin.getDefault().getPreferenceStore().setValue("dataSource", "local");
		// The reason code connrsn goes into the message; as a ConnectionException it satisfies the
		// method's throws clause.
		throw new AuthenticationException("connect exception: " + zosconnect.connrsn);
	}

	/**************************************************************************
	 * Disconnect method
	 **************************************************************************/
	public void disconnect() throws ConnectionException {
		// Only a connection that reached the connected state starts the disconnect job; the flag
		// is cleared at once, before that job finishes.
		if (connected) {
			runDisconnectZos();
		}
		connected = false;
	}

	/** Returns whether or not the connection has been established. */
	public boolean isConnected() {
		return connected;
	}

	/**************************************************************************
	 * Checks if the connection is configured to use SSL.
	 * 
	 * @return true if connection requires SSL or false if not.
	 **************************************************************************/
	public boolean isSecure() {
		boolean sslConnect = false;

		// Uses the same case-insensitive test on SSL_CONNECTION as setLogonVars, so "TRUE" also
		// counts as secure.
		if (getConfiguration().getExtendedAttribute(SSL_CONNECTION_KEY).equalsIgnoreCase("true")) {
			sslConnect = true;
		}
		return sslConnect;
	}

	/**************************************************************************
	 * setLogonVars method
	 **************************************************************************/
	private void setLogonVars() {
		try {

			// Blocks the calling thread for delayMs; an interruption is ignored and only shortens
			// the wait.
			Thread.sleep(delayMs);
		} catch (Exception e) {
		}

		ConnectionConfiguration connconfig = getConfiguration();
		System.out.println("connecting to " + connconfig.getHost() + ":" + connconfig.getPort());
		// The user ID is published on the core plug-in so other code can read it.
		CorePlugin.getDefault().tsoid = connconfig.getUserID();

		zosconnect.shostAddress = connconfig.getHost();
		// The port number is formatted with the decfmt2 pattern from Constants before being handed
		// over as text.
		zosconnect.scpuPort = constants.decfmt2.format(connconfig.getPort());

		zosconnect.decodedPsw = connconfig.getPassword();

		zosconnect.sslConnect = false;
		if (connconfig.getExtendedAttribute(SSL_CONNECTION_KEY).equalsIgnoreCase("true")) {
			zosconnect.sslConnect = true;
		}
		zosconnect.sslTrustStore = connconfig.getExtendedAttribute(SSL_KEYSTORE_KEY);

		try {
			// The keystore path is passed as the second argument to the decryption; on failure the
			// error is logged and sslTrustStorePsw keeps its earlier value.
			zosconnect.sslTrustStorePsw = EncryptDecrypt.textDecrypt(connconfig.getExtendedAttribute(SSL_KEYSTORE_PASSWORD_KEY),
					connconfig.getExtendedAttribute(SSL_KEYSTORE_KEY));
		} catch (Exception ex) {
			String logstr = "setLogonVars: Error decoding keystore passphrase: " + ex;
			System.out.println("ApaConnection: " + logstr);
			log.error(logstr);
			ex.printStackTrace();
		}

		zosconnect.sslProtocol = connconfig.getExtendedAttribute(SSL_PROTOCOL);
		zosconnect.sslCipher = connconfig.getExtendedAttribute(SSL_CIPHER);
	}

	/**
	 * Listens for the change to the core coreConnected and performs the logoff event
	 */
	private final IEclipsePreferences.IPreferenceChangeListener preferenceChangeListener = new IEclipsePreferences.IPreferenceChangeListener() {
		public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
			// Reacts only to the coreConnected key, and reads its value from the core preference
			// store rather than from the event.
			if (event.getKey().equals("coreConnected")) {
				// Both operands of & are evaluated; a disconnect is requested only when core
				// reports not connected while this connection still reports connected.
				if (!CorePlugin.getDefault().getPreferenceStore().getBoolean("coreConnected") & isConnected()) {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							try {
								// The disconnect is requested through the connection service for
								// this category on the UI thread, and any exception is ignored.
								ConnectionsPlugin.getDefault().getConnectionService().disconnect(CATEGORY);
							} catch (Exception e) {
							}
						}
					});
				}
			}
		}
	};

	/**************************************************************************
	 * Removes the preference listener that the constructor registered
	 **************************************************************************/
	void removePreferenceChangeListener() {
		// Uses the same node and the same listener instance that the constructor registered, which
		// removal requires.
		InstanceScope.INSTANCE.getNode("com.lanvovik.core").removePreferenceChangeListener(preferenceChangeListener);
	}

	/**************************************************************************
	 * runDisconnectZos method
	 **************************************************************************/
	public void runDisconnectZos() {
		// The job closes observation reports and disconnects z/OS off the UI thread, with a
		// 100-unit progress task.
		Job job = new Job(Messages.getString("DisconnectAction.Job.Title.DisconnectZos")) {
			public IStatus run(IProgressMonitor monitor) {
				monitor.beginTask(Messages.getString("DisconnectAction.Job.Monitor.DisconnectZos"), 100);
				ObservationReports obsrpts = new ObservationReports();
				// Observation reports are closed with the "*" argument before the z/OS session is
				// disconnected.
				obsrpts.runCloseObsReports("*", monitor);

				CorePlugin.getDefault().connectionextension.disconnectZos();

				monitor.done();
				return Status.OK_STATUS;
			}
		};

		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				if (event.getResult().isOK()) {
					System.out.println("runDisconnectZos, Disconnect Apa job completed successfully");
					log.debug("runDisconnectZos, Disconnect Apa job completed successfully");
				} else {
					System.out.println("runDisconnectZos, Disconnect Apa job did not complete successfully");
					log.debug("runDisconnectZos, Disconnect Apa job did not complete successfully");
				}

				// Runs on the UI thread after the job ends, whatever its result: it logs the
				// session return code, then switches to local data before calling connectZos.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						System.out.println("runDisconnectZos, Disconnect Apa return code is "
								+ CorePlugin.getDefault().session.getDoCmdRespRc());
						log.debug("runDisconnectZos, Disconnect Apa return code is " + CorePlugin.getDefault().session.getDoCmdRespRc());

						/* Setting to use local data */
						zosconnect.setConnectLocal();

						/* Start the job to connect to zOS */
						zosconnect.connectZos();
					}
				});
			}
		});
		// schedule returns immediately, so runDisconnectZos and disconnect finish before the z/OS
		// disconnect does.
		job.schedule();
	}
}
