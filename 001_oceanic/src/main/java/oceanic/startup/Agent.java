/*
 * Reads the agent settings when the JVM starts the agent and builds a ControllerConfiguration from
 * them; any failure to locate the jar, read the properties or accept a setting halts the JVM
 * through StartupSteps. In management console mode it then starts the relay to the controller and
 * events endpoints; in portal mode it only prints the portal endpoint. It always prints the
 * instance file next. Last, it registers a failure handler that logs at severe level, and only
 * after that initializes the DNS and class-loading trampolines.
 */
package oceanic.startup;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.URISyntaxException;

import oceanic.configuration.ConfigurationException;
import oceanic.configuration.ControllerConfiguration;
import oceanic.configuration.ControllerConfiguration.ManagementConsoleConnectionConfiguration;
import oceanic.configuration.ControllerConfiguration.NetworkConfiguration;
import oceanic.connectivity.RelayStarter;
import oceanic.logger.Logger;
import oceanic.properties.AgentPropertiesImpl;
import oceanic.trampolines.DNSLookupTrampolineImpl;
import oceanic.utils.StringUtils;
import valvirel.core.trampolines.TrampolineInitializer;
import valvirel.core.trampolines.impl.LoadClassTrampolineImpl;

/**
 * The agent's entry point, named by the jar's Premain-Class. The jar's Boot-Class-Path puts the
 * core jar on the boot class path before any core class loads.
 */
public final class Agent {
    private Agent() {
    }

    /**
     * @param agentArgs the properties file to read; when blank, oceanic.properties beside the agent
     *                  jar is read if it exists
     */
    public static void premain(final String agentArgs, final Instrumentation inst) {
        // Created before anything that can fail, so that every startup error below is reported
        // through it.
        final Logger logger = new Logger();
        final File agentJar;
        final ControllerConfiguration configuration;
        try {
            // The code source location of this class is the agent jar; converting it to a
            // URI-based File can throw URISyntaxException, which is handled below.
            agentJar = new File(Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            final File oceanicHome = agentJar.getParentFile();
            final File defaultFile = new File(oceanicHome, "oceanic.properties");
            // A non-blank argument is trimmed and used whether or not the file exists, so "
            // /etc/a.properties " reads "/etc/a.properties". Without an argument, the default file
            // is used only when it is a regular file; a directory or a missing file gives null.
            final File propertiesFile = !StringUtils.isBlank(agentArgs)
                    ? new File(agentArgs.trim()) : defaultFile.isFile() ? defaultFile : null;
            configuration = ControllerConfiguration.createFromProperties(logger, oceanicHome, agentJar,
                    new AgentPropertiesImpl(propertiesFile));
        } catch (ConfigurationException e) {
            // halt never returns, but the compiler does not know that, so each return keeps the
            // final locals definitely assigned for the code below.
            StartupSteps.bootErrorAndHalt(logger, e.getMessage());
            return;
        } catch (IOException e) {
            StartupSteps.bootErrorAndHalt(logger, "Unable to read the agent properties. " + e.getMessage());
            return;
        } catch (URISyntaxException e) {
            StartupSteps.bootErrorAndHalt(logger, "Unable to locate the agent jar. " + e.getMessage());
            return;
        }
        final NetworkConfiguration network = configuration.getNetworkConfiguration();
        if (network.usesPortal()) {
            logger.prompt("Connecting to Web Portal at "
                    + network.getPortalConfiguration().getPortalEndpoint());
        } else {
            final ManagementConsoleConnectionConfiguration console = network.getManagementConsoleConfiguration();
            logger.prompt("Connecting to management console at "
                    + console.getControllerConnection().getServiceEndpoint()
                    + " and Elasticsearch at " + console.getEventsConnection().getServiceEndpoint());
            // In this mode only, the relay is started; RelayTest shows that a relay port already
            // in use halts the JVM here with a severe message.
            RelayStarter.startRelay(logger, console.getTrustStoreConfiguration(), console.getRelayProperties(),
                    console.getControllerConnection(), console.getEventsConnection(), agentJar.getName());
        }
        // AgentIT waits for this prompt as the sign that startup, including the relay, has
        // finished.
        logger.prompt("Instance file: " + configuration.getInstanceIdentityFile());

        TrampolineInitializer.setFailureHandler(new TrampolineInitializer.FailureHandler() {
            @Override
            public void fail(final String message) {
                // Trampoline failures are only logged; unlike configuration errors, they do not
                // halt the JVM.
                logger.severe(message);
            }
        });
        TrampolineInitializer.initDnsTrampoline(new DNSLookupTrampolineImpl(logger));
        TrampolineInitializer.initLoadClassTrampoline(new LoadClassTrampolineImpl());
    }
}
