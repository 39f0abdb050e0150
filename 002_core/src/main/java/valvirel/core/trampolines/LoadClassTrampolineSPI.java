/*
 * Contract LoadClassTrampoline delegates to once its name pre-check passes.
 */
package valvirel.core.trampolines;

public interface LoadClassTrampolineSPI {
    Class<?> loadClassImpl(Object ref, String name);
}
