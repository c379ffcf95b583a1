package org.brabedor.rowstore.filters;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipInputStream;

import org.brabedor.rowstore.store.RowStoreConfig;
import org.brabedor.rowstore.util.DatasetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Decodes request bodies sent by the client with a {@code Content-Encoding} header,
 * before any downstream component reads the body.
 *
 * <p>Only POST and PUT requests whose Content-Length is not zero are decoded; the
 * decoded body is streamed and bounded by the maximum upload size.</p>
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 11)
public class RequestDecodingFilter implements Filter {

	private static final Logger log = LoggerFactory.getLogger(RequestDecodingFilter.class);

	static final String IDENTITY = "identity";

	/** Content-Encodings this filter can decode into the request body. */
	static final Set<String> SUPPORTED_CODINGS = Set.of("gzip", "x-gzip", "deflate", "deflate-no-wrap", "zip", IDENTITY);

	/** The Accept-Encoding header advertised in 415 responses. */
	static final String ACCEPT_ENCODING = "gzip, x-gzip, deflate, deflate-no-wrap, zip, identity";

	/**
	 * Upper bounds on the number of compressions and of codings accepted per request.
	 */
	static final int MAX_COMPRESSIONS = 2;
	static final int MAX_CODINGS = 8;

	private final long maxSize;

	public RequestDecodingFilter(RowStoreConfig config) {
		this.maxSize = config.getMaxUploadSize();
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
		// A request that declares a Content-Encoding but has no body to decode is passed on
		// untouched, with its headers unchanged.
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		List<String> codings = codings(request);
		// A Content-Encoding on a GET, or on a POST with an explicit zero Content-Length, is not
		// checked against the supported codings and never yields a 415.
		if (codings.isEmpty() || !hasReadBody(request)) {
			chain.doFilter(servletRequest, servletResponse);
			return;
		}

		String unsupported = unsupportedCodings(codings);
		if (unsupported != null) {
			log.info("Rejecting request body with {}", unsupported);
			HttpServletResponse response = (HttpServletResponse) servletResponse;
			// Tells the client which codings would have been accepted.
			response.setHeader("Accept-Encoding", ACCEPT_ENCODING);
			response.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
			return;
		}

		// Nothing is decoded here; the decoders are set up on the first read by the downstream
		// chain.
		DecodedRequest decodedRequest = new DecodedRequest(request, codings, maxSize);
		try {
			chain.doFilter(decodedRequest, servletResponse);
		} finally {
			// release the decoders and the underlying body
			decodedRequest.closeBody();
		}
	}

	/**
	 * The content-codings of the request, in the order they were applied,
	 * normalized to lowercase. Blank codings are dropped.
	 */
	static List<String> codings(HttpServletRequest request) {
		List<String> codings = new ArrayList<>();
		// The servlet API allows null here when the container withholds header access.
		Enumeration<String> headers = request.getHeaders("Content-Encoding");
		if (headers == null) {
			return codings;
		}
		for (String header : Collections.list(headers)) {
			// Repeated headers are concatenated in order, so "gzip" followed by "identity, ,GZip"
			// gives [gzip, identity, gzip].
			for (String coding : header.split(",")) {
				if (!coding.isBlank()) {
					codings.add(coding.trim().toLowerCase(Locale.ROOT));
				}
			}
		}
		return codings;
	}

	private static String unsupportedCodings(List<String> codings) {
		for (String coding : codings) {
			if (!SUPPORTED_CODINGS.contains(coding)) {
				return "unsupported Content-Encoding \"" + coding + "\"";
			}
		}
		// Identity does not count as a compression. Three gzips are rejected, and so are nine
		// identities (more than MAX_CODINGS).
		long compressions = codings.stream().filter(coding -> !IDENTITY.equals(coding)).count();
		if (compressions > MAX_COMPRESSIONS || codings.size() > MAX_CODINGS) {
			return "too many codings in Content-Encoding: " + codings.size() + " codings, " + compressions + " compressions";
		}
		return null;
	}

	private static boolean hasReadBody(HttpServletRequest request) {
		String method = request.getMethod();
		// Only an explicit zero skips decoding; an unknown length (-1, as with chunked bodies)
		// still counts as a body.
		return ("POST".equals(method) || "PUT".equals(method)) && request.getContentLengthLong() != 0L;
	}

