/* Replacement for the core plug-in com.lanvovik.core: only what the APA CICS plug-in calls. */
package com.lanvovik.core.connection;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Version;

import com.lanvovik.core.CorePlugin;

/** Connects to the APA server on z/OS and logs on. */
public class ZosConnect {
	public String shostAddress, scpuPort, decodedPsw;
	public boolean sslConnect;
	public String sslTrustStore, sslTrustStorePsw, sslProtocol, sslCipher;
	/** 0 when the last step worked; else connrsn and errmsg tell why not. */
	public int connrc;
	public String connrsn = "", errmsg = "";
	private final ZosConnectionUtilities connutil = new ZosConnectionUtilities();

	/** Opens the session to host and port, over TLS with the truststore, protocol and cipher when sslConnect. */
	public void lanvovikConnect() {
		ZosSession session = CorePlugin.getDefault().session;
		try {
			Socket socket;
			if (sslConnect) {
				TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trust.init(sslTrustStore.isEmpty() ? null : KeyStore.getInstance(new File(sslTrustStore), sslTrustStorePsw.toCharArray()));
				SSLContext context = SSLContext.getInstance(sslProtocol);
				context.init(null, trust.getTrustManagers(), null);
				SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket(shostAddress, Integer.parseInt(scpuPort));
				sslSocket.setEnabledProtocols(new String[] { sslProtocol });
				sslSocket.setEnabledCipherSuites(new String[] { sslCipher });
				sslSocket.startHandshake();
				socket = sslSocket;
			} else {
				socket = new Socket(shostAddress, Integer.parseInt(scpuPort));
			}
			session.socket = socket;
			session.reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
			connrc = 0;
		} catch (Exception e) {
			connrc = 8;
			connrsn = e.toString();
			errmsg = "Unable to connect to the APA server at " + shostAddress + ":" + scpuPort + ": " + e.getMessage();
		}
	}

	/** Logs on with core's TSO user id and the password. */
	public void logonZos() {
		String answer = connutil.doCmd("LOGON " + CorePlugin.getDefault().tsoid + " " + decodedPsw);
		connrc = CorePlugin.getDefault().session.getDoCmdRespRc();
		if (connrc == 0) {
			CorePlugin.getDefault().getPreferenceStore().setValue("coreConnected", true);
		} else {
			connrsn = answer;
			errmsg = "The APA server refused the logon: " + answer;
			connutil.forceCancelZos();
		}
	}

	/** Tells the user when the server offers a newer client level than core's. */
	public void chkUpdatesAvailable() {
		String level = connutil.doCmd("LEVEL");
		Version current = CorePlugin.getDefault().getBundle().getVersion();
		if (CorePlugin.getDefault().session.getDoCmdRespRc() == 0 && Version.parseVersion(level).compareTo(current) > 0) {
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "APA update",
					"APA client level " + level + " is available; this client is " + current + ".");
		}
	}

	/** Fetches the list of observation reports into the session in the background. */
	public void downloadZosDataJob() {
		new Job("Download z/OS data") {
			protected IStatus run(IProgressMonitor monitor) {
				String reports = connutil.doCmd("LIST");
				ZosSession session = CorePlugin.getDefault().session;
				if (session.getDoCmdRespRc() != 0) {
					return new Status(IStatus.ERROR, "com.lanvovik.core", reports);
				}
				session.obsReports.clear();
				if (!reports.isEmpty()) {
					session.obsReports.addAll(Arrays.asList(reports.split(" ")));
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	/** Uses local data from now on. */
	public void setConnectLocal() {
		CorePlugin.getDefault().getPreferenceStore().setValue("dataSource", "local");
		CorePlugin.getDefault().getPreferenceStore().setValue("coreConnected", false);
	}

	public void connectZos() {
		CorePlugin.getDefault().connectionextension.connectZos();
	}
}
