package oceanic.connectivity;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a request body to the connection.
 */
public interface ContentEncoder {

	/**
	 * @return the Content-Encoding header value, or null for none
	 */
	String getContentEncoding();

	void writeTo(byte[] content, OutputStream out) throws IOException;
}
