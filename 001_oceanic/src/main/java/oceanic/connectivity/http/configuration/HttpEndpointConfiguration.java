/*
 * Validates a host and port once, in create, and keeps them with the secure flag as an immutable
 * value whose toString is the endpoint's address. Because the constructor is private, create is
 * the only way to get an instance, so every instance has a non-blank host and a port in 1..65535.
 */
package oceanic.connectivity.http.configuration;

import oceanic.configuration.ConfigurationException;
import oceanic.logger.Logger;
import oceanic.utils.StringUtils;

/**
 * A checked host and port to connect to.
 */
public final class HttpEndpointConfiguration {
    private final String host;
    private final int port;
    private final boolean secure;

    private HttpEndpointConfiguration(final String host, final int port, final boolean secure) {
        this.host = host;
        this.port = port;
        this.secure = secure;
    }

    /**
     * @throws ConfigurationException for a blank host or a port outside 1..65535
     */
    public static HttpEndpointConfiguration create(final Logger logger,
                                                   final String label,
                                                   final String host,
                                                   final int port,
                                                   final boolean secure)
            throws ConfigurationException {
        // The host is checked before the port, so when both are wrong only the missing host is
        // reported, prefixed by a label such as Elasticsearch.
        if (StringUtils.isBlank(host)) {
            throw new ConfigurationException(label + " is not configured correctly. No host is specified.");
        }
        if (port < 1 || port > 65535) {
            throw new ConfigurationException(label + " is not configured correctly. Invalid port " + port + ".");
        }
        final HttpEndpointConfiguration endpoint = new HttpEndpointConfiguration(host, port, secure);
        logger.debug(label + " endpoint: " + endpoint);
        return endpoint;
    }

    /**
     * @return the endpoint's address, as http://host:port or https://host:port
     */
    @Override
    public String toString() {
        return (secure ? "https://" : "http://") + host + ":" + port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }
}
