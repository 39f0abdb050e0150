/*
 * Sends one HTTP request per call and passes the response to a caller-supplied handler. send and
 * query both go through exchange, with query passing no body. exchange fills the caller's header
 * map, lets the AwsHttpAuthenticator add its data, then opens the connection inside the privileged
 * context and writes the encoded body. After connecting it stores any returned X-WTK-Token in the
 * authenticator and always disconnects.
 */
package oceanic.connectivity.aws;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import oceanic.Messages;
import oceanic.connectivity.BasicAuthentication;
import oceanic.connectivity.ContentEncoder;
import oceanic.connectivity.HttpRequestMethod;
import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.connectivity.http.UrlConnectionHttpResponse;
import oceanic.logger.Logger;
import oceanic.privileges.SimplePrivilegedContext;
import oceanic.utils.StringUtils;

public final class AwsHttpTransport {

	private static final int DEFAULT_CONNECTION_TIMEOUT_MS = 20000;
	private static final int DEFAULT_READ_TIMEOUT_MS = 50000;

	private final Logger logger;
	private final AwsHttpAuthenticator authenticator;
	private final String orgId;
	private final String portalModeLabel;
	private final SimplePrivilegedContext privilegedContext;
	private final boolean useJavaHttpProxy;

	public AwsHttpTransport(final AwsHttpAuthenticator authenticator,
							final String orgId,
							final Logger logger,
							final String portalModeLabel,
							final SimplePrivilegedContext privilegedContext,
							final boolean useJavaHttpProxy) {
		this.authenticator = authenticator;
		this.orgId = orgId;
		this.logger = logger;
		this.portalModeLabel = portalModeLabel;
		this.privilegedContext = privilegedContext;
		this.useJavaHttpProxy = useJavaHttpProxy;
	}

	public <T> T send(final BasicAuthentication authentication,
					  final HttpRequestMethod method,
					  final URL destination,
					  final Map<String, String> headers,
					  final byte[] content,
					  final ContentEncoder encoder,
					  final HttpResponseHandler<T> responseHandler) throws IOException {
		return exchange(authentication, method, destination, headers, content, encoder, responseHandler);
	}

	public <T> T query(final BasicAuthentication authentication,
					   final HttpRequestMethod method,
					   final URL destination,
					   final Map<String, String> headers,
					   final HttpResponseHandler<T> responseHandler) throws IOException {
		// Null content skips the length and encoding headers and disables output, so the encoder
		// may also be null.
		return exchange(authentication, method, destination, headers, null, null, responseHandler);
	}

	private <T> T exchange(final BasicAuthentication authentication,
						   final HttpRequestMethod method,
						   final URL destination,
						   final Map<String, String> headers,
						   final byte[] content,
						   final ContentEncoder encoder,
						   final HttpResponseHandler<T> responseHandler) throws IOException {
		// The headers map is modified in place, so it must be mutable and callers see these
		// entries afterwards. Whenever content is non-null, an encoder is required.
		if (content != null) {
			headers.put("Content-Length", Integer.toString(content.length));
			if (encoder.getContentEncoding() != null) {
				headers.put("Content-Encoding", encoder.getContentEncoding());
			}
		}
		if (authentication != null && !BasicAuthentication.AGENT_NOT_REGISTERED.equals(authentication)) {
			headers.put("X-WTK-Auth", authentication.basicAuthFormat());
		}
		headers.put("X-WTK-OrgId", orgId);
		// Called after the other headers are set and before connecting, so the authenticator sees
		// the final headers and body, and anything it adds is copied onto the request.
		authenticator.addAuthenticationData(destination, method, headers, content);
		privilegedContext.startPrivilegedContext();
		try {
			// When useJavaHttpProxy is false, Proxy.NO_PROXY bypasses any JVM proxy settings.
			HttpURLConnection conn = (HttpURLConnection) (
					useJavaHttpProxy ? destination.openConnection() : destination.openConnection(Proxy.NO_PROXY));
			customizeConnection(conn);
			forceTls12IfSupported(logger, conn);
			conn.setDoInput(true);
			conn.setDoOutput(content != null);
			conn.setRequestMethod(method.name());
			for (final String headerKey : headers.keySet()) {
				conn.setRequestProperty(headerKey, headers.get(headerKey));
			}
			if (content != null) {
				// getOutputStream opens the connection itself, so the body can be written before
				// connect; the stream is closed even if encoding throws.
				final OutputStream connStream = conn.getOutputStream();
				try {
					encoder.writeTo(content, connStream);
				} finally {
					connStream.close();
				}
			}
			try {
				conn.connect();
				// The token is stored before the handler runs, so it is kept even if parsing then
				// fails.
				final String responseJsonWebToken = conn.getHeaderField("X-WTK-Token");
				if (!StringUtils.isBlank(responseJsonWebToken)) {
					authenticator.setJsonWebToken(JsonWebToken.makeFromValue(responseJsonWebToken));
				}
				return responseHandler.parseResponse(logger, new UrlConnectionHttpResponse(conn));
			} catch (SSLHandshakeException handshakeException) {
				logger.severe(Messages.handshakeExceptionMessage(portalModeLabel));
				throw handshakeException;
			} finally {
				conn.disconnect();
			}
		} finally {
			privilegedContext.endPrivilegedContext();
		}
	}

	private static void customizeConnection(final HttpURLConnection conn) {
		conn.setUseCaches(false);
		conn.setInstanceFollowRedirects(false);
		conn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT_MS);
		conn.setReadTimeout(DEFAULT_READ_TIMEOUT_MS);
	}

	private static void forceTls12IfSupported(final Logger logger, final HttpURLConnection conn) {
		if (!(conn instanceof HttpsURLConnection)) {
			return;// cannot do TLS on non SSL secured connections
		}
		// A ClassCastException from the helper is swallowed and the request continues.
		try {
			Tls12Utils.forceTls12IfSupported(logger, (HttpsURLConnection) conn);
		} catch (ClassCastException cce) {
		}
	}
}
