package oceanic.configuration;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Collection;

import oceanic.Messages;
import oceanic.connectivity.ElasticsearchCredentials;
import oceanic.connectivity.aws.AwsKeys;
import oceanic.connectivity.http.configuration.HttpEndpointConfiguration;
import oceanic.connectivity.http.configuration.HttpTransportConfiguration;
import oceanic.logger.Logger;
import oceanic.portal.ControllerUnavailableAction;
import oceanic.portal.NodeCredentials;
import oceanic.portal.messages.NodeFingerprint;
import oceanic.properties.AgentProperties;
import oceanic.properties.AgentPropertiesImpl;
import oceanic.properties.AgentProperty;
import oceanic.utils.FilePathUtils;
import oceanic.utils.NetworkUtils;
import oceanic.utils.StringUtils;

/**
 * Parsed agent settings, built once by createFromProperties. It connects either to the Web Portal
 * or to the management console, never both.
 */
public class ControllerConfiguration {
    private static final String DEFAULT_RULES_FILENAME = "rules.armr";
    // maximum number of instances sharing the configuration file
    private static final int SHARED_INSTANCE_NUMBER_LIMIT = 128;
    private final File rulesFile;
    // configuration that stores uniqueness of the instance
    private final InstanceIdentityConfiguration instanceIdentityConfiguration;
    private final NodeFingerprint nodeFingerprint;
    private final ControllerUnavailableAction controllerUnavailableAction;
    private final String controllerKey;
    // Http host configuration
    private final NetworkConfiguration networkConfiguration;
    private final NodeCredentials startUpCredentials;

    // construction methods
    private ControllerConfiguration(File rulesFile,
                                    InstanceIdentityConfiguration instanceIdentityConfiguration,
                                    NodeFingerprint nodeFingerprint,
                                    ControllerUnavailableAction controllerUnavailableAction,
                                    String controllerKey,
                                    NetworkConfiguration networkConfiguration,
                                    NodeCredentials startUpCredentials) {

        this.rulesFile = rulesFile;
        this.instanceIdentityConfiguration = instanceIdentityConfiguration;
        this.nodeFingerprint = nodeFingerprint;
        this.controllerUnavailableAction = controllerUnavailableAction;
        this.controllerKey = controllerKey;
        this.networkConfiguration = networkConfiguration;
        this.startUpCredentials = startUpCredentials;
    }

    public File getRulesFile() {
        return rulesFile;
    }

    public InstanceIdentityConfiguration getInstanceIdentityConfiguration() {
        return instanceIdentityConfiguration;
    }

    public File getInstanceIdentityFile() {
        return instanceIdentityConfiguration.file;
    }

    public NodeFingerprint getNodeFingerprint() {
        return nodeFingerprint;
    }

    public ControllerUnavailableAction getControllerUnavailableAction() {
        return controllerUnavailableAction;
    }

    public String getControllerKey() {
        return controllerKey;
    }

    public NetworkConfiguration getNetworkConfiguration() {
        return networkConfiguration;
    }

    public NodeCredentials getStartUpCredentials() {
        return startUpCredentials;
    }

