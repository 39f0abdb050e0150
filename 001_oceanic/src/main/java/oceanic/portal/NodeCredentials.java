package oceanic.portal;

/**
 * The node id and password given at start up, each possibly null.
 */
public final class NodeCredentials {
    private final String nodeId;
    private final String password;

    public NodeCredentials(final String nodeId, final String password) {
        this.nodeId = nodeId;
        this.password = password;
    }
}
