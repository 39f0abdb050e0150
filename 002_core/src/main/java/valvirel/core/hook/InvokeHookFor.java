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
public @interface InvokeHookFor {
    /**
     * @return target JREs for which this method hook is eligible for (default: ANY)
     */
    String[] jre() default {"ANY"};
    /**
     * @return target platforms for which this method hook is eligible for (default: ANY)
     */
    String[] os() default {"ANY"};
    /**
     * hook target invocation pattern for which this method should be intercepted
     * (this is internal method's owner class full name, followed by . and its method name
     * and followed by its signature.
     * @return method names for which this method hook is eligible for
     */
    String method();
    /**
     * extra parameter apart from 'method()', that helps intercepting multiple method invocations
     *
     * Let's say there are multiple method invocations in intercepted code, visible as open_Read
     * and open_Close in bytecode. 'method()' value should be set to open and 'methods()' should
     * contain the bytecode names (and signatures) eligible to be intercepted
     * @return extra methods that this method should intercept
     */
    String[] methods() default {};
    /**
     * some classes should be excluded from transform
     * @return whether this hook also applies to its own class
     */
    boolean appliesToSelf() default false;
}
