/*
 * Tests ReportProvider, Server and ReportDescriptor against a local HTTP server that echoes each
 * request's path and query as the body. The server stores the last request's headers in a static
 * field, and tests read that field after a fetch. Configuration comes from system properties,
 * which are cleared after each test.
 */
package ci.gouv.dgbf.extension.report.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import ci.gouv.dgbf.extension.core.ConfigurationHelper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import jakarta.enterprise.inject.se.SeContainer;
import jakarta.enterprise.inject.se.SeContainerInitializer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.eclipse.microprofile.config.ConfigProvider;
import org.eclipse.microprofile.config.spi.ConfigProviderResolver;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportProviderTest {

	static final String PATH = "jasperserver/rest_v2/reports";
	// Basic credentials of u:p
	static final String AUTHORIZATION = "Basic dTpw";

	static HttpServer httpServer;
	static Headers headers;

	@BeforeAll
	static void startServer() throws IOException {
		// Port 0 picks a free loopback port, and tests read the real port from getAddress.
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		httpServer.createContext("/", exchange -> {
			headers = exchange.getRequestHeaders();
			String authorization = headers.getFirst("Authorization");
			byte[] body = exchange.getRequestURI().toString().getBytes(StandardCharsets.UTF_8);
			// A missing header is accepted, so a server without a user still gets 200; a wrong
			// header gets 401.
			exchange.sendResponseHeaders(authorization == null || authorization.equals(AUTHORIZATION) ? 200 : 401,
					body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		httpServer.start();
	}

	@AfterAll
	static void stopServer() {
		httpServer.stop(0);
	}

	@AfterEach
	void releaseConfiguration() {
		// Releasing the cached Config, together with dropping the dgbf.* properties, makes the
		// next getConfig see fresh values.
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("dgbf."));
		ConfigProviderResolver.instance().releaseConfig(ConfigProvider.getConfig());
	}

	static ReportDescriptor descriptor(String parametersAsJson) {
		return ReportDescriptor.newBuilder().identifier("/reports/budget/etat").fileType("pdf")
				.parametersAsJson(parametersAsJson).build();
	}

	static String fetch(ReportProvider provider) {
		// These parameters give the query annee=2025 that the fetch tests expect.
		byte[] bytes = provider.getBytes(descriptor("{\"annee\":[\"2025\"]}"));
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	static Server localServer(int port) {
		return new Server().scheme("http").host("localhost").port(port).path(PATH);
	}

	@Test
	void describe() {
		ReportDescriptor descriptor = descriptor("{\"annee\":[\"2025\",\"2026\"]}");
		assertEquals(Map.of("annee", List.of("2025", "2026")), descriptor.parameters);
		assertEquals("/reports/budget/etat | {annee=[2025, 2026]} | etat.pdf", descriptor.toString());
		// A blank JSON string yields null parameters.
		assertNull(descriptor(" ").parameters);
	}

	@Test
	void resolveServerOfEnvironmentWithOverride() {
		System.setProperty("dgbf.environment", "prod");
		System.setProperty("dgbf.report.provider.port", "9090");
		System.setProperty("dgbf.report.provider.user.name", "lecteur");
		// The port and user name properties override the prod server's values, and toString masks
		// the password.
		assertEquals("http://10.3.4.24:9090/" + PATH + " - lecteur:****",
				Server.get(new ConfigurationHelper()).toString());
	}

	@Test
	void resolveLocalServerWithoutEnvironment() {
		Server server = Server.get(new ConfigurationHelper());
		// With no environment set, the local defaults apply.
		assertEquals("http://localhost:8080/" + PATH + " - jasperadmin:****", server.toString());
		assertEquals(Server.User.PASS, server.user.pass);
	}

	@Test
	void buildURI() {
		// The expected query shows form encoding: é as UTF-8 percent escapes, the space as '+' and
		// '&' as %26.
		assertEquals("http://localhost:1/" + PATH + "/reports/budget/etat.pdf?libell%C3%A9=a+b%26c",
				localServer(1).buildURI(descriptor("{\"libellé\":[\"a b&c\"]}")).toString());
		assertEquals("http://localhost:1/" + PATH + "/reports/budget/etat.pdf",
				localServer(1).buildURI(descriptor(null)).toString());
	}

	@Test
	void fetchInContainer() {
		// The container-made provider takes its port and credentials from these properties.
		System.setProperty("dgbf.report.provider.port", String.valueOf(httpServer.getAddress().getPort()));
		System.setProperty("dgbf.report.provider.user.name", "u");
		System.setProperty("dgbf.report.provider.user.pass", "p");
		try (SeContainer container = SeContainerInitializer.newInstance().initialize()) {
			assertEquals("/" + PATH + "/reports/budget/etat.pdf?annee=2025",
					fetch(container.select(ReportProvider.class).get()));
		}
		// Still readable after the container closes, because the server kept the last request's
		// headers.
		assertEquals("application/octet-stream", headers.getFirst("Accept"));
		assertEquals(AUTHORIZATION, headers.getFirst("Authorization"));
	}

	@Test
	void fetchWithoutContainer() throws IOException {
		int port = httpServer.getAddress().getPort();
		assertEquals("/" + PATH + "/reports/budget/etat.pdf?annee=2025",
				fetch(new ReportProvider().server(localServer(port))));
		assertFalse(headers.containsKey("Authorization"));
		// The wrong password gets 401, which the provider reports as null.
		assertNull(fetch(new ReportProvider().server(localServer(port).user(new Server.User().name("u").pass("x")))));
		int closedPort;
		// Closing the socket leaves its port with nothing listening, so the connection fails and
		// fetch returns null.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertNull(fetch(new ReportProvider().server(localServer(closedPort))));
	}
}