	/**
	 * Wraps the source stream in decoders for the codings, in reverse of the order
	 * they were applied. Each compression gets its own {@link DatasetUtil.BoundedInputStream}
	 * budget, and so does the decoded output. An empty stream is returned as is.
	 */
	static InputStream decode(InputStream encoded, List<String> codings, long maxSize) throws IOException {
		InputStream stream = encoded;
		// The last coding applied is undone first. For "deflate, gzip" the gzip decoder reads the
		// raw body and the deflate decoder reads the gzip output.
		for (String coding : codings.reversed()) {
			if (!IDENTITY.equals(coding)) {
				// This bounds the bytes fed into the next decoder. With two compressions, both the
				// raw body and the intermediate output get their own maxSize budget.
				stream = new DatasetUtil.BoundedInputStream(stream, maxSize);
			}
			PushbackInputStream pushback = new PushbackInputStream(stream, 1);
			try {
				// One byte is peeked because the gzip and zip decoders read a header at
				// construction and would fail on an empty body. An empty body stays empty through
				// every coding instead.
				int first = pushback.read();
				if (first != -1) {
					pushback.unread(first);
					stream = switch (coding) {
						case "gzip", "x-gzip" -> new GZIPInputStream(pushback);
						case "deflate" -> new InflaterInputStream(pushback);
						case "deflate-no-wrap" -> rawInflaterInputStream(pushback);
						case "zip" -> {
							// only the first archive entry is the content, the rest is ignored
							ZipInputStream zip = new ZipInputStream(pushback, StandardCharsets.ISO_8859_1);
							if (zip.getNextEntry() == null) {
								zip.close();
								throw new IOException("The zip archive has no entry");
							}
							yield zip;
						}
						case IDENTITY -> pushback;
						// Not reached from doFilter, which checks codings against
						// SUPPORTED_CODINGS first.
						default -> throw new IllegalArgumentException("Unsupported coding: " + coding);
					};
				} else {
					return pushback;
				}
			} catch (Throwable t) {
				// Closing the pushback stream also closes every stream beneath it, down to the raw
				// body.
				closeQuietly(pushback);
				throw t;
			}
		}
		return new DatasetUtil.BoundedInputStream(stream, maxSize);
	}

