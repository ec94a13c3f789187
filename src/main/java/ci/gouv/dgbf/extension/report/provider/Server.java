/*
 * Holds the address and credentials of the report server and turns a report descriptor into a
 * request URI. get builds a server from configuration properties named under dgbf.report.provider.
 * Each property falls back to the matching field of the current environment's entry in a fixed
 * table, or to the class constants when there is no such entry.
 * getDefaultConfigurationPropertyValue maps each property name to its table field. The public
 * setters return the same instance, so a server can be built in one chain.
 */
package ci.gouv.dgbf.extension.report.provider;

import ci.gouv.dgbf.extension.core.ConfigurationHelper;
import ci.gouv.dgbf.extension.core.UriBuilder;
import ci.gouv.dgbf.extension.environment.Environment;

import java.io.Serializable;
import java.net.URI;
import java.util.Map;

public class Server implements Serializable {

	/**
	 * Map.of gives an immutable map. An environment missing from it makes get return null, and the
	 * class constants are then used instead.
	 */
	static final Map<Environment, Server> MAP =
			Map.of(
					Environment.DEV,
					new Server()
							.scheme("http")
							.host("10.3.94.11")
							.port(8001)
							.path("jasperserver/rest_v2/reports")
							.user(new User().name("jasperadmin").pass("REPLACE_WITH_PASSWORD")),
					Environment.PREPROD,
					new Server()
							.scheme("http")
							.host("10.3.94.11")
							.port(8002)
							.path("jasperserver/rest_v2/reports")
							.user(new User().name("jasperadmin").pass("REPLACE_WITH_PASSWORD")),
					Environment.PROD,
					new Server()
							.scheme("http")
							.host("10.3.4.24")
							.port(8080)
							.path("jasperserver/rest_v2/reports")
							.user(new User().name("jasperadmin").pass("REPLACE_WITH_PASSWORD")));

	String scheme;
	String host;
	String path;
	Integer port;
	/**
	 * Created up front so that get can set the name and password without a null check. user(...)
	 * may replace it.
	 */
	User user = new User();

	URI buildURI(ReportDescriptor descriptor) {
		UriBuilder uriBuilder = new UriBuilder().scheme(scheme).host(host).port(port);
		// Two path segments are added: the configured base path, then identifier.fileType, for
		// example R1.pdf.
		uriBuilder.pathBuilder().list().add(path, descriptor.identifier + "." + descriptor.fileType);
		// The descriptor's parameters become the query. They are null when the descriptor was
		// built without JSON.
		uriBuilder.queryBuilder().map().add(descriptor.parameters);
		return uriBuilder.build();
	}

	@Override
	public String toString() {
		// User's own toString masks the password, so this text is what the provider logs at
		// startup.
		return String.format("%s://%s:%s/%s - %s", scheme, host, port, path, user);
	}

	static Server get(ConfigurationHelper configurationHelper) {
		Environment environment = Environment.getCurrent();
		// A null environment and an environment without a table entry both leave defaultServer
		// null, which makes every fallback the class constant.
		Server defaultServer = environment == null ? null : MAP.get(environment);
		Server server = new Server();
		// Each field follows the same pattern: the full property name, a fallback from the table
		// or the constant, and the configuration value for that name.
		server.scheme(configurationHelper.getValue(String.class, buildConfigurationPropertyName(
				CONFIGURATION_PROPERTY_NAME_SCHEME), (String) getDefaultConfigurationPropertyValue(
						CONFIGURATION_PROPERTY_NAME_SCHEME, defaultServer, SCHEME)));

		server.host(configurationHelper.getValue(String.class, buildConfigurationPropertyName(
				CONFIGURATION_PROPERTY_NAME_HOST), (String) getDefaultConfigurationPropertyValue(
						CONFIGURATION_PROPERTY_NAME_HOST, defaultServer, HOST)));

		// Read as Integer, matching the cast of its fallback. The table entries and the PORT
		// constant are Integers as well.
		server.port(configurationHelper.getValue(Integer.class, buildConfigurationPropertyName(
				CONFIGURATION_PROPERTY_NAME_PORT), (Integer) getDefaultConfigurationPropertyValue(
						CONFIGURATION_PROPERTY_NAME_PORT, defaultServer, PORT)));

		server.path(configurationHelper.getValue(String.class, buildConfigurationPropertyName(
				CONFIGURATION_PROPERTY_NAME_PATH), (String) getDefaultConfigurationPropertyValue(
						CONFIGURATION_PROPERTY_NAME_PATH, defaultServer, PATH)));

		// The name and password are written into the User created at field initialization, so the
		// server always ends up with its own User.
		server.user.name(configurationHelper.getValue(String.class,
				buildConfigurationPropertyName(User.CONFIGURATION_PROPERTY_NAME_NAME),
				(String) getDefaultConfigurationPropertyValue(User.CONFIGURATION_PROPERTY_NAME_NAME,
						defaultServer, User.NAME)));

		server.user.pass(configurationHelper.getValue(String.class,
				buildConfigurationPropertyName(User.CONFIGURATION_PROPERTY_NAME_PASS),
				(String) getDefaultConfigurationPropertyValue(User.CONFIGURATION_PROPERTY_NAME_PASS,
						defaultServer, User.PASS)));

		return server;
	}

