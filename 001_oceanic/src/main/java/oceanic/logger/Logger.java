package oceanic.logger;

/**
 * The agent's console output. Debug lines are printed only when the system property
 * oceanic.debug is true; severe lines go to standard error.
 */
public class Logger {
    private static final String PREFIX = "[oceanic] ";

    private final boolean debug = Boolean.getBoolean("oceanic.debug");
    private final boolean debugMC = Boolean.getBoolean("oceanic.debug.mc");

    public void debug(final String message) {
        if (debug) {
            System.out.println(PREFIX + "DEBUG " + message);
        }
    }

    public void info(final String message) {
        System.out.println(PREFIX + "INFO " + message);
    }

    public void prompt(final String message) {
        System.out.println(PREFIX + message);
    }

    public void severe(final String message) {
        System.err.println(PREFIX + "SEVERE " + message);
    }

    /**
     * @return true when the management console connections are debugged (oceanic.debug.mc)
     */
    public boolean isDebugMC() {
        return debugMC;
    }
}
