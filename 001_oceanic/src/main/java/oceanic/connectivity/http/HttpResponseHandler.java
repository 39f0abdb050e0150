package oceanic.connectivity.http;

import java.io.IOException;

import oceanic.logger.Logger;

/**
 * Turns a response into the caller's result.
 */
public interface HttpResponseHandler<T> {
	T parseResponse(Logger logger, UrlConnectionHttpResponse response) throws IOException;
}
