/*
 * Checks that misusing LoadClassTrampoline halts the JVM with status 33 and an internal-error
 * message on standard error. Because the halt ends the process, each case starts a child JVM that
 * runs this class's main with a mode argument. The test then reads the child's error output and
 * compares the exit status and message.
 */
package valvirel.core.trampolines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import valvirel.core.trampolines.impl.LoadClassTrampolineImpl;

/** The halting paths end the JVM, so each runs in a child JVM through {@link #main}. */
class TrampolineHaltTest {

    /** Child entry: "twice" initializes the trampoline twice, anything else uses it uninitialized. */
    public static void main(final String[] args) {
        if ("twice".equals(args[0])) {
            TrampolineInitializer.initLoadClassTrampoline(new LoadClassTrampolineImpl());
            TrampolineInitializer.initLoadClassTrampoline(new LoadClassTrampolineImpl());
        } else {
            // No trampoline has been initialized on this branch, so the call halts the child
            // instead of returning.
            LoadClassTrampoline.loadClass(null, "x");
        }
    }

    @Test
    void haltsWithStatus33() throws Exception {
        assertHalts("twice",
            "Agent internal error: Attempt to initialize trampoline valvirel.core.trampolines.LoadClassTrampoline twice");
        assertHalts("access",
            "Agent internal error: Attempt to access uninitialized trampoline valvirel.core.trampolines.LoadClassTrampoline");
    }

    private static void assertHalts(final String mode, final String message) throws Exception {
        // The child uses the same java binary and class path as the test, with target/classes also
        // appended to the bootstrap class path; its standard output goes to the test's own.
        final Process child = new ProcessBuilder(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-Xbootclasspath/a:" + new File("target/classes").getAbsolutePath(),
            "-cp", System.getProperty("java.class.path"), TrampolineHaltTest.class.getName(), mode)
            .redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        // The \A delimiter makes next() return the whole stream as one token, read before waitFor
        // so the child's output is drained while it runs.
        final String err = new Scanner(child.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
        assertEquals(33, child.waitFor());
        assertTrue(err.contains(message), err);
    }
}
