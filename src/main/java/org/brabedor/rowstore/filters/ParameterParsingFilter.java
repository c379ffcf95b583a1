/*
 * Its order value places this filter after AccessLogFilter and PathParameterFilter, so requests it
 * rejects are still written to the access log. The parameter list is requested only to force
 * parsing, and the result is dropped. A parse failure is turned into a 400 response, and the rest
 * of the chain never runs for that request.
 */
package org.brabedor.rowstore.filters;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.tomcat.util.http.InvalidParameterException;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

/**
 * Explicitly parses the request parameters and rejects requests with invalid parameters with 400.
 * Form POST requests are skipped so that their bodies are not parsed here.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 3)
public class ParameterParsingFilter implements Filter {

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;

        if (!isFormPost(request)) {
            try {
                // The call is made for its side effect of parsing; the check relies on malformed
                // parameters surfacing here as InvalidParameterException.
                request.getParameterNames();
            } catch (InvalidParameterException e) {
                ((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_BAD_REQUEST);
                // Returning without calling the chain ends the request with the error response
                // alone.
                return;
            }
        }

        filterChain.doFilter(servletRequest, servletResponse);
    }

    private static boolean isFormPost(HttpServletRequest request) {
        String contentType = request.getContentType();
        // Only POST counts as a form post, so a PUT with a form content type is still parsed and
        // checked. A null content type also falls through to false.
        if ("POST".equalsIgnoreCase(request.getMethod()) && contentType != null) {
            // Lowercased and prefix-matched so that a value such as "Multipart/Form-Data;
            // boundary=x" still counts as a form.
            String ct = contentType.toLowerCase();
            return ct.startsWith(MediaType.APPLICATION_FORM_URLENCODED_VALUE) || ct.startsWith(MediaType.MULTIPART_FORM_DATA_VALUE);
        }
        return false;
    }
}
