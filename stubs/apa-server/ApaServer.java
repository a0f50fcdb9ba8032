/*
 * Stand-in for the APA server on z/OS (not the real server): a plain line-command server on loopback.
 * Start: java ApaServer.java PORT USER PASSWORD CLIENT_LEVEL REPORTS [KEYSTORE PASSPHRASE]
 * PORT 0 takes a free port; REPORTS is a comma list of the observation reports each logon finds open;
 * with a keystore and its passphrase it serves TLS. Every answer is a return code, a blank and a text.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApaServer {
	public static void main(String[] args) throws Exception {
		String user = args[1], password = args[2], level = args[3];
		List<String> reports = Arrays.asList(args[4].split(","));
		ServerSocket server;
		if (args.length > 6) {
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(KeyStore.getInstance(new File(args[5]), args[6].toCharArray()), args[6].toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			server = context.getServerSocketFactory().createServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		} else {
			server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		}
		System.out.println("APA server stand-in listening on 127.0.0.1:" + server.getLocalPort() + (args.length > 6 ? " (TLS)" : ""));
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket, user, password, level, reports)).start();
		}
	}

	private static void serve(Socket socket, String user, String password, String level, List<String> reports) {
		List<String> open = new ArrayList<>();
		boolean loggedOn = false;
		try (socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
			for (String line; (line = in.readLine()) != null;) {
				String[] words = line.split(" ");
				System.out.println("command: " + (words[0].equals("LOGON") && words.length > 1 ? "LOGON " + words[1] : line));
				if (words[0].equals("LOGON")) {
					loggedOn = words.length == 3 && words[1].equals(user) && words[2].equals(password);
					open = new ArrayList<>(loggedOn ? reports : List.of());
					out.println(loggedOn ? "0 logged on" : "8 invalid user or password");
				} else if (!loggedOn) {
					out.println("8 not logged on");
				} else if (words[0].equals("LEVEL")) {
					out.println("0 " + level);
				} else if (words[0].equals("LIST")) {
					out.println("0 " + String.join(" ", open));
				} else if (words[0].equals("CLOSE") && words.length == 2) {
					out.println(open.remove(words[1]) ? "0 closed" : "4 not open");
				} else if (words[0].equals("LOGOFF")) {
					out.println("0 logged off");
					return;
				} else {
					out.println("12 unknown command");
				}
			}
		} catch (Exception e) {
			System.out.println("session ended: " + e);
		}
	}
}
