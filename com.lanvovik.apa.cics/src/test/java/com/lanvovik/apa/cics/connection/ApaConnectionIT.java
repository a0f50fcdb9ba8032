/*
 * Integration tests that connect ApaConnection to the line-command server, started here as two
 * child processes: one plain and one serving TLS with a keystore made by keytool. Each server
 * prints its port and the commands it receives to standard output, and a daemon thread appends
 * that output to the shared serverLog. Tests wait on and search this log to check the command
 * order: LOGON, LEVEL and LIST, then CLOSE for each report and LOGOFF. Core's preference store
 * holds the state a connection changes: dataSource moves from zos to local on disconnect or
 * failure, and coreConnected follows the session.
 */
package com.lanvovik.apa.cics.connection;

import static com.lanvovik.apa.cics.Ui.find;
import static com.lanvovik.apa.cics.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.cics.core.comm.AuthenticationException;
import com.ibm.cics.core.comm.ConnectionConfiguration;
import com.ibm.cics.core.comm.IConnectableListener2;
import com.ibm.cics.core.connections.ConnectionService;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.lanvovik.apa.cics.ApaCicsPlugin;
import com.lanvovik.core.CorePlugin;
import com.lanvovik.core.connection.IConnectionExtension;
import com.lanvovik.core.internal.EncryptDecrypt;

/** Connects to the APA server stand-in, started here on free loopback ports, plain and with TLS. */
public class ApaConnectionIT {
	/**
	 * A StringBuffer, because the reader threads append to it while the test thread reads and
	 * clears it.
	 */
	private static final StringBuffer serverLog = new StringBuffer();
	private static Process plain, tls;
	private static int plainPort, tlsPort;
	private static File keystore;
	private final IPreferenceStore core = CorePlugin.getDefault().getPreferenceStore();

	@BeforeClass
	public static void startServers() throws Exception {
		// Set before any connect, so the plug-in's login delay is 0 ms; the first test checks that
		// the connect ends well under two seconds.
		InstanceScope.INSTANCE.getNode(ApaCicsPlugin.PLUGIN_ID).put(ApaCicsPlugin.P_LOGINDELAYMS, "0");
		keystore = File.createTempFile("apa", ".p12");
		// Only the unique name is kept, and keytool creates the file itself.
		keystore.delete();
		// waitFor blocks until keytool exits, so the TLS server finds the keystore when it starts.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-keystore", keystore.getPath(), "-storepass", "changeit", "-storetype", "PKCS12").inheritIO().start().waitFor();
		plain = startServer();
		// port() clears the log, so it runs right after each start; this way each listening line
		// is read before the next server prints its own.
		plainPort = port();
		tls = startServer(keystore.getPath(), "changeit");
		tlsPort = port();
	}

