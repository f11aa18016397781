// Stand-in for the publisher's marketing server: a plain HTTP server on 127.0.0.1 that serves one
// file, the marketing XML kept in stubs/marketing/, at the address the MarketingXmlUrl setting names.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class MarketingStandInServer {
	private static HttpServer s_server;

	/** Starts the server for the url once per process; it answers with the file's bytes as they are. */
	public static synchronized void start(String url, File file) {
		if (s_server != null) {
			return;
		}
		URI l_uri = URI.create(url);
		try {
			s_server = HttpServer.create(new InetSocketAddress("127.0.0.1", l_uri.getPort()), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s_server.createContext(l_uri.getPath(), exchange -> {
			byte[] l_body = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, l_body.length);
			exchange.getResponseBody().write(l_body);
			exchange.close();
		});
		s_server.start();
	}
}
