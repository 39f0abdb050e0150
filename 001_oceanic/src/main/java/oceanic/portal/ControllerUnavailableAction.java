package oceanic.portal;

import oceanic.utils.StringUtils;

/**
 * What the agent does while its controller cannot be reached.
 */
public enum ControllerUnavailableAction {
    CONTINUE,
    HALT;

    private static final ControllerUnavailableAction DEFAULT = CONTINUE;

    /**
     * @return the constant whose name matches the text ignoring case; the default for blank or
     * unknown text
     */
    public static ControllerUnavailableAction fromTextOrDefault(final String text) {
        if (!StringUtils.isBlank(text)) {
            for (final ControllerUnavailableAction action : values()) {
                if (action.name().equalsIgnoreCase(text.trim())) {
                    return action;
                }
            }
        }
        return DEFAULT;
    }
}
