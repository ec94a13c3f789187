/*
 * Fetches the binary of a rendered report over HTTP from a server whose settings are resolved
 * once, after injection. getBytes asks the server for the descriptor's URI and sends a GET through
 * getResponse, with basic authentication when a user name is set. It returns the body bytes, or
 * logs any failure and returns null rather than throwing. The HTTP client is created on the first
 * request and reused afterwards.
 */
package ci.gouv.dgbf.extension.report.provider;

import ci.gouv.dgbf.extension.core.ConfigurationHelper;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Logger;

@ApplicationScoped
public class ReportProvider implements Serializable {

	private static final Logger LOGGER = Logger.getLogger(ReportProvider.class.getName());

	@Inject
	ConfigurationHelper configurationHelper;

	HttpClient httpClient;
	Server server;

	@PostConstruct
	void listenPostConstruct() {
		// configurationHelper() creates a helper itself if the field is still null, so the server
		// can be resolved even without injection.
		server = Server.get(configurationHelper());
		LOGGER.config(String.format("Serveur d'état : %s", server));
	}

	public byte[] getBytes(ReportDescriptor descriptor) {
		URI uri = server.buildURI(descriptor);
		HttpResponse<byte[]> response;
		try {
			response = getResponse(uri);
			if (response == null) {
				LOGGER.severe(String.format("La réponse est nulle. %s", uri));
				return null;
			}
			// Any status of 300 or above, redirects included, counts as failure; a 404, for
			// instance, yields null.
			if (response.statusCode() >= 300) {
				LOGGER.severe(String.format("Le code de retour (%s) n'est pas un code de succès. %s",
						response.statusCode(), uri));
				return null;
			}
		} catch (Exception exception) {
			// Restores the interrupt flag so that code further up the call stack can still see
			// that the thread was interrupted.
			if (exception instanceof InterruptedException)
				Thread.currentThread().interrupt();
			LOGGER.severe(
					String.format("Une erreur est survenue lors de l'obtention du binaire de l'état à l'adresse %s. %s",
							uri, exception));
			return null;
		}

		byte[] bytes = response.body();
		if (bytes == null) {
			LOGGER.warning(String.format("Le résultat est nul : %s", descriptor));
			return null;
		}

		LOGGER.fine(String.format("Bytes obtenus : nombre = %s", bytes.length));
		return bytes;
	}

	HttpResponse<byte[]> getResponse(URI uri) throws IOException, InterruptedException {
		// Lazily created here, so a provider built without a client creates one on its first
		// request and keeps it for later calls.
		if (httpClient == null) {
			httpClient = HttpClient.newHttpClient();
			LOGGER.info("Client http créé.");
		}

		HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(uri).header("Accept", "application/octet-stream");
		String authorization = authorization();
		if (authorization != null)
			requestBuilder.header("Authorization", authorization);
		return httpClient.send(
				requestBuilder.GET()
						.build(),
				HttpResponse.BodyHandlers.ofByteArray());
	}

	private String authorization() {
		// No Authorization header is sent without a user name. A null password becomes empty, so
		// user u with no password is encoded as Base64 of "u:".
		if (server == null || server.user == null || server.user.name == null)
			return null;
		String credentials = server.user.name + ":" + (server.user.pass == null ? "" : server.user.pass);
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	ConfigurationHelper configurationHelper() {
		if (configurationHelper == null)
			configurationHelper = new ConfigurationHelper();
		return configurationHelper;
	}

	public ReportProvider server(Server server) {
		this.server = server;
		return this;
	}
}
