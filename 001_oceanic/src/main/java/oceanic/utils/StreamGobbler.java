package oceanic.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A daemon thread that reads a stream line by line to its end, so that a child process never
 * blocks on a full pipe. Each line is printed to System.out after the prefix when print is true.
 */
public class StreamGobbler extends Thread {
    private final InputStream in;
    private final String prefix;
    private final boolean print;

    public StreamGobbler(final InputStream in, final String prefix, final boolean print) {
        super("StreamGobbler " + prefix.trim());
        setDaemon(true);
        this.in = in;
        this.prefix = prefix;
        this.print = print;
    }

    @Override
    public void run() {
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (print) {
                    System.out.println(prefix + line);
                }
            }
        } catch (IOException e) {
            // the stream broke: there is nothing more to read
        }
    }
}
