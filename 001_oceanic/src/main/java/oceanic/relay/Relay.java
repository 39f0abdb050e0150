package oceanic.relay;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import oceanic.configuration.EndpointProperties;
import oceanic.configuration.RelayConfiguration;
import oceanic.logger.Logger;
import oceanic.properties.AgentProperty;
import oceanic.startup.StartupSteps;

/**
 * The relay, run by RelayStarter in its own JVM and set up by system properties only. For each
 * endpoint given with a RelayPort it listens on 127.0.0.1:RelayPort and forwards every connection
 * to Host:Port, over TLS when Secure is true. Certificates are checked unless
 * oceanic.ValidateSSLCertificates is false; a trust store comes through the javax.net.ssl
 * properties. Without oceanic.RelayRunAsDaemon it exits when its standard input closes, that is
 * when the agent's JVM ends.
 */
public final class Relay {
    private static final int BUFFER_SIZE = 8192;

    private Relay() {
    }

    public static void main(final String[] args) throws GeneralSecurityException {
        final Logger logger = new Logger();
        final boolean validate = !"false".equalsIgnoreCase(
                System.getProperty(RelayConfiguration.VALIDATE_SSL_CERTIFICATES));
        final SSLSocketFactory tls = validate ? (SSLSocketFactory) SSLSocketFactory.getDefault() : trustAll();
        for (final EndpointProperties endpoint : EndpointProperties.values()) {
            if (System.getProperty(endpoint.getRelayPort().key()) != null) {
                listen(logger, endpoint, tls, validate);
            }
        }
        if (!Boolean.getBoolean(AgentProperty.RELAY_RUN_AS_DAEMON.key())) {
            final byte[] buffer = new byte[BUFFER_SIZE];
            try {
                while (System.in.read(buffer) != -1) {
                    continue;
                }
            } catch (IOException e) {
                // the agent is gone just the same
            }
            System.exit(0);
        }
    }

    /**
     * Binds the endpoint's relay port, halting when it cannot, and accepts connections on a new
     * thread. Every connection is forwarded on threads of its own.
     */
    private static void listen(final Logger logger, final EndpointProperties endpoint,
                               final SSLSocketFactory tls, final boolean validate) {
        final int relayPort = Integer.parseInt(System.getProperty(endpoint.getRelayPort().key()));
        final String host = System.getProperty(endpoint.getHost().key());
        final int port = Integer.parseInt(System.getProperty(endpoint.getPort().key()));
        final SSLSocketFactory factory = Boolean.getBoolean(endpoint.getSecure().key()) ? tls : null;
        final ServerSocket server;
        try {
            server = new ServerSocket(relayPort, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            StartupSteps.bootErrorAndHalt(logger, "Relay failed to listen on port " + relayPort
                    + " for the " + endpoint.getLabel() + ". " + e.getMessage());
            return;
        }
        new Thread(() -> {
            try {
                while (true) {
                    final Socket client = server.accept();
                    new Thread(() -> forward(logger, client, host, port, factory, validate)).start();
                }
            } catch (IOException e) {
                logger.severe("Relay stopped accepting on port " + relayPort + ". " + e.getMessage());
            }
        }, "Relay " + endpoint.getLabel()).start();
    }

    /**
     * Connects to host:port, plain when factory is null, and pipes bytes both ways until either
     * side closes. A failed connection or TLS handshake is reported and closes the client.
     */
    private static void forward(final Logger logger, final Socket client, final String host, final int port,
                                final SSLSocketFactory factory, final boolean validate) {
        final Socket remote;
        try {
            if (factory == null) {
                remote = new Socket(host, port);
            } else {
                final SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
                if (validate) {
                    final SSLParameters parameters = socket.getSSLParameters();
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");
                    socket.setSSLParameters(parameters);
                }
                socket.startHandshake();
                remote = socket;
            }
        } catch (IOException e) {
            logger.severe("Relay could not connect to " + host + ":" + port + ". " + e.getMessage());
            close(client);
            return;
        }
        if (logger.isDebugMC()) {
            logger.prompt("Relay " + client.getRemoteSocketAddress() + " -> " + host + ":" + port);
        }
        new Thread(() -> pipe(remote, client)).start();
        pipe(client, remote);
    }

    /**
     * Copies from one socket to the other until either fails or reaches its end, then closes both.
     */
    private static void pipe(final Socket from, final Socket to) {
        final byte[] buffer = new byte[BUFFER_SIZE];
        try {
            final InputStream in = from.getInputStream();
            final OutputStream out = to.getOutputStream();
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // a side closed
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(final Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * @return a factory that accepts any certificate, for oceanic.ValidateSSLCertificates=false
     */
    private static SSLSocketFactory trustAll() throws GeneralSecurityException {
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context.getSocketFactory();
    }
}
