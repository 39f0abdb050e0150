/*
 * Checks AwsHttpTransport against an in-process HTTP server on a loopback ephemeral port. The
 * server records each request's method, headers and body, and replies with the status the test
 * sets. It adds an X-WTK-Token header when a token is set. One exchange sends a signed POST, and
 * the next is a GET query. This shows that the token returned by one response is sent with the
 * following request.
 */
package oceanic.connectivity.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import oceanic.connectivity.BasicAuthentication;
import oceanic.connectivity.ContentEncoder;
import oceanic.connectivity.HttpRequestMethod;
import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.connectivity.http.UrlConnectionHttpResponse;
import oceanic.logger.Logger;
import oceanic.privileges.SimplePrivilegedContext;

class AwsHttpTransportTest {
	/**
	 * Turns any response, error statuses included, into "<status> <body>", such as "200 ok" or
	 * "403 denied".
	 */
	private static final HttpResponseHandler<String> STATUS_AND_BODY = new HttpResponseHandler<String>() {
		@Override
		public String parseResponse(final Logger logger, final UrlConnectionHttpResponse response) throws IOException {
			return response.getStatusCode() + " " + read(response.getBody());
		}
	};

	private HttpServer server;
	private URL url;
	/**
	 * Written by the server's handler thread and read by the test thread, hence volatile.
	 */
	private volatile int status;
	private volatile String token;
	private volatile String method;
	private volatile String body;
	private volatile Headers received;

	@BeforeEach
	void startServer() throws IOException {
		// Port 0 picks a free port; a backlog of 0 leaves the queue length to the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (final HttpExchange exchange) -> {
			method = exchange.getRequestMethod();
			received = exchange.getRequestHeaders();
			body = read(exchange.getRequestBody());
			// With token null, the reply has no X-WTK-Token header, as in the second exchange.
			if (token != null) {
				exchange.getResponseHeaders().add("X-WTK-Token", token);
			}
			// The body length is known before sending, so the response has a fixed Content-Length.
			final byte[] reply = (status == 200 ? "ok" : "denied").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		// Built after start, because only then is the chosen port known.
		url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/api/agent?id=1");
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	@Test
	void sendSignsTheRequestAndTheNextQueryCarriesTheResponseToken() throws IOException {
		final AwsHttpTransport transport = new AwsHttpTransport(
				new AwsHttpAuthenticator(new AwsKeys("AKIDEXAMPLE", "secret", null)), "org-7", new Logger(),
				"Web Portal", new SimplePrivilegedContext(), false);
		// Declares no content encoding and writes the bytes unchanged, so the server reads "hello"
		// as sent.
		final ContentEncoder plain = new ContentEncoder() {
			@Override
			public String getContentEncoding() {
				return null;
			}

			@Override
			public void writeTo(final byte[] content, final OutputStream out) throws IOException {
				out.write(content);
			}
		};
		status = 200;
		token = "jwt-1";
		assertEquals("200 ok", transport.send(new BasicAuthentication("user", "pass"), HttpRequestMethod.POST, url,
				new HashMap<String, String>(), "hello".getBytes(StandardCharsets.UTF_8), plain, STATUS_AND_BODY));
		assertEquals("POST", method);
		assertEquals("hello", body);
		// "hello" is 5 bytes, and the transport declares exactly that length.
		assertEquals("5", received.getFirst("Content-Length"));
		assertEquals("org-7", received.getFirst("X-WTK-OrgId"));
		assertEquals("Basic dXNlcjpwYXNz", received.getFirst("X-WTK-Auth"));
		// No token has been received before the first request, so none is sent.
		assertNull(received.getFirst("X-WTK-Token"));
		final String authorization = received.getFirst("Authorization");
		assertTrue(authorization.startsWith("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/"), authorization);
		// The credential scope names us-east-1 and execute-api, although neither is passed to the
		// transport.
		assertTrue(authorization.contains("/us-east-1/execute-api/"), authorization);
		assertNotNull(received.getFirst("X-Amz-Date"));

		status = 403;
		token = null;
		// The 403 reaches the response handler as a result rather than as an exception.
		assertEquals("403 denied", transport.query(BasicAuthentication.AGENT_NOT_REGISTERED, HttpRequestMethod.GET,
				url, new HashMap<String, String>(), STATUS_AND_BODY));
		assertEquals("GET", method);
		// A GET query sends no body, so the server reads an empty string and sees no
		// Content-Length.
		assertEquals("", body);
		// The token from the previous response is carried on this request.
		assertEquals("jwt-1", received.getFirst("X-WTK-Token"));
		assertNull(received.getFirst("X-WTK-Auth"));
		assertNull(received.getFirst("Content-Length"));
		// The token header takes part in the signature; signed header names appear in lowercase in
		// the Authorization value.
		assertTrue(received.getFirst("Authorization").contains("x-wtk-token"));
	}

	/**
	 * Reads to end of stream 256 bytes at a time, closes the stream and decodes the bytes as
	 * UTF-8.
	 */
	private static String read(final InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[256];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
