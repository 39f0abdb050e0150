/*
 * A checked exception for a setting that fails validation, carrying a message and optionally the
 * underlying cause.
 */
package oceanic.configuration;

/**
 * An invalid agent setting.
 */
public class ConfigurationException extends Exception {
    public ConfigurationException(final String message) {
        super(message);
    }

    public ConfigurationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
