package org.brabedor.rowstore.filters;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.net.InetAddresses;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.catalina.util.NetMask;
import org.brabedor.rowstore.store.RowStoreConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Resolves the client address of a request from its X-Forwarded-For header:
 *
 * <ul>
 * <li>If no trusted proxies are configured at all, the connecting peer is assumed to be
 *     the reverse proxy, and the right-most X-Forwarded-For entry is taken as the client
 *     address.</li>
 * <li>If the configured list of trusted proxies is empty, X-Forwarded-For is ignored.</li>
 * <li>If the connecting peer is listed in {@link RowStoreConfig#getTrustedProxies()},
 *     the client is the right-most X-Forwarded-For entry that is not a trusted proxy.</li>
 * <li>If the connecting peer is not a trusted proxy, the client address is the peer
 *     itself, and the X-Forwarded-For header is not trusted.</li>
 * </ul>
 *
 * Client addresses can not be spoofed by prepending entries to the X-Forwarded-For
 * header.
 *
 * The resolved address is set as the remote address of the request.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 5)
public class TrustedProxyFilter implements Filter {

	private static final Logger log = LoggerFactory.getLogger(TrustedProxyFilter.class);

	private final List<NetMask> trustedProxies;

	/** Peers already warned about, so that each is logged at most once per hour. */
	private final Cache<String, Boolean> warnedPeers = CacheBuilder.newBuilder()
			.maximumSize(1000)
			.expireAfterWrite(Duration.ofHours(1))
			.build();

	public TrustedProxyFilter(RowStoreConfig config) {
		List<String> configured = config.getTrustedProxies();
		// A null list (no setting) and an empty list are distinct modes, as described on the
		// class.
		this.trustedProxies = configured == null ? null : configured.stream().map(NetMask::new).toList();
		if (trustedProxies == null) {
			log.info("No trusted proxies configured, the client address is the last X-Forwarded-For entry of the connecting peer, which must be the reverse proxy");
		} else if (trustedProxies.isEmpty()) {
			log.info("No trusted proxies configured, X-Forwarded-For is ignored");
		} else {
			log.info("Trusting X-Forwarded-For from proxies in {}", config.getTrustedProxies());
		}
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpReq = (HttpServletRequest) servletRequest;

		String clientAddr = resolveClientAddress(httpReq);
		if (clientAddr == null) {
			chain.doFilter(servletRequest, servletResponse);
		} else {
			// The host is the address too, so no reverse lookup is made.
			chain.doFilter(new HttpServletRequestWrapper(httpReq) {
				@Override
				public String getRemoteAddr() {
					return clientAddr;
				}

				@Override
				public String getRemoteHost() {
					return clientAddr;
				}
			}, servletResponse);
		}
	}

	/**
	 * The address that the application may use to identify the caller of the API:
	 * the request's remote address, possibly resolved through trusted proxies.
	 */
	public String getClientAddress(HttpServletRequest request) {
		String clientAddr = resolveClientAddress(request);
		return clientAddr != null ? clientAddr : request.getRemoteAddr();
	}

	/**
	 * The resolved client address, or {@code null} if the request's remote address
	 * should be kept as-is.
	 */
	private String resolveClientAddress(HttpServletRequest request) {
		if (trustedProxies == null) {
			// peer is the reverse proxy, the last X-Forwarded-For entry is the address it reports
			List<String> hops = forwardedHops(request);
			return hops.isEmpty() ? null : hops.getLast();
		}

		String peer = request.getRemoteAddr();
		// An IPv6 zone such as "fe80::1%eth0" is stripped before matching, since isTrusted never
		// matches an address with a zone.
		int zone = peer != null ? peer.indexOf('%') : -1;
		if (!isTrusted(zone >= 0 ? peer.substring(0, zone) : peer)) {
			// An empty trusted list ignores the header on purpose, so there is nothing to warn
			// about. putIfAbsent returns null only for the first insert of a peer while its entry
			// lives.
			if (!trustedProxies.isEmpty() && request.getHeader("X-Forwarded-For") != null
					&& warnedPeers.asMap().putIfAbsent(peer, Boolean.TRUE) == null) {
				log.warn("Ignoring X-Forwarded-For from {}, which is not a trusted proxy; if it is a reverse proxy, add it to \"trustedproxies\" in rowstore.json (logged at most once per hour per address)", peer);
			}
			return null;
		}

		// right-most to left-most: the first entry that is not a trusted proxy is the client,
		// everything to its right is a trusted proxy
		List<String> hops = forwardedHops(request);
		String client = null;
		for (int i = hops.size() - 1; i >= 0; i--) {
			client = hops.get(i);
			if (!isTrusted(client)) {
				break;
			}
		}
		// null if there are no hops, which keeps the peer
		return client;
	}

	/** The X-Forwarded-For client addresses, left (client) to right (tail of the proxy chain). */
	private static List<String> forwardedHops(HttpServletRequest request) {
		List<String> hops = new ArrayList<>();
		for (String header : Collections.list(request.getHeaders("X-Forwarded-For"))) {
			for (String hop : header.split(",")) {
				if (!hop.isBlank()) {
					hops.add(hop.trim());
				}
			}
		}
		return hops;
	}

	private boolean isTrusted(String address) {
		// only well-formed address literals without a zone are matched against the trusted proxies
		if (trustedProxies.isEmpty() || address == null || address.indexOf('%') >= 0 || !InetAddresses.isInetAddress(address)) {
			return false;
		}
		InetAddress inetAddress = InetAddresses.forString(address);
		for (NetMask proxy : trustedProxies) {
			if (proxy.matches(inetAddress)) {
				return true;
			}
		}
		return false;
	}

}
