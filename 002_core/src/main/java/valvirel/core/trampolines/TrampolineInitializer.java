package valvirel.core.trampolines;

import java.util.HashSet;
import java.util.Set;

public final class TrampolineInitializer {

    private static final Object INIT_LOCK = new Object();
    private static final Set<String> INITIALIZED_TRAMPOLINES = new HashSet<String>();

    private static volatile FailureHandler FAILURE_HANDLER = new PrintFailureHandler();

    /**
     * For agent itself to provide customized failure handling at runtime
     *
     * @param handler error handler object
     */
    public static void setFailureHandler(FailureHandler handler) {
        // Volatile, so a handler set on one thread is seen by failures reported on other threads.
        FAILURE_HANDLER = handler;
    }

    // Hooks for initializing trampolines
    // Note: These functions load and initialize the trampoline class and return
    //       its class object.

    static final String DNS_LOOKUP_TRAMPOLINE_CLASS = "valvirel.core.trampolines.DNSLookupTrampoline";
    static DNSLookupTrampolineSPI dnsLookupTrampolineSPI;
    public static Class<?> initDnsTrampoline(DNSLookupTrampolineSPI spi) {
        // Must be set before the class loads, because the trampoline's static initializer reads
        // this field and halts if it is null.
        dnsLookupTrampolineSPI = spi;
        return initTrampolineClass(DNS_LOOKUP_TRAMPOLINE_CLASS);
    }

    static final String LOAD_CLASS_TRAMPOLINE_CLASS =
        "valvirel.core.trampolines.LoadClassTrampoline";
    static LoadClassTrampolineSPI loadClassTrampolineSPI;
    public static Class<?> initLoadClassTrampoline(LoadClassTrampolineSPI spi) {
        loadClassTrampolineSPI = spi;
        return initTrampolineClass(LOAD_CLASS_TRAMPOLINE_CLASS);
    }

    private static Class<?> initTrampolineClass(String className) {
        synchronized(INIT_LOCK) {
            // Only the name is recorded under the lock. A second call for the same class halts the
            // process instead of reinitializing it.
            if(!INITIALIZED_TRAMPOLINES.add(className)) {
                failDuplicateInitialization(className);
            }
        }
        try {
            // Load and initialize the trampoline class through the bootstrap class loader
            return Class.forName(className, true, null);
        } catch(ClassNotFoundException e) {
            failInitialization(className, e);
            // Unreachable
            throw new Error(e);
        }
    }

    static <T> T validateInitParam(String trampolineId, T value) {
        if(value != null) {
            return value;
        }
        // fail never returns because it halts the process. The throw only satisfies the compiler.
        failNoInitialization(trampolineId);
        throw new Error("Unreacheable code reached");
    }

    private static void failInitialization(String className, ClassNotFoundException e) {
        fail("Agent internal error: Failed to initialize trampoline " + className + ": " + e);
    }

    private static void failDuplicateInitialization(String className) {
        fail("Agent internal error: Attempt to initialize trampoline " + className + " twice");
    }

    private static void failNoInitialization(String className) {
        fail("Agent internal error: Attempt to access uninitialized trampoline " + className);
    }

    private static void fail(String message) {
        FAILURE_HANDLER.fail(message);
        // halt skips shutdown hooks. The handler runs first so its message is emitted before the
        // exit with status 33.
        Runtime.getRuntime().halt(33);
        throw new Error(message);
    }

    private static final class PrintFailureHandler implements FailureHandler {

        @Override
        public void fail(String message) {
            System.err.println(message);
        }
    }

    public interface FailureHandler {
        void fail(String message);
    }
}
