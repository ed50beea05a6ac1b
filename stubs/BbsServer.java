/*
 * Stand-in for the BBS servers (2ch, JBBS, machi), which can't be reached here:
 * a small HTTP server on 127.0.0.1 that serves the files under a folder by their path
 * (/news/subject.txt is DIR/news/subject.txt), gzipped when the request accepts gzip,
 * and 404 for a missing file.
 * Run: java stubs/BbsServer.java PORT DIR
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpServer;

public class BbsServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
	}

	public static HttpServer start(int port, String dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			File f = new File(dir, ex.getRequestURI().getPath());
			if (!f.isFile()) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			byte[] body = Files.readAllBytes(f.toPath());
			String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
			if (accept != null && accept.contains("gzip")) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try (GZIPOutputStream gz = new GZIPOutputStream(baos)) {
					gz.write(body);
				}
				body = baos.toByteArray();
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}
}
