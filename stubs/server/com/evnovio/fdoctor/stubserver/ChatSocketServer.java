package com.evnovio.fdoctor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat socket SocketClient connects to. The client writes SocketSignal objects back to back:
 * signal "1" asks for the messages waiting for the doctor logged in on that device, signal "0" is
 * the heartbeat, which is not answered. Each answer, and each push of a message as it arrives, is
 * the reply envelope with the messages as data.
 */
public class ChatSocketServer {
	private final Store store;
	private ServerSocket server;
	/** The open connections, which down() resets. */
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	/** Every signal received, in order, as {sn, signal}. */
	public final List<String[]> signals = new CopyOnWriteArrayList<>();
	/** The open connections by device (sn), for pushing a doctor's messages as they arrive. */
	private final Map<String, Writer> devices = new ConcurrentHashMap<>();

	ChatSocketServer(Store store, int port) throws IOException {
		this.store = store;
		store.pusher = this::push;
		server = new ServerSocket(port, 50, InetAddress.getByName(ReplacementServer.HOST));
		Thread t = new Thread(this::acceptLoop, "chat-accept");
		t.setDaemon(true);
		t.start();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "chat-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		open.add(s);
		try (Socket socket = s;
			 Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
			 Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
			try {
				read(in, out);
			} finally {
				devices.values().remove(out);
			}
		} catch (IOException | RuntimeException e) {
			// The client went away or wrote something unreadable: this connection ends.
		}
		open.remove(s);
	}

	private void read(Reader in, Writer out) throws IOException {
		StringBuilder object = new StringBuilder();
		int depth = 0;
		int c;
		while ((c = in.read()) != -1) {
			if (depth == 0 && c != '{') {
				continue;
			}
			object.append((char) c);
			depth += c == '{' ? 1 : c == '}' ? -1 : 0;
			if (depth == 0) {
				JsonObject signal = JsonParser.parseString(object.toString()).getAsJsonObject();
				object.setLength(0);
				String sn = signal.has("imei") && !signal.get("imei").isJsonNull()
						? signal.get("imei").getAsString() : "";
				String kind = signal.get("signal").getAsString();
				signals.add(new String[]{sn, kind});
				devices.put(sn, out);
				synchronized (out) {
					if (kind.equals("1")) {
						out.write(ReplacementServer.envelope(true, store.takeMessages(sn), ""));
						out.flush();
					}
				}
			}
		}
	}

	/** Writes the messages waiting for this user to the connection of the device it logged in on. */
	private void push(int userId) {
		for (Map.Entry<String, Writer> d : devices.entrySet()) {
			if (Integer.valueOf(userId).equals(store.devices.get(d.getKey()))) {
				Writer out = d.getValue();
				synchronized (out) {
					try {
						out.write(ReplacementServer.envelope(true, store.takeMessages(d.getKey()), ""));
						out.flush();
					} catch (IOException e) {
						devices.remove(d.getKey(), out);
					}
				}
			}
		}
	}

	/** Goes down as a failing server does: its connections are reset and new ones refused. */
	public void down() throws IOException {
		server.close();
		for (Socket s : open) {
			s.setSoLinger(true, 0);
			s.close();
		}
	}

	/** Comes back on the same port after down(). */
	public void up() throws IOException {
		server = new ServerSocket(server.getLocalPort(), 50, InetAddress.getByName(ReplacementServer.HOST));
		Thread t = new Thread(this::acceptLoop, "chat-accept");
		t.setDaemon(true);
		t.start();
	}
}
