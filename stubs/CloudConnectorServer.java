/*
 * Stand-in for the Cloud Connector server, which can't be had: it answers the watchdog call on
 * localhost, to Basic credentials. Start: java stubs/CloudConnectorServer.java PORT USER PASSWORD
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class CloudConnectorServer {
	public static void main(String[] args) throws IOException {
		String expected = "Basic " + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			int status = 404;
			if ("GET".equals(exchange.getRequestMethod()) && "/ccdelegate/1.0/jaxrs/watchdog".equals(exchange.getRequestURI().getPath())) {
				status = expected.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 200 : 401;
			}
			if (status == 401) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Cloud Connector\"");
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
	}
}
