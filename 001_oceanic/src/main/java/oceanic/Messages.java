/*
 * Builds the texts of user-facing errors, naming settings by AgentProperty.key(); the two
 * constants are built once when the class loads, and each method splices its argument into a fixed
 * sentence.
 */
package oceanic;

import oceanic.properties.AgentProperty;

/**
 * Texts shown to the user.
 */
public final class Messages {
    public static final String AWS_ACCESS_KEY_IS_MANDATORY =
            AgentProperty.AWS_ACCESS_KEY.key() + " is mandatory for connections to Web Portal.";
    public static final String AWS_SECRET_KEY_IS_MANDATORY =
            AgentProperty.AWS_SECRET_KEY.key() + " is mandatory for connections to Web Portal.";

    private Messages() {
    }

    /**
     * For a limit of 4 this gives "No free instance file: at most 4 instances can share one
     * properties file."
     */
    public static String sharedPropertiesLimit(final int limit) {
        return "No free instance file: at most " + limit
                + " instances can share one properties file.";
    }

    public static String unusedProperty(final AgentProperty property) {
        return property.key() + " is not used for connections to Web Portal.";
    }

    public static String handshakeExceptionMessage(final String label) {
        return "SSL handshake with " + label + " failed. Check its certificate.";
    }
}