	static String buildConfigurationPropertyName(String value) {
		// For example, host becomes dgbf.report.provider.host, and user.name becomes
		// dgbf.report.provider.user.name.
		return String.format("%s.%s", "dgbf.report.provider", value);
	}

	static Object getDefaultConfigurationPropertyValue(String name, Server defaultServer,
			Object defaultValue) {
		if (defaultServer == null)
			return defaultValue;

		// The case labels are the same constants that get passes in, so each name returns the
		// field that get is filling.
		switch (name) {
			case CONFIGURATION_PROPERTY_NAME_SCHEME:
				return defaultServer.scheme;
			case CONFIGURATION_PROPERTY_NAME_HOST:
				return defaultServer.host;
			case CONFIGURATION_PROPERTY_NAME_PORT:
				return defaultServer.port;
			case CONFIGURATION_PROPERTY_NAME_PATH:
				return defaultServer.path;
			case User.CONFIGURATION_PROPERTY_NAME_NAME:
				return defaultServer.user.name;
			case User.CONFIGURATION_PROPERTY_NAME_PASS:
				return defaultServer.user.pass;
			// Names without a case, such as the plain user name constant, return the caller's
			// fallback.
			default:
				break;
		}
		return defaultValue;
	}

	public Server scheme(String scheme) {
		this.scheme = scheme;
		return this;
	}

	public Server host(String host) {
		this.host = host;
		return this;
	}

	public Server path(String path) {
		this.path = path;
		return this;
	}

	public Server port(Integer port) {
		this.port = port;
		return this;
	}

	public Server user(User user) {
		this.user = user;
		return this;
	}

	static class User implements Serializable {
		String name;
		String pass;

		@Override
		public String toString() {
			// the password is masked so that it never reaches the logs
			return String.format("%s:%s", name, pass == null ? null : "****");
		}

		public User name(String name) {
			this.name = name;
			return this;
		}

		public User pass(String pass) {
			this.pass = pass;
			return this;
		}

		/**
		 * Fallbacks for the credentials when the current environment has no table entry.
		 */
		static final String NAME = "jasperadmin";
		static final String PASS = "REPLACE_WITH_PASSWORD";

		public static final String CONFIGURATION_PROPERTY_NAME_NAME = "user.name";
		public static final String CONFIGURATION_PROPERTY_NAME_PASS = "user.pass";
	}

	public static final String CONFIGURATION_PROPERTY_NAME_SCHEME = "scheme";
	public static final String CONFIGURATION_PROPERTY_NAME_HOST = "host";
	public static final String CONFIGURATION_PROPERTY_NAME_PORT = "port";
	public static final String CONFIGURATION_PROPERTY_NAME_PATH = "path";
	public static final String CONFIGURATION_PROPERTY_NAME_USER = "user";

	/**
	 * Fallbacks for the address fields, used only when the current environment has no entry in
	 * MAP.
	 */
	static final String SCHEME = "http";
	static final String HOST = "localhost";
	static final Integer PORT = 8080;
	static final String PATH = "jasperserver/rest_v2/reports";
}
