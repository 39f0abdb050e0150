package oceanic.properties;

import java.io.File;

/**
 * The agent's settings, looked up by AgentProperty.
 */
public interface AgentProperties {
    /**
     * @return the trimmed value, or null when it is not set
     */
    String getValue(AgentProperty property);

    /**
     * @return the value as a boolean, true when it is blank
     */
    boolean getBooleanOrTrue(AgentProperty property);

    /**
     * @return the value as a boolean, false when it is blank
     */
    boolean getBooleanOrFalse(AgentProperty property);

    /**
     * @return true when the user gave the property a value
     */
    boolean isSpecifiedByUser(AgentProperty property);

    /**
     * @return the file the settings were read from, or null when there was none
     */
    File propertiesFile();
}
