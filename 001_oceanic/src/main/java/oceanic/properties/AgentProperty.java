package oceanic.properties;

/**
 * Every setting a user may give in oceanic.properties. The key of a constant is "oceanic." followed
 * by its name in CamelCase, so CONTROLLER_HOST is read from oceanic.ControllerHost.
 */
public enum AgentProperty {
    ORG_ID,
    CONTROLLER_HOST,
    CONTROLLER_PORT,
    CONTROLLER_SECURE,
    CONTROLLER_RELAY_PORT,
    CONTROLLER_KEY,
    CONTROLLER_UNAVAILABLE_ACTION,
    CONTROLLER_HOST_ALTERNATIVES,
    RULES_LOCAL,
    SHARED_PROPERTIES,
    NODE_ID,
    NODE_PASSWORD,
    AWS_ACCESS_KEY,
    AWS_SECRET_KEY,
    AWS_REGION,
    USE_JAVA_HTTP_PROXY,
    USE_SUN_NET_HTTP,
    ELASTICSEARCH_HOST,
    ELASTICSEARCH_PORT,
    ELASTICSEARCH_SECURE,
    ELASTICSEARCH_RELAY_PORT,
    ELASTICSEARCH_INDEX,
    ELASTICSEARCH_USERNAME,
    ELASTICSEARCH_PASSWORD,
    ELASTICSEARCH_KEY,
    TRUST_STORE,
    TRUST_STORE_PASSWORD,
    VALIDATE_SSL_CERTIFICATES,
    RELAY_RUN_AS_DAEMON;

    private final String key;

    AgentProperty() {
        final StringBuilder camelCase = new StringBuilder("oceanic.");
        for (final String word : name().split("_")) {
            camelCase.append(word.charAt(0)).append(word.substring(1).toLowerCase());
        }
        this.key = camelCase.toString();
    }

    public String key() {
        return key;
    }
}
