package oceanic.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import oceanic.logger.Logger;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * @return this host's canonical name; on failure the failure is logged and the host name is
     * used instead
     */
    public static String getFqdn(final Logger logger) {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            logger.info("Unable to resolve the fully qualified name of this host: " + e.getMessage());
            final String hostName = System.getenv("HOSTNAME");
            return StringUtils.isBlank(hostName) ? "localhost" : hostName;
        }
    }
}
