package lnw;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Test support: the stand-in for the shop's servers (stubs/server/shop_server.py) in its own process.
 * ensureRunning starts it when nothing accepts on 127.0.0.1:443 and stops what it started when the JVM
 * exits; a server that was already running is left alone.
 */
public final class StandInServer {

	private static Process started;

	private StandInServer() {}

	public static synchronized void ensureRunning() {
		if (accepts()) return;
		File root = new File(System.getProperty("user.dir"));
		File log = new File(root, "target/stand-in.log");
		log.getParentFile().mkdirs();
		try {
			started = new ProcessBuilder("python3", "stubs/server/shop_server.py").directory(root)
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
		} catch (IOException e) {
			throw new IllegalStateException("cannot start the stand-in server", e);
		}
		final Process p = started;
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		long end = System.currentTimeMillis() + 10000;
		while (!accepts() && p.isAlive() && System.currentTimeMillis() < end) {
			try { Thread.sleep(100); } catch (InterruptedException e) { break; }
		}
		if (!accepts()) throw new IllegalStateException("stand-in server did not start, see " + log);
	}

	/** Drops the server's in-memory state (carts, orders, payments, posts, sessions) and reloads its data file. */
	public static void reset() {
		ensureRunning();
		try (Socket s = new Socket("127.0.0.1", 80)) {
			OutputStream out = s.getOutputStream();
			out.write("GET /__reset HTTP/1.0\r\nHost: api.lnwshop.com\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			InputStream in = s.getInputStream();
			while (in.read() != -1) { /* read the answer so the reset has happened on return */ }
		} catch (IOException e) {
			throw new IllegalStateException("cannot reset the stand-in server", e);
		}
	}

	private static boolean accepts() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
