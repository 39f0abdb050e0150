/*
 * Holds the agent's home and two flags read from the settings, and turns them into the java
 * executable path and name=value pairs that Relay reads back as system properties.
 */
package oceanic.configuration;

import java.io.File;

import oceanic.properties.AgentProperties;
import oceanic.properties.AgentProperty;

/**
 * How the relay JVM is started.
 */
public final class RelayConfiguration {
    /**
     * The system property that tells the relay whether to check the certificates of TLS endpoints.
     */
    public static final String VALIDATE_SSL_CERTIFICATES = "oceanic.ValidateSSLCertificates";

    private final File oceanicHome;
    private final boolean validateSSLCertificates;
    private final boolean runAsDaemon;

    private RelayConfiguration(final File oceanicHome, final boolean validateSSLCertificates,
                               final boolean runAsDaemon) {
        this.oceanicHome = oceanicHome;
        this.validateSSLCertificates = validateSSLCertificates;
        this.runAsDaemon = runAsDaemon;
    }

    /**
     * Certificate validation is on unless the setting says otherwise, and daemon mode is off
     * unless it is set to true; a blank value counts as unset in both.
     */
    public static RelayConfiguration fromProperties(final File oceanicHome, final AgentProperties properties) {
        return new RelayConfiguration(oceanicHome,
                properties.getBooleanOrTrue(AgentProperty.VALIDATE_SSL_CERTIFICATES),
                properties.getBooleanOrFalse(AgentProperty.RELAY_RUN_AS_DAEMON));
    }

    public boolean runAsDaemon() {
        return runAsDaemon;
    }

    public File getOceanicHome() {
        return oceanicHome;
    }

    /**
     * @return the java executable of the running JVM
     */
    public String getJavaExecutable() {
        // Built from java.home, so the relay runs on the same Java installation as this JVM; a
        // java.home of /opt/jdk gives /opt/jdk/bin/java.
        return new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
    }

    public String getValidateSSLCertificatesProperty() {
        return VALIDATE_SSL_CERTIFICATES + "=" + validateSSLCertificates;
    }

    /**
     * Ignores the runAsDaemon field and always yields oceanic.RelayRunAsDaemon=true; the field is
     * exposed only through runAsDaemon().
     */
    public String getRunAsDaemonProperty() {
        return AgentProperty.RELAY_RUN_AS_DAEMON.key() + "=true";
    }
}
