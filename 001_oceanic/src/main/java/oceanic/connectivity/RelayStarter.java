package oceanic.connectivity;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oceanic.configuration.RelayConfiguration;
import oceanic.configuration.TrustStoreConfiguration;
import oceanic.connectivity.http.configuration.HttpTransportConfiguration;
import oceanic.logger.Logger;
import oceanic.relay.Relay;
import oceanic.startup.StartupSteps;
import oceanic.utils.StreamGobbler;

/**
 * This class is responsible for starting up the Relay when necessary.
 */
public class RelayStarter {
	/**
	 * The relay is polled at this interval until it binds its ports. The loop halts once the
	 * remaining time drops below zero, which comes after 61 sleeps, or about 30.5 s.
	 */
	private static final int RELAY_STARTUP_SLEEP_INTERVAL_MS = 500;
	private static final int RELAY_STARTUP_SLEEP_LIMIT_MS = 30000;
	private final Logger logger;
	private final TrustStoreConfiguration trustStoreConfiguration;
	private final RelayConfiguration relayProperties;
	private final HttpTransportConfiguration managementConsoleConfiguration;
	private final HttpTransportConfiguration elasticsearchConfiguration;
	private final String agentJarFilename;

	private RelayStarter(final Logger logger,
						 final TrustStoreConfiguration trustStoreConfiguration,
						 final RelayConfiguration relayProperties,
						 final HttpTransportConfiguration managementConsoleConfiguration,
						 final HttpTransportConfiguration elasticsearchConfiguration,
						 final String agentJarFilename) {
		this.logger = logger;
		this.trustStoreConfiguration = trustStoreConfiguration;
		this.relayProperties = relayProperties;
		this.managementConsoleConfiguration = managementConsoleConfiguration;
		this.elasticsearchConfiguration = elasticsearchConfiguration;
		this.agentJarFilename = agentJarFilename;
	}

	private boolean isMcRelayNeeded() {
		return managementConsoleConfiguration.useRelay();
	}

	private boolean isElasticsearchRelayNeeded() {
		return elasticsearchConfiguration.useRelay();
	}

	/**
	 * If any needed relay port is already bound, a relay is taken to be running. In daemon mode it
	 * is reused and nothing is started. Otherwise startup halts, since the new relay could not
	 * bind that port.
	 */
	private void startup() {
		// check if we already have a relay running
		if ((isMcRelayNeeded() && isRelayRunning(managementConsoleConfiguration.getRelayPort()))
			|| (isElasticsearchRelayNeeded() && isRelayRunning(elasticsearchConfiguration.getRelayPort()))) {
			if (relayProperties.runAsDaemon()) {
				logger.prompt("Relay is already running.");
				return;
			}
			StartupSteps.bootErrorAndHalt(logger, "Failed to start the Relay. Required port(s) is not available");
		}
		// start the relay in a separate VM
		startRelay(makeRelayStartCommand(agentJarFilename));
	}

	/**
	 * Creates the command to start the Relay in a separate VM instance.
	 *
	 * @return a command to start the Relay
	 */
	private String[] makeRelayStartCommand(final String agentJarFilename) {
		// The order of the command matters: executable, classpath, -D options, then main class.
		// Options placed after the class name would reach the relay as program arguments, not
		// system properties.
		final List<String> arguments = new ArrayList<String>();
		final File agentJar = new File(relayProperties.getOceanicHome(), agentJarFilename);
		arguments.add(relayProperties.getJavaExecutable());
		arguments.add("-cp");
		arguments.add(agentJar.getAbsolutePath());
		appendControllerParameters(arguments);
		appendElasticsearchParameters(arguments);
		// The SSL validation property is always passed, whether or not a trust store is
		// configured.
		arguments.add("-D" + relayProperties.getValidateSSLCertificatesProperty());
		// Trust Store Information
		if (trustStoreConfiguration.isConfigured()) {
			arguments.add("-D" + trustStoreConfiguration.getTrustStoreProperty());
			arguments.add("-D" + trustStoreConfiguration.getTrustStorePasswordProperty());
		}
		if (relayProperties.runAsDaemon()) {
			arguments.add("-D" + relayProperties.getRunAsDaemonProperty());
		}
		// Adds the debugMc flag for the Relay
		arguments.add("-Doceanic.debug.mc=" + logger.isDebugMC());
		// add the entry point
		arguments.add(Relay.class.getCanonicalName());
		return arguments.toArray(new String[0]);
	}

	/**
	 * Controller properties are added only when the management console uses the relay, so the
	 * relay sees just the endpoints it must serve.
	 */
	private void appendControllerParameters(final List<String> arguments) {
		if (!managementConsoleConfiguration.useRelay()) {
			return;
		}
		// Controller info
		arguments.add("-Doceanic.ControllerHost=" + managementConsoleConfiguration.getServiceEndpoint().getHost());
		arguments.add("-Doceanic.ControllerPort=" + managementConsoleConfiguration.getServiceEndpoint().getPort());
		arguments.add("-Doceanic.ControllerRelayPort=" + managementConsoleConfiguration.getRelayPort());
		arguments.add("-Doceanic.ControllerSecure=" + managementConsoleConfiguration.getServiceEndpoint().isSecure());
	}

