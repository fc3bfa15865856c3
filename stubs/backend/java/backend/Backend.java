// Stands in for the app's backend servers (the hosts in stubs/hosts) and its SMS gateway: one HTTPS
// server on 127.0.0.1:443 and a plain HTTP one for the SMS gateway, over data kept in memory.
package backend;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

	static final ObjectMapper JSON = new ObjectMapper().setNodeFactory(JsonNodeFactory.withExactBigDecimals(true))
			.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

	/** Billing answers unpaid (declined) until test code sets this. */
	public static volatile boolean paid;
	/** The time opening hours are read at; tests may fix it. */
	public static volatile Clock clock = Clock.systemUTC();
	/** E-mails the app asked the backend to send, and the SMS messages the gateway took. */
	public static final List<ObjectNode> emails = new CopyOnWriteArrayList<>();
	public static final List<ObjectNode> sms = new CopyOnWriteArrayList<>();
	/** What billing was asked to charge (Stripe charges, PayPal checkouts, Spreedly purchases), paid or not. */
	public static final List<JsonNode> charges = new CopyOnWriteArrayList<>();

	static Data data;
	private static HttpServer[] servers;
	private static final List<Route> routes = new ArrayList<>();

	private Backend() {
	}

	/**
	 * Starts the servers, once per class loader: a server that another class loader (another
	 * Robolectric sandbox) started is stopped first, and this loader's state serves again.
	 */
	public static synchronized void start() throws Exception {
		Object running = System.getProperties().get("backend.servers");
		if (servers != null && running == servers) {
			return;
		}
		if (running instanceof HttpServer[]) {
			for (HttpServer s : (HttpServer[]) running) {
				s.stop(0);
			}
		}
		if (data == null) {
			reset();
			Catalog.routes();
			Accounts.routes();
			Orders.routes();
			Billing.routes();
		}
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "stubspass").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(base() + "/stubs.p12")) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", Backend::handle);
		https.start();
		URI smsUrl = URI.create(System.getProperty("mobilink.url", "http://127.0.0.1:10009/"));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", smsUrl.getPort()), 0);
		http.createContext("/", Backend::sms);
		http.start();
		servers = new HttpServer[] {https, http};
		System.getProperties().put("backend.servers", servers);
	}

	/** Back to the seed: forgets what the app created, the e-mails and SMS kept, and pays no more. */
	public static synchronized void reset() throws Exception {
		data = new Data(JSON.readTree(new File(System.getProperty("backend.seed", base() + "/backend/seed.json"))));
		emails.clear();
		sms.clear();
		charges.clear();
		paid = false;
		clock = Clock.systemUTC();
	}

	private static String base() {
		return System.getProperty("backend.dir", "stubs");
	}

	interface Handler {
		Object handle(Req r, Matcher m) throws Exception;
	}

	private static final class Route {
		final String method;
		final Pattern path;
		final Handler handler;

		Route(String method, String path, Handler handler) {
			this.method = method;
			this.path = Pattern.compile(path);
			this.handler = handler;
		}
	}

	static void on(String method, String path, Handler handler) {
		routes.add(new Route(method, path, handler));
	}

	/** An answer with a status of its own; a body of null sends none. */
	static final class Res {
		final int status;
		final Object body;

		Res(int status, Object body) {
			this.status = status;
			this.body = body;
		}
	}

	static Res status(int status) {
		return new Res(status, null);
	}

	static final class Req {
		String method, path, body;
		Map<String, String> query = new HashMap<>();
		HttpExchange exchange;

		String q(String name) {
			return query.get(name);
		}

		Integer qInt(String name) {
			String v = query.get(name);
			return v == null || v.isEmpty() || v.equals("null") ? null : Integer.valueOf(v);
		}

		JsonNode json() throws Exception {
			return body.isEmpty() ? JSON.createObjectNode() : JSON.readTree(body);
		}
	}

	private static synchronized void handle(HttpExchange ex) {
		try {
			Req r = new Req();
			r.exchange = ex;
			r.method = ex.getRequestMethod();
			r.path = ex.getRequestURI().getRawPath();
			String rawQuery = ex.getRequestURI().getRawQuery();
			if (rawQuery != null) {
				for (String pair : rawQuery.split("&")) {
					int i = pair.indexOf('=');
					r.query.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
				}
			}
			try (InputStream in = ex.getRequestBody()) {
				r.body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			Object answer = status(404);
			for (Route route : routes) {
				Matcher m = route.path.matcher(r.path);
				if (route.method.equals(r.method) && m.matches()) {
					answer = route.handler.handle(r, m);
					break;
				}
			}
			send(ex, answer);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, new Res(500, e.toString()));
			} catch (Exception ignored) {
				ex.close();
			}
		}
	}

	/** Decodes %-escapes only: the app's query values may hold a plain '+'. */
	private static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, Object answer) throws Exception {
		int code = 200;
		if (answer instanceof Res) {
			code = ((Res) answer).status;
			answer = ((Res) answer).body;
		}
		byte[] bytes = new byte[0];
		if (answer instanceof JsonNode) {
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			bytes = JSON.writeValueAsBytes(answer);
		} else if (answer != null) {
			String text = answer.toString();
			ex.getResponseHeaders().set("Content-Type", text.startsWith("<") ? "text/html;charset=UTF-8" : "text/plain;charset=UTF-8");
			bytes = text.getBytes(StandardCharsets.UTF_8);
		}
		if (code == 204 || bytes.length == 0) {
			ex.sendResponseHeaders(code, -1);
		} else {
			ex.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
		ex.close();
	}

	/** The SMS gateway: takes a form-encoded msisdn, text and mask, keeps the message and answers 200. */
	private static void sms(HttpExchange ex) {
		try (InputStream in = ex.getRequestBody()) {
			ObjectNode message = JSON.createObjectNode();
			for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					message.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
			boolean ok = message.hasNonNull("msisdn") && message.hasNonNull("text");
			if (ok) {
				sms.add(message);
			}
			ex.sendResponseHeaders(ok ? 200 : 400, -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ex.close();
	}

	/** Orders the app has placed, for tests to read. */
	public static synchronized List<ObjectNode> orders() {
		List<ObjectNode> list = new ArrayList<>();
		for (JsonNode order : data.orders) {
			list.add((ObjectNode) order);
		}
		return list;
	}

	static ArrayNode array() {
		return JSON.createArrayNode();
	}
}