    /**
     * Builds the configuration. Order matters: the rules and properties paths are checked for
     * being directories before any instance file is created or locked. Any invalid setting ends in
     * a ConfigurationException.
     */
    public static ControllerConfiguration createFromProperties(final Logger logger,
                                                               final File oceanicHome,
                                                               final File agentJar,
                                                               final AgentProperties properties)
            throws ConfigurationException {

        // rules
        final File rulesFile = parseRulesLocation(oceanicHome, properties);

        // instance file
        final File oceanicPropertiesLocation =
                getPropertiesFileLocation(oceanicHome, properties);

        // In shared mode this creates files next to the properties file and may hold an OS file
        // lock, so it runs before the network settings are parsed.
        final InstanceIdentityConfiguration instanceIdentity =
                resolveInstanceFile(logger, oceanicPropertiesLocation, properties);

        final String hostFqdn = NetworkUtils.getFqdn(logger);

        final NodeFingerprint nodeFingerprint =
                new NodeFingerprint(hostFqdn,
                        FilePathUtils.normalize(oceanicHome), FilePathUtils
                        .normalize(agentJar));

        // primary mode or web portal mode?
        final String orgId = properties.getValue(AgentProperty.ORG_ID);
        // Portal mode depends only on whether ORG_ID is non-blank. Any other value left in the
        // properties does not switch modes.
        final boolean isPortal = !StringUtils.isBlank(orgId);

        if (isPortal) {
            logger.debug(AgentProperty.ORG_ID.key() + " configured to " + orgId);
        }

        final ControllerUnavailableAction controllerUnavailableAction =
                ControllerUnavailableAction
                        .fromTextOrDefault(properties
                                .getValue(AgentProperty.CONTROLLER_UNAVAILABLE_ACTION));

        final String controllerKey = properties.getValue(AgentProperty.CONTROLLER_KEY);

        // build network configuration based on connection type
        final NetworkConfiguration networkConfiguration;
        try {
            networkConfiguration = isPortal ?
                    new NetworkConfiguration(parsePortalConnectionConfiguration(logger,
                            orgId, properties))
                    :
                    new NetworkConfiguration(
                            parseManagementConsoleConnectionConfiguration(logger,
                                    oceanicHome, properties));
        } catch (ConfigurationException e) {
            // Closing the file closes its channel and releases the instance file lock.
            if (instanceIdentity.raf != null) {
                try {
                    instanceIdentity.raf.close();
                } catch (IOException ignored) {
                }
            }
            throw e;
        }

        final NodeCredentials startUpCredentials =
                parseStartUpCredentials(properties);

        return new ControllerConfiguration(rulesFile, instanceIdentity,
                nodeFingerprint,
                controllerUnavailableAction, controllerKey,
                networkConfiguration, startUpCredentials);
    }

    /**
     * A blank RULES_LOCAL gives oceanicHome/rules.armr. Any other value is used as given, so a
     * relative path resolves against the process working directory.
     */
    private static File parseRulesLocation(File oceanicHome, AgentProperties properties)
            throws ConfigurationException {

        final String rulesFileName = properties.getValue(AgentProperty.RULES_LOCAL);

        final File rulesFile = StringUtils.isBlank(rulesFileName) ?
                new File(oceanicHome, DEFAULT_RULES_FILENAME)
                :
                new File(rulesFileName);

        // Only a directory is rejected. A path that does not exist passes.
        verifyNotDirectory(rulesFile);

        return rulesFile;
    }

    /**
     * Falls back to oceanicHome/oceanic.properties only when no properties file is attached. Its
     * parent directory and name are later used to name the instance files.
     */
    private static File getPropertiesFileLocation(File oceanicHome,
                                                  AgentProperties properties)
            throws ConfigurationException {

        // properties file
        final File agentPropertiesFile = properties.propertiesFile() == null ?
                new File(oceanicHome, "oceanic.properties")
                :
                properties.propertiesFile();

        verifyNotDirectory(agentPropertiesFile);

        return agentPropertiesFile;
    }

