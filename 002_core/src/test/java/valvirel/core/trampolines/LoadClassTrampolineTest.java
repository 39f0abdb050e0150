/*
 * Installs LoadClassTrampolineImpl and checks that LoadClassTrampoline.loadClass returns a class
 * only for a real ClassLoader and the name of an existing class in the valvirel.core.trampolines
 * package.
 */
package valvirel.core.trampolines;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import valvirel.core.trampolines.impl.LoadClassTrampolineImpl;

class LoadClassTrampolineTest {

    /** The trampoline can be initialized once per JVM, so all in-JVM uses share this method. */
    @Test
    void loadsTrampolinesOnlyForLoadersAndTrampolineNames() {
        // Initialization returns the trampoline class it set up.
        assertSame(LoadClassTrampoline.class,
            TrampolineInitializer.initLoadClassTrampoline(new LoadClassTrampolineImpl()));
        final ClassLoader loader = getClass().getClassLoader();
        assertSame(DNSLookupTrampoline.class,
            LoadClassTrampoline.loadClass(loader, "valvirel.core.trampolines.DNSLookupTrampoline"));
        // Null results cover, in turn, a JDK class, a class outside the trampolines package, a
        // name with no class, and a loader argument that is not a ClassLoader.
        assertNull(LoadClassTrampoline.loadClass(loader, "java.lang.String"));
        assertNull(LoadClassTrampoline.loadClass(loader, "valvirel.core.hook.InvokeHookFor"));
        assertNull(LoadClassTrampoline.loadClass(loader, "valvirel.core.trampolines.MissingTrampoline"));
        assertNull(LoadClassTrampoline.loadClass("not a loader", "valvirel.core.trampolines.DNSLookupTrampoline"));
    }
}
