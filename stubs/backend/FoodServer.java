// FoodServer: a stand-in replacement for the app's backend, which can't be had. It serves every
// endpoint the app calls (POST, JSON or multipart bodies, always HTTP 200 with a JSON answer) and
// the pictures under the paths the app builds, on 127.0.0.1 and a free port. Tests start it in
// process with start(); main runs it alone.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FoodServer {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static HttpServer server;
	private static ExecutorService executor;
	private static String baseUrl;

	/** Starts the server once per class loader and returns its base URL, ending in "/". */
	public static synchronized String start() {
		return start(0, true);
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
			baseUrl = null;
		}
	}

	/** Runs the server alone; an optional argument gives the port (default: a free one). */
	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		System.out.println(start(port, false));
	}

	private static synchronized String start(int port, boolean daemon) {
		if (server != null) {
			return baseUrl;
		}
		System.setProperty("java.awt.headless", "true");
		final Store store = new Store(loadSeed());
		try {
			final HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "food-server");
					t.setDaemon(true);
					return t;
				}
			});
			s.setExecutor(executor);
			s.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws IOException {
					serve(store, exchange);
				}
			});
			if (daemon) {
				// The dispatcher thread takes the daemon state of the thread that starts it, so an
				// in-process server never keeps a test JVM alive.
				Thread starter = new Thread(new Runnable() {
					public void run() {
						s.start();
					}
				});
				starter.setDaemon(true);
				starter.start();
				starter.join();
			} else {
				s.start();
			}
			server = s;
			baseUrl = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
			return baseUrl;
		} catch (IOException e) {
			throw new IllegalStateException("The food server could not start", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("The food server could not start", e);
		}
	}

	private static JsonObject loadSeed() {
		try {
			InputStream in = FoodServer.class.getResourceAsStream("seed.json");
			if (in == null) {
				in = new FileInputStream(new File("stubs/backend/seed.json"));
			}
			try {
				return JsonParser.parseString(new String(readAll(in), UTF8)).getAsJsonObject();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("seed.json not found", e);
		}
	}

	private static void serve(Store store, HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			while (path.startsWith("/")) {
				path = path.substring(1);
			}
			String method = exchange.getRequestMethod();
			if (method.equals("GET") || method.equals("HEAD")) {
				byte[] picture = store.picture(path);
				if (picture == null) {
					send(exchange, 404, "text/plain", "Not found".getBytes(UTF8));
				} else {
					send(exchange, 200, "image/jpeg", picture);
				}
				return;
			}
			byte[] body = readAll(exchange.getRequestBody());
			String host = exchange.getRequestHeaders().getFirst("Host");
			String root = host != null ? "http://" + host + "/" : baseUrl;
			JsonObject answer;
			try {
				JsonObject in = new JsonObject();
				Map<String, byte[]> files = new HashMap<String, byte[]>();
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
					Multipart parts = Multipart.parse(body, type);
					for (Map.Entry<String, String> field : parts.fields.entrySet()) {
						in.add(field.getKey(), new JsonPrimitive(field.getValue()));
					}
					files = parts.files;
				} else if (body.length > 0) {
					JsonElement parsed = JsonParser.parseString(new String(body, UTF8));
					if (!parsed.isJsonObject()) {
						throw Store.badInput("body");
					}
					in = parsed.getAsJsonObject();
				}
				answer = store.handle(path, in, files, root);
			} catch (Store.Fail f) {
				answer = f.toJson();
			} catch (JsonParseException e) {
				answer = Store.badInput("body").toJson();
			} catch (RuntimeException e) {
				e.printStackTrace();
				answer = new Store.Fail("S0001", "Something went wrong.", "發生錯誤。", "发生错误。", "오류가 발생했습니다.").toJson();
			}
			send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(UTF8));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
		if (!head) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
