/* Replacement for the core plug-in com.lanvovik.core: only what the APA CICS plug-in calls. */
package com.lanvovik.core.connection;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.eclipse.core.runtime.IProgressMonitor;

import com.lanvovik.core.CorePlugin;

/** Line commands over the z/OS session; each answer is a return code, a blank and a text. */
public class ZosConnectionUtilities {

	/** Sends the message; 0 when sent, 8 when the session is closed or broken. */
	public int zosWrite(byte[] bnetMessage, IProgressMonitor monitor) {
		try {
			CorePlugin.getDefault().session.socket.getOutputStream().write(bnetMessage);
			return 0;
		} catch (Exception e) {
			return 8;
		}
	}

	/** Reads one answer into the session; the number of bytes read, or -1 when none came. */
	public int zosRead(IProgressMonitor monitor) {
		ZosSession session = CorePlugin.getDefault().session;
		try {
			String line = session.reader.readLine();
			session.doCmdRespRc = Integer.parseInt(line.substring(0, line.indexOf(' ')));
			session.response = line.substring(line.indexOf(' ') + 1);
			return line.length();
		} catch (Exception e) {
			session.doCmdRespRc = 12;
			session.response = "no answer from the APA server: " + e;
			return -1;
		}
	}

	String doCmd(String command) {
		ZosSession session = CorePlugin.getDefault().session;
		if (zosWrite((command + "\n").getBytes(UTF_8), null) == 0) {
			zosRead(null);
		} else {
			session.doCmdRespRc = 8;
			session.response = "not connected to the APA server";
		}
		return session.response;
	}

	/** Logs off and closes the session. */
	public void disconnectZos() {
		doCmd("LOGOFF");
		forceCancelZos();
	}

	/** Closes the session at once. */
	public void forceCancelZos() {
		ZosSession session = CorePlugin.getDefault().session;
		try {
			session.socket.close();
		} catch (Exception e) {
		}
		session.socket = null;
	}
}
