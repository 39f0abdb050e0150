package oceanic.portal.messages;

/**
 * What tells this node apart: its host name, the agent's home and the agent jar.
 */
public final class NodeFingerprint {
    private final String hostFqdn;
    private final String oceanicHome;
    private final String agentJar;

    public NodeFingerprint(final String hostFqdn, final String oceanicHome, final String agentJar) {
        this.hostFqdn = hostFqdn;
        this.oceanicHome = oceanicHome;
        this.agentJar = agentJar;
    }
}
