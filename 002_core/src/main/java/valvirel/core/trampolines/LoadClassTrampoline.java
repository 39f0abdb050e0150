package valvirel.core.trampolines;

public final class LoadClassTrampoline {


    private static final LoadClassTrampolineSPI impl;

    static {
        impl = TrampolineInitializer.validateInitParam(TrampolineInitializer.LOAD_CLASS_TRAMPOLINE_CLASS, TrampolineInitializer.loadClassTrampolineSPI);
    }

    /**
     * Returns null when the name fails the pre-check, including for a null name. The length test
     * keeps charAt(8) in range.
     */
    public static Class<?> loadClass(Object ref, String name) {
        // Cheap pre-check for names shaped like "valvirel." with a '.' at index 8
        if(name != null && name.length() > 10 && name.charAt(0) == 'v' && name.charAt(8) == '.') {
            return impl.loadClassImpl(ref, name);
        } else {
            return null;
        }
    }
}
