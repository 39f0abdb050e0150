/*
 * Turns an endpoint's settings into a validated service endpoint plus an optional relay port. The
 * port and relay port texts are parsed here, and a blank one falls back to the given default or to
 * NO_RELAY. The host and the port range are then checked by HttpEndpointConfiguration.create.
 * useRelay reports whether a relay port was given.
 */
package oceanic.connectivity.http.configuration;

import oceanic.configuration.ConfigurationException;
import oceanic.configuration.EndpointProperties;
import oceanic.logger.Logger;
import oceanic.properties.AgentProperties;
import oceanic.utils.StringUtils;

/**
 * An endpoint and, when a relay port is set, the local relay port that reaches it.
 */
public final class HttpTransportConfiguration {
    /**
     * Sentinel stored when no relay port is set; useRelay compares against it.
     */
    private static final int NO_RELAY = -1;

    private final HttpEndpointConfiguration serviceEndpoint;
    private final int relayPort;

    private HttpTransportConfiguration(final HttpEndpointConfiguration serviceEndpoint, final int relayPort) {
        this.serviceEndpoint = serviceEndpoint;
        this.relayPort = relayPort;
    }

    /**
     * A blank port gives defaultPort, secure defaults to false and a blank relay port means no
     * relay. A port that is not a number fails.
     */
    public static HttpTransportConfiguration createTransportFromProperties(final Logger logger,
                                                                           final AgentProperties properties,
                                                                           final EndpointProperties endpoint,
                                                                           final int defaultPort)
            throws ConfigurationException {
        // Values come trimmed from getValue, so " 8080 " parses; with a blank port and a
        // defaultPort of 443 the endpoint gets 443.
        final String portString = properties.getValue(endpoint.getPort());
        final int port = StringUtils.isBlank(portString) ? defaultPort : parsePort(endpoint, portString);
        final HttpEndpointConfiguration serviceEndpoint = HttpEndpointConfiguration.create(logger,
                endpoint.getLabel(), properties.getValue(endpoint.getHost()), port,
                properties.getBooleanOrFalse(endpoint.getSecure()));
        // The relay port is read only after the endpoint validates, so a bad host or port fails
        // before the relay port text is looked at.
        final String relayPortString = properties.getValue(endpoint.getRelayPort());
        final int relayPort = StringUtils.isBlank(relayPortString) ? NO_RELAY : parsePort(endpoint, relayPortString);
        return new HttpTransportConfiguration(serviceEndpoint, relayPort);
    }

    private static int parsePort(final EndpointProperties endpoint, final String port)
            throws ConfigurationException {
        try {
            // Only checks that the text is an integer; "80x" gives "management console is not
            // configured correctly. Invalid port 80x is specified."
            return Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new ConfigurationException(endpoint.getLabel() + " is not configured correctly. "
                    + "Invalid port " + port + " is specified.");
        }
    }

    public HttpEndpointConfiguration getServiceEndpoint() {
        return serviceEndpoint;
    }

    public boolean useRelay() {
        return relayPort != NO_RELAY;
    }

    public int getRelayPort() {
        return relayPort;
    }
}
