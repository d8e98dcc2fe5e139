// Stand-in for the vendor's web servers (provider list and icons, a provider's balances, SIP log upload, reports and the shop's purchase check), on this machine.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves providers.vendor.example, shop.vendor.example and www.vendor.example (which the hosts file
 * points at 127.0.0.1) over HTTPS on 443 and HTTP on 80, with the certificate of the keystore named
 * by the system property vendor.keystore (password changeit), which is also the trust store.
 * <ul>
 * <li>GET /api/accounts: the provider list, accounts.xml beside this class.</li>
 * <li>GET /icons/NAME: the providers' icons, icons/NAME beside this class.</li>
 * <li>GET /balance?user=NAME: the provider's balance of that user, from balances.properties beside this class; none for an unknown user.</li>
 * <li>GET /check: the shop's purchase check; nothing is ever bought, so the list of bought products is empty.</li>
 * <li>POST to any path (the SIP log upload, the whitelabel reports): the body is kept, see {@link #received}.</li>
 * </ul>
 */
public class VendorServer {
	/**
	 * The received bodies by path. Kept in the system properties, as the flag that the servers run:
	 * each Robolectric sandbox loads this class anew, but the ports and what reached them are the
	 * JVM's.
	 */
	private static final String RECEIVED = "stubs.server.VendorServer.received";

	/** Starts both servers, once per JVM; later calls do nothing. */
	public static void start() throws Exception {
		Properties properties = System.getProperties();
		synchronized (properties) {
			if (properties.get(RECEIVED) != null)
				return;
			KeyStore keyStore = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(System.getProperty("vendor.keystore"))) {
				keyStore.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);

			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			final Map<String, List<String>> received = Collections.synchronizedMap(new HashMap<String, List<String>>());
			final HttpServer[] servers = {https, http};
			// Started from a daemon thread, whose dispatcher threads are daemons too: the servers
			// don't keep the JVM alive when the tests or the start are done.
			Thread starter = new Thread() {
				@Override
				public void run() {
					for (HttpServer server : servers) {
						server.createContext("/", new Handler(received));
						server.start();
					}
				}
			};
			starter.setDaemon(true);
			starter.start();
			starter.join();
			properties.put(RECEIVED, received);
		}
	}

	/** The bodies POSTed to this path (without the query), oldest first; empty if none. */
	@SuppressWarnings("unchecked")
	public static List<String> received(String path) {
		Map<String, List<String>> received = (Map<String, List<String>>) System.getProperties().get(RECEIVED);
		if (received == null)
			return new ArrayList<String>();
		synchronized (received) {
			List<String> bodies = received.get(path);
			return bodies == null ? new ArrayList<String>() : new ArrayList<String>(bodies);
		}
	}

	private static class Handler implements HttpHandler {
		private final Map<String, List<String>> mReceived;

		Handler(Map<String, List<String>> received) {
			mReceived = received;
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			String path = exchange.getRequestURI().getPath();
			byte[] body = null;
			if ("POST".equals(exchange.getRequestMethod())) {
				String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				synchronized (mReceived) {
					mReceived.computeIfAbsent(path, k -> new ArrayList<String>()).add(text);
				}
				body = "OK".getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/api/accounts")) {
				body = resource("accounts.xml");
			} else if (path.startsWith("/icons/")) {
				body = resource(path.substring(1));
			} else if (path.equals("/balance")) {
				Properties balances = new Properties();
				try (InputStream in = VendorServer.class.getResourceAsStream("balances.properties")) {
					balances.load(in);
				}
				String query = exchange.getRequestURI().getQuery();
				body = balances.getProperty(query != null && query.startsWith("user=") ? query.substring(5) : "", "").getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/check")) {
				body = new byte[0];
			}
			exchange.getRequestBody().close();
			if (body == null) {
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
			} else {
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length == 0 ? -1 : body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		}

		private static byte[] resource(String name) throws IOException {
			try (InputStream in = VendorServer.class.getResourceAsStream(name)) {
				return in == null ? null : in.readAllBytes();
			}
		}
	}
}
