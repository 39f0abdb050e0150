package valvirel.core.trampolines.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.trampolines.LoadClassTrampolineSPI;

public class LoadClassTrampolineImpl implements LoadClassTrampolineSPI {

    private static final String PACKAGE_NAME = "valvirel.core.trampolines.";
    private static final String TRAMPOLINE_SUFFIX = "Trampoline";


    // Shared cache of trampolines.  Since trampolines are loaded through a null
    // class loader, caching is safe when called from different class loader contexts.
    private final Map<String, Class<?>> cachedTrampolines = new ConcurrentHashMap<String, Class<?>>();

    public LoadClassTrampolineImpl() {
    }

    @Override
    public Class<?> loadClassImpl(Object ref, String name) {
        // A ref that is not a ClassLoader always gets null.
        if(!(ref instanceof ClassLoader)) {
            return null;
        } else if(name.startsWith(PACKAGE_NAME) && name.endsWith(TRAMPOLINE_SUFFIX)) {
            Class<?> cached = cachedTrampolines.get(name);
            if(cached != null) {
                return cached;
            }
            // Trampolines are loaded through the null loader.
            // By using the null loader, they are shared among all accessors.
            Class<?> loadedClass;
            try {
                // Passing false leaves static initialization to TrampolineInitializer. The
                // bootstrap loader gives one Class per name.
                loadedClass = Class.forName(name, false, null);
            } catch(ClassNotFoundException e) {
                // Misses are not cached, so later calls retry the lookup.
                return null;
            }
            // Concurrent callers may both load and put. Both obtain the same Class, so the
            // overwrite is harmless.
            cachedTrampolines.put(name, loadedClass);
            return loadedClass;
        } else {
            return null;
        }
    }
}
