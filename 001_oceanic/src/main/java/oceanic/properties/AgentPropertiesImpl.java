/*
 * Loads a java.util.Properties once, in the constructor, from the given file, or keeps it empty
 * when the file is null, and answers every lookup by AgentProperty.key(). Values come back
 * trimmed. isSpecifiedByUser treats a blank value as absent, and the two boolean helpers build on
 * it to pick their default.
 */
package oceanic.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import oceanic.utils.StringUtils;

/**
 * Settings read from a properties file by AgentProperty.key().
 */
public class AgentPropertiesImpl implements AgentProperties {
    /**
     * Settings of the management console connection, ignored when connecting to the Web Portal.
     */
    public static final Collection<AgentProperty> NOT_NEEDED_WHEN_CONNECTING_TO_PORTAL =
            Collections.unmodifiableList(Arrays.asList(
                    AgentProperty.CONTROLLER_RELAY_PORT,
                    AgentProperty.ELASTICSEARCH_HOST,
                    AgentProperty.ELASTICSEARCH_PORT,
                    AgentProperty.ELASTICSEARCH_SECURE,
                    AgentProperty.ELASTICSEARCH_RELAY_PORT,
                    AgentProperty.ELASTICSEARCH_INDEX,
                    AgentProperty.ELASTICSEARCH_USERNAME,
                    AgentProperty.ELASTICSEARCH_PASSWORD,
                    AgentProperty.ELASTICSEARCH_KEY,
                    AgentProperty.VALIDATE_SSL_CERTIFICATES,
                    AgentProperty.RELAY_RUN_AS_DAEMON));

    private final File propertiesFile;
    private final Properties properties = new Properties();

    /**
     * @param propertiesFile the file to read, or null for no settings
     */
    public AgentPropertiesImpl(final File propertiesFile) throws IOException {
        this.propertiesFile = propertiesFile;
        if (propertiesFile != null) {
            // Properties.load(InputStream) reads the file as ISO 8859-1; the finally block closes
            // the stream even when loading throws, and the IOException then propagates out of the
            // constructor.
            final InputStream in = new FileInputStream(propertiesFile);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        }
    }

    @Override
    public String getValue(final AgentProperty property) {
        // A key missing from the file yields null rather than an empty string.
        final String value = properties.getProperty(property.key());
        return value == null ? null : value.trim();
    }

    @Override
    public boolean getBooleanOrTrue(final AgentProperty property) {
        // An unset or blank value gives true; otherwise Boolean.parseBoolean decides, so " TRUE "
        // trims to true but "yes" gives false.
        return !isSpecifiedByUser(property) || Boolean.parseBoolean(getValue(property));
    }

    @Override
    public boolean getBooleanOrFalse(final AgentProperty property) {
        // An unset or blank value gives false, and so does any text other than true in any case.
        return isSpecifiedByUser(property) && Boolean.parseBoolean(getValue(property));
    }

    @Override
    public boolean isSpecifiedByUser(final AgentProperty property) {
        return !StringUtils.isBlank(getValue(property));
    }

    @Override
    public File propertiesFile() {
        return propertiesFile;
    }
}