	private static InputStream rawInflaterInputStream(InputStream in) {
		Inflater inflater = new Inflater(true);
		return new InflaterInputStream(in, inflater) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					// InflaterInputStream does not end an Inflater passed in by the caller, so its
					// native memory is released here.
					inflater.end();
				}
			}
		};
	}

	private static void closeQuietly(InputStream stream) {
		try {
			stream.close();
		} catch (IOException e) {
			log.debug("Unable to close request body: {}", e.getMessage());
		}
	}

	/**
	 * Thrown when the body cannot be decoded according to its declared Content-Encoding.
	 */
	public static class MalformedContentException extends IOException {

		MalformedContentException(Throwable cause) {
			super("Unable to decode the request body according to its Content-Encoding: " + cause.getMessage(), cause);
		}

	}

	/**
	 * Presents the decoded body to the downstream chain as if the client had sent it
	 * with no Content-Encoding. Declines to report the encoded Content-Length, since
	 * it does not describe the body the downstream chain reads.
	 */
	private static final class DecodedRequest extends HttpServletRequestWrapper {

		private static final Set<String> HIDDEN_HEADERS = Set.of(
				"Content-Encoding".toLowerCase(Locale.ROOT),
				"Content-Length".toLowerCase(Locale.ROOT));

		private final List<String> codings;
		private final long maxSize;
		/**
		 * Only one of body and reader is handed out, as the servlet API requires. Repeated calls
		 * to the same method return the same object.
		 */
		private DecodingInputStream body;
		private BufferedReader reader;

		DecodedRequest(HttpServletRequest request, List<String> codings, long maxSize) {
			super(request);
			this.codings = codings;
			this.maxSize = maxSize;
		}

		@Override
		public ServletInputStream getInputStream() throws IOException {
			if (reader != null) {
				throw new IllegalStateException("getReader() has already been called for this request");
			}
			return body();
		}

		@Override
		public BufferedReader getReader() throws IOException {
			if (reader == null) {
				if (body != null) {
					throw new IllegalStateException("getInputStream() has already been called for this request");
				}
				// per the servlet spec, the character encoding declared on the
				// client Content-Type, ISO-8859-1 otherwise
				String encoding = getCharacterEncoding();
				Charset charset = encoding != null ? Charset.forName(encoding) : StandardCharsets.ISO_8859_1;
				reader = new BufferedReader(new InputStreamReader(body(), charset));
			}
			return reader;
		}

		private DecodingInputStream body() throws IOException {
			if (body == null) {
				// The wrapped request's stream is the raw, still encoded body.
				body = new DecodingInputStream(super.getInputStream(), codings, maxSize);
			}
			return body;
		}

		void closeBody() {
			if (body != null) {
				// If the chain never asked for the body, there is nothing to close.
				closeQuietly(body);
			}
		}

		@Override
		public int getContentLength() {
			// -1 means unknown; the decoded size is only known after reading it all.
			return -1;
		}

		@Override
		public long getContentLengthLong() {
			return -1L;
		}

		@Override
		public String getHeader(String name) {
			return isHidden(name) ? null : super.getHeader(name);
		}

		@Override
		public Enumeration<String> getHeaders(String name) {
			return isHidden(name) ? Collections.emptyEnumeration() : super.getHeaders(name);
		}

		@Override
		public Enumeration<String> getHeaderNames() {
			List<String> names = Collections.list(super.getHeaderNames());
			names.removeIf(DecodedRequest::isHidden);
			return Collections.enumeration(names);
		}

		@Override
		public int getIntHeader(String name) {
			return isHidden(name) ? -1 : super.getIntHeader(name);
		}

		private static boolean isHidden(String name) {
			// Header names are matched case-insensitively; a null name is never hidden.
			return name != null && HIDDEN_HEADERS.contains(name.toLowerCase(Locale.ROOT));
		}

	}

	/** Lazily sets up the decoders on the first read. */
	private static final class DecodingInputStream extends ServletInputStream {

		private final SourceInputStream source;
		private final List<String> codings;
		private final long maxSize;
		private InputStream decoded;
		private boolean finished;

		DecodingInputStream(InputStream source, List<String> codings, long maxSize) {
			this.source = new SourceInputStream(source);
			this.codings = codings;
			this.maxSize = maxSize;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			int n = read(b, 0, 1);
			// Masking keeps a 0xFF byte from being mistaken for -1, the end of the stream.
			return n == -1 ? -1 : (b[0] & 0xff);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (finished) {
				return -1;
			}
			try {
				if (decoded == null) {
					// Errors while setting up the decoders, such as a bad gzip header, go through
					// the same handling as read errors.
					decoded = RequestDecodingFilter.decode(source, codings, maxSize);
				}
				int n = decoded.read(b, off, len);
				if (n == -1) {
					finished = true;
				}
				return n;
			} catch (IOException e) {
				// Failures of the raw body and size-limit errors propagate as they are. Any other
				// decoder error, such as a truncated gzip stream, is reported as
				// MalformedContentException so callers can tell a bad body from an I/O failure.
				if (source.failed || e instanceof DatasetUtil.PayloadTooLargeException) {
					throw e;
				}
				throw new MalformedContentException(e);
			}
		}

		@Override
		public void close() throws IOException {
			finished = true;
			try {
				if (decoded != null) {
					decoded.close();
				}
			} finally {
				// The raw body is closed even when the decoders were never set up or closing them
				// fails.
				source.close();
			}
		}

		@Override
		public boolean isFinished() {
			return finished;
		}

		@Override
		public boolean isReady() {
			// Reads are blocking only, so this always reports ready.
			return true;
		}

		@Override
		public void setReadListener(ReadListener readListener) {
			throw new UnsupportedOperationException("Asynchronous reading of a decoded request body is not supported");
		}

	}

	/** Records whether reading the raw request body failed. */
	private static final class SourceInputStream extends FilterInputStream {

		private boolean failed;

		SourceInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			try {
				return super.read();
			} catch (IOException e) {
				// Marks the error as coming from the raw body rather than from a decoder.
				failed = true;
				throw e;
			}
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			try {
				return super.read(b, off, len);
			} catch (IOException e) {
				failed = true;
				throw e;
			}
		}

	}

}
