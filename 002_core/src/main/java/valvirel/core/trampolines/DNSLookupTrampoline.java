/*
 * Static entry points, each tagged with @InvokeHookFor naming a JDK DNS method by owner, name and
 * descriptor, forward their arguments unchanged to the DNSLookupTrampolineSPI registered through
 * TrampolineInitializer.initDnsTrampoline. That instance is read once, when this class is
 * initialized, so initDnsTrampoline must store it first; otherwise validateInitParam reports the
 * failure and halts the VM. For hooked instance methods, the receiver arrives as an extra leading
 * Object parameter.
 */
package valvirel.core.trampolines;

import java.net.UnknownHostException;

import valvirel.core.hook.InvokeHookFor;

/**
 * This class is responsible for hooking DNS related lookups in JDK classes.
 */
public final class DNSLookupTrampoline {

    private static final DNSLookupTrampolineSPI impl;
    static {
        // Runs when initTrampolineClass loads this class with initialize=true, which reads the SPI
        // field set just before.
        impl = TrampolineInitializer.validateInitParam(
            TrampolineInitializer.DNS_LOOKUP_TRAMPOLINE_CLASS, TrampolineInitializer.dnsLookupTrampolineSPI
        );
    }

    /**
     * hook lookup
     * @param host target host name/ip to resolve
     * @return the result of the lookup implementation
     * @throws java.net.UnknownHostException if the host cannot be resolved
     */
    @InvokeHookFor(method = "java/net/InetAddress.getByName(Ljava/lang/String;)Ljava/net/InetAddress;")
    public static Object getByName(String host) throws UnknownHostException {
        return impl.getByNameImpl(host);
    }

    @InvokeHookFor(method = "java/net/InetAddress.getAllByName(Ljava/lang/String;)[Ljava/net/InetAddress;")
    public static Object[] getAllByName(String host) throws UnknownHostException {
        return impl.getAllByNameImpl(host);
    }

    /**
     * The hooked method takes no arguments and is an instance method, so the InetAddress receiver
     * is passed in as Object.
     */
    @InvokeHookFor(method = "java/net/InetAddress.getCanonicalHostName()Ljava/lang/String;")
    public static String getCanonicalHostName(Object inetAddress) throws UnknownHostException {
        return impl.getCanonicalHostNameImpl(inetAddress);
    }

    /**
     * Declares no checked exception, matching getHostFromNameServiceImpl in the SPI.
     */
    @InvokeHookFor(method = "java/net/InetAddress.getHostFromNameService(Ljava/net/InetAddress;Z)Ljava/lang/String;")
    public static String getHostFromNameService(Object inetAddress, boolean checkSecurityManagerConnect) {
        return impl.getHostFromNameServiceImpl(inetAddress, checkSecurityManagerConnect);
    }

    /**
     * The DNSNameService receiver comes first as Object, followed by the host string.
     */
    @InvokeHookFor(method = "sun/net/spi/nameservice/dns/DNSNameService.lookupAllHostAddr(Ljava/lang/String;)[Ljava/net/InetAddress;")
    public static Object[] lookupAllHostAddr(Object dnsNameService, String host) throws UnknownHostException {
        return impl.lookupAllHostAddrImpl(dnsNameService, host);
    }
}
