package com.evnovio.fdoctor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement for the app's backend, which can't be had: an HTTP server answering the methods the
 * app calls through HttpManager (GET /api?method=..&params=<json>, POST bodies as sent), with its
 * state kept in memory by {@link Store}, and the chat socket SocketClient speaks to. Data that only
 * other clients create comes from a JSON seed file given at start. Tests and the start command run
 * it in-process on loopback.
 */
public class ReplacementServer {
	public static final int HTTP_PORT = 8080;
	public static final int CHAT_PORT = 20013;
	/** The loopback address both listen on: the host the app is pointed at (README). */
	static final String HOST = System.getProperty("fdoctor.server", "127.0.0.1");

	private static ReplacementServer running;

	public final Store store;
	public final ChatSocketServer chat;
	private final HttpServer http;
	/** Methods whose next call fails, as the backend's may when it is down: answered with HTTP 500. */
	public final Set<String> failNext = ConcurrentHashMap.newKeySet();
	/** Methods whose next call the backend turns down: answered with state 0 and its msg. */
	public final Set<String> refuseNext = ConcurrentHashMap.newKeySet();

	private ReplacementServer(JsonObject seed) throws IOException {
		store = new Store(seed);
		chat = new ChatSocketServer(store, CHAT_PORT);
		http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
		http.createContext("/api", this::handle);
		http.createContext("/files/", this::serveFile);
		http.start();
	}

	/**
	 * Starts the server once per process, seeded from the given file (or empty when null), and
	 * returns it; later calls return the running one.
	 */
	public static synchronized ReplacementServer start(Path seedFile) throws IOException {
		if (running == null) {
			JsonObject seed = seedFile == null ? new JsonObject()
					: JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
			running = new ReplacementServer(seed);
		}
		return running;
	}

	private void handle(HttpExchange ex) throws IOException {
		String method = null;
		String params = "null";
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			if (key.equals("method")) {
				method = value;
			} else if (key.equals("params")) {
				params = value;
			}
		}
		byte[] body = readAll(ex.getRequestBody());
		if (failNext.remove(String.valueOf(method))) {
			ex.sendResponseHeaders(500, -1);
			ex.close();
			return;
		}
		String reply;
		try {
			JsonObject p = JsonParser.parseString(params).isJsonObject()
					? JsonParser.parseString(params).getAsJsonObject() : new JsonObject();
			reply = envelope(true, refuseNext.remove(String.valueOf(method)) ? Store.refuse("服务器繁忙")
					: store.call(method, p, body), "");
		} catch (Store.Refusal r) {
			reply = envelope(false, new JsonArray(), r.getMessage());
		} catch (RuntimeException e) {
			reply = envelope(false, new JsonArray(), String.valueOf(e));
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** An uploaded file, by the name in its URL; 404 when the server holds none. */
	private void serveFile(HttpExchange ex) throws IOException {
		byte[] out = store.file(ex.getRequestURI().getPath().substring("/files/".length()));
		ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			if (out != null) {
				os.write(out);
			}
		}
	}

	/** The reply envelope Resp reads, with error written last as SocketClient needs. */
	static String envelope(boolean verification, JsonArray data, String error) {
		JsonObject o = new JsonObject();
		o.addProperty("verification", verification);
		o.addProperty("total", data.size());
		o.add("data", data);
		o.addProperty("error", error);
		return o.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		in.transferTo(bos);
		return bos.toByteArray();
	}
}
