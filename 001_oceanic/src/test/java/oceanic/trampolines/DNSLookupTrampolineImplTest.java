/*
 * Installs a DNSLookupTrampolineImpl whose logger records debug messages in a list, then resolves
 * localhost through each static DNSLookupTrampoline entry point and checks both the JDK results
 * and the log. Each of the five lookups adds one message, while a lookup made inside a started
 * privileged context adds none.
 */
package oceanic.trampolines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import oceanic.logger.Logger;
import oceanic.privileges.SimplePrivilegedContext;
import valvirel.core.trampolines.DNSLookupTrampoline;
import valvirel.core.trampolines.TrampolineInitializer;

class DNSLookupTrampolineImplTest {

    /** The trampoline can be initialized once per JVM, so all its uses share this method. */
    @Test
    void resolvesThroughJdkAndReportsOutsidePrivilegedContext() throws Exception {
        // Collects logged messages in call order, so the test can compare and count them.
        final List<String> debug = new ArrayList<String>();
        TrampolineInitializer.initDnsTrampoline(new DNSLookupTrampolineImpl(new Logger() {
            @Override
            public void debug(final String message) {
                debug.add(message);
            }
        }));
        final InetAddress local = (InetAddress) DNSLookupTrampoline.getByName("localhost");
        assertTrue(local.isLoopbackAddress());
        // The first entry shows the format: operation name, then the host argument.
        assertEquals("DNS getByName localhost", debug.get(0));
        assertTrue(DNSLookupTrampoline.getAllByName("localhost").length > 0);
        assertNotNull(DNSLookupTrampoline.getCanonicalHostName(local));
        assertEquals("localhost", DNSLookupTrampoline.getHostFromNameService(local, false));
        assertTrue(DNSLookupTrampoline.lookupAllHostAddr(null, "localhost").length > 0);
        // One message for each of the five preceding calls.
        assertEquals(5, debug.size());

        final SimplePrivilegedContext context = new SimplePrivilegedContext();
        context.startPrivilegedContext();
        try {
            DNSLookupTrampoline.getByName("localhost");
        } finally {
            context.endPrivilegedContext();
        }
        // Still five, so the lookup made while the privileged context was open was not logged.
        assertEquals(5, debug.size());
    }
}
