/*
 * Reads a trust store path and password from the settings and renders them as the standard JSSE
 * javax.net.ssl name=value pairs.
 */
package oceanic.configuration;

import oceanic.properties.AgentProperties;
import oceanic.properties.AgentProperty;
import oceanic.utils.StringUtils;

/**
 * A custom trust store for the management console connections, given as JSSE system properties.
 */
public final class TrustStoreConfiguration {
    private final String path;
    private final String password;

    private TrustStoreConfiguration(final String path, final String password) {
        this.path = path;
        this.password = password;
    }

    public static TrustStoreConfiguration fromProperties(final AgentProperties properties) {
        return new TrustStoreConfiguration(properties.getValue(AgentProperty.TRUST_STORE),
                properties.getValue(AgentProperty.TRUST_STORE_PASSWORD));
    }

    /**
     * A blank or unset path means there is no custom trust store.
     */
    public boolean isConfigured() {
        return !StringUtils.isBlank(path);
    }

    public String getTrustStoreProperty() {
        return "javax.net.ssl.trustStore=" + path;
    }

    public String getTrustStorePasswordProperty() {
        // A null password is written as an empty value, "javax.net.ssl.trustStorePassword=", never
        // as the text null.
        return "javax.net.ssl.trustStorePassword=" + (password == null ? "" : password);
    }
}
