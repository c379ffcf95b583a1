package org.brabedor.rowstore.filters;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.brabedor.rowstore.store.RowStoreConfig;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

/**
 * Implements tunnelling of request parameters:
 *
 * <ul>
 * <li>the HTTP method of a POST request can be replaced, either by the
 *     {@code X-HTTP-Method-Override} header or by a {@code method} query parameter;
 *     if the request carries an {@code Origin} header, it must be the origin of the
 *     base URL or one of the configured CORS origins;</li>
 * <li>the media type of the response can be indicated by a {@code media} query parameter,
 *     which is then used as the {@code Accept} header of the request.</li>
 * </ul>
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 7)
public class TunnelFilter implements Filter {

	/** The query parameter by which the HTTP method can be tunneled from a POST. */
	static final String METHOD_PARAMETER = "method";

	/** The header by which the HTTP method can be tunneled from a POST. */
	static final String METHOD_HEADER = "X-HTTP-Method-Override";

	/** The query parameter by which the media type of the response can be indicated. */
	static final String MEDIA_PARAMETER = "media";

	/**
	 * The query parameters which indicate a preferred representation.
	 */
	public static final Set<String> PREFERENCE_PARAMETERS = Set.of(MEDIA_PARAMETER, "charset", "encoding", "language");

	/**
	 * POST to POST is allowed; any other value is answered with 400.
	 */
	private static final Set<String> TUNNEL_METHODS = Set.of("GET", "HEAD", "POST", "PUT", "DELETE", "OPTIONS");

	/** Media types indicated as file extensions, also accepted as {@code media} values. */
	private static final Map<String, String> MEDIA_EXTENSIONS = Map.of(
			"json", "application/json",
			"csv", "text/csv",
			"html", "text/html",
			"htm", "text/html",
			"txt", "text/plain",
			"xml", "text/xml");

	/** The origins from which requests may be tunneled: the origin of the application, plus the configured CORS origins. */
	private final Set<String> tunnelOrigins;

	public TunnelFilter(RowStoreConfig config) {
		// the wildcard and "null" origins never allow tunnelling
		Set<String> origins = new HashSet<>();
		origins.add(origin(config.getBaseURL()));
		for (String allowed : config.getCorsAllowedOrigins()) {
			origins.add(normalizeOrigin(allowed));
		}
		// Removed after adding, so a "*" or "null" CORS entry can never match. A request with
		// "Origin: null" can therefore never be tunneled.
		origins.removeAll(Set.of("*", "null"));
		this.tunnelOrigins = Set.copyOf(origins);
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;

		String method = null;
		// Only POST can be tunneled; an override on any other method is ignored.
		if ("POST".equals(request.getMethod())) {
			String tunnelled = request.getHeader(METHOD_HEADER);
			// The header wins over the query parameter; a blank header falls back to the
			// parameter.
			if (tunnelled == null || tunnelled.isBlank()) {
				// Only the query string is parsed. getParameter would also parse, and so consume,
				// a form-encoded POST body.
				tunnelled = firstQueryValue(request.getQueryString(), METHOD_PARAMETER);
			}
			if (tunnelled != null && !tunnelled.isBlank()) {
				method = tunnelled.trim().toUpperCase(Locale.ROOT);
				if (!TUNNEL_METHODS.contains(method)) {
					((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
				// only requests without an Origin or from one of the tunnel origins may be tunneled
				String origin = request.getHeader("Origin");
				// Requests without an Origin, typically from non-browser clients, may tunnel.
				if (origin != null && !tunnelOrigins.contains(normalizeOrigin(origin))) {
					((HttpServletResponse) servletResponse).setStatus(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
			}
		}

		// The media parameter applies to every method, not only tunneled POSTs.
		String accept = mediaType(firstQueryValue(request.getQueryString(), MEDIA_PARAMETER));

		// The request is only wrapped when something changes.
		if (method != null || accept != null) {
			servletRequest = new TunnelledRequest(request, method, accept);
		}
		chain.doFilter(servletRequest, servletResponse);
	}

	/**
	 * The origin of the given URL, that is {@code scheme://host[:port]}, with the port
	 * omitted if absent or the default port of the scheme.
	 */
	static String origin(String url) {
		URI uri = URI.create(url.trim());
		int port = uri.getPort();
		boolean defaultPort = port == -1
				|| (port == 80 && "http".equalsIgnoreCase(uri.getScheme()))
				|| (port == 443 && "https".equalsIgnoreCase(uri.getScheme()));
		return normalizeOrigin(uri.getScheme() + "://" + uri.getHost() + (defaultPort ? "" : ":" + port));
	}

	private static String normalizeOrigin(String origin) {
		String o = origin.trim().toLowerCase(Locale.ROOT);
		return o.endsWith("/") ? o.substring(0, o.length() - 1) : o;
	}

	/**
	 * A media type indicated by a {@code media} value: a file extension (like {@code json}) or a
	 * full media type (like {@code application/ld+json}), or {@code null} if none is indicated.
	 */
	static String mediaType(String value) {
		if (value == null || value.isBlank()) {
			return null;
		}
		String v = value.trim().toLowerCase(Locale.ROOT);
		String extension = MEDIA_EXTENSIONS.get(v);
		if (extension != null) {
			return extension;
		}
		if (v.indexOf('/') > 0) {
			try {
				MediaType.parseMediaType(v);
				return v;
			} catch (InvalidMediaTypeException e) {
				// no valid media to indicate
			}
		}
		return null;
	}

	/** The value of the first occurrence of the parameter in the query, or {@code null} if none. */
	static String firstQueryValue(String query, String name) {
		if (query == null) {
			return null;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			// A key without "=" yields an empty value, so "?media" indicates no media type.
			String key = eq >= 0 ? pair.substring(0, eq) : pair;
			try {
				// Keys and values are form-decoded, so "+" becomes a space and "me%74hod" matches
				// "method". A malformed escape such as "%zz" skips only that pair.
				if (name.equals(URLDecoder.decode(key, StandardCharsets.UTF_8))) {
					return eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) : "";
				}
			} catch (IllegalArgumentException e) {
				// malformed encodings are skipped
			}
		}
		return null;
	}

	/**
	 * The tunneled request: if the HTTP method is tunneled, the request is processed as if the
	 * method was used directly; if a response media type is indicated, it is taken as the
	 * {@code Accept} header of the request.
	 */
	private static final class TunnelledRequest extends HttpServletRequestWrapper {

		private final String method;
		private final String accept;

		TunnelledRequest(HttpServletRequest request, String method, String accept) {
			super(request);
			this.method = method;
			this.accept = accept;
		}

		@Override
		public String getMethod() {
			return method != null ? method : super.getMethod();
		}

		@Override
		public String getHeader(String name) {
			if (accept != null && "Accept".equalsIgnoreCase(name)) {
				return accept;
			}
			return super.getHeader(name);
		}

		@Override
		public Enumeration<String> getHeaders(String name) {
			if (accept != null && "Accept".equalsIgnoreCase(name)) {
				return Collections.enumeration(Set.of(accept));
			}
			return super.getHeaders(name);
		}

		@Override
		public Enumeration<String> getHeaderNames() {
			// reports Accept if a media type is indicated and the client sent no Accept header
			Set<String> names = new LinkedHashSet<>(Collections.list(super.getHeaderNames()));
			// Checked case-insensitively, so a client "accept" header is not reported twice.
			if (accept != null && names.stream().noneMatch("Accept"::equalsIgnoreCase)) {
				names.add("Accept");
			}
			return Collections.enumeration(names);
		}
	}

}
