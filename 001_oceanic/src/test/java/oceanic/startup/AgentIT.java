/*
 * Runs the packaged agent jar in child JVMs through -javaagent, with a properties file as the
 * agent argument. The main method is the host program, and it ends when its standard input closes.
 * One test puts the agent in management console mode and checks that bytes sent to the relay port
 * reach a loopback socket standing in for the console. The other gives an invalid port and checks
 * that the JVM halts with that error before the program runs.
 */
package oceanic.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts child JVMs with the built agent jar, as a user does.
 */
class AgentIT {
    @TempDir
    File dir;

    /**
     * The program the agent runs in: it ends when its standard input closes.
     */
    public static void main(final String[] args) throws IOException {
        while (System.in.read() != -1) {
            continue;
        }
    }

    /**
     * The jar path is absolute and the properties path follows "=", which Agent.premain receives
     * as agentArgs. program is appended after the agent option as the ordinary java arguments. The
     * jar must already be built under target.
     */
    private Process startAgent(final String properties, final String... program) throws IOException {
        final File file = new File(dir, "oceanic.properties");
        final OutputStream out = new FileOutputStream(file);
        try {
            out.write(properties.getBytes(StandardCharsets.ISO_8859_1));
        } finally {
            out.close();
        }
        final String[] command = new String[2 + program.length];
        command[0] = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
        command[1] = "-javaagent:" + new File("target/oceanic-1.0.jar").getAbsolutePath() + "=" + file.getPath();
        System.arraycopy(program, 0, command, 2, program.length);
        return new ProcessBuilder(command).start();
    }

    @Test
    void managementConsoleModeStartsTheRelay() throws Exception {
        final ServerSocket console = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final int relayPort = freePort();
        final Process agent = startAgent("oceanic.ControllerHost=127.0.0.1\noceanic.ControllerPort=" + console.getLocalPort()
                + "\noceanic.ControllerRelayPort=" + relayPort + "\noceanic.ElasticsearchHost=127.0.0.1\n",
                "-cp", "target/test-classes", AgentIT.class.getName());
        try {
            final BufferedReader stdout = new BufferedReader(new InputStreamReader(agent.getInputStream(),
                    StandardCharsets.UTF_8));
            // Scans standard output up to the "Instance file" prompt, which Agent prints after
            // starting the relay. Any "Connecting to" line on the way must name the console
            // address.
            String line = stdout.readLine();
            while (line != null && !line.contains("Instance file")) {
                if (line.contains("Connecting to")) {
                    assertTrue(line.contains("management console at http://127.0.0.1:" + console.getLocalPort()), line);
                }
                line = stdout.readLine();
            }
            // A null line means standard output ended without the prompt, so the agent did not
            // start.
            assertTrue(line != null, "no prompt");

            // The client connects to the relay, and accept then waits for the relay's onward
            // connection to the console socket.
            final Socket client = new Socket(InetAddress.getLoopbackAddress(), relayPort);
            final Socket server = console.accept();
            client.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
            final byte[] received = new byte[4];
            final InputStream in = server.getInputStream();
            // Reads until all 4 bytes have arrived, since one read can return fewer.
            for (int n = 0; n < received.length; ) {
                n += in.read(received, n, received.length - n);
            }
            assertEquals("ping", new String(received, StandardCharsets.US_ASCII));
            client.close();
            server.close();
        } finally {
            // Closing standard input ends the host program, and then the JVM must exit within 30
            // seconds.
            agent.getOutputStream().close();
            assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
            console.close();
        }
    }

    @Test
    void brokenSettingEndsTheJvm() throws Exception {
        final Process agent = startAgent("oceanic.ControllerHost=127.0.0.1\noceanic.ControllerPort=eighty\n"
                + "oceanic.ElasticsearchHost=127.0.0.1\n", "-version");
        final BufferedReader stderr = new BufferedReader(new InputStreamReader(agent.getErrorStream(),
                StandardCharsets.UTF_8));
        final String error = stderr.readLine();
        assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
        assertTrue(error.contains("Invalid port eighty"), error);
        // The agent halts with status 1, so the exit status is not 0.
        assertNotEquals(0, agent.exitValue());
    }

    private static int freePort() throws IOException {
        // Binds an ephemeral port and closes it in finally, returning a number that was free at
        // that moment.
        final ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }
}
