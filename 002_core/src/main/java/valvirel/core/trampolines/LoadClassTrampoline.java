package valvirel.core.trampolines;

public final class LoadClassTrampoline {


    private static final LoadClassTrampolineSPI impl;

    static {
        impl = TrampolineInitializer.validateInitParam("valvirel.core.trampolines.LoadClassTrampoline", TrampolineInitializer.loadClassTrampolineSPI);
    }

    /**
     * Returns null when the name fails the pre-check, including for a null name. The length test
     * keeps charAt(9) in range.
     */
    public static Class<?> loadClass(Object ref, String name) {
        // Cheap pre-check for names shaped like "r........." with a '.' at index 9
        if(name != null && name.length() > 10 && name.charAt(0) == 'r' && name.charAt(9) == '.') {
            return impl.loadClassImpl(ref, name);
        } else {
            return null;
        }
    }
}