	private void appendElasticsearchParameters(final List<String> arguments) {
		if (!elasticsearchConfiguration.useRelay()) {
			return;
		}
		// Elasticsearch info
		arguments.add("-Doceanic.ElasticsearchHost=" + elasticsearchConfiguration.getServiceEndpoint().getHost());
		arguments.add("-Doceanic.ElasticsearchPort=" + elasticsearchConfiguration.getServiceEndpoint().getPort());
		arguments.add("-Doceanic.ElasticsearchRelayPort=" + elasticsearchConfiguration.getRelayPort());
		arguments.add("-Doceanic.ElasticsearchSecure=" + elasticsearchConfiguration.getServiceEndpoint().isSecure());
	}

	/**
	 * Starts the Relay with the provided command, waiting for the startup
	 * process to complete before returning. Terminates the agent upon
	 * failures to start the Relay.
	 *
	 * @param relayCommand Command to start the relay in a separate VM instance
	 */
	private void startRelay(final String[] relayCommand) {
		logger.debug("Relay command: " + Arrays.toString(relayCommand));
		try {
			final Process process = Runtime.getRuntime().exec(relayCommand);
			(new StreamGobbler(process.getErrorStream(), "RELAY STDERR > ", true)).start();
			(new StreamGobbler(process.getInputStream(), "RELAY STDOUT > ", logger.isDebugMC())).start();
			// A non-daemon relay is destroyed when this JVM exits. A daemon relay is left running
			// and can be reused on the next start.
			if (!relayProperties.runAsDaemon()) {
				addShutdownHook(process);
			}
		} catch (IOException relayCommandFailed) {
			StartupSteps.bootErrorAndHalt(logger, "Failed to start the Relay. " + relayCommandFailed.getMessage());
		}
		// Waiting for the Relay to startup.
		int patience = RELAY_STARTUP_SLEEP_LIMIT_MS;
		// Startup waits until every needed relay port is bound on loopback.
		while (!isRelayRunning()) {
			if (patience < 0) {
				StartupSteps.bootErrorAndHalt(logger,
											  "Unable to start Relay within the time limit of " + (RELAY_STARTUP_SLEEP_LIMIT_MS / 1000) + " seconds.");
			}
			try {
				Thread.sleep(RELAY_STARTUP_SLEEP_INTERVAL_MS);
			} catch (InterruptedException ignored) {
			}
			patience -= RELAY_STARTUP_SLEEP_INTERVAL_MS;
		}
	}

	/**
	 * @return true if the Relay is determined to be running.
	 */
	private boolean isRelayRunning() {
		// A relay that is not needed counts as running, so with only one relay in use just its
		// port is checked.
		return (!isMcRelayNeeded() || isRelayRunning(managementConsoleConfiguration.getRelayPort())) &&
			   (!isElasticsearchRelayNeeded() || isRelayRunning(elasticsearchConfiguration.getRelayPort()));
	}

	private static boolean isRelayRunning(final int port) {
		// A port that cannot be bound on loopback is taken as held by the relay, whatever process
		// holds it.
		return !available(port);
	}

	/**
	 * Checks to see if a specific port is available.
	 *
	 * @param port the port to check for availability
	 */
	private static boolean available(final int port) {
		// Only 1..65535 is accepted; port 0 would bind an ephemeral port and always look free.
		if (port < 1 || port > 65535) {
			throw new IllegalArgumentException("Invalid start port: " + port);
		}
		ServerSocket ss = null;
		try {
			ss = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[]{
					127,
					0,
					0,
					1}));
			ss.setReuseAddress(true);
			return true;
		} catch (IOException e) {
		} finally {
			if (ss != null) {
				try {
					ss.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}

	/**
	 * Terminates the relay process when the agent is shutdown.
	 *
	 * @param process the process to destroy
	 */
	private static void addShutdownHook(final Process process) {
		Runtime.getRuntime()
			   .addShutdownHook(
					   new Thread() {
						   @Override
						   public void run() {
							   process.destroy();
						   }
					   });
	}

	/**
	 * This is the entry point. It does nothing when neither the management console nor
	 * Elasticsearch uses a relay.
	 */
	public static void startRelay(final Logger logger,
								  final TrustStoreConfiguration trustStoreConfiguration,
								  final RelayConfiguration relayProperties,
								  final HttpTransportConfiguration managementConsoleConfiguration,
								  final HttpTransportConfiguration elasticsearchConfiguration,
								  final String agentJarFilename) {
		if (!managementConsoleConfiguration.useRelay() && !elasticsearchConfiguration.useRelay()) {
			return;
		}
		final RelayStarter starter = new RelayStarter(logger,
													  trustStoreConfiguration,
													  relayProperties,
													  managementConsoleConfiguration,
													  elasticsearchConfiguration,
													  agentJarFilename);
		starter.startup();
	}
}