    private static PortalConnectionConfiguration parsePortalConnectionConfiguration(
            Logger logger,
            String orgId, AgentProperties properties)
            throws ConfigurationException {

        // Properties that portal mode ignores are only logged at info level. They never cause a
        // failure.
        unusedPropertyWarnings(logger, properties,
                AgentPropertiesImpl.NOT_NEEDED_WHEN_CONNECTING_TO_PORTAL);

        // web portal configuration
        final TrustStoreConfiguration trustStoreConfiguration =
                TrustStoreConfiguration.fromProperties(properties);

        // Portal mode refuses a configured custom trust store instead of ignoring it.
        if (trustStoreConfiguration.isConfigured()) {
            throw new ConfigurationException(
                    "AAMS Agent custom trust store is " +
                            "not supported for connections to Web Portal.");
        }

        final String portalHost = properties.getValue(AgentProperty.CONTROLLER_HOST);

        final String portalPortString =
                properties.getValue(AgentProperty.CONTROLLER_PORT);

        final int portalPort;
        // A blank port means 443. A non-numeric port fails. No range check is done here, so values
        // such as 0 or 70000 are passed on to HttpEndpointConfiguration.create.
        if (StringUtils.isBlank(portalPortString)) {
            // defaults to 443
            portalPort = 443;
        } else {
            try {
                portalPort = Integer.parseInt(portalPortString);
            } catch (NumberFormatException e) {
                throw new ConfigurationException(
                        "Web PortalPortal is not configured correctly. " +
                                "Invalid port is specified.");
            }
        }

        final boolean portalConnectionSecure =
                properties.getBooleanOrTrue(AgentProperty.CONTROLLER_SECURE);

        final HttpEndpointConfiguration portalEndpoint =
                HttpEndpointConfiguration.create(logger, "Web Portal",
                        portalHost, portalPort, portalConnectionSecure);

        // Portal mode needs AWS keys. Missing keys end startup with a ConfigurationException.
        final AwsKeys awsKeys = parseAwsKeys(properties);

        final boolean useJavaHttpProxy = properties.getBooleanOrFalse(AgentProperty.USE_JAVA_HTTP_PROXY);
        // In portal mode USE_SUN_NET_HTTP defaults to false. The management console path defaults
        // it to true.
        final boolean useSunNetHttp = properties.getBooleanOrFalse(AgentProperty.USE_SUN_NET_HTTP);
        return new PortalConnectionConfiguration(portalEndpoint, awsKeys,
                orgId, properties
                .getBooleanOrTrue(AgentProperty.CONTROLLER_HOST_ALTERNATIVES), useJavaHttpProxy, useSunNetHttp);
    }

    /**
     * Defaults are port 48080 for the console and 49200 for Elasticsearch when no port is set for
     * either endpoint.
     */
    private static ManagementConsoleConnectionConfiguration parseManagementConsoleConnectionConfiguration(
            final Logger logger,
            final File oceanicHome,
            final AgentProperties properties)
            throws ConfigurationException {
        final HttpTransportConfiguration mcConnectionConfig =
                HttpTransportConfiguration.createTransportFromProperties
                        (logger, properties,
                                EndpointProperties.PORTAL, 48080);

        final HttpTransportConfiguration elasticsearchConnectionConfig =
                HttpTransportConfiguration.createTransportFromProperties
                        (logger, properties, EndpointProperties.ELASTIC_SEARCH,
                                49200);

        final ElasticsearchCredentials elasticsearchCredentials =
                parseElasticsearchCredentials(properties);

        final TrustStoreConfiguration trustStoreConfiguration =
                TrustStoreConfiguration.fromProperties(properties);

        final String indexName =
                properties.getValue(AgentProperty.ELASTICSEARCH_INDEX);
        final boolean useJavaHttpProxy = properties.getBooleanOrFalse(AgentProperty.USE_JAVA_HTTP_PROXY);
        final boolean useSunNetHttp = properties.getBooleanOrTrue(AgentProperty.USE_SUN_NET_HTTP);
        return new ManagementConsoleConnectionConfiguration(
                mcConnectionConfig, elasticsearchConnectionConfig,
                elasticsearchCredentials, trustStoreConfiguration,
                indexName,
                RelayConfiguration.fromProperties(oceanicHome, properties), useJavaHttpProxy, useSunNetHttp);
    }

    private static NodeCredentials parseStartUpCredentials(
            final AgentProperties properties) {
        return new NodeCredentials(properties.getValue(AgentProperty.NODE_ID),
                properties.getValue(AgentProperty.NODE_PASSWORD));
    }

