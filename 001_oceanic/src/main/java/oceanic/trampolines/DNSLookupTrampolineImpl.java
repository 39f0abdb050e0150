/*
 * Serves the DNS lookups that the trampoline routes here. Each lookup first reports a debug line
 * "DNS <lookup> <target>" and then resolves through InetAddress. The SPI passes addresses and
 * returns results as Object, so the address methods cast their argument to InetAddress.
 */
package oceanic.trampolines;

import java.net.InetAddress;
import java.net.UnknownHostException;

import oceanic.logger.Logger;
import oceanic.privileges.SimplePrivilegedContext;
import valvirel.core.trampolines.DNSLookupTrampolineSPI;

/**
 * Resolves the hooked DNS lookups through the JDK and reports each at debug level, except on a
 * thread doing the agent's own privileged work.
 */
public class DNSLookupTrampolineImpl extends DNSLookupTrampolineSPI {
    private final Logger logger;

    public DNSLookupTrampolineImpl(final Logger logger) {
        this.logger = logger;
    }

    @Override
    protected Object getByNameImpl(final String host) throws UnknownHostException {
        report("getByName", host);
        return InetAddress.getByName(host);
    }

    @Override
    protected Object[] getAllByNameImpl(final String host) throws UnknownHostException {
        report("getAllByName", host);
        return InetAddress.getAllByName(host);
    }

    @Override
    protected String getCanonicalHostNameImpl(final Object inetAddress) {
        report("getCanonicalHostName", inetAddress);
        // The argument must be an InetAddress; anything else throws ClassCastException.
        return ((InetAddress) inetAddress).getCanonicalHostName();
    }

    @Override
    protected String getHostFromNameServiceImpl(final Object inetAddress, final boolean checkSecurityManagerConnect) {
        report("getHostFromNameService", inetAddress);
        return ((InetAddress) inetAddress).getHostName();
    }

    @Override
    protected Object[] lookupAllHostAddrImpl(final Object dnsNameService, final String host)
        throws UnknownHostException {
        report("lookupAllHostAddr", host);
        return InetAddress.getAllByName(host);
    }

    /**
     * Called before the lookup, so a host that then fails with UnknownHostException has still been
     * logged.
     */
    private void report(final String lookup, final Object target) {
        if (!SimplePrivilegedContext.isPrivileged()) {
            logger.debug("DNS " + lookup + " " + target);
        }
    }
}
