package oceanic.privileges;

/**
 * Marks the current thread as doing the agent's own work, so that the agent's hooks leave that
 * work alone.
 */
public class SimplePrivilegedContext {
    private static final ThreadLocal<Boolean> PRIVILEGED = new ThreadLocal<Boolean>();

    public void startPrivilegedContext() {
        PRIVILEGED.set(Boolean.TRUE);
    }

    public void endPrivilegedContext() {
        PRIVILEGED.remove();
    }

    /**
     * @return true while the current thread is between startPrivilegedContext and
     * endPrivilegedContext
     */
    public static boolean isPrivileged() {
        return PRIVILEGED.get() != null;
    }
}
