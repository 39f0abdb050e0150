/*
 * Ties each of the two endpoints to its label and to the four settings for host, port, secure and
 * relay port. HttpTransportConfiguration reads an endpoint's values through these keys, and Relay
 * walks values() to serve each endpoint whose relay port is set.
 */
package oceanic.configuration;

import oceanic.properties.AgentProperty;

/**
 * The settings of one management console mode endpoint.
 */
public enum EndpointProperties {
    PORTAL("management console", AgentProperty.CONTROLLER_HOST, AgentProperty.CONTROLLER_PORT,
            AgentProperty.CONTROLLER_SECURE, AgentProperty.CONTROLLER_RELAY_PORT),
    ELASTIC_SEARCH("Elasticsearch", AgentProperty.ELASTICSEARCH_HOST, AgentProperty.ELASTICSEARCH_PORT,
            AgentProperty.ELASTICSEARCH_SECURE, AgentProperty.ELASTICSEARCH_RELAY_PORT);

    private final String label;
    private final AgentProperty host;
    private final AgentProperty port;
    private final AgentProperty secure;
    private final AgentProperty relayPort;

    /**
     * Arguments are taken by position, so a swapped pair in a constant would read, say, the port
     * from the secure setting without any error.
     */
    EndpointProperties(final String label, final AgentProperty host, final AgentProperty port,
                       final AgentProperty secure, final AgentProperty relayPort) {
        this.label = label;
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.relayPort = relayPort;
    }

    public String getLabel() {
        return label;
    }

    public AgentProperty getHost() {
        return host;
    }

    public AgentProperty getPort() {
        return port;
    }

    public AgentProperty getSecure() {
        return secure;
    }

    public AgentProperty getRelayPort() {
        return relayPort;
    }
}
