/*
 * Abstract contract that DNSLookupTrampoline forwards each hooked call to, one method per hook
 * with identical parameters. An instance is supplied through
 * TrampolineInitializer.initDnsTrampoline.
 */
package valvirel.core.trampolines;

import java.net.UnknownHostException;

public abstract class DNSLookupTrampolineSPI {
    protected abstract Object getByNameImpl(String host) throws UnknownHostException ;
    protected abstract Object[] getAllByNameImpl(String host) throws UnknownHostException ;
    protected abstract String getCanonicalHostNameImpl(Object inetAddress) throws UnknownHostException ;
    protected abstract String getHostFromNameServiceImpl(Object inetAddress, boolean checkSecurityManagerConnect) ;
    protected abstract Object[] lookupAllHostAddrImpl(Object dnsNameService, String host) throws UnknownHostException;
}
