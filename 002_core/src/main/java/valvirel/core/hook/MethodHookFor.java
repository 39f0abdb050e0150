package valvirel.core.hook;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Method assigned to this annotation will be spliced with every method called from
 * a class specified as a parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface MethodHookFor {
    /**
     * external permission to override. Default is no
     * @return external permission to override
     */
    boolean override() default false;
    /**
     * @return target JREs for which this method hook is eligible for (default: ANY)
     */
    String[] jre() default {"ANY"};
    /**
     * @return target platforms for which this method hook is eligible for (default: ANY)
     */
    String[] os() default {"ANY"};
    /**
     * list of method names in form valvirel/core/HookTarget.target() for which this method
     * is intended to instrument
     * @return method names for which this method hook is eligible for
     */
    String method();
}
