package oceanic.connectivity.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The response of a connected HttpURLConnection.
 */
public final class UrlConnectionHttpResponse {
	private final HttpURLConnection connection;

	public UrlConnectionHttpResponse(final HttpURLConnection connection) {
		this.connection = connection;
	}

	public int getStatusCode() throws IOException {
		return connection.getResponseCode();
	}

	public String getHeader(final String name) {
		return connection.getHeaderField(name);
	}

	/**
	 * @return the body; for an error status (400 and above) the error stream, which may be null
	 * when the response has no body
	 */
	public InputStream getBody() throws IOException {
		return getStatusCode() >= HttpURLConnection.HTTP_BAD_REQUEST
				? connection.getErrorStream() : connection.getInputStream();
	}
}
