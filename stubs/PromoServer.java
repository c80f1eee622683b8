/*
 * Stand-in for the promotion server behind Promotion's CAMPAIGN_LINK, which can't be had here.
 * Run: java stubs/PromoServer.java <port> <folder>
 * /crosspromo/interstitiel_android.php?app=<package> answers <folder>/campaigns/<package>.xml (404 where
 * there is none); any other path answers the file at that path in <folder> (images, video). Clients reach
 * it through Java's http.proxyHost/http.proxyPort, so a request line may carry the whole URL.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PromoServer {
	static final String CAMPAIGN_PATH = "/crosspromo/interstitiel_android.php";

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		final Path root = Paths.get(args[1]).toAbsolutePath().normalize();

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> answer(exchange, root));
		server.start();
		System.out.println("PromoServer on 127.0.0.1:" + port + " serving " + root);
	}

	static void answer(HttpExchange exchange, Path root) throws IOException {
		URI uri = exchange.getRequestURI();
		Path file = root.resolve(uri.getPath().substring(1)).normalize();
		if (uri.getPath().equals(CAMPAIGN_PATH)) {
			String app = "";
			for (String param : String.valueOf(uri.getQuery()).split("&")) {
				if (param.startsWith("app=")) {
					app = param.substring(4);
				}
			}
			file = root.resolve("campaigns").resolve(app + ".xml").normalize();
		}

		int status = file.startsWith(root) && Files.isRegularFile(file) ? 200 : 404;
		byte[] body = status == 200 ? Files.readAllBytes(file) : "Not found".getBytes("UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
		System.out.println(status + " " + uri);
	}
}
