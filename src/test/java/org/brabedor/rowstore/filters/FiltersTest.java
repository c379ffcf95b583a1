/*
 * Tests the request filters with configurations written to temporary files. For
 * TrustedProxyFilter, it checks how X-Forwarded-For is resolved with no proxy list, an empty list
 * and a matching list. For RequestDecodingFilter, it checks decoding a chain of content codings
 * under a size bound, and reporting a body that does not decode.
 */
package org.brabedor.rowstore.filters;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.brabedor.rowstore.TestDatabase;
import org.brabedor.rowstore.store.RowStoreConfig;
import org.brabedor.rowstore.util.DatasetUtil.PayloadTooLargeException;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class FiltersTest {

	/**
	 * The database URL only fills the required key; nothing connects to it.
	 */
	private static RowStoreConfig config(String keys) {
		return RowStoreConfig.read(TestDatabase.writeConfig("{\"baseURL\": \"http://localhost/\", "
				+ "\"database\": {\"url\": \"jdbc:postgresql://localhost/x\"}" + keys + "}"));
	}

	private static String clientAddress(TrustedProxyFilter filter, String peer, String forwardedFor) {
		var request = new MockHttpServletRequest();
		request.setRemoteAddr(peer);
		request.addHeader("X-Forwarded-For", forwardedFor);
		return filter.getClientAddress(request);
	}

	@Test
	void clientAddressFollowsTrustedProxies() {
		var forwarded = "203.0.113.9, 198.51.100.2";
		// Without "trustedproxies" the last X-Forwarded-For entry is taken, while an empty list
		// keeps the peer address.
		assertThat(clientAddress(new TrustedProxyFilter(config("")), "127.0.0.1", forwarded)).isEqualTo("198.51.100.2");
		assertThat(clientAddress(new TrustedProxyFilter(config(", \"trustedproxies\": []")), "127.0.0.1", forwarded))
				.isEqualTo("127.0.0.1");
		var trusting = new TrustedProxyFilter(config(", \"trustedproxies\": [\"127.0.0.1\", \"198.51.100.0/24\"]"));
		assertThat(clientAddress(trusting, "127.0.0.1", forwarded)).isEqualTo("203.0.113.9");
		// A peer that is not trusted is itself the client, whatever the header says.
		assertThat(clientAddress(trusting, "192.0.2.1", forwarded)).isEqualTo("192.0.2.1");
	}

	/**
	 * The stream constructors throw IOException, so they are passed through this interface rather
	 * than java.util.function.Function.
	 */
	private interface Compression {
		OutputStream wrap(OutputStream out) throws IOException;
	}

	private static byte[] compress(byte[] data, Compression compression) throws IOException {
		var bytes = new ByteArrayOutputStream();
		// Closing the compressing stream writes its trailer before the bytes are taken.
		try (var out = compression.wrap(bytes)) {
			out.write(data);
		}
		return bytes.toByteArray();
	}

	private static byte[] decode(byte[] body, List<String> codings, long maxSize) throws IOException {
		try (InputStream in = RequestDecodingFilter.decode(new ByteArrayInputStream(body), codings, maxSize)) {
			return in.readAllBytes();
		}
	}

	@Test
	void decodesBodiesWithinTheSizeBound() throws Exception {
		// 8 bytes repeated 100 times give 800 bytes.
		var data = "a,b\n1,2\n".repeat(100).getBytes();
		var gzipped = compress(data, GZIPOutputStream::new);
		assertThat(decode(gzipped, List.of("gzip"), 10_000)).isEqualTo(data);
		// deflate applied first, then gzip: undone in reverse
		var twice = compress(compress(data, DeflaterOutputStream::new), GZIPOutputStream::new);
		assertThat(decode(twice, List.of("deflate", "identity", "gzip"), 10_000)).isEqualTo(data);
		// An empty gzip body decodes to an empty body.
		assertThat(decode(new byte[0], List.of("gzip"), 10_000)).isEmpty();
		// the bound applies to the bytes that each decoder reads, and to the decoded body
		assertThat(decode(gzipped, List.of("gzip"), data.length)).isEqualTo(data);
		assertThatThrownBy(() -> decode(gzipped, List.of("gzip"), data.length - 1)).isInstanceOf(PayloadTooLargeException.class);
		var random = new byte[1000];
		// A fixed seed keeps the random bytes the same on each run. Random bytes do not compress,
		// so the gzipped input alone already exceeds 1000 bytes.
		new Random(1).nextBytes(random);
		var incompressible = compress(random, GZIPOutputStream::new);
		assertThatThrownBy(() -> decode(incompressible, List.of("gzip"), random.length)).isInstanceOf(PayloadTooLargeException.class);
	}

	@Test
	void malformedBodyIsReportedAsSuch() {
		var request = new MockHttpServletRequest("POST", "/status");
		request.addHeader("Content-Encoding", "gzip");
		request.setContent("not gzip".getBytes());
		// The chain reads the body, which starts the decoding, and the gzip failure surfaces as
		// MalformedContentException.
		assertThatThrownBy(() -> new RequestDecodingFilter(config("")).doFilter(request, new MockHttpServletResponse(),
				(req, res) -> req.getInputStream().readAllBytes()))
				.isInstanceOf(RequestDecodingFilter.MalformedContentException.class);
	}
}
