/*
 * Stand-in servers for tests and the start command: one small HTTP (port 80) and HTTPS (port 443)
 * server on 127.0.0.1 that answers for the outside hosts the code names. The names reach this
 * machine through stubs/hosts (-Djdk.net.hosts.file; -Dstandin.hosts=FILE gives another one, so two
 * runs on 127.0.0.1 and 127.0.0.2 can live side by side); HTTPS uses the self-signed certificate that
 * the build makes (target/stand-in.p12), trusted through javax.net.ssl.trustStore.
 * Each stand-in is a handler routed by host name and path prefix.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

	private static final List<Object[]> routes = new ArrayList<>();
	private static boolean started;

	private StandInServer() {
	}

	/** Starts both servers once per JVM and registers every stand-in. */
	public static synchronized void start() {
		if (started) {
			return;
		}
		route("play.google.com", "/store/apps/details", new StorePage());
		route("cmd.service.example", "/", new CommandServer());
		route("pms.service.example", "/msg-api/", new PmsApi());
		route("pms.service.example", "/push-img/", new PushImage());
		route("m.service.example", "/", new NrcSite("NRC", "NRC 이용권", 10000));
		route("r.service.example", "/", new NrcSite("NRC 충전", "충전 20000원", 20000));
		route("s.service.example", "/", new NrcSite("NRC 쇼핑", "NRC 머그컵", 9000));
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(address(), 80), 50);
			http.createContext("/", StandInServer::dispatch);
			http.start();
			char[] pass = "changeit".toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
				keys.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, pass);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(address(), 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			https.createContext("/", StandInServer::dispatch);
			https.start();
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server could not start", e);
		}
		started = true;
	}

	/** The loopback address the hosts file gives the stand-in names (127.0.0.1 in stubs/hosts). */
	public static InetAddress address() throws IOException {
		return InetAddress.getByName("play.google.com");
	}

	/** Routes requests for host whose path starts with pathPrefix to handler. */
	public static synchronized void route(String host, String pathPrefix, HttpHandler handler) {
		routes.add(new Object[] { host, pathPrefix, handler });
	}

	private static void dispatch(HttpExchange ex) throws IOException {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		HttpHandler found = null;
		int foundLength = -1; // the longest matching prefix wins
		synchronized (StandInServer.class) {
			for (Object[] r : routes) {
				if (r[0].equals(host) && path.startsWith((String) r[1]) && ((String) r[1]).length() >= foundLength) {
					found = (HttpHandler) r[2];
					foundLength = ((String) r[1]).length();
				}
			}
		}
		try {
			if (found == null) {
				reply(ex, 404, "text/plain", "no stand-in for " + host + path);
			} else {
				found.handle(ex);
			}
		} catch (RuntimeException e) {
			reply(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	/** The query and urlencoded form parameters of a request. */
	public static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> out = new LinkedHashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			if (part.isEmpty()) {
				continue;
			}
			int eq = part.indexOf('=');
			String k = eq < 0 ? part : part.substring(0, eq);
			String v = eq < 0 ? "" : part.substring(eq + 1);
			out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return out;
	}

	public static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