	private static Process startServer(String... tlsArgs) throws Exception {
		File dir = new File("").getAbsoluteFile();
		// Climbs from the working directory to the first ancestor that holds the server source
		// directory.
		while (!new File(dir, "stubs/apa-server").isDirectory()) {
			dir = dir.getParentFile();
		}
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				dir + "/stubs/apa-server/ApaServer.java", "0", "APAUSER", "secret", "1.0.0", "OBS1,OBS2"));
		command.addAll(List.of(tlsArgs));
		// Standard error is merged into the output, so the server's errors also reach serverLog.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines()
				.forEach(line -> serverLog.append(line).append('\n')));
		reader.setDaemon(true);
		reader.start();
		return process;
	}

	private static int port() throws InterruptedException {
		waitFor("server listening", () -> serverLog.indexOf("listening on 127.0.0.1:") >= 0);
		String line = serverLog.substring(serverLog.indexOf("listening on 127.0.0.1:") + 23);
		serverLog.setLength(0);
		return Integer.parseInt(line.split("[ \n]")[0]);
	}

	@AfterClass
	public static void stopServers() {
		plain.destroy();
		tls.destroy();
		keystore.delete();
	}

	@Before
	public void clearLogAndUseZos() {
		serverLog.setLength(0);
		// Every test starts with dataSource set to zos, so a later "local" shows that the
		// connection reacted.
		core.setValue("dataSource", "zos");
	}

	private static ConnectionConfiguration config(int port, String password, String ssl) {
		ConnectionConfiguration config = new ConnectionConfiguration("APA", "127.0.0.1", port, "APAUSER", password);
		// SSL_CONNECTION is passed through as given, so callers can use "false", "TRUE" or "tRUE".
		config.setExtendedAttribute("SSL_CONNECTION", ssl);
		config.setExtendedAttribute("SSL_KEYSTORE", keystore.getPath());
		config.setExtendedAttribute("SSL_PROTOCOL", "TLSv1.3");
		config.setExtendedAttribute("SSL_CIPHER", "TLS_AES_128_GCM_SHA256");
		try {
			// The keystore passphrase is sealed under the keystore path, the same pairing the page
			// writes, so the connection can open the keystore.
			config.setExtendedAttribute("SSL_KEYSTORE_PASSWORD", EncryptDecrypt.textEncrypt("changeit", keystore.getPath()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return config;
	}

	/** The connection that ApaConnectable hands out, connected as the host does it. */
	private static ApaConnection connectThroughConnectable() throws Exception {
		// addListener comes before each getConnection; connectableGivesNewUnconnectedConnection
		// shows that this pair hands out a new connection.
		ApaConnectable.getDefault().addListener(new IConnectableListener2() {
		});
		ApaConnection connection = (ApaConnection) ApaConnectable.getDefault().getConnection();
		connection.setConfiguration(config(plainPort, "secret", "false"));
		connection.connect();
		// The two reports come from the server's LIST answer and end up in core's session.
		waitFor("reports downloaded", () -> CorePlugin.getDefault().session.obsReports.size() == 2);
		return connection;
	}

	private void assertClosedAndLoggedOff() throws InterruptedException {
		// Waits for both the server's LOGOFF and core's switch to local, because both happen after
		// disconnect returns.
		waitFor("logged off", () -> serverLog.indexOf("LOGOFF") >= 0 && "local".equals(core.getString("dataSource")));
		// Each logged command is prefixed with "command: ", so this one search requires CLOSE for
		// each report in order with LOGOFF right after.
		assertTrue(serverLog.toString(), serverLog.indexOf("CLOSE OBS1\ncommand: CLOSE OBS2\ncommand: LOGOFF") >= 0);
		assertTrue(CorePlugin.getDefault().session.obsReports.isEmpty());
		assertFalse(core.getBoolean("coreConnected"));
	}

	/** Connects, shows the error dialog with core's message and returns the message; the dialog is closed. */
	private String failedConnect(ConnectionConfiguration config, String reason) throws Exception {
		ApaConnection connection = new ApaConnection();
		connection.setConfiguration(config);
		try {
			connection.connect();
			fail("connected");
		} catch (AuthenticationException e) {
			// The message is "connect exception: " followed by the reason, which is the server's
			// text or the exception's class name.
			assertTrue(e.getMessage(), e.getMessage().startsWith("connect exception: " + reason));
		}
		assertFalse(connection.isConnected());
		assertEquals("local", core.getString("dataSource"));
		StringBuilder message = new StringBuilder();
		// asyncExec queues the search to run during a later readAndDispatch inside waitFor, once
		// the error dialog is open; the dialog is matched by its title, and its labels are
		// collected before it closes.
		Display.getCurrent().asyncExec(() -> {
			for (Shell shell : Display.getCurrent().getShells()) {
				if (shell.getText().equals(Messages.getString("ApaConnection.MessageDialog.ErrorTitle.ConnectionFailed"))) {
					find(shell, Label.class).forEach(label -> message.append(label.getText()));
					shell.close();
				}
			}
		});
		waitFor("error dialog shown", () -> message.length() > 0);
		return message.toString();
	}

	@Test
	public void connectUsesStoredDelayLogsOnAndDownloadsReports() throws Exception {
		ApaConnection connection = new ApaConnection();
		connection.setConfiguration(config(plainPort, "secret", "false"));
		long start = System.currentTimeMillis();
		connection.connect();
		// 1900 ms is below the 2000 ms default that start writes, so a fast connect shows the
		// stored 0 was read.
		assertTrue("the stored delay of 0 ms is used", System.currentTimeMillis() - start < 1900);
		assertTrue(connection.isConnected());
		assertTrue(core.getBoolean("coreConnected"));
		waitFor("reports downloaded", () -> CorePlugin.getDefault().session.obsReports.equals(List.of("OBS1", "OBS2")));
		// Checks the order: LOGON with only the user logged, then LEVEL, then LIST.
		assertTrue(serverLog.toString(), serverLog.indexOf("LOGON APAUSER\ncommand: LEVEL\ncommand: LIST") >= 0);
		connection.disconnect();
		assertClosedAndLoggedOff();
	}

	@Test
	public void connectOverTlsWithTheStoredKeystore() throws Exception {
		ApaConnection connection = new ApaConnection();
		connection.setConfiguration(config(tlsPort, "secret", "TRUE"));
		connection.connect();
		assertTrue(connection.isConnected());
		waitFor("reports downloaded", () -> CorePlugin.getDefault().session.obsReports.size() == 2);
		connection.disconnect();
		assertClosedAndLoggedOff();
	}

	@Test
	public void wrongPasswordAndClosedPortFail() throws Exception {
		assertTrue(failedConnect(config(plainPort, "wrong", "false"), "invalid user or password").contains("invalid user or password"));
		int closed;
		// Binding port 0 and closing the socket at once gives a port that was just freed, so the
		// connect gets a ConnectException that names ":port".
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertTrue(failedConnect(config(closed, "secret", "false"), "java.net.ConnectException").contains(":" + closed));
	}

	@Test
	public void connectionServiceDisconnectsThroughConnectable() throws Exception {
		ApaConnection connection = connectThroughConnectable();
		ConnectionsPlugin.getDefault().getConnectionService().disconnect(ApaConnection.CATEGORY);
		assertFalse(connection.isConnected());
		assertClosedAndLoggedOff();
	}

	@Test
	public void coreLogoffDisconnects() throws Exception {
		ApaConnection connection = connectThroughConnectable();
		// Setting coreConnected to false in core's store must make the connection disconnect
		// itself.
		core.setValue("coreConnected", false);
		waitFor("disconnected", () -> !connection.isConnected());
		assertClosedAndLoggedOff();
	}

	@Test
	public void isSecureWhenSslConnectionIsTrueInAnyCase() {
		ApaConnection connection = new ApaConnection();
		// "tRUE" shows that isSecure compares the value ignoring case.
		connection.setConfiguration(config(plainPort, "secret", "tRUE"));
		assertTrue(connection.isSecure());
		connection.setConfiguration(config(plainPort, "secret", "false"));
		assertFalse(connection.isSecure());
	}

	@Test
	public void connectableGivesNewUnconnectedConnection() {
		ApaConnectable connectable = ApaConnectable.getDefault();
		connectable.addListener(new IConnectableListener2() {
		});
		ApaConnection first = (ApaConnection) connectable.getConnection();
		connectable.addListener(new IConnectableListener2() {
		});
		// The second listener and getConnection pair gives a different instance, and the
		// connectable still reports not connected.
		assertNotSame(first, connectable.getConnection());
		assertFalse(connectable.isConnected());
		assertEquals(IApaConnection.class, connectable.getConnectionType());
	}

	@Test
	public void coreLoadsExtensionThatReadsAndWritesTheSession() throws Exception {
		IConnectionExtension extension = CorePlugin.getDefault().connectionextension;
		assertTrue(extension instanceof ApaConnectionExtension);
		// Only the category interface key maps to the category; any other key gives "".
		assertEquals(ApaConnection.CATEGORY, extension.getConnectionPartKey("com.ibm.cics.core.comm.IConnectionCategory"));
		assertEquals("", extension.getConnectionPartKey("other"));
		assertEquals("hide", extension.showSystemActions());
		assertEquals(0, extension.checkServerExtension());

		ApaConnection connection = connectThroughConnectable();
		assertEquals(0, extension.zosWrite("LIST\n".getBytes(), new NullProgressMonitor()));
		// After a LIST write returns 0, zosRead returns the length of the answer "0 OBS1 OBS2",
		// which is 11.
		assertEquals("0 OBS1 OBS2".length(), extension.zosRead(new NullProgressMonitor()));
		extension.forceCancelZos();
		// After forceCancelZos, the same write returns 8 instead of 0.
		assertEquals(8, extension.zosWrite("LIST\n".getBytes(), new NullProgressMonitor()));
		connection.disconnect();
		waitFor("local", () -> "local".equals(core.getString("dataSource")));
	}

	@Test
	public void listenerRegisteredByExtensionGetsServiceEvents() throws Exception {
		// Reflection reads the service's private listener list to see that loading the extension
		// registered an ApaConnectionListener.
		Field listeners = ConnectionService.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		List<?> registered = (List<?>) listeners.get(ConnectionsPlugin.getDefault().getConnectionService());
		assertTrue(registered.stream().anyMatch(listener -> listener instanceof ApaConnectionListener));
		ConnectionsPlugin.getDefault().getConnectionService().disconnect(ApaConnection.CATEGORY);
	}

	@Test
	public void messagesFromPropertiesAndMissingKey() {
		assertEquals("Keystore", Messages.getString("ApaConnectionCustomizer.Label.SslKeystore"));
		// A missing key comes back wrapped in exclamation marks instead of throwing.
		assertEquals("!no.such.key!", Messages.getString("no.such.key"));
	}
}
