package org.brabedor.rowstore.filters;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Rejects HTTP requests whose URI contains path params (';') with 400.
 * This filter runs early in the chain so that it sees the path params before later filters mask them out.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 1)
public class PathParameterFilter implements Filter {

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        String uri = request.getRequestURI();
        // The raw request URI still contains path params such as "/rows;jsessionid=1/x". Any ';'
        // rejects the request.
        if (uri != null && uri.indexOf(';') >= 0) {
            ((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_BAD_REQUEST);
            // The chain is not called, so later filters never see the request.
            return;
        }
        filterChain.doFilter(servletRequest, servletResponse);
    }
}
