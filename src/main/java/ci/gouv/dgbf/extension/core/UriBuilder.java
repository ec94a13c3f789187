/*
 * Assembles a URI from a scheme, a host, an optional port, path segments and query pairs. Callers
 * chain the setters and fill the path and query sub-builders, then call build. Each sub-builder
 * lives as long as its UriBuilder, so repeated adds accumulate.
 */
package ci.gouv.dgbf.extension.core;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UriBuilder {

	public static class PathBuilder {

		private final ListBuilder list = new ListBuilder();

		public ListBuilder list() {
			return list;
		}

		public static class ListBuilder {

			private final List<String> segments = new ArrayList<>();

			/**
			 * Splits each value on slashes and drops the empty pieces, so "/a//b/" adds only "a"
			 * and "b".
			 */
			public ListBuilder add(String... values) {
				for (String value : values)
					for (String segment : value.split("/"))
						if (!segment.isEmpty())
							segments.add(segment);
				return this;
			}
		}
	}

	public static class QueryBuilder {

		private final MapBuilder map = new MapBuilder();

		public MapBuilder map() {
			return map;
		}

		public static class MapBuilder {

			private final List<String> pairs = new ArrayList<>();

			/**
			 * Adds one pair per value, so a name with two values yields two pairs; a null map adds
			 * nothing.
			 */
			public MapBuilder add(Map<String, List<String>> parameters) {
				if (parameters != null)
					parameters.forEach((name, values) -> values.forEach(value -> pairs.add(
							encode(name) + "=" + encode(value))));
				return this;
			}

			private static String encode(String value) {
				return URLEncoder.encode(value, StandardCharsets.UTF_8);
			}
		}
	}

	private String scheme;
	private String host;
	private Integer port;
	private final PathBuilder pathBuilder = new PathBuilder();
	private final QueryBuilder queryBuilder = new QueryBuilder();

	public URI build() {
		try {
			// Port -1 makes the constructor omit the port; toASCIIString escapes non-ASCII path
			// characters.
			String uri = new URI(scheme, null, host, port == null ? -1 : port,
					"/" + String.join("/", pathBuilder.list.segments), null, null).toASCIIString();
			List<String> pairs = queryBuilder.map.pairs;
			// The query is appended as already encoded text, because the constructor would quote
			// each '%' again; with no pairs there is no '?'.
			return URI.create(pairs.isEmpty() ? uri : uri + "?" + String.join("&", pairs));
		} catch (URISyntaxException exception) {
			throw new IllegalArgumentException(exception);
		}
	}

	public UriBuilder scheme(String scheme) {
		this.scheme = scheme;
		return this;
	}

	public UriBuilder host(String host) {
		this.host = host;
		return this;
	}

	public UriBuilder port(Integer port) {
		this.port = port;
		return this;
	}

	public PathBuilder pathBuilder() {
		return pathBuilder;
	}

	public QueryBuilder queryBuilder() {
		return queryBuilder;
	}
}
