/*
 * Starts one application with a query connection budget of 2 and a connection wait timeout of 1,
 * then drives its status endpoint over real HTTP. The context, port and version are static fields
 * set in start, so every request helper works only after start has run. Tests cover JSON versus
 * text output, the request filters' status codes, single access logging, the 503 given while the
 * budget is held, and ContentNegotiation.select called directly on mock requests. The counters in
 * the expected bodies hold only while no other test is holding a connection.
 */
package org.brabedor.rowstore.resources;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;

import org.brabedor.rowstore.TestDatabase;
import org.brabedor.rowstore.store.RowStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;

@ExtendWith(OutputCaptureExtension.class)
class StatusResourceTest {

	/**
	 * Pinned to HTTP/1.1 so that the client sends plain HTTP/1.1 requests to the http URIs, the
	 * same protocol the hand-written socket request uses.
	 */
	private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private static ConfigurableApplicationContext context;
	private static int port;
	private static String version;

	@BeforeAll
	static void start() {
		// The budget of 2 set here is the max shown in the status body and the number of
		// connections the 503 test holds.
		context = new TestDatabase().start(", \"maxQueryConnections\": 2, \"connectionWaitTimeout\": 1", "");
		// Reads the port the embedded server actually bound, which every request URI is built
		// from.
		port = Integer.parseInt(context.getEnvironment().getProperty("local.server.port"));
		// The version is compared against the start of both the JSON and the text body.
		version = context.getBean(VersionInfo.class).getVersion();
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	private static HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), BodyHandlers.ofString());
	}

	@Test
	void statusIsJsonByDefaultAndTextOnRequest() throws Exception {
		// Without an Accept header or a media parameter, the response is JSON.
		var json = send(request("/status"));
		assertThat(json.statusCode()).isEqualTo(200);
		assertThat(json.headers().firstValue("Content-Type")).hasValue("application/json");
		// inUse 0 and waiting 0 hold because no connection is held at this point; the 503 test
		// releases its two before it ends.
		assertThat(json.body()).startsWith("{\"version\":\"" + version + "\"")
				.contains("\"database\":{\"query\":{\"inUse\":0,\"max\":2,\"waiting\":0}");
		// Text can be asked for in two ways, by the media=txt query parameter or by an Accept
		// header, and both must give the same output.
		for (var text : new HttpRequest.Builder[] {request("/status?media=txt"), request("/status").header("Accept", "text/plain")}) {
			var response = send(text);
			// startsWith lets a parameter such as a charset follow the media type.
			assertThat(response.headers().firstValue("Content-Type").orElseThrow()).startsWith("text/plain");
			assertThat(response.body()).startsWith("RowStore " + version + "\ndatabase query: 0/2 in use, 0 waiting\n");
		}
	}

	@Test
	void filtersTunnelAndRejectRequests() throws Exception {
		// The method=GET query parameter tunnels this POST to GET, so it succeeds like a plain
		// GET.
		assertThat(send(request("/status?method=GET").POST(BodyPublishers.noBody())).statusCode()).isEqualTo(200);
		// An override header naming an unknown method is rejected with 400.
		assertThat(send(request("/status").header("X-HTTP-Method-Override", "FOO").POST(BodyPublishers.noBody())).statusCode())
				.isEqualTo(400);
		// A tunnelled request carrying an Origin that is not this server is refused with 403.
		assertThat(send(request("/status?method=GET").header("Origin", "http://elsewhere.example").POST(BodyPublishers.noBody()))
				.statusCode()).isEqualTo(403);
		// A path parameter after a semicolon makes the request a 400.
		assertThat(send(request("/status;a=b")).statusCode()).isEqualTo(400);
		// A body compressed with an encoding the server does not accept gets 415, and the response
		// lists the encodings it does accept.
		var encoded = send(request("/status").header("Content-Encoding", "br").POST(BodyPublishers.ofString("x")));
		assertThat(encoded.statusCode()).isEqualTo(415);
		assertThat(encoded.headers().firstValue("Accept-Encoding")).hasValue("gzip, x-gzip, deflate, deflate-no-wrap, zip, identity");
		// An escaped slash is not decoded into a path separator, so no resource matches and the
		// result is 404.
		assertThat(send(request("/status%2Fx")).statusCode()).isEqualTo(404);
		// java.net.URI refuses a malformed escape, so this request is written by hand.
		try (var socket = new Socket("localhost", port)) {
			// Connection: close ends the exchange after one response; only the status line is
			// read.
			socket.getOutputStream().write("GET /status?a=%zz HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n"
					.getBytes(StandardCharsets.US_ASCII));
			var reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			assertThat(reader.readLine()).startsWith("HTTP/1.1 400");
		}
	}

	@Test
	void eachRequestIsLoggedOnce(CapturedOutput output) throws Exception {
		// The User-Agent value is expected at the end of the logged line.
		send(request("/status?logged=1").header("User-Agent", "status-test"));
		// The query string appears after the path, separated by a space and without the question
		// mark, followed by the status code.
		var line = "\"GET /status logged=1\" 200 ";
		// Polls for up to 50 × 100 ms = 5 s, since the log line can show up after the response has
		// been returned.
		for (int i = 0; i < 50 && !output.getOut().contains(line); i++) {
			Thread.sleep(100);
		}
		// singleElement fails if the request was logged twice; the line must name LogService,
		// begin with the client address and end with the agent and a space.
		assertThat(output.getOut().lines().filter(l -> l.contains(line))).singleElement().asString()
				.contains("LogService").contains("127.0.0.1 " + line).endsWith(" status-test ");
	}

	@Test
	void statusIsUnavailableWhileTheQueryBudgetIsHeld() throws Exception {
		var rowStore = context.getBean(RowStore.class);
		// Holding both connections of the budget of 2 leaves none, so the status request cannot
		// get one within the wait timeout.
		try (var first = rowStore.getConnection(); var second = rowStore.getConnection()) {
			var response = send(request("/status"));
			assertThat(response.statusCode()).isEqualTo(503);
			// The 503 carries Retry-After of 5 seconds.
			assertThat(response.headers().firstValue("Retry-After")).hasValue("5");
		}
		// Once both connections are closed, the budget is free again and the status is back to
		// 200.
		assertThat(send(request("/status")).statusCode()).isEqualTo(200);
	}

	/**
	 * Builds a mock request with an optional Accept header and offers JSON then text; with no
	 * header, JSON is chosen.
	 */
	private static MediaType select(String accept) {
		var request = new MockHttpServletRequest();
		if (accept != null) {
			request.addHeader("Accept", accept);
		}
		return ContentNegotiation.select(request, MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN);
	}

	@Test
	void contentNegotiationWeighsQualityValues() {
		assertThat(select(null)).isEqualTo(MediaType.APPLICATION_JSON);
		// JSON is rated 0.5 and text/plain defaults to 1, so text wins.
		assertThat(select("application/json;q=0.5, text/plain")).isEqualTo(MediaType.TEXT_PLAIN);
		assertThat(select("text/*;q=0.9, application/*;q=0.8")).isEqualTo(MediaType.TEXT_PLAIN);
		// An explicit */* weighs no more than the fallback, so a low-rated type still wins.
		assertThat(select("*/*, text/plain;q=0.05")).isEqualTo(MediaType.TEXT_PLAIN);
		// image/png is not offered, so text/plain, even at 0.1, is the only acceptable match.
		assertThat(select("image/png, text/plain;q=0.1")).isEqualTo(MediaType.TEXT_PLAIN);
		// An invalid quality value ends the header: what follows is not read.
		assertThat(select("image/png;q=x, text/plain")).isEqualTo(MediaType.APPLICATION_JSON);
	}
}
