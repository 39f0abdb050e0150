package oceanic.connectivity.aws;

import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import oceanic.logger.Logger;

public final class Tls12Utils {
	private Tls12Utils() {
	}

	/**
	 * Makes the connection use TLSv1.2 with the default key and trust managers when this JVM has
	 * it; else the connection is left as it is.
	 */
	public static void forceTls12IfSupported(final Logger logger, final HttpsURLConnection conn) {
		try {
			final SSLContext context = SSLContext.getInstance("TLSv1.2");
			context.init(null, null, null);
			conn.setSSLSocketFactory(context.getSocketFactory());
		} catch (GeneralSecurityException e) {
			logger.debug("TLSv1.2 is not available, using the default: " + e);
		}
	}
}
