/* Replacement for the core plug-in com.lanvovik.core: only what the APA CICS plug-in calls. */
package com.lanvovik.core.connection;

import java.io.BufferedReader;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The z/OS session: the socket to the APA server and what it answered. */
public class ZosSession {
	Socket socket;
	BufferedReader reader;
	String response = "";
	int doCmdRespRc;
	/** The names of the open observation reports. */
	public final List<String> obsReports = new CopyOnWriteArrayList<>();

	/** The return code of the last command. */
	public int getDoCmdRespRc() {
		return doCmdRespRc;
	}
}