    /**
     * Picks the identity file for this process. Without SHARED_PROPERTIES the first file is used
     * with no lock, so two processes with the same properties would share one identity.
     */
    private static InstanceIdentityConfiguration resolveInstanceFile(final Logger logger,
                                                                     final File oceanicPropertiesFile,
                                                                     final AgentProperties properties)
            throws ConfigurationException {
        // For oceanic.properties this is instance.oceanic.properties in the same directory.
        final File firstInstanceFile = new File(oceanicPropertiesFile.getParentFile(),
                "instance." + oceanicPropertiesFile.getName());

        if (!properties.getBooleanOrFalse(AgentProperty.SHARED_PROPERTIES)) {
            // just return first instance, which is never tested using file lock
            return new InstanceIdentityConfiguration(firstInstanceFile, null, null, null);
        }

        // isolate multiple instances sharing oceanic.properties

        // instance.oceanic.properties
        InstanceIdentityConfiguration firstResult = tryLock(logger, firstInstanceFile);
        // A null result means another holder has the lock or locking failed, so the next candidate
        // is tried.
        if (firstResult != null) {
            return firstResult;
        }

        // 128 instances limit
        for (int instanceNumber = 2; instanceNumber <= SHARED_INSTANCE_NUMBER_LIMIT; instanceNumber++) {
            // instance2.oceanic.properties
            final File nextInstanceFile = new File(oceanicPropertiesFile.getParentFile(),
                    "instance" + instanceNumber + "." + oceanicPropertiesFile.getName());
            // Candidates are named instance2.oceanic.properties through
            // instance128.oceanic.properties. Together with the first file that makes 128 slots,
            // and the lowest free slot wins.
            InstanceIdentityConfiguration nextResult = tryLock(logger, nextInstanceFile);
            if (nextResult != null) {
                return nextResult;
            }
        }

        // we are out of instance files
        throw new ConfigurationException(Messages.sharedPropertiesLimit(SHARED_INSTANCE_NUMBER_LIMIT));
    }

    private static AwsKeys parseAwsKeys(final AgentProperties properties)
            throws ConfigurationException {
        final String accessKey = properties.getValue(AgentProperty.AWS_ACCESS_KEY);
        final String secretKey = properties.getValue(AgentProperty.AWS_SECRET_KEY);

        if (StringUtils.isBlank(accessKey)) {
            throw new ConfigurationException(Messages.AWS_ACCESS_KEY_IS_MANDATORY);
        }

        if (StringUtils.isBlank(secretKey)) {
            throw new ConfigurationException(Messages.AWS_SECRET_KEY_IS_MANDATORY);
        }

        // Access and secret keys must be non-blank. The region is passed through without a check
        // and may be null or blank.
        return new AwsKeys(accessKey, secretKey,
                properties.getValue(AgentProperty.AWS_REGION));
    }

    private static ElasticsearchCredentials parseElasticsearchCredentials(
            final AgentProperties properties) {

        final String elasticUsername =
                properties.getValue(AgentProperty.ELASTICSEARCH_USERNAME);
        final String elasticPassword =
                properties.getValue(AgentProperty.ELASTICSEARCH_PASSWORD);
        final String elasticKey =
                properties.getValue(AgentProperty.ELASTICSEARCH_KEY);

        return new ElasticsearchCredentials(elasticUsername, elasticPassword, elasticKey);
    }

    /**
     * Throws only if the path exists and is a directory.
     */
    private static void verifyNotDirectory(File file) throws ConfigurationException {
        if (!file.isDirectory()) {
            return;
        }

        throw new ConfigurationException(FilePathUtils.normalize(file) +
                " is a directory. Instance configuration is incorrect.");
    }

