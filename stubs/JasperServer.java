// A stand-in for the JasperReports Server's REST v2 reports service, not the real server: it renders no
// report. It answers GET /jasperserver/rest_v2/reports/<identifier>.<type>?<query> with a plain-text body
// computed from the request (identifier, format, decoded parameters), 401 without the Basic credentials it
// was started with, 404 on any other path.
// Run: java stubs/JasperServer.java <port> <user> <pass>

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class JasperServer {

	static final String PATH = "/jasperserver/rest_v2/reports/";

	public static void main(String[] arguments) throws Exception {
		String authorization = "Basic " + Base64.getEncoder()
				.encodeToString((arguments[1] + ":" + arguments[2]).getBytes(StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(arguments[0])), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			int dot = path.lastIndexOf('.');
			StringBuilder body = new StringBuilder();
			int status = 200;
			if (!path.startsWith(PATH) || dot < PATH.length())
				status = 404;
			else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization")))
				status = 401;
			else {
				body.append("report: /").append(path, PATH.length(), dot).append('\n');
				body.append("format: ").append(path.substring(dot + 1)).append('\n');
				String query = exchange.getRequestURI().getRawQuery();
				if (query != null)
					for (String pair : query.split("&"))
						body.append(URLDecoder.decode(pair, StandardCharsets.UTF_8)).append('\n');
			}
			byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
		});
		server.start();
		System.out.println("Stand-in report server on http://localhost:" + arguments[0] + PATH);
	}
}
