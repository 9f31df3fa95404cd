/*
 * STAND-IN for a SHOUTcast-style internet radio station server, which can't be had here. It
 * serves a folder's audio files, an M3U list of them and of its live stream, the endless live
 * stream itself and the SHOUTcast status page /7.html, on 127.0.0.1 only.
 *
 * Run: java -cp target/classes station.StationServer <port> <folder>
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StationServer {
	static final String NAME = "Local Station";
	/** What the live stream plays; the comma is as a real song title may hold one. */
	static final String SONG = "Test tone, 440 Hz";
	static final int MAX_LISTENERS = 32;
	/** The live stream is 8 kHz, 8-bit mono PCM: 8000 bytes a second, 64 kbps. */
	static final int RATE = 8000;

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File folder;
	/** The address of each open /stream connection. */
	private final List<String> listeners = new ArrayList<>();
	private int peak;

	private StationServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
	}

	/**
	 * Starts a station on 127.0.0.1; port 0 picks a free port.
	 */
	public static StationServer start(int port, File folder) throws IOException {
		StationServer station = new StationServer(port, folder);
		station.server.start();
		return station;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		StationServer station = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println(NAME + ": http://localhost:" + station.getPort() + "/station.m3u");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if ("/station.m3u".equals(path)) {
				send(exchange, "audio/x-mpegurl", playlist().getBytes(StandardCharsets.UTF_8));
			} else if ("/7.html".equals(path)) {
				send(exchange, "text/html", status().getBytes(StandardCharsets.UTF_8));
			} else if ("/stream".equals(path)) {
				stream(exchange);
			} else {
				String name = path.substring(1);
				File file = new File(folder, name);
				if (name.contains("/") || (contentType(name) == null) || !file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					send(exchange, contentType(name), Files.readAllBytes(file.toPath()));
				}
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	private static String contentType(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".wav")) {
			return "audio/wav";
		} else if (lower.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (lower.endsWith(".ogg")) {
			return "audio/ogg";
		} else if (lower.endsWith(".m4a")) {
			return "audio/mp4";
		} else if (lower.endsWith(".flac")) {
			return "audio/flac";
		}
		return null;
	}

	private String playlist() throws IOException {
		StringBuilder m3u = new StringBuilder("#EXTM3U\n");
		String base = "http://localhost:" + getPort() + "/";
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				String name = file.getName();
				if (file.isFile() && (contentType(name) != null)) {
					String title = name.substring(0, name.lastIndexOf('.'));
					m3u.append("#EXTINF:").append(seconds(file)).append(',').append(title).append('\n');
					m3u.append(base).append(name.replace(" ", "%20")).append('\n');
				}
			}
		}
		m3u.append("#EXTINF:-1,").append(NAME).append('\n').append(base).append("stream\n");
		return m3u.toString();
	}

	/**
	 * A WAV file's length from its header's byte rate; 0 (unknown) for other files.
	 */
	private static long seconds(File file) throws IOException {
		if (!"audio/wav".equals(contentType(file.getName())) || (file.length() < 44)) {
			return 0;
		}
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(28);
			long byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
			return (byteRate > 0) ? Math.round((file.length() - 44) / (double) byteRate) : 0;
		}
	}

	/**
	 * current listeners, status, peak, max, unique listeners, bitrate, song title.
	 */
	private synchronized String status() {
		String song = SONG.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<html><body>" + listeners.size() + ",1," + peak + "," + MAX_LISTENERS + ","
				+ new HashSet<>(listeners).size() + "," + (RATE * 8 / 1000) + "," + song + "</body></html>";
	}

	/**
	 * Sends a WAV header and then a 440 Hz square tone at its real pace until the listener
	 * leaves or the station stops. The listener counts while connected.
	 */
	private void stream(HttpExchange exchange) throws IOException {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this) {
			if (listeners.size() >= MAX_LISTENERS) {
				exchange.sendResponseHeaders(503, -1);
				return;
			}
			listeners.add(address);
			peak = Math.max(peak, listeners.size());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.getResponseHeaders().set("icy-name", NAME);
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(wavHeader());
			byte[] tone = new byte[RATE / 10];
			for (int i = 0; i < tone.length; i++) {
				tone[i] = (byte) (((i * 440 * 2 / RATE) % 2 == 0) ? 0xa0 : 0x60);
			}
			while (!Thread.currentThread().isInterrupted()) {
				out.write(tone);
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException ex) {
			// The listener left or the station stopped.
		} finally {
			synchronized (this) {
				listeners.remove(address);
			}
		}
	}

	/**
	 * A header for 8 kHz 8-bit mono PCM whose sizes say "as long as it goes".
	 */
	private static byte[] wavHeader() {
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		header.putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8);
		header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
		return header.array();
	}
}