    /**
     * Returns a locked identity, or null if the lock is held elsewhere or could not be taken. Only
     * a failure to create the instance file itself is fatal.
     */
    private static InstanceIdentityConfiguration tryLock(final Logger logger,
                                                         final File file)
            throws ConfigurationException {
        if (!file.exists()) {
            try {
                // A false result (file already created by someone else) is ignored. Only an
                // IOException aborts.
                file.createNewFile();
            } catch (IOException e) {
                throw new ConfigurationException("Failed to create instance configuration file "
                        + file.getPath(), e);
            }
        }

        try {
            File lockFile = new File(file.getAbsolutePath() + ".lock");
            if (!lockFile.exists()) {
                lockFile.createNewFile();
            }

            // This flag tells both finally blocks whether to keep the file and channel open. On
            // success they must stay open, because closing the channel releases the lock.
            boolean locked = false;
            RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
            try {
                FileChannel lockedChannel = raf.getChannel();
                try {
                    // FileChannel.tryLock returns null when another process holds the lock. It
                    // throws OverlappingFileLockException when this JVM already holds one on the
                    // same file.
                    FileLock fileLock = lockedChannel.tryLock();
                    if (fileLock != null) {
                        locked = true;
                        return new InstanceIdentityConfiguration(file, raf, lockedChannel, fileLock);
                    }
                } finally {
                    if (!locked) {
                        lockedChannel.close();
                    }
                }
            } finally {
                if (!locked) {
                    raf.close();
                }
            }
        } catch (IOException ioe) {
            // Lock failures are only logged at debug level, and the next candidate file is tried.
            logger.debug("unable to obtain a lock on " + file.getPath() +
                    ". Caused by: " + ioe.getMessage());
        } catch (OverlappingFileLockException ofle) {
            logger.debug("unable to obtain a lock on " + file.getPath() +
                    ". Caused by OverlappingFileLockException: " + ofle.getMessage());
        }

        return null;
    }


    private static void unusedPropertyWarnings(
            final Logger logger,
            final AgentProperties properties,
            final Collection<AgentProperty> unusedProperties) {

        for (final AgentProperty property : unusedProperties) {
            if (properties.isSpecifiedByUser(property)) {
                logger.info(Messages.unusedProperty(property));
            }
        }
    }

    // configuration objects

    public static final class InstanceIdentityConfiguration {
        /**
         * Keeps the open file, channel and lock. The lock stays valid while the channel is open,
         * and nothing in this class closes it. When SHARED_PROPERTIES is off, the last three
         * fields are null.
         */
        private final File file;
        private final RandomAccessFile raf;
        private final FileChannel lockedFileChannel;
        private final FileLock fileLock;

        InstanceIdentityConfiguration(File file,
                                      RandomAccessFile raf,
                                      FileChannel lockedFileChannel,
                                      FileLock fileLock) {
            this.file = file;
            this.raf = raf;
            this.lockedFileChannel = lockedFileChannel;
            this.fileLock = fileLock;
        }
    }


    public static final class PortalConnectionConfiguration {
        private final HttpEndpointConfiguration portalEndpoint;

        private final AwsKeys awsKeys;

        private final String orgId;

        private final boolean generateAlternativeHostnames;

        private final boolean useJavaHttpProxy;

        private final boolean useSunNetHttp;

        PortalConnectionConfiguration(
                final HttpEndpointConfiguration portalEndpointConfiguration,
                final AwsKeys awsKeys,
                final String orgId,
                final boolean generateAlternativeHostnames, final boolean useJavaHttpProxy,
                final boolean useSunNetHttp) {
            // web portal configuration
            this.portalEndpoint = portalEndpointConfiguration;

            this.awsKeys = awsKeys;

            this.orgId = orgId;

            this.generateAlternativeHostnames = generateAlternativeHostnames;

            this.useJavaHttpProxy = useJavaHttpProxy;

            this.useSunNetHttp = useSunNetHttp;
        }

        public HttpEndpointConfiguration getPortalEndpoint() {
            return portalEndpoint;
        }

