/*
 * Tests the relay in separate JVMs against in-process echo servers. Children run with the java
 * binary from the test's own java.home. The main method here is one child program: it builds the
 * configuration and starts the relay as the agent does. The other child is the Relay class itself,
 * configured through system properties. The tests connect through relay ports and compare the
 * bytes that come back. They also read the children's standard output and error for marker lines.
 * The cases are plain forwarding, TLS with and without certificate validation, and a taken relay
 * port.
 */
package oceanic.relay;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oceanic.configuration.ControllerConfiguration;
import oceanic.configuration.ControllerConfiguration.ManagementConsoleConnectionConfiguration;
import oceanic.connectivity.RelayStarter;
import oceanic.logger.Logger;
import oceanic.properties.AgentPropertiesImpl;

/**
 * Runs the relay in child JVMs against local echo servers.
 */
class RelayTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Relative paths, so the tests must run from the module directory after both classes and test
     * classes are compiled.
     */
    private static final String CLASSPATH = "target/classes" + File.pathSeparator + "target/test-classes";
    private static final byte[] PING = "ping".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    File dir;

    /**
     * Starts the relay as the agent does, for the properties file args[0], prints "started" and
     * waits for its standard input to close.
     */
    public static void main(final String[] args) throws Exception {
        final Logger logger = new Logger();
        // target stands in as the home directory and target/classes as the jar location, and
        // "classes" is passed as the jar name.
        final ManagementConsoleConnectionConfiguration console = ControllerConfiguration.createFromProperties(
                logger, new File("target"), new File("target/classes"), new AgentPropertiesImpl(new File(args[0])))
                .getNetworkConfiguration().getManagementConsoleConfiguration();
        RelayStarter.startRelay(logger, console.getTrustStoreConfiguration(), console.getRelayProperties(),
                console.getControllerConnection(), console.getEventsConnection(), "classes");
        // Printed only after startRelay returns, so the parent knows the relay has been started.
        System.out.println("started");
        // Keeps the child alive until the parent closes its standard input or destroys it.
        while (System.in.read() != -1) {
            continue;
        }
    }

    @Test
    void startRelayForwardsToTheConsole() throws Exception {
        final ServerSocket echo = echo(new ServerSocket(0, 50, LOOPBACK));
        final int relayPort = freePort();
        // The controller endpoint is the echo server, so bytes sent to the relay port should come
        // straight back.
        final Process agent = java("-cp", CLASSPATH, RelayTest.class.getName(), properties("oceanic.ControllerPort="
                + echo.getLocalPort() + "\noceanic.ControllerRelayPort=" + relayPort));
        try {
            // readUntil returns at stream end too, so a child that dies before printing "started"
            // fails this assertion instead of hanging.
            assertTrue(readUntil(agent.getInputStream(), "started").contains("started"));
            assertArrayEquals(PING, roundTrip(relayPort));
        } finally {
            stop(agent);
            echo.close();
        }
    }

    /**
     * Without validation the self-signed server is reached and each connection is printed; with
     * validation the handshake fails, is reported and the client's connection is closed. A relay
     * ends when its standard input closes.
     */
    @Test
    void secureEndpointIsReachedOnlyWithoutValidation() throws Exception {
        final File keystore = new File(dir, "server.p12");
        final char[] password = "secret".toCharArray();
        // Generates a self-signed RSA key pair in PKCS12 format; exit status 0 means the keystore
        // was written.
        assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost").inheritIO().start().waitFor());
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, password);
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        final SSLContext context = SSLContext.getInstance("TLS");
        // No trust managers are given: the server only presents its key and does not check
        // clients.
        context.init(keys.getKeyManagers(), null, null);
        final ServerSocket echo = echo(context.getServerSocketFactory().createServerSocket(0, 50, LOOPBACK));
        // Matched against the relay output, which names the address it connects to.
        final String target = "127.0.0.1:" + echo.getLocalPort();
        final int relayPort = freePort();
        final int validatingPort = freePort();
        // Two relays reach the same TLS echo server; only the second validates certificates, and
        // the self-signed one must fail that check.
        final Process relay = relay(relayPort, echo.getLocalPort(), false);
        final Process validating = relay(validatingPort, echo.getLocalPort(), true);
        try {
            assertArrayEquals(PING, roundTrip(relayPort));
            // With debug output on, the relay prints "-> host:port" for each connection to
            // standard output.
            assertTrue(readUntil(relay.getInputStream(), target).contains("-> " + target));
            // An empty result means the validating relay closed the client's connection instead of
            // forwarding.
            assertEquals(0, roundTrip(validatingPort).length);
            assertTrue(readUntil(validating.getErrorStream(), target).contains("could not connect to " + target));
            // Closing standard input must end the relay with status 0 within 10 seconds.
            relay.getOutputStream().close();
            assertTrue(relay.waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, relay.exitValue());
        } finally {
            stop(relay);
            stop(validating);
            echo.close();
        }
    }

    @Test
    void takenRelayPortHaltsTheAgent() throws Exception {
        // Kept open throughout the test so that the relay cannot bind this port.
        final ServerSocket taken = new ServerSocket(0, 50, LOOPBACK);
        final Process agent = java("-cp", CLASSPATH, RelayTest.class.getName(),
                properties("oceanic.ControllerRelayPort=" + taken.getLocalPort()));
        try {
            final String error = readUntil(agent.getErrorStream(), "Required port(s) is not available");
            assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
            assertNotEquals(0, agent.exitValue());
            // The halt message is logged at severe level, and the exit status must be non-zero.
            assertTrue(error.contains("SEVERE Failed to start the Relay. Required port(s) is not available"), error);
        } finally {
            stop(agent);
            taken.close();
        }
    }

    private Process relay(final int relayPort, final int port, final boolean validate) throws IOException {
        // The child gets only target/classes, so the Relay class must run without test classes.
        // Its settings all come from system properties, with port naming the echo server the
        // events endpoint points at.
        return java("-cp", "target/classes", "-Doceanic.ElasticsearchHost=127.0.0.1",
                "-Doceanic.ElasticsearchPort=" + port, "-Doceanic.ElasticsearchRelayPort=" + relayPort,
                "-Doceanic.ElasticsearchSecure=true", "-Doceanic.ValidateSSLCertificates=" + validate,
                "-Doceanic.debug.mc=true", Relay.class.getName());
    }

    private String properties(final String relay) throws IOException {
        final File file = new File(dir, "oceanic.properties");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(("oceanic.ControllerHost=127.0.0.1\noceanic.ElasticsearchHost=127.0.0.1\n" + relay)
                    .getBytes(StandardCharsets.ISO_8859_1));
        }
        return file.getPath();
    }

    private static Process java(final String... arguments) throws IOException {
        final String[] command = new String[arguments.length + 1];
        command[0] = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        // Child streams are not redirected; each test reads the ones it needs.
        return new ProcessBuilder(command).start();
    }

    private static void stop(final Process process) throws InterruptedException {
        // Destroys the child, then waits up to 10 seconds without failing if it has not ended.
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }

    /**
     * Reads lines until one contains the marker or the stream ends.
     */
    private static String readUntil(final InputStream in, final String marker) throws IOException {
        // The result includes the marker line. If the stream ends first, a line "null" is appended
        // and the loop stops, so callers must check for the marker.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        final StringBuilder text = new StringBuilder();
        String line;
        do {
            line = reader.readLine();
            text.append(line).append('\n');
        } while (line != null && !line.contains(marker));
        return text.toString();
    }

    /**
     * Connects to the relay once it listens, sends PING and returns the PING.length bytes that
     * come back, or none when the relay closes the connection.
     */
    private static byte[] roundTrip(final int relayPort) throws Exception {
        Socket client = null;
        // Retries up to 100 times, 100 ms apart, about 10 seconds in all, because the child needs
        // time to bind the port.
        for (int tries = 0; client == null; tries++) {
            try {
                client = new Socket(LOOPBACK, relayPort);
            } catch (ConnectException notYet) {
                assertTrue(tries < 100, "relay not listening");
                Thread.sleep(100);
            }
        }
        try {
            // A 10-second read timeout; SocketTimeoutException is not a SocketException, so a
            // silent relay fails the test instead of returning an empty array.
            client.setSoTimeout(10000);
            client.getOutputStream().write(PING);
            final byte[] received = new byte[PING.length];
            new DataInputStream(client.getInputStream()).readFully(received);
            return received;
        } catch (EOFException | SocketException closed) {
            return new byte[0];
        } finally {
            client.close();
        }
    }

    /**
     * Echoes the connections to the server one after another, on a daemon thread.
     */
    private static ServerSocket echo(final ServerSocket server) {
        // Serves one connection at a time until the client closes it. After the server socket
        // closes, accept throws, the error is swallowed and the loop condition ends the thread.
        final Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    final InputStream in = socket.getInputStream();
                    final byte[] buffer = new byte[256];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        socket.getOutputStream().write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // next connection
                }
            }
        });
        // A daemon thread, so a pending accept never keeps the test JVM running.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private static int freePort() throws IOException {
        // Binds an ephemeral port and closes it again, returning a number that was free at that
        // moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
