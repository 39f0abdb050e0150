/*
 * Checks how ControllerConfiguration reads agent settings. Each case writes an oceanic.properties
 * file into a fresh temporary home and builds the configuration as Agent does, with a jar path
 * beside it. The jar itself is never created. The cases cover the management console defaults, the
 * portal defaults and instance file numbering for shared properties. They also check that each bad
 * setting raises a ConfigurationException whose message names the problem.
 */
package oceanic.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oceanic.configuration.ControllerConfiguration.ManagementConsoleConnectionConfiguration;
import oceanic.configuration.ControllerConfiguration.PortalConnectionConfiguration;
import oceanic.connectivity.http.configuration.HttpTransportConfiguration;
import oceanic.logger.Logger;
import oceanic.properties.AgentPropertiesImpl;

class ControllerConfigurationTest {
    /**
     * The least the two modes need: CONSOLE gives the controller and events hosts, and PORTAL adds
     * an org id and both access keys. The assertions below show that a missing events host or
     * controller host fails with "No host".
     */
    private static final String CONSOLE = "oceanic.ControllerHost=console.local\noceanic.ElasticsearchHost=es.local\n";
    private static final String PORTAL = "oceanic.OrgId=org-1\noceanic.ControllerHost=portal.local\n"
            + "oceanic.AwsAccessKey=AKID\noceanic.AwsSecretKey=secret\n";

    /**
     * A new directory for each test, so instance files left by one test never affect another.
     */
    @TempDir
    File home;

    /**
     * Written as ISO-8859-1 bytes and closed before reading, so the configuration sees the
     * complete file.
     */
    private ControllerConfiguration create(final String properties) throws Exception {
        final File file = new File(home, "oceanic.properties");
        final OutputStream out = new FileOutputStream(file);
        try {
            out.write(properties.getBytes(StandardCharsets.ISO_8859_1));
        } finally {
            out.close();
        }
        return ControllerConfiguration.createFromProperties(new Logger(), home, new File(home, "oceanic.jar"),
                new AgentPropertiesImpl(file));
    }

    @Test
    void managementConsoleModeUsesDefaultPortsRelayAndTrustStore() throws Exception {
        // Only the controller relay port is set, so the assertions expect only the controller
        // connection to use the relay.
        final ControllerConfiguration configuration = create(CONSOLE + "oceanic.ControllerRelayPort=41000\n"
                + "oceanic.TrustStore=/keys/trust.jks\noceanic.TrustStorePassword=pw\n");
        final ManagementConsoleConnectionConfiguration console =
                configuration.getNetworkConfiguration().getManagementConsoleConfiguration();
        final HttpTransportConfiguration controller = console.getControllerConnection();
        final HttpTransportConfiguration events = console.getEventsConnection();
        assertFalse(configuration.getNetworkConfiguration().usesPortal());
        // No ports are given, so the defaults apply: 48080 for the controller and 49200 for
        // events, both plain rather than secure.
        assertEquals(48080, controller.getServiceEndpoint().getPort());
        assertEquals(49200, events.getServiceEndpoint().getPort());
        assertFalse(controller.getServiceEndpoint().isSecure());
        assertTrue(controller.useRelay());
        assertEquals(41000, controller.getRelayPort());
        assertFalse(events.useRelay());
        assertTrue(console.useSunNetHttp());
        // The trust store becomes a system-property assignment, and certificate validation
        // defaults to true when it is not set.
        assertEquals("javax.net.ssl.trustStore=/keys/trust.jks",
                console.getTrustStoreConfiguration().getTrustStoreProperty());
        assertEquals("oceanic.ValidateSSLCertificates=true",
                console.getRelayProperties().getValidateSSLCertificatesProperty());
        // Without other settings, the rules file and the instance identity file both resolve
        // inside the home directory.
        assertEquals(new File(home, "rules.armr"), configuration.getRulesFile());
        assertEquals(new File(home, "instance.oceanic.properties"), configuration.getInstanceIdentityFile());
    }

    @Test
    void portalModeDefaultsToSecurePort443AndKeepsAwsKeys() throws Exception {
        final PortalConnectionConfiguration portal =
                create(PORTAL + "oceanic.ElasticsearchHost=es.local\n").getNetworkConfiguration().getPortalConfiguration();
        assertEquals("portal.local", portal.getPortalEndpoint().getHost());
        // Portal mode defaults to secure port 443 and, unlike console mode, does not use the
        // sun.net HTTP client.
        assertEquals(443, portal.getPortalEndpoint().getPort());
        assertTrue(portal.getPortalEndpoint().isSecure());
        assertEquals("AKID", portal.getAwsKeys().getAccessKey());
        assertEquals("secret", portal.getAwsKeys().getSecretKey());
        assertEquals("org-1", portal.getOrgId());
        assertFalse(portal.useSunNetHttp());
    }

    @Test
    void sharedPropertiesGiveTheNextInstanceFileWhileTheFirstIsHeld() throws Exception {
        final String shared = CONSOLE + "oceanic.SharedProperties=true\n";
        // While first still holds instance.oceanic.properties, a second configuration from the
        // same shared settings must get instance2.oceanic.properties, and first keeps its own
        // file.
        final ControllerConfiguration first = create(shared);
        assertEquals(new File(home, "instance2.oceanic.properties"), create(shared).getInstanceIdentityFile());
        assertEquals(new File(home, "instance.oceanic.properties"), first.getInstanceIdentityFile());
    }

    @Test
    void invalidSettingsFail() throws IOException {
        // A directory stands where the default properties file would be, and the configuration is
        // built with no file at all; this must fail. The directory is deleted afterwards because
        // create writes a file at that path.
        final File directory = new File(home, "oceanic.properties");
        assertTrue(directory.mkdir());
        assertThrows(ConfigurationException.class, () -> ControllerConfiguration.createFromProperties(
                new Logger(), home, new File(home, "oceanic.jar"), new AgentPropertiesImpl(null)));
        assertTrue(directory.delete());
        // RulesLocal pointing at a directory is rejected.
        assertFails("is a directory", CONSOLE + "oceanic.RulesLocal=" + home.getPath() + "\n");

        // Ports must be numbers in range: "http", "x", 70000 and 0 are all rejected.
        assertFails("Invalid port", CONSOLE + "oceanic.ControllerPort=http\n");
        assertFails("Invalid port", CONSOLE + "oceanic.ElasticsearchPort=70000\n");
        assertFails("Invalid port", PORTAL + "oceanic.ControllerPort=0\n");
        assertFails("Invalid port", PORTAL + "oceanic.ControllerPort=x\n");
        // An access key is required in portal mode, and a secret key is required once the access
        // key is given.
        assertFails("oceanic.AwsAccessKey", "oceanic.OrgId=org-1\noceanic.ControllerHost=portal.local\n");
        assertFails("oceanic.AwsSecretKey", "oceanic.OrgId=org-1\noceanic.ControllerHost=portal.local\n"
                + "oceanic.AwsAccessKey=AKID\n");
        // In portal mode, a trust store path given alone is rejected with a message about the
        // trust store.
        assertFails("trust store", PORTAL + "oceanic.TrustStore=/keys/trust.jks\n");
        assertFails("No host", "oceanic.ControllerHost=console.local\n");
        assertFails("No host", "oceanic.OrgId=org-1\n");
    }

    private void assertFails(final String expected, final String properties) {
        final ConfigurationException e = assertThrows(ConfigurationException.class, () -> create(properties));
        // The actual message is the failure text, so a wrong message is shown when the assertion
        // fails.
        assertTrue(e.getMessage().contains(expected), e.getMessage());
    }
}