        public AwsKeys getAwsKeys() {
            return awsKeys;
        }

        public String getOrgId() {
            return orgId;
        }

        public boolean shouldGenerateAlternativeHostnames() {
            return generateAlternativeHostnames;
        }

        public boolean useJavaHttpProxy() {
            return useJavaHttpProxy;
        }

        public boolean useSunNetHttp() {
            return useSunNetHttp;
        }

    }


    public static final class ManagementConsoleConnectionConfiguration {
        private final HttpTransportConfiguration controllerConnection;
        private final HttpTransportConfiguration eventsConnection;
        private final ElasticsearchCredentials elasticsearchCredentials;
        private final TrustStoreConfiguration trustStoreConfiguration;
        private final RelayConfiguration relayProperties;
        private final String indexName;
        private final boolean useJavaHttpProxy;
        private final boolean useSunNetHttp;

        ManagementConsoleConnectionConfiguration(
                final HttpTransportConfiguration controllerConnection,
                final HttpTransportConfiguration eventsConnection,
                final ElasticsearchCredentials elasticsearchCredentials,
                final TrustStoreConfiguration trustStoreConfiguration,
                final String indexName,
                final RelayConfiguration relayProperties,
                final boolean useJavaHttpProxy,
                final boolean useSunNetHttp) {
            this.controllerConnection = controllerConnection;
            this.eventsConnection = eventsConnection;
            this.elasticsearchCredentials = elasticsearchCredentials;
            this.trustStoreConfiguration = trustStoreConfiguration;
            this.indexName = indexName;
            this.relayProperties = relayProperties;
            this.useJavaHttpProxy = useJavaHttpProxy;
            this.useSunNetHttp = useSunNetHttp;
        }

        public HttpTransportConfiguration getControllerConnection() {
            return controllerConnection;
        }

        public HttpTransportConfiguration getEventsConnection() {
            return eventsConnection;
        }

        public ElasticsearchCredentials getElasticsearchCredentials() {
            return elasticsearchCredentials;
        }

        public TrustStoreConfiguration getTrustStoreConfiguration() {
            return trustStoreConfiguration;
        }

        public String getIndexName() {
            return indexName;
        }

        public RelayConfiguration getRelayProperties() {
            return relayProperties;
        }

        public boolean useJavaHttpProxy() {
            return useJavaHttpProxy;
        }

        public boolean useSunNetHttp() {
            return useSunNetHttp;
        }

    }


    public static final class NetworkConfiguration {
        /**
         * Exactly one of these two fields is non-null, as set by the constructor that was used.
         */
        private final PortalConnectionConfiguration portalConfiguration;
        private final ManagementConsoleConnectionConfiguration managementConsoleConfiguration;

        NetworkConfiguration(PortalConnectionConfiguration portalConfiguration) {
            this.portalConfiguration = portalConfiguration;
            this.managementConsoleConfiguration = null;
        }

        NetworkConfiguration(ManagementConsoleConnectionConfiguration managementConsoleConfiguration) {
            this.portalConfiguration = null;
            this.managementConsoleConfiguration = managementConsoleConfiguration;
        }

        public boolean usesPortal() {
            return portalConfiguration != null;
        }

        boolean usesManagementConsole() {
            return managementConsoleConfiguration != null;
        }

        /**
         * Throws IllegalStateException in management console mode. Check usesPortal first.
         */
        public PortalConnectionConfiguration getPortalConfiguration() {
            if (!usesPortal()) {
                throw new IllegalStateException("Configuration is not using portal");
            }
            return portalConfiguration;
        }

        /**
         * Throws IllegalStateException in portal mode. Check usesManagementConsole first.
         */
        public ManagementConsoleConnectionConfiguration getManagementConsoleConfiguration() {
            if (!usesManagementConsole()) {
                throw new IllegalStateException("Configuration is not using Portal");
            }
            return managementConsoleConfiguration;
        }
    }
}
