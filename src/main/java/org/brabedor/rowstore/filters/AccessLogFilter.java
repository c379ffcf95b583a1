/*
 * Each request is passed down the chain first, and a single access line is written afterwards. If
 * a downstream exception escapes, the line is written before the exception is rethrown. If the
 * request went async, writing waits for the async context to complete; otherwise it happens as
 * soon as the chain returns. Each line is assembled by format from the client address supplied by
 * TrustedProxyFilter, request fields, the status and the response byte count. That count is read
 * from Tomcat's response object underneath any wrappers.
 */
package org.brabedor.rowstore.filters;

import jakarta.servlet.AsyncEvent;
import jakarta.servlet.AsyncListener;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.ServletResponseWrapper;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.catalina.connector.ResponseFacade;
import org.brabedor.rowstore.store.RowStoreConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

/**
 * Writes an access log line for each completed HTTP request to the "org.brabedor.rowstore.LogService" logger.
 * <p>
 * This filter runs first in the chain so that exceptions thrown by downstream filters are logged as well.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class AccessLogFilter implements Filter {

    /**
     * A named logger rather than this class's logger, and its INFO level is checked on every
     * request, so raising that level turns the access log off too.
     */
    private static final Logger accessLog = LoggerFactory.getLogger("org.brabedor.rowstore.LogService");
    /**
     * Read once in the constructor, so a later change to the config value has no effect on a
     * running filter.
     */
    private final boolean enabled;
    private final TrustedProxyFilter trustedProxyFilter;

    public AccessLogFilter(RowStoreConfig config, TrustedProxyFilter trustedProxyFilter) {
        this.enabled = config.isAccessLogEnabled();
        this.trustedProxyFilter = trustedProxyFilter;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        // When logging is off, the request goes through untouched and no line is built.
        if (!enabled || !accessLog.isInfoEnabled()) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        try {
            filterChain.doFilter(request, response);
        } catch (IOException | ServletException | RuntimeException | Error e) {
            // An uncommitted response will end up as a server error, so it is logged as 500.
            log(request, response, response.isCommitted() ? response.getStatus() : 500);
            // Rethrown after logging so the container still sees and handles the original failure.
            throw e;
        }

        // For an async request the status is not final when the chain returns, so logging is
        // deferred to onComplete instead of using the status seen here.
        if (request.isAsyncStarted()) {
            request.getAsyncContext().addListener(new AsyncListener() {
                @Override
                public void onComplete(AsyncEvent event) {
                    log(request, response, response.getStatus());
                }

                // Timeout and error write nothing here; an async request is logged only if
                // onComplete fires.
                @Override
                public void onTimeout(AsyncEvent event) {
                }

                @Override
                public void onError(AsyncEvent event) {
                }

                @Override
                public void onStartAsync(AsyncEvent event) {
                }
            });
        } else {
            log(request, response, response.getStatus());
        }
    }

    private void log(HttpServletRequest request, HttpServletResponse response, int status) {
        // A byte count of -1 from bytesWritten ends up as an empty field in the line.
        accessLog.info(format(trustedProxyFilter.getClientAddress(request), request, status, bytesWritten(response)));
    }

    /**
     * Fields are joined by single spaces and missing values become empty strings, so the field
     * count stays fixed. For example, a GET of /rows with no query gives `addr "GET /rows " 200
     * ...`, keeping the space before the closing quote.
     */
    static String format(String clientAddress, HttpServletRequest request, int status, long responseBytes) {
        String queryString = request.getQueryString();
        return clientAddress
                + " \"" + request.getMethod() + " " + request.getRequestURI()
                + " " + (queryString != null ? queryString : "") + "\" "
                + status + " "
                + (responseBytes >= 0 ? responseBytes : "") + " "
                + requestBytes(request) + " "
                + hostRef(request) + " "
                + header(request, HttpHeaders.USER_AGENT) + " "
                + header(request, HttpHeaders.REFERER);
    }

    // Returns the request content length, an empty string for bodies of unknown length
    // (Transfer-Encoding set), and "0" if the request has no body.
    private static String requestBytes(HttpServletRequest request) {
        long length = request.getContentLengthLong();
        if (length >= 0) {
            return String.valueOf(length);
        }
        return request.getHeader(HttpHeaders.TRANSFER_ENCODING) != null ? "" : "0";
    }

    private static String hostRef(HttpServletRequest request) {
        String host = request.getHeader(HttpHeaders.HOST);
        if (host == null || host.isEmpty()) {
            host = request.getServerName() + ":" + request.getServerPort();
        }
        return request.getScheme() + "://" + host;
    }

    private static String header(HttpServletRequest request, String name) {
        String value = request.getHeader(name);
        return value != null ? value : "";
    }

    private static long bytesWritten(ServletResponse response) {
        ServletResponse underlying = response;
        // Later filters may wrap the response, so wrappers are peeled off to reach the container's
        // object. Any other underlying type, such as a test mock, yields -1.
        while (underlying instanceof ServletResponseWrapper wrapper) {
            underlying = wrapper.getResponse();
        }
        return underlying instanceof ResponseFacade facade ? facade.getContentWritten() : -1;
    }
}
