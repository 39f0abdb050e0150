package oceanic.startup;

import oceanic.logger.Logger;

/**
 * Steps shared by the agent's startup code.
 */
public final class StartupSteps {
    private StartupSteps() {
    }

    /**
     * Reports a failure the agent cannot start past and halts the JVM at once with status 1,
     * without running shutdown hooks.
     */
    public static void bootErrorAndHalt(final Logger logger, final String message) {
        logger.severe(message);
        Runtime.getRuntime().halt(1);
    }
}
